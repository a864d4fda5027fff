package com.alvilix.common.rpc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One GET at a time whose reply is handed on as raw bytes (files such as index.xml). The listener
 * is called on the main thread with the status of ServiceRequestAsync (0 ok, 1 failed, 2
 * exception) and the body (null unless ok).
 */
public class ServiceRequestAsyncStream {
	public interface OnServiceRequestListener {
		void onCompletion(int what, int status, byte[] bytes);
	}

	private Context context;
	private OnServiceRequestListener listener;
	private boolean showError, showProgress;
	private Call call;
	private ServiceRequestProgressDialog progress;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** showError: a failure is also told as a toast; showProgress: a wait dialog while it runs. */
	public void setRequestListener(Context context, OnServiceRequestListener listener, boolean showError, boolean showProgress) {
		this.context = context;
		this.listener = listener;
		this.showError = showError;
		this.showProgress = showProgress;
	}

	public synchronized boolean isRequesting() {
		return call != null;
	}

	/** Cancels the request in flight; its listener is not called. */
	public synchronized void free() {
		if (call != null)
			call.cancel();
		call = null;
		dismissProgress();
	}

	public synchronized boolean openGet(String url, final int what) {
		if (call != null)
			return false;
		Request request;
		try {
			request = new Request.Builder().url(url).get().build();
		} catch (Exception e) {
			e.printStackTrace();
			deliver(null, what, ServiceRequestAsync.STATUS_EXCEPTION, null);
			return false;
		}
		if (showProgress && context instanceof Activity) {
			progress = new ServiceRequestProgressDialog(context);
			progress.setMessage("正在加载...");
			progress.setCancelable(false);
			progress.show();
		}
		OkHttpClient client = ServiceSSLSocketClient.configure(new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)).build();
		final Call current = client.newCall(request);
		call = current;
		current.enqueue(new Callback() {
			public void onFailure(Call c, IOException e) {
				deliver(current, what, ServiceRequestAsync.STATUS_FAILED, null);
			}

			public void onResponse(Call c, Response response) {
				try {
					byte[] body = response.body() == null ? new byte[0] : response.body().bytes();
					deliver(current, what, response.isSuccessful() ? ServiceRequestAsync.STATUS_OK : ServiceRequestAsync.STATUS_FAILED,
							response.isSuccessful() ? body : null);
				} catch (Exception e) {
					deliver(current, what, ServiceRequestAsync.STATUS_EXCEPTION, null);
				} finally {
					response.close();
				}
			}
		});
		return true;
	}

	private void deliver(final Call from, final int what, final int status, final byte[] bytes) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (ServiceRequestAsyncStream.this) {
					if (from != null && call != from)
						return; // freed, or another request has begun
					call = null;
				}
				dismissProgress();
				if (showError && context != null && status != ServiceRequestAsync.STATUS_OK)
					Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
				if (listener != null)
					listener.onCompletion(what, status, bytes);
			}
		});
	}

	private void dismissProgress() {
		if (progress != null) {
			try {
				progress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progress = null;
		}
	}
}
