// Stand-in for Tencent MTA statistics (com.tencent.stat, not served by Maven Central; the
// service cannot be reached here): keeps the debug switch.
package com.tencent.stat;

public class StatConfig {
	private static boolean debug;

	public static void setDebugEnable(boolean enable) {
		debug = enable;
	}

	public static boolean isDebugEnable() {
		return debug;
	}
}
