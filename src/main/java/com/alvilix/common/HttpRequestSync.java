/*
 * Performs blocking HTTP requests on the caller's thread and returns true only when the server
 * answers 200 with a body. Each call builds a new DefaultHttpClient with the stored timeouts and
 * runs the request. On success it keeps the body text in responseText for getResponseText, or
 * passes the response stream to a processer. All methods are synchronized, so calls on one
 * instance run one after another. Failures only print the stack trace and return false, and the
 * previous responseText stays in place.
 */
package com.alvilix.common;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpRequestSync {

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
     * 返回数据
     */
	private String responseText;
	
	/**
	 * 连接超时时间
	 */
	private int timeout_connect						= 10000;
	
	/**
	 * 响应超时时间
	 */
	private int timeout_read								= 10000;
	
	/**
	 * Runs on the thread that called openStream and must finish with the stream before openStream
	 * returns.
	 */
	public interface OnHttpRequestProcesser {
		public void onProcess(final InputStream inputeStream);
	}

	/**
	 * Both values are read when each later request builds its client.
	 */
	public synchronized void setTimeout(final int connect, final int read) {
		this.timeout_connect = connect;
		this.timeout_read = read;
	}

	/**
	 * The body of a 200 response, decoded by EntityUtils, becomes responseText; the stored connect
	 * and read timeouts apply.
	 */
	public synchronized boolean openGet(final String url, final int timeout) {
		boolean bResult = false;
		
		try {
			HttpClient httClient = new DefaultHttpClient();
			httClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.timeout_connect);
			httClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, this.timeout_read);
			
			HttpGet httpRequest = new HttpGet(url);
			HttpResponse requestResponse = httClient.execute(httpRequest); //执行http请求
			
			int nServerResult = requestResponse.getStatusLine().getStatusCode();
			if (nServerResult == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = requestResponse.getEntity();
				if (null != entity) {
					this.responseText = EntityUtils.toString(entity);
					bResult = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	/**
	 * Sends a POST whose body is params form-encoded in UTF-8; the result is handled the same way
	 * as in the single-url openGet.
	 */
	public synchronized boolean openGet(final String url, final List<NameValuePair> params) {
		boolean bResult = false;
		
		try {
			HttpClient httClient = new DefaultHttpClient();
			httClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.timeout_connect);
			httClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, this.timeout_read);
			
			HttpPost httpRequest = new HttpPost(url);
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8"); //构造一个请求实体
			httpRequest.setEntity(httpEntity); //将请求体放入请求对象
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			HttpResponse requestResponse = httClient.execute(httpRequest); //执行http请求
			
			int nServerResult = requestResponse.getStatusLine().getStatusCode();
			if (nServerResult == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = requestResponse.getEntity();
				if (null != entity) {
					this.responseText = EntityUtils.toString(entity);
					bResult = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	/**
	 * content is sent unchanged as a UTF-8 body under a form-encoded header, so to match that
	 * header it has to be already encoded, such as a=1&b=2.
	 */
	public synchronized boolean openPost(final String url, final String content) {
		boolean bResult = false;
		
		try {
			HttpClient httClient = new DefaultHttpClient();
			httClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.timeout_connect);
			httClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, this.timeout_read);
			
			HttpPost httpRequest = new HttpPost(url);
			HttpEntity httpEntity = new StringEntity(content, "UTF-8"); //构造一个请求实体
			httpRequest.setEntity(httpEntity); //将请求体放入请求对象
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			HttpResponse requestResponse = httClient.execute(httpRequest); //执行http请求
			
			int nServerResult = requestResponse.getStatusLine().getStatusCode();
			if (nServerResult == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = requestResponse.getEntity();
				if (null != entity) {
					this.responseText = EntityUtils.toString(entity);
					bResult = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bResult;
	}

	/**
	 * stream GET请求，请求完成后返回http返回数据的流对象。
	 * @param url 请求url
	 * @param processer 流处理对象
	 * @return 成功请求返回true，失败返回false
	 */
	public synchronized boolean openStream(final String url, OnHttpRequestProcesser processer) {
		boolean bResult = false;

		try {
			HttpClient httClient = new DefaultHttpClient();
			httClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.timeout_connect);
			httClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, this.timeout_read);

			HttpGet httpRequest = new HttpGet(url);
			HttpResponse requestResponse = httClient.execute(httpRequest); //执行http请求

			int nServerResult = requestResponse.getStatusLine().getStatusCode();
			if (nServerResult == HttpURLConnection.HTTP_OK) {
				HttpEntity entity = requestResponse.getEntity();
				if (null != entity) {
					// Returns true for any 200 response with an entity, even when no processer is
					// given.
					if (null != processer) {
						processer.onProcess(entity.getContent());
					}
					bResult = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	/**
	 * Only clears the stored text; no connection is held between calls.
	 */
	public synchronized void free() {
		this.responseText = null;
	}
	
	public synchronized String getResponseText() {
		return this.responseText;
	}
	

}
