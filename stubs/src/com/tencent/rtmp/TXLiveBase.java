// Stand-in for the Tencent LiteAV SDK's TXLiveBase (LiteAVSDK_Player, not served by Maven
// Central; its native decoders cannot run here): keeps the app id it is given.
package com.tencent.rtmp;

public class TXLiveBase {
	private static String appId;

	public static void setAppID(String id) {
		appId = id;
	}
}
