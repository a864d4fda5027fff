/*
 * Adjusts an okhttp builder before it is built. With DEBUG_UNLOCK false, the builder is returned
 * untouched. Otherwise it gets a TLS socket factory whose trust manager accepts any chain, plus a
 * hostname verifier that accepts any host. If setting up that context fails, the builder comes
 * back unchanged. The flag is read each time a client is built, so a change reaches only clients
 * built afterwards.
 */
package com.alvilix.common.rpc;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The TLS side of the request clients. DEBUG_UNLOCK (developer devices only, set by
 * BaseConstant.Initialize) accepts any server certificate.
 */
public class ServiceSSLSocketClient {
	public static boolean DEBUG_UNLOCK = false;

	public static OkHttpClient.Builder configure(OkHttpClient.Builder builder) {
		if (!DEBUG_UNLOCK)
			return builder;
		try {
			X509TrustManager any = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) { }
				public void checkServerTrusted(X509Certificate[] chain, String type) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			};
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { any }, null);
			return builder.sslSocketFactory(context.getSocketFactory(), any).hostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			e.printStackTrace();
			return builder;
		}
	}
}
