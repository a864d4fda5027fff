// Stand-in for the Tencent player demo kit's SuperPlayerGlobalConfig (superplayerkit, not served
// by Maven Central): the settings the code writes.
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerGlobalConfig {
	private static final SuperPlayerGlobalConfig INSTANCE = new SuperPlayerGlobalConfig();

	public boolean enableFloatWindow = true;
	public TXRect floatViewRect = new TXRect();
	public int maxCacheItem = 5;
	public boolean enableHWAcceleration = true;
	public int renderMode = 1;
	public String playShiftDomain = "";

	public static SuperPlayerGlobalConfig getInstance() {
		return INSTANCE;
	}

	public static class TXRect {
		public int x, y, width, height;
	}
}
