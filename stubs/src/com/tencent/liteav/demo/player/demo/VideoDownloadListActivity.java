// Stand-in for the Tencent player demo's download list (superplayerdemo, not served by Maven
// Central): the stand-in player caches nothing, so the list is empty.
package com.tencent.liteav.demo.player.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class VideoDownloadListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("没有缓存的视频");
		setContentView(text);
	}
}
