// Stand-in for the Tencent player demo kit's SuperPlayerModel (superplayerkit, not served by
// Maven Central): what to play, one URL or one URL per quality.
package com.tencent.liteav.demo.superplayer;

import java.util.List;

public class SuperPlayerModel {
	public int appId;
	public String title = "";
	public String url;
	public List<SuperPlayerURL> multiURLs;
	public int playDefaultIndex;

	public static class SuperPlayerURL {
		public String url;
		public String qualityName;

		public SuperPlayerURL(String url, String qualityName) {
			this.url = url;
			this.qualityName = qualityName;
		}
	}
}
