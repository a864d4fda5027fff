// Stand-in for the Tencent LiteAV SDK's TXLiveConstants (not served by Maven Central): the render
// mode constant the code sets.
package com.tencent.rtmp;

public class TXLiveConstants {
	public static final int RENDER_MODE_FULL_FILL_SCREEN = 0;
	public static final int RENDER_MODE_ADJUST_RESOLUTION = 1;
}
