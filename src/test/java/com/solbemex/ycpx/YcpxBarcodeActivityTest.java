/*
 * Tests how YcpxBarcodeActivity dispatches a scanned QR text. Each test logs in on a fresh stub
 * server with the camera granted, and scan builds the activity and hands it a decoded result,
 * bypassing the camera. In custom mode the text goes back to the caller. Otherwise the text is
 * matched against patterns in order, and the first match decides the outcome: open a web page,
 * store a sign-in with the location, open a survey or the course player, or show an invalid
 * message and resume scanning. The last test follows the camera permission dialogs through to a
 * refusal.
 */
package com.solbemex.ycpx;

import static com.solbemex.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.solbemex.AppTests;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.LivePhotoScanApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YcpxBarcodeActivityTest {
	private StubServer server;

	@Before
	public void logIn() throws Exception {
		server = AppTests.server();
		AppTests.logIn(server);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * custom chooses between returning the raw text and dispatching it by pattern; handleResult
	 * runs synchronously once setup is done.
	 */
	private static YcpxBarcodeActivity scan(boolean custom, String text) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YcpxBarcodeActivity.class).putExtra("custom", custom);
		YcpxBarcodeActivity activity = Robolectric.buildActivity(YcpxBarcodeActivity.class, intent).setup().get();
		activity.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
		return activity;
	}

	private static String message(YcpxBarcodeActivity activity) {
		return ((TextView) activity.findViewById(R.id.content_message)).getText().toString();
	}

	/**
	 * Encrypts a value with ServiceRequestHelper so the built code carries its p parameter the way
	 * real sign-in and survey codes do.
	 */
	private static String p(String plain) {
		return ServiceRequestHelper.encryptParam(plain, 2, 2);
	}

	@Test
	public void customReturnsTheScannedText() {
		YcpxBarcodeActivity activity = scan(true, "ABC-123");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("ABC-123", shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void pageFunctionsOpenTheirPagesByTheFirstMatchingPattern() {
		// Each kind of page adds its own parameter to the scanned address; the third and fifth are
		// expected to start with the address unchanged.
		String[][] cases = { // code, title, start of the page's address
				{ "https://portal.example/qrlogin?s=1&token=T9", "用户扫码登录", "https://portal.example/qrlogin?s=1&token=T9&param=" },
				{ "https://portal.example/auth/app?id=A7", "扫码授权", "https://portal.example/auth/app?id=A7&param=" },
				{ "https://training.example/SysJZPX/plan.html?id=3", "集中培训", "https://training.example/SysJZPX/plan.html?id=3" },
				{ "https://auth.example/sfrz/check?sid=5", "身份认证", "https://auth.example/sfrz/check?sid=5&imie=" },
				{ "https://web.example/notice/1.html", "扫码结果", "https://web.example/notice/1.html" } };
		for (String[] c : cases) {
			YcpxBarcodeActivity activity = scan(false, c[0]);
			Intent page = shadowOf(activity).getNextStartedActivity();
			assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(c[1], page.getStringExtra("title"));
			// The url is the failure message, so a mismatch shows the whole address that was
			// built.
			assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(c[2]));
			assertTrue(activity.isFinishing());
		}
		// the sign-in time travels encoded, so a "+" of its Base64 is not read as a space
		String sfrz = shadowOf(scan(false, cases[3][0])).getNextStartedActivity().getStringExtra("url");
		// Uri.parse decodes the query value; a plus sign left unencoded would come back as a space
		// and the decryption would fail.
		String tm = android.net.Uri.parse(sfrz).getQueryParameter("tm");
		// The decrypted time must come back whole, all 14 characters.
		assertEquals(14, ServiceRequestHelper.decryptParam(tm, BaseConstant.AES_JSBRIDGE_KEY, "AAAAAAAAAAAAAAAAAAAAAA==").length());
	}

	@Test
	public void signInCodeIsStoredOnTheServerWithTheLocation() throws Exception {
		// Grants location and sets a last-known GPS fix, which the sign-in sends with the code.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9042);
		here.setLongitude(116.4074);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// also matches the jzpx and scan patterns: the first one, jzpxo, is taken
		YcpxBarcodeActivity activity = scan(false, "https://training.example/SysJZPX/qd.html?p=" + p("PX2024001"));
		// The sign-in result is shown on the scan screen itself, so no page is started.
		waitFor(() -> message(activity).startsWith("签到成功"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		List<JSONObject> signIns = LivePhotoScanApi.signIns(server, "S1001");
		assertEquals(1, signIns.size());
		// The stub stores the coordinates as text with eight decimal places.
		assertEquals("39.90420000", signIns.get(0).getString("wd"));
		assertEquals("116.40740000", signIns.get(0).getString("jd"));
		// After two seconds of looper time the activity closes itself following a successful
		// sign-in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void surveyCodeOpensTheSurveyPage() {
		YcpxBarcodeActivity activity = scan(false, "https://survey.example/SysRWDCWJ/modewm/ewm.html?p=" + p("W2024001"));
		waitFor(activity::isFinishing);
		Intent page = shadowOf(activity).getNextStartedActivity();
		// The survey id is decrypted from p and the logged-in student id is appended, and the
		// code's path is replaced by the answer page.
		assertEquals("https://survey.example/SysRWDCWJ/page/answer.html?ewmid=W2024001&stuid=S1001", page.getStringExtra("url"));
	}

	@Test
	public void playCodeOpensTheCoursePlayer() {
		YcpxBarcodeActivity activity = scan(false, "https://res.example/qr/play?cid=C101");
		waitFor(activity::isFinishing);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(YcpxCourseDetailActivity.class.getName(), player.getComponent().getClassName());
		// The player receives a serialized PlayerEntity whose course id comes from the cid
		// parameter of the code.
		PlayerEntity entity = (PlayerEntity) player.getSerializableExtra("play_entity");
		assertEquals("C101", entity.courseid);
		assertEquals(1, entity.type);
	}

	@Test
	public void unknownCodeSaysInvalidAndScanningResumes() {
		YcpxBarcodeActivity activity = scan(false, "HELLO-123");
		assertEquals("无效二维码", message(activity));
		// After two seconds the message clears and the activity stays open, so the next scan can
		// be handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("", message(activity));
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void withoutTheCameraPermissionItExplainsAsksAndExitsOnRefusal() {
		// With the camera denied, the activity shows an explanation first and requests the
		// permission only after its positive button.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		YcpxBarcodeActivity activity = Robolectric.buildActivity(YcpxBarcodeActivity.class).setup().get();
		AlertDialog explain = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限申请", shadowOf(explain).getTitle().toString());
		explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The permission result is delivered directly with the activity's own request code, this
		// time as a refusal.
		activity.onRequestPermissionsResult(YcpxBarcodeActivity.PERMISSION_REQUEST_CODE, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("获取相机权限失败，请在应用设置中打开本应用的相机权限！", shadowOf(refused).getMessage().toString());
		// The refusal dialog's button finishes the activity, since scanning is impossible without
		// the camera.
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
