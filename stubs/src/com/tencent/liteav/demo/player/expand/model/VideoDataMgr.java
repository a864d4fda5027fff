// Stand-in for the Tencent player demo's VideoDataMgr (superplayerdemo, not served by Maven
// Central): holds the video-list listener the code clears.
package com.tencent.liteav.demo.player.expand.model;

public class VideoDataMgr {
	private static final VideoDataMgr INSTANCE = new VideoDataMgr();
	private GetVideoInfoListListener listener;

	public interface GetVideoInfoListListener {
	}

	public static VideoDataMgr getInstance() {
		return INSTANCE;
	}

	public void setGetVideoInfoListListener(GetVideoInfoListListener listener) {
		this.listener = listener;
	}
}
