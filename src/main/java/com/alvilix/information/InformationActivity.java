/*
 * Shows the information feed in a pull-to-refresh list backed by an InformationAdapter, which is
 * rebuilt in each onStart and freed in each onStop. The list's pull-down and load-more gestures
 * call onRefresh and onLoadMore, which ask the adapter to start a request. The adapter later posts
 * a message to the handler here, with what set to HANDLER_WHAT_INFORMATION and arg1 saying whether
 * a sync, a load-more or an error finished. The handler then stops the matching list indicator and
 * redraws the rows. The login_stuid value from the login preferences gates the gestures, and "0"
 * counts as not logged in.
 */
package com.alvilix.information;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.Toast;

import com.alvilix.mlearning.R;
import com.alvilix.ui.XListView;

import java.io.File;

public class InformationActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Passed to the adapter in init, so every adapter message carries this what; the handler
	 * ignores any other what.
	 */
	public final static int HANDLER_WHAT_INFORMATION = 100;
	private XListView mListView;
	private InformationAdapter adapter;
	private String stuid = "0";
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_WHAT_INFORMATION) {
				// A sync replaced the whole list, so only the pull-down indicator is stopped and
				// the new refresh time is shown.
				if (msg.arg1 == InformationAdapter.HANDLER_NOTIFY_SYNC) {
					mListView.stopRefresh();
					mListView.setRefreshTime(adapter.getRefreshTime());
					adapter.notifyDataSetChanged();

				} else if (msg.arg1 == InformationAdapter.HANDLER_NOTIFY_MORE) {
					mListView.stopLoadMore();
					mListView.setRefreshTime(adapter.getRefreshTime());
					adapter.notifyDataSetChanged();
				} else if (msg.arg1 == InformationAdapter.HANDLER_NOTIFY_ERROR) {
					// The error message does not say which request failed, so both indicators are
					// stopped.
					mListView.stopRefresh();
					mListView.stopLoadMore();
					Toast.makeText(getApplicationContext(), "刷新失败！",
							Toast.LENGTH_SHORT).show();
					Log.d("mlearning", "解析字符串或网络请求异常!");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_layout);
		mListView = (XListView) findViewById(R.id.infoxListView);

		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 获取文件夹路径
		File fileroot = this.getExternalFilesDir(null);
		// Directory for the adapter's cache file; it is created here so the adapter can open its
		// file inside it.
		File path = new File(fileroot, "/info");
		if (!path.exists()) {
			path.mkdirs();
		}
		SharedPreferences sp = getSharedPreferences("login", Activity.MODE_PRIVATE);
		if (sp==null) {
			Toast.makeText(getApplicationContext(), "您还未登录，无法获取资讯", Toast.LENGTH_SHORT).show();
		}else {
			// A missing key gives "0", the same as not logged in; the adapter is still created and
			// bound below even then, but onRefresh and onLoadMore refuse to start requests.
			stuid = sp.getString("login_stuid", "0");
			if ("0".equals(stuid)) {
				Toast.makeText(getApplicationContext(), "您还未登录，无法获取资讯", Toast.LENGTH_SHORT).show();
			}
			adapter = new InformationAdapter(this);
			// Placeholders in order: the id, the page size and the time offset, which the adapter
			// fills with String.format in refresh and more.
			String format_url = "http://ml.example/mobile/themedata.ashx?stuid=%s&cmd=getlist&pi=0&ps=%d&atime=%d&oncallback=?";
			adapter.init(handler, HANDLER_WHAT_INFORMATION, format_url,
					path.getPath(), stuid);

			mListView.setRefreshTime(adapter.getRefreshTime());
			mListView.setAdapter(adapter);
		}
		
	}

	@Override
	protected void onStop() {
		// The adapter and its in-memory list last only while the activity is started; onStart
		// builds a new one.
		adapter.free();
		adapter = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog instead of finishing; the positive button ends the whole
		// process with System.exit, and the negative one only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this) // 创建消息对话框
					.setTitle("")
					.setMessage("确定要退出程序？")
					.setNegativeButton("再学习一会", null)

					.setPositiveButton("退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							System.exit(0);
						}
					}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onRefresh() {
		if ("0".equals(stuid)) {
			Toast.makeText(getApplicationContext(), "您还未登录，无法获取资讯", Toast.LENGTH_SHORT).show();
		}else {
			// refresh returns false when a request is already running or the adapter is not
			// initialized; no message follows then, so the indicator is stopped here.
			if (!adapter.refresh()) {
				mListView.stopRefresh();
			}
		}
	}

	@Override
	public void onLoadMore() {
		if ("0".equals(stuid)) {
			Toast.makeText(getApplicationContext(), "您还未登录，无法获取资讯", Toast.LENGTH_SHORT).show();
		}else {
			// more also returns false when the list is empty (it starts a sync instead) or when
			// the last entry's time cannot be parsed.
			if (!adapter.more()) {
				mListView.stopLoadMore();
			}			
		}
	}

	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			default:
				adapter.notifyDataSetChanged();
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

}
