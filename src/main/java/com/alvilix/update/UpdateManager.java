/*
 * Runs one update check against a JSON file and offers a newer version in a dialog. init must run
 * before checkUpdate, since the response listener uses the activity and handler it stores. The
 * request's completion callback decides among offering the update, posting the handler's what
 * message, or doing nothing. offer shows the dialog, whose dismiss listener posts what in start-up
 * mode. In start-up mode every outcome ends in exactly one posted message.
 */
package com.alvilix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.BuildConfig;

import org.json.JSONObject;

/**
 * Checks the update file BuildConfig.UPDATE_URL, JSON {versioncode, versionname, url, description}.
 * A version code above the app's is offered in a dialog; "更新" opens the download url. The handler
 * gets {@code what} when the app is already the latest; in start-up mode (the three-argument init)
 * also when the check fails or the dialog closes, so the caller always goes on.
 */
public class UpdateManager {
	private Activity activity;
	private Handler handler;
	private int what;
	private boolean startup;
	private final ServiceRequestAsync request = new ServiceRequestAsync(0);

	public void init(Activity activity, Handler handler, int what) {
		// The three-argument form is start-up mode.
		init(activity, handler, what, true);
	}

	/** startup false: a check the user asked for; failures are told as a toast, not posted. */
	public void init(Activity activity, Handler handler, int what, boolean startup) {
		this.activity = activity;
		this.handler = handler;
		this.what = what;
		this.startup = startup;
	}

	public void checkUpdate() {
		// A check already in flight makes this call do nothing, so at most one response is handled
		// at a time.
		if (request.isRequesting())
			return;
		request.setRequestListener(activity, new ServiceRequestAsync.OnServiceRequestListener() {
			public void onCompletion(int id, int status, ServiceRequestResult result, String response) {
				// info stays null for a status other than OK or a response that is not valid JSON.
				JSONObject info = null;
				try {
					if (status == ServiceRequestAsync.STATUS_OK)
						info = new JSONObject(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A missing versioncode reads as 0 and is never newer. A valid but not newer reply
				// always posts what; a failed check posts it only in start-up mode.
				if (info != null && info.optInt("versioncode", 0) > BuildConfig.VERSION_CODE)
					offer(info);
				else if (info != null || startup)
					handler.sendEmptyMessage(what);
			}
		}, !startup, false);
		request.openGet(BuildConfig.UPDATE_URL, 0);
	}

	private void offer(final JSONObject info) {
		// A finishing activity cannot show the dialog; start-up mode still posts what so the
		// caller goes on.
		if (activity.isFinishing()) {
			if (startup)
				handler.sendEmptyMessage(what);
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("发现新版本")
				.setMessage("版本：" + info.optString("versionname") + "\n" + info.optString("description"))
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.optString("url"))));
					}
				})
				.setNegativeButton("以后再说", null).create();
		// Dismiss fires after either button or a cancel, so a start-up caller goes on however the
		// dialog is closed, including after the update link opens.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (startup)
					handler.sendEmptyMessage(what);
			}
		});
		dialog.show();
	}
}
