/*
 * Tests the request helpers: parameter encryption and the MD5 digest, how ServiceRequestAsync
 * reports status and code through its listener, and that HttpRequestAsync hands a stream's content
 * to its callback once. Replies arrive from background requests, so each step waits with waitFor
 * on the list that the listener fills.
 */
package com.alvilix.common.rpc;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.alvilix.common.HttpRequestAsync;
import com.solbemex.AppTests;
import com.solbemex.common.BaseConstant;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {
	@Test
	public void encryptionRoundTripsPerKeySetAndMd5IsHex() {
		String plain = "{\"stuid\":\"S1001\",\"uname\":\"张伟\"}";
		// Encrypting and decrypting with key set 1 gives the text back. Encrypting with set 2 and
		// decrypting with set 1 does not.
		String one = ServiceRequestHelper.encryptParam(plain, 1, 1);
		assertEquals(plain, ServiceRequestHelper.decryptParam(one, 1));
		assertNotEquals(plain, ServiceRequestHelper.decryptParam(ServiceRequestHelper.encryptParam(plain, 2, 2), 1));
		assertEquals(plain, ServiceRequestHelper.decryptParam(ServiceRequestHelper.encryptParam(plain,
				BaseConstant.AES_LOGIN_KEY, BaseConstant.AES_LOGIN_IV, 0), BaseConstant.AES_LOGIN_KEY, BaseConstant.AES_LOGIN_IV));
		// Decrypting with a key and IV that do not match gives null instead of throwing.
		assertNull(ServiceRequestHelper.decryptParam(one, "<PARAM_KEY>", "<PARAM_IV>"));
		// The digest comes out as 32 lowercase hex characters.
		assertEquals("1a876e4c2739bff388075519f7e7397b", ServiceRequestHelper.getMD5String("abc12!"));
	}

	@Test
	public void statusAndCodeTellOkServerErrorsAndFailedRequestsApart() throws Exception {
		AppTests.server();
		final List<Object[]> replies = new ArrayList<>();
		// Each reply is recorded as the caller's request number, the status and the result code.
		ServiceRequestAsync request = new ServiceRequestAsync(1);
		request.setRequestListener(RuntimeEnvironment.getApplication(),
				(what, status, result, response) -> replies.add(new Object[] { what, status, result.code }), false);

		JSONObject query = new JSONObject().put("imei", "none").put("appid", 4).put("devicetype", 1);
		// A correctly encrypted query gives status 0 and code 0. The garbage param below still
		// gives status 0 but code 1, so status tells whether the request went through and code
		// whether the server accepted it.
		request.openPost(BaseConstant.URL_LOGIN + "bindquery",
				new FormBody.Builder().add("param", ServiceRequestHelper.encryptParam(query.toString(), 1, 1)).build(), 7);
		waitFor(() -> replies.size() == 1);
		assertEquals("7 0 0", join(replies.get(0)));

		request.openPost(BaseConstant.URL_LOGIN + "bindquery", new FormBody.Builder().add("param", "garbage").build(), 8);
		waitFor(() -> replies.size() == 2);
		assertEquals("8 0 1", join(replies.get(1)));

		// An unknown path gives status 1, a failed request.
		request.openGet(BaseConstant.URL_LOGIN + "nothing-here", 9);
		waitFor(() -> replies.size() == 3);
		assertEquals(1, replies.get(2)[1]);

		// Request 10 goes to a host that cannot resolve, and free() follows before its reply. The
		// fourth recorded reply is request 11's, so request 10 is not reported ahead of it and the
		// object still works after free().
		request.openGet("https://unknown-host.invalid/", 10);
		request.free();
		request.openGet(BaseConstant.URL_LOGIN + "nothing-here", 11);
		waitFor(() -> replies.size() == 4);
		assertEquals(11, replies.get(3)[0]);
	}

	private static String join(Object[] reply) {
		return reply[0] + " " + reply[1] + " " + reply[2];
	}

	@Test
	public void streamRequestHandsTheContentOnceAsSuccess() throws Exception {
		AppTests.server();
		final List<Integer> statuses = new ArrayList<>();
		HttpRequestAsync request = new HttpRequestAsync();
		// The callback reads the stream to its end while it is open. Any status other than a
		// single success would show up in the list.
		request.openStream("http://ml.example/news/1000.html", 0, (id, status, in) -> {
			statuses.add(status);
			try {
				if (in != null)
					in.readAllBytes();
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		});
		((Thread) ReflectionHelpers.getField(request, "requestthread")).join(15000);
		// The join just above waits up to 15 seconds for the private request thread, so every
		// callback has run before this check.
		assertEquals(List.of(HttpRequestAsync.REQUEST_SUCCEED), statuses);
	}
}
