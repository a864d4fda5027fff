/*
 * Runs one HTTP GET or form POST at a time on a background thread and reports the outcome through
 * a Handler message or a stream listener. Each open method stores the request settings in the
 * shared fields under the object lock and then starts an HttpRequest thread that reads those
 * fields. The thread retries until the retry count is used up. In handler mode it keeps the body
 * in responseText; in stream mode it passes the raw stream to the listener. It then posts
 * REQUEST_SUCCEED or REQUEST_EXCEPTION as arg1. The thread never clears requestthread itself, so
 * after each completion the caller must call free before this object accepts another request.
 */
package com.alvilix.common;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpRequestAsync {

	/**
	 * 请求成功
	 */
	public static final int REQUEST_SUCCEED				= 0;
	
	/**
	 * 请求失败
	 */
	public static final int REQUEST_FAILED				= 1;
	
	/**
	 * 请求异常
	 */
	public static final int REQUEST_EXCEPTION			= 2;
	
	/**
	 * 请求线程
	 */
	private HttpRequest requestthread					= null;
	
	/**
	 * 用来接收返回数据的监听对象
	 */
	private OnHttpRequestListener listener				= null;
	
	/**
	 * 通知消息所要传递的事件handler
	 */
	private Handler handler								= null;
	
	/**
	 * Message中的what值
	 */
	private int what													= 0;
	
	/**
	 * GET/POST URL
	 */
	private String url;
	
    /**
     * 返回数据
     */
	private String responseText;
	
	/**
	 * 请求参数
	 */
	private List<NameValuePair> parameters;
	
	/**
	 * 调用者设定的请求id，请求完成时原样返回该id，用来标识请求
	 */
	private int id														= 0;
	
	/**
	 * 请求超时允许的重试次数
	 */
	private int retry													= 0;
	
	/**
	 * 这是POST请求
	 */
	private boolean ispost										= false;
	
	/**
	 * 连接超时时间
	 */
	private int timeout_connect						= 10000;
	
	/**
	 * 响应超时时间
	 */
	private int timeout_read								= 10000;
	
	/**
	 * Called on the request thread, not the UI thread. In the shown code status is only
	 * REQUEST_SUCCEED, with the live entity content stream, or REQUEST_EXCEPTION after the last
	 * failed attempt, with a null stream.
	 */
	public interface OnHttpRequestListener {
		public void onCompletion(int id, final int status, final InputStream inputeStream);
	}

	/**
	 * retry counts extra attempts after the first failure: with retry 2, errorcount reaches 1, 2
	 * and then 3, and only 3 > 2 stops the loop, so there are at most three attempts.
	 */
	public synchronized void setTimeout(final int connect, final int read, final int retry) {
		this.timeout_connect = connect;
		this.timeout_read = read;
		this.retry = retry;
	}
	
	/**
	 * 调用GET请求，请求完成后返回responseText字段
	 * @param url GET请求url
	 * @param id 请求id
	 * @param handler 该对象用来发送完成消息的handler，如果为null则不发送消息
	 * @param what handler中的what。handler为null时该值无意义。
	 * @return 成功请求返回true，失败或已有请求返回false
	 */
	public synchronized boolean openGet(final String url, final int id, final Handler handler, final int what) {
		boolean bResult = false;
		
		// While a request thread is set, the call returns false and changes no field, so the
		// settings of the running request stay intact.
		if (null == this.requestthread) {
			this.id = id;
			this.url = url;
			this.ispost = false;
			// A null listener makes the thread keep the body as text and report only through the
			// handler.
			this.listener = null;
			this.parameters = null;
			this.handler = handler;
			this.what = what;
			
			try {
				this.requestthread = new HttpRequest();
				// The field writes above happen before start(), so the new thread sees this
				// request's url, mode and handler.
				this.requestthread.start();
				bResult = true;
			} catch (Exception e) {
				e.printStackTrace();
				return bResult;
			}
		}

		return bResult;
	}
	
	/**
	 * 调用POST请求，请求完成后返回responseText字段
	 * @param url POST请求url
	 * @param params 请求参数
	 * @param id 请求id
	 * @param handler 该对象用来发送完成消息的handler，如果为null则不发送消息
	 * @param what handler中的what。handler为null时该值无意义。
	 * @return 成功请求返回true，失败或已有请求返回false
	 */
	public synchronized boolean openPost(final String url, final List<NameValuePair> params, final int id, final Handler handler, final int what) {
		boolean bResult = false;
		
		if (null == this.requestthread) {
			this.id = id;
			this.url = url;
			this.ispost = true;
			this.listener = null;
			// The list is stored as passed, so changes made to it before the thread encodes it
			// change the posted body.
			this.parameters = params;
			this.handler = handler;
			this.what = what;
			
			try {
				this.requestthread = new HttpRequest();
				this.requestthread.start();
				bResult = true;
			} catch (Exception e) {
				e.printStackTrace();
				return bResult;
			}
		}

		return bResult;
	}

	/**
	 * 调用stream GET请求，请求完成后返回http返回数据的流对象。
	 * @param url 请求url
	 * @param id 请求id
	 * @param listener 流回调对象
	 * @return 成功请求返回true，失败或已有请求返回false
	 */
	public synchronized boolean openStream(final String url, final int id, OnHttpRequestListener listener) {
		boolean bResult = false;

		if (null == this.requestthread) {
			this.id = id;
			this.url = url;
			this.ispost = false;
			// Stream mode clears the handler, which turns sendMessage into a no-op; completion is
			// reported only through the listener.
			this.listener = listener;
			this.parameters = null;
			this.handler = null;
			this.what = 0;
			
			try {
				this.requestthread = new HttpRequest();
				this.requestthread.start();
				bResult = true;
			} catch (Exception e) {
				e.printStackTrace();
				return bResult;
			}
		}

		return bResult;
	}
	
	/**
	 * Resets the request state so that isRequesting returns false and a new open call can succeed.
	 * The id, listener, mode and timeouts keep their old values until the next open call.
	 */
	public synchronized void free() {
		if (null != this.requestthread) {
			try {
				this.requestthread.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.url = null;
			this.parameters = null;
			this.what = 0;
			this.handler = null;
			this.responseText = null;
			this.requestthread = null;
		}
	}
	
	public synchronized boolean isRequesting() {
		return (null != this.requestthread);
	}
	
	public synchronized int getId() {
		return this.id;
	}
	
	public synchronized String getResponseText() {
		return this.responseText;
	}
	
	/**
	 * Runs on the request thread; handler.sendMessage hands the message to the handler's own
	 * thread, where its what is the caller's value and arg1 is the status.
	 */
	private synchronized void sendMessage(final int arg1) {
		if (null != this.handler) {
			Message msg = new Message();
			msg.what = this.what;
			msg.arg1 = arg1;
			this.handler.sendMessage(msg);
		}
	}
	
	private final class HttpRequest extends Thread {
		public void run() {
			int errorcount = 0;
			// Each attempt builds a new client with the current timeouts, so a retry does not
			// reuse the connection from the failed attempt.
			do {
				try {
					HttpClient httClient = new DefaultHttpClient();
					httClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); // the platform's own https socket factory
					httClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HttpRequestAsync.this.timeout_connect);
					httClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HttpRequestAsync.this.timeout_read);
					
					HttpResponse requestResponse = null;
					if (HttpRequestAsync.this.ispost) {
						HttpPost httpRequest = new HttpPost(HttpRequestAsync.this.url);
						HttpEntity httpEntity = new UrlEncodedFormEntity(HttpRequestAsync.this.parameters, "UTF-8"); //构造一个请求实体
						httpRequest.setEntity(httpEntity); //将请求体放入请求对象
						httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
						requestResponse = httClient.execute(httpRequest); //执行http请求
					} else {
						HttpGet httpRequest = new HttpGet(HttpRequestAsync.this.url);
						requestResponse = httClient.execute(httpRequest); //执行http请求
					}
					
					int nServerResult = requestResponse.getStatusLine().getStatusCode();
					// Any status other than 200, and a 200 without an entity, is thrown so that it
					// takes the same retry path as a network error.
					if (nServerResult == HttpURLConnection.HTTP_OK) {
						HttpEntity entity = requestResponse.getEntity();
						if (null != entity) {
							if (listener != null) {
								listener.onCompletion(HttpRequestAsync.this.id, REQUEST_SUCCEED, entity.getContent());
							} else {
								HttpRequestAsync.this.responseText = EntityUtils.toString(entity);
							}
							// Also runs in stream mode, but there the handler is null and nothing
							// is sent.
							sendMessage(REQUEST_SUCCEED);
						} else {
							throw new Exception("HttpEntity.getEntity Error!");
						}
					} else {
						throw new Exception("Unknown Error!");
					}
					
					break;
				} catch (Exception e) {
					e.printStackTrace();
					++errorcount;
					// Once the attempts are used up the failure is reported once, through both
					// channels, and the loop ends.
					if (errorcount > HttpRequestAsync.this.retry) {
						if (listener != null) {
							listener.onCompletion(HttpRequestAsync.this.id, REQUEST_EXCEPTION, null);
						}
						sendMessage(REQUEST_EXCEPTION);
						break;
					}
				}
			} while (true);
		}
	}
	

}
