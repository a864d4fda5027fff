/*
 * Reuses ServiceRequestAsync's single-request machinery with parsing turned off, so status 3 never
 * arises and deliver marks every success as code 0. The base listener is left null. completed is
 * overridden to route the raw reply bytes to this class's own listener instead.
 */
package com.alvilix.common.rpc;

import android.content.Context;

import okhttp3.Request;

/**
 * One GET at a time whose reply is handed on as raw bytes (files such as index.xml). The listener
 * is called on the main thread with the status of ServiceRequestAsync (0 ok, 1 failed, 2
 * exception) and the body (null unless ok).
 */
public class ServiceRequestAsyncStream extends ServiceRequestAsync {
	public interface OnServiceRequestListener {
		void onCompletion(int what, int status, byte[] bytes);
	}

	private OnServiceRequestListener streamListener;
	private boolean showProgress;

	public ServiceRequestAsyncStream() {
		super(0);
	}

	/** showError: a failure is also told as a toast; showProgress: a wait dialog while it runs. */
	public void setRequestListener(Context context, OnServiceRequestListener listener, boolean showError, boolean showProgress) {
		super.setRequestListener(context, null, showError, false);
		this.streamListener = listener;
		this.showProgress = showProgress;
	}

	@Override
	public boolean openGet(String url, int what) {
		// Only this GET path adds the wait dialog, which the base class shows only when the
		// context is an Activity.
		return open(new Request.Builder().url(url).get(), what, showProgress ? "正在加载..." : null);
	}

	@Override
	void completed(int what, int status, ServiceRequestResult result, String body, byte[] raw) {
		if (streamListener != null)
			streamListener.onCompletion(what, status, status == STATUS_OK ? raw : null);
	}
}
