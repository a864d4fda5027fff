/*
 * Wraps okhttp so that each instance runs one request at a time. open builds a fresh client with
 * the current timeouts and token, stores the Call in call and enqueues it. okhttp's callback
 * thread hands the status and body to deliver, which parses the envelope off the main thread and
 * posts the rest to handler. On the main thread the posted task proceeds only if call still holds
 * its request: it clears call, dismisses the wait dialog, may toast, and calls completed, which
 * subclasses override.
 */
package com.alvilix.common.rpc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One request at a time over okhttp; the listener is called on the main thread with the status
 * (0 ok, 1 request failed, 2 exception, 3 reply not parsed), the reply's code/message envelope
 * and the raw reply. The same object may be reused once a request has ended or been freed.
 */
public class ServiceRequestAsync {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_EXCEPTION = 2;
	public static final int STATUS_PARSE = 3;

	public interface OnServiceRequestListener {
		void onCompletion(int what, int status, ServiceRequestResult result, String response);
	}

	/** 0 plain requests (resource servers), 1 the auth server, 2 the training gateway. */
	public final int server;
	private Context context;
	private OnServiceRequestListener listener;
	private boolean showError;
	private boolean parseResult = true;
	private String token;
	private int connectTimeout = 15, readTimeout = 30, retry = 0;
	private Call call;
	private ServiceRequestProgressDialog progress;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ServiceRequestAsync(int server) {
		this.server = server;
	}

	/** showError: a failed request or a non-zero code is also told to the user as a toast. */
	public void setRequestListener(Context context, OnServiceRequestListener listener, boolean showError) {
		setRequestListener(context, listener, showError, true);
	}

	/** parseResult false: the reply is handed on as it is, without the code/message envelope. */
	public void setRequestListener(Context context, OnServiceRequestListener listener, boolean showError, boolean parseResult) {
		this.context = context;
		this.listener = listener;
		this.showError = showError;
		this.parseResult = parseResult;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** Seconds, and how often a failed connection is tried again. */
	public void setTimeout(int connect, int read, int retry) {
		this.connectTimeout = connect;
		this.readTimeout = read;
		this.retry = retry;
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

	public boolean openGet(String url, int what) {
		return open(new Request.Builder().url(url).get(), what, null);
	}

	public boolean openPost(String url, FormBody body, int what) {
		return openPost(url, body, what, null);
	}

	public boolean openPost(String url, FormBody body, int what, String progressMessage) {
		return open(new Request.Builder().url(url).post(body), what, progressMessage);
	}

	public boolean openPostMulti(String url, MultipartBody body, int what, String progressMessage) {
		return open(new Request.Builder().url(url).post(body), what, progressMessage);
	}

	synchronized boolean open(Request.Builder builder, final int what, String progressMessage) {
		// While a request runs, a second open is refused and its listener is never called.
		if (call != null)
			return false;
		if (token != null)
			builder.header("token", token);
		// retry acts only as a switch here: any value above 0 turns on okhttp's retry on
		// connection failure.
		OkHttpClient client = ServiceSSLSocketClient.configure(new OkHttpClient.Builder()
				.connectTimeout(connectTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS)
				.retryOnConnectionFailure(retry > 0)).build();
		Request request;
		try {
			request = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			// from is null here, so this result passes the main-thread check and reaches the
			// listener even though open returns false.
			deliver(null, what, STATUS_EXCEPTION, e.toString(), null, null);
			return false;
		}
		// The dialog needs an Activity's window, so no dialog is shown for other contexts.
		if (progressMessage != null && context instanceof Activity) {
			progress = new ServiceRequestProgressDialog(context);
			progress.setMessage(progressMessage);
			progress.setCancelable(false);
			progress.show();
		}
		final Call current = client.newCall(request);
		// The local current, not the field, is captured, so each callback can tell its own request
		// from a later one.
		call = current;
		current.enqueue(new Callback() {
			public void onFailure(Call c, IOException e) {
				// Timeouts, refused connections and unknown hosts count as failed; other I/O
				// errors, including the one a cancel by free produces, count as exceptions.
				deliver(current, what, e instanceof java.net.SocketTimeoutException || e instanceof java.net.ConnectException
						|| e instanceof java.net.UnknownHostException ? STATUS_FAILED : STATUS_EXCEPTION, e.toString(), null, null);
			}

			public void onResponse(Call c, Response response) {
				try {
					byte[] raw = response.body() == null ? new byte[0] : response.body().bytes();
					MediaType type = response.body() == null ? null : response.body().contentType();
					// The charset comes from the reply's Content-Type, with UTF-8 used when it
					// names none.
					String body = new String(raw, type == null ? StandardCharsets.UTF_8 : type.charset(StandardCharsets.UTF_8));
					// A non-2xx reply such as 404 becomes status 1 with the message "HTTP 404" and
					// still hands on the body; raw is passed only on success.
					if (!response.isSuccessful())
						deliver(current, what, STATUS_FAILED, "HTTP " + response.code(), body, null);
					else
						deliver(current, what, STATUS_OK, null, body, raw);
				} catch (Exception e) {
					deliver(current, what, STATUS_EXCEPTION, e.toString(), null, null);
				} finally {
					response.close();
				}
			}
		});
		return true;
	}

	private void deliver(final Call from, final int what, int status, String error, final String body, final byte[] raw) {
		final ServiceRequestResult result = new ServiceRequestResult();
		// With parsing on, a missing code reads as -1, and a reply that is not a JSON object turns
		// status 0 into 3.
		if (status == STATUS_OK && parseResult) {
			try {
				JSONObject json = new JSONObject(body);
				result.code = json.optInt("code", -1);
				result.message = json.optString("message", "");
			} catch (Exception e) {
				status = STATUS_PARSE;
				result.message = "reply not understood";
			}
		} else if (status == STATUS_OK) {
			// Unparsed replies count as code 0, so showError toasts them only when the request
			// fails.
			result.code = 0;
		} else {
			result.message = error;
		}
		final int finalStatus = status;
		handler.post(new Runnable() {
			public void run() {
				synchronized (ServiceRequestAsync.this) {
					// Either free cleared call or a newer open replaced it, so this stale result
					// is dropped.
					if (from != null && call != from)
						return; // freed, or another request has begun
					call = null;
				}
				dismissProgress();
				// For example, status 0 with {"code":5,"message":""} still toasts, using the
				// fallback text because the message is empty.
				if (showError && context != null && (finalStatus != STATUS_OK || result.code != 0))
					Toast.makeText(context, result.message.isEmpty() ? "请求失败" : result.message, Toast.LENGTH_SHORT).show();
				completed(what, finalStatus, result, body, raw);
			}
		});
	}

	/** On the main thread once a request has ended; raw is the reply's bytes when it succeeded. */
	void completed(int what, int status, ServiceRequestResult result, String body, byte[] raw) {
		if (listener != null)
			listener.onCompletion(what, status, result, body);
	}

	private void dismissProgress() {
		if (progress != null) {
			// dismiss can throw once the dialog's window has gone; the exception is printed and
			// ignored.
			try {
				progress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progress = null;
		}
	}
}
