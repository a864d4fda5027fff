/*
 * Turns camera-scanned QR codes into app actions, with a location fix that travels along with
 * sign-in requests. The scanner view hands each decoded text to handleResult, which finds the
 * first regular expression in the app configuration's "qrcode" array that matches the whole text
 * and dispatches on that entry's "function" key to one handler. Some handlers open a web page or
 * the player and finish at once. Others post encrypted parameters through a shared async request
 * and finish only after the server answers. A location listener runs from onCreate to onDestroy
 * and fills the coordinates that the sign-in request reads later. The camera is started in
 * onResume and stopped in onPause.
 */
package com.solbemex.ycpx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.login.LoginEntity;
import com.google.zxing.Result;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.alvilix.player.PlayerHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner's result callback. The scanner pauses after delivering a result, so every
 * path either finishes the activity, waits on a server reply, or re-arms the preview through
 * resumeScanDelayed.
 */
public class YcpxBarcodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this
     * value and hands any other code to the superclass.
     */
    public static final int PERMISSION_REQUEST_CODE = 16;

    public ZXingScannerView scannerView;

    /**
     * Status line below the scanner, used for progress text, server messages and the invalid-code
     * notice.
     */
    public TextView messageView;

    /**
     * Shared by the survey and sign-in handlers, which both refuse a new scan while this one is
     * still requesting.
     */
    public ServiceRequestAsync requestAsync = new ServiceRequestAsync(2);
    /**
     * Used only by the playback lookup; request_server_play frees it before each new request.
     */
    public ServiceRequestAsync playRequestAsync = new ServiceRequestAsync(0);

    /**
     * Read from the launching intent's "custom" extra; when true, handleResult returns the raw
     * text to the caller and skips the configured dispatch.
     */
    public boolean customResult = false;

    /**
     * Set once the first usable fix arrives and never cleared, so the coordinates below always
     * hold the latest good fix or the initial 0.0.
     */
    public boolean hasLocation = false;
    public double latitude = 0.0; //纬度
    public double longitude = 0.0; //经度

    public LocationClient locationClient;

    /**
     * Runs on every location update. Updates with a server-side error type are ignored, so they
     * keep whatever earlier fix was stored.
     */
    public BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null) return;
            //服务端网络定位失败时视为无位置信息
            if (bdLocation.getLocType() != BDLocation.TypeServerError) { //得到可用坐标
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
           		hasLocation = true;
            }
        }
    };

    /**
     * A missing key counts as granted (default 1), so only an explicit refusal stored by
     * savePermissionState(false) reads as false.
     */
    public final boolean isCameraPermissionGranted() {
        SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE);
        return (sp.getInt("PERMISSION_CAMERA", 1) != 0);
    }

    public final void savePermissionState(boolean granted) {
        SharedPreferences sp = getSharedPreferences("State", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the stored value can be read back as soon as this
        // returns.
        sp.edit().putInt("PERMISSION_CAMERA", granted?1:0).commit();
    }

    /**
     * 该函数用于API加载完成后的初始化
     */
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, because the base class reads it while it initialises.
        update_statusbar = false; //不用自动更新状态栏颜色
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        // 创建界面顶部应用条
        setupToolbar();

        // Extras may be absent when the activity is started without a bundle; customResult then
        // stays false.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            customResult = bundle.getBoolean("custom", false);
        }

        //获得显示界面
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        //创建显示控件
        scannerView = new ZXingScannerView(this);
        //添加到显示窗口
        contentFrame.addView(scannerView);

        //获得结果显示控件
        messageView = findViewById(R.id.content_message);
        //设置为空
        messageView.setText("");

        // Location tracking starts before the user grants any permission, so a fix may already
        // exist when a sign-in code is scanned. It is stopped in onDestroy.
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        locationClient.start();

        // When the camera is not granted, an explanation dialog appears first and the system
        // prompt runs only after the user taps the positive button.
        try {
            //请求申请的权限
            final String [] permissions = new String[]{Manifest.permission.CAMERA};

            //申请摄像头权限
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(YcpxBarcodeActivity.this);
            	builder.setTitle("权限申请");
            	builder.setMessage("扫码功能需要获取摄像头使用权限，用于二维码扫码识别，请允许获取摄像头权限！");
            	builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//应用系统的权限设置
			            ActivityCompat.requestPermissions(
			                    YcpxBarcodeActivity.this, permissions,
			                    PERMISSION_REQUEST_CODE);
					}
				});
            	// Refusing only records the choice; the dialog closes and the activity stays open
            	// with no camera access.
            	builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						savePermissionState(false);
					}
				});
            	AlertDialog dialog = builder.create();
            	// Not cancelable, so Back cannot dismiss it and the user has to pick one of the
            	// two buttons.
            	dialog.setCancelable(false);
            	dialog.show();
            }
        }
        catch(Exception e) {
        	// Any exception while building or showing the permission dialog ends up only as this
        	// message on the status line.
        	messageView.setText("获取相机权限失败，请在应用设置中打开本应用的相机权限！");
        }
    }

    /**
     * Installs the layout's toolbar as the action bar and enables its Up arrow, which
     * onOptionsItemSelected treats as a request to close.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); //设置后可以直接调用getSupportActionBar获得
        ActionBar ab = getSupportActionBar();
        if(ab != null) { //显示home键
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * 响应菜单事件情况
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/home item is handled here, by finishing; every other item goes to the
        // superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 该函数在onCreate之后，恢复显示的时候使用
     */
    public void onStart() {
        super.onStart();
    }
    /**
     * 当被其它页面覆盖，该函数被调用
     */
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with start() in onCreate; it runs before the superclass teardown.
        locationClient.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; onResume reopens it.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before the camera starts, so the first decoded frame already
        // has a receiver.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    /**
     * Entry point for each decoded code. In custom mode it returns the text as the activity
     * result. Otherwise it tries configured patterns in array order and stops at the first full
     * match, even when that entry's function is unknown (bSuccess then stays false). A false
     * result shows the invalid notice and resumes scanning after two seconds.
     */
    @Override
    public void handleResult(Result result) {
        //会主动关闭后续扫码

        String resultMsg = result.getText(); //共享bar-code内部处理

        //直扫返回结果
        if(customResult) {
            // An empty decoded text is still returned as "result" with RESULT_OK, so the caller
            // always finds the extra.
            Intent intent = new Intent();
            if(TextUtils.isEmpty(resultMsg)) {
                intent.putExtra("result", "");
            }
            else {
                intent.putExtra("result", resultMsg);
            }
            setResult(Activity.RESULT_OK, intent);

            finish();
            return;
        }

        try {
            // Stays false when no pattern matches, when the matched function is not one of the
            // listed keys, or when the chosen handler rejects the code.
            boolean bSuccess = false;

            JSONObject configuration = BaseApplication.getInstance().getConfiguration();

            // getJSONArray throws when the configuration has no "qrcode" array; the catch below
            // only prints it, so the scanner stays paused.
            JSONArray jsonArray = configuration.getJSONArray("qrcode");
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject entity = jsonArray.getJSONObject(i);

                String strPattern = entity.optString("pattern", "");

                // An entry with no pattern compiles the empty expression, and matches() then
                // succeeds only for an empty scan.
                Pattern match = Pattern.compile(strPattern);

                // matches() needs the whole text to fit. For example, the pattern "abc" does not
                // match "xabc", while "x.*" does.
                if(match.matcher(resultMsg).matches()) {
                    final String title = entity.optString("title", "");
                    final String function = entity.optString("function", "");
                    entity.optString("url", "");
                    if(function.equals("login")) {
                        bSuccess = handleLoginScan(title, resultMsg);
                    }
                    else if(function.equals("auth")) {
                        bSuccess = openAuthPage(title, resultMsg);
                    }
                    else if(function.equals("scan")) {
                        bSuccess = openScanResult(title, resultMsg);
                    }
                    else if(function.equals("jzpx")) {
                        bSuccess = openWebPage(title, resultMsg);
                    }
                    else if(function.equals("jzpxo")) {
                        bSuccess = handleTrainingSignIn(resultMsg);
                    }
                    else if(function.equals("player")) {
                        bSuccess = handlePlayCode(resultMsg);
                    }
                    else if(function.equals("sfrz")) {
                        bSuccess = handleIdentityVerify(title, resultMsg);
                    }
                    else if(function.equals("dcwj")) {
                        bSuccess = handleSurveyCode(resultMsg);
                    }
                    // Array order is priority order: a more general pattern placed earlier hides a
                    // later, more specific one.
                    break; //只处理第一个匹配项
                }
            }

            if(bSuccess) {
                Intent intent = new Intent();
                if(TextUtils.isEmpty(resultMsg)) {
                    intent.putExtra("result", "");
                }
                else {
                    intent.putExtra("result", resultMsg);
                }
                // Set before the handler's finish or before the async reply arrives, so the caller
                // sees RESULT_OK whenever the code was accepted.
                setResult(Activity.RESULT_OK, intent);
            }
            else {
                messageView.setText("无效二维码");
                // After the delay the notice is cleared and the preview resumes; without this the
                // scanner would stay paused after a rejected code.
                resumeScanDelayed(2000); //延迟后自动继续扫码
            }
        }
        catch(JSONException e) {
            // A configuration error leaves the scanner paused with no message.
            e.printStackTrace();
        }
    }

    /**
     * Finishes from a Handler on the current thread's looper after the given delay; the sign-in
     * success path uses it so its message stays visible for two seconds.
     */
    public final void finishDelayed(int delayMilisecond) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delayMilisecond);
    }

    /**
     * Clears the notice and calls resumeCameraPreview with this activity, which re-registers the
     * result handler.
     */
    public final void resumeScanDelayed(int delayMilisecond) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                YcpxBarcodeActivity.this.messageView.setText("");
                YcpxBarcodeActivity.this.scannerView.resumeCameraPreview(YcpxBarcodeActivity.this);
            }
        }, delayMilisecond);
    }

    /**
     * Accepts the code only when the parsed URI has a non-empty path and an "id" query parameter.
     * It then appends an encrypted JSON block with time, path, id, user and device to the scanned
     * text and opens it in the web view.
     */
    public final boolean openAuthPage(String title, String resultMsg) {
        Uri resultUri = Uri.parse(resultMsg);
        String path = resultUri.getPath();
        if(path == null || path.isEmpty()) {
            return false;
        }

        String id = resultUri.getQueryParameter("id");
        if(id == null || id.isEmpty()) {
            return false;
        }

        BaseApplication app = BaseApplication.getInstance();
        LoginEntity entity = app.getLoginEntity();

        String param = "";
        try {
            JSONObject jsonParam = new JSONObject();
            // Whole seconds since the epoch; for example, 12345678 ms gives 12345.
            jsonParam.put("time", System.currentTimeMillis()/1000);
            jsonParam.put("path", path);
            jsonParam.put("id", id);
            jsonParam.put("stuid", entity.stuid);
            jsonParam.put("stuname", entity.uname);
            jsonParam.put("deviceid", app.getDeviceId_2());
            jsonParam.put("appid", 4);

            // Any exception from building or encrypting rejects the code, and handleResult then
            // shows the invalid notice.
            param = ServiceRequestHelper.encryptParam(jsonParam.toString(), BaseConstant.AES_LOGIN_KEY, BaseConstant.AES_LOGIN_IV, 0);
        }
        catch(JSONException e) {
            e.printStackTrace();
            return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        // Maps the two characters in which standard Base64 differs from the URL-safe alphabet, so
        // the value can sit in a query string without escaping those characters.
        param = param.replace('+', '-').replace('/', '_');

        // Starts with '&', which only separates parameters correctly when the scanned text already
        // has a query; openAuthPage has already required an "id" parameter.
        String url = resultMsg + "&param=" + param;

        Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        if(title.isEmpty()) {
            title = "用户扫码登录";
        }
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
        return true;
    }

    /**
     * Wraps the decrypted code payload as "ewmid" together with the user's stuid. It returns "" if
     * building fails, and that empty string is what gets encrypted and posted.
     */
    public String build_param_request_dcwj(String ewmid) {
        LoginEntity entity = BaseApplication.getInstance().getLoginEntity();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("stuid", entity.stuid);
            jsonParam.put("ewmid", ewmid);
            jsonParam.put("ismobile", "ismobile");
        }
        catch(JSONException e) {
            e.printStackTrace();
            return "";
        }
        catch(Exception e) {
            e.printStackTrace();
            return "";
        }

        return jsonParam.toString();
    }

    /**
     * Opens the scanned text itself as the web view address and closes the scanner; it always
     * reports success.
     */
    public final boolean openWebPage(String title, String url) {
        Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
        return true;
    }

    /**
     * Takes everything after the last "p=" as the encrypted payload. For example, "a?x=1&p=Q9"
     * yields "Q9". A code without "p=" or a busy shared request is rejected and shown as invalid.
     */
    public final boolean handleSurveyCode(String resultMsg) {
        int index = resultMsg.lastIndexOf("p=");
        if(index < 0) { //无效的问卷二维码
            return false;
        }

        if(requestAsync.isRequesting()) { //是否网络繁忙
            return false;
        }

        // The offset 2 skips "p=" itself; anything after the payload, such as "&z=1", stays part
        // of the string passed on.
        String params = resultMsg.substring(index+2);
        request_server_dcwj(params);
        messageView.setText("扫码完成，正在请求服务器数据...");

        return true;
    }

    /**
     * Decrypts the payload, wraps it with build_param_request_dcwj, re-encrypts it and posts it as
     * the form field "param"; the listener set here handles only this request's reply.
     */
    public void request_server_dcwj(String params) {
        String parambin = ServiceRequestHelper.decryptParam(params, 2);
        parambin = build_param_request_dcwj(parambin);
        String param = ServiceRequestHelper.encryptParam(parambin, 2, 2);

        FormBody formBody = new FormBody.Builder()
                .add("param", param)
                .build();

        // 拦截请求事件
        requestAsync.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int id, int which, ServiceRequestResult result, String response) {
                if(result.code == 0) {
                    try {
                        JSONObject resultObject = new JSONObject(response);

                        String rtnUrl = resultObject.optString("rtnUrl", "");
                        // A success reply counts only when rtnUrl is longer than four characters;
                        // an empty or shorter value shows the format error and leaves the activity
                        // open.
                        if(rtnUrl.length() > 4) {
                            messageView.setText(result.message);

                            Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
                            Bundle bundle = new Bundle();
                            // A null title is passed to the web view.
                            bundle.putString("title", null);
                            bundle.putString("url", rtnUrl);
                            intent.putExtras(bundle);
                            startActivity(intent);

                            // Only this branch finishes; on the error branches the activity stays
                            // open with the message showing.
                            finish();
                        }
                        else {
                            messageView.setText("返回数据格式错误！");
                        }
                    }
                    catch(Exception e) { //JSONException
                        messageView.setText("解析课件点播信息失败！");
                    }
                }
                else {
                    messageView.setText("服务器请求错误，请检查手机网络设置！");
                }
            }
        }, false);
        requestAsync.openPost("https://survey.example/SysRWDCWJ/modewm/appewm.do?cmd=stu_dcwj", formBody, 0);
    }

    /**
     * Same "p=" extraction and busy check as handleSurveyCode, but the payload goes to the sign-in
     * request, which also carries the location.
     */
    public final boolean handleTrainingSignIn(String resultMsg) {
        int index = resultMsg.lastIndexOf("p=");
        if(index < 0) { //无效的培训签到二维码
            return false;
        }

        if(requestAsync.isRequesting()) { //是否网络繁忙
            return false;
        }

        String params = resultMsg.substring(index+2);
        request_server_jzpx(params);
        messageView.setText("扫码完成，正在请求服务器数据...");

        return true;
    }

    /**
     * Builds the sign-in body from the decrypted payload and user id. Coordinates go in as strings
     * only after a fix has arrived, otherwise as empty strings, and psncode and wz are always
     * empty.
     */
    public String build_param_request_jzpx(String returnparam) {
        LoginEntity entity = BaseApplication.getInstance().getLoginEntity();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("stuid", entity.stuid);
            jsonParam.put("psncode", "");
            jsonParam.put("returnparam", returnparam);
            // Eight decimal places; for example, 116.3 becomes "116.30000000".
            jsonParam.put("jd", hasLocation ? String.format("%.8f", longitude):""); //经度
            jsonParam.put("wd", hasLocation ? String.format("%.8f", latitude):""); //纬度
            jsonParam.put("wz", "");
        }
        catch(JSONException e) {
            e.printStackTrace();
            return "";
        }
        catch(Exception e) {
            e.printStackTrace();
            return "";
        }

        return jsonParam.toString();
    }

    public void request_server_jzpx(String params) {
        String parambin = ServiceRequestHelper.decryptParam(params, 2);
        parambin = build_param_request_jzpx(parambin);
        String param = ServiceRequestHelper.encryptParam(parambin, 2, 2);

        FormBody formBody = new FormBody.Builder()
                .add("param", param)
                .build();

        // 拦截请求事件
        requestAsync.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int id, int which, ServiceRequestResult result, String response) {
                // On success the server's message is shown and the activity closes two seconds
                // later; on failure it stays open with the network notice.
                if(result.code == 0) {
                    messageView.setText(result.message);
                    finishDelayed(2000);
                }
                else {
                    messageView.setText("服务器请求错误，请检查手机网络设置！");
                }
            }
        }, false);
        requestAsync.openPost("https://training.example/SysJZPX/modapp/app.do?cmd=sys_xyqd", formBody, 0);
    }

    /**
     * Like handleLoginScan but without appid and scantype, with a fixed title, and taking no title
     * argument. The dispatch in handleResult does not call it.
     */
    public final boolean handleTokenLogin(String resultMsg) {
        int index = resultMsg.lastIndexOf("token=");
        if(index < 0) { //无效的登录二维码，即token不存在
            return false;
        }

        BaseApplication app = BaseApplication.getInstance();
        LoginEntity entity = app.getLoginEntity();
        String param = "";
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("time", System.currentTimeMillis()/1000);
            // The offset 6 is the length of "token="; for "a?token=T1" this yields "T1".
            jsonParam.put("token", resultMsg.substring(index+6));
            jsonParam.put("stuid", entity.stuid);
            jsonParam.put("deviceid", app.getDeviceId_2());

            param = ServiceRequestHelper.encryptParam(jsonParam.toString(), BaseConstant.AES_LOGIN_KEY, BaseConstant.AES_LOGIN_IV, 0);
        }
        catch(JSONException e) {
            e.printStackTrace();
            return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        param = param.replace('+', '-').replace('/', '_');

        String url = resultMsg + "&param=" + param;

        Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "用户登录");
        bundle.putString("url", url);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);
        
        finish();
        return true;
    }

    /**
     * Takes the text after the last "cid=" as the courseware id, so "a?cid=42" gives "42". It
     * rejects the code while requestAsync is busy, and otherwise starts the playback lookup.
     */
    public final boolean handlePlayCode(String resultMsg) {
        int index = resultMsg.lastIndexOf("cid=");
        if(index < 0) { //无效的点播二维码
            return false;
        }

        if(requestAsync.isRequesting()) { //是否网络繁忙
            return false;
        }

        String cid = resultMsg.substring(index+4);

        //发起服务器课件点播信息请求
        request_server_play(cid);
        //设置显示
        messageView.setText("扫码完成，正在请求服务器数据...");
        return true;
    }

    /**
     * Queries the resource server for the id. When the reply's item has status 4, it opens the
     * player with the returned URL and details and finishes; any other status or a parse error
     * leaves a message on screen.
     */
    public void request_server_play(String cid) {
        //释放会话
        playRequestAsync.free();
        //设置会话网络事件
        playRequestAsync.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int id, int which, ServiceRequestResult result, String response) {
                //请求成功
                if(result.code == 0) {
                    try {
                        JSONObject resultObject = new JSONObject(response);
                        JSONObject item = resultObject.getJSONObject("item");
                        if(item != null) {
                            if(item.getInt("status") == 4) { //课件转码完成，可以点播
                                String playUrl = item.getString("url");
                                int type = item.getInt("type");
                                String strExtname = item.optString("extname", "mp4");
                                String strName = item.optString("name", "TEST");
                                String strProfile = item.optString("profile", "SD");
                                String strProfiles = item.optString("profiles", "");
                                //设置文本显示
                                messageView.setText("课件获取成功，课件类型：" + YcpxCourseClipEntity.getTypeString(type));
                                //打开在线课堂点播服务
                                PlayerHelper.Open(YcpxBarcodeActivity.this, "", "", new PlayerEntity(4, cid, type, strName, 0, null, "", playUrl, strExtname, strProfile, strProfiles, "", ""));

                                finish();
                            }
                            else { //课件未转码完成，请稍后再点播
                                messageView.setText("课件尚未转码完成，请稍后再点播！");
                            }
                        }
                        else {
                           messageView.setText("解析课件点播信息失败！");
                        }
                    }
                    catch(Exception e) { //JSONException
                        messageView.setText("解析课件点播信息失败！");
                    }
                }
                //请求失败
                else {
                    // On failure the request's own message is shown instead of a fixed text.
                    messageView.setText(result.message);
                 }
            }
        }, true, true);
        // cid is inserted unencoded and fid and token are sent empty; for "a?cid=42&y=1" the cid
        // is "42&y=1", so "y=1" reaches the query as its own parameter.
        String strUrl = BaseConstant.URL_RESOURCE_SERVER + String.format("resource/query?cid=%s&fid=%s&token=%s", cid, "", "");
        playRequestAsync.openGet(strUrl, 0);
    }

    /**
     * Opens the scanned text in the web view, falling back to a default title when the configured
     * one is empty, and always reports success.
     */
    public final boolean openScanResult(String title, String resultMsg) {
        Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title.isEmpty() ? "扫码结果" : title);
        bundle.putString("url", resultMsg);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes other than the camera request belong to the superclass, which receives them
        // unchanged.
        if(requestCode != PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults); //未处理该请求代码
            return;
        }

        // The first denial shows a non-cancelable dialog whose only button closes the activity,
        // and the break stops any second dialog.
        for(int i=0; i<permissions.length; i++) {
            //授权失败了
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle("提示");
            	builder.setMessage("获取相机权限失败，请在应用设置中打开本应用的相机权限！");
            	builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        YcpxBarcodeActivity.this.finish();
				    }
				});
            	AlertDialog dialog = builder.create();
            	dialog.setCancelable(false);
            	dialog.show();

            	break;
            }
        }
    }

    /**
     * Handler for the "login" function. It needs "token=" in the text, encrypts the token with
     * time, user, device, appid and scantype, and opens the scanned address plus "&param=" in the
     * web view so the user can confirm there.
     */
    public final boolean handleLoginScan(String title, String resultMsg) {
        int index = resultMsg.lastIndexOf("token=");
        if(index < 0) { //无效的登录二维码，即token不存在
            return false;
        }

        BaseApplication app = BaseApplication.getInstance();
        LoginEntity entity = app.getLoginEntity();
        String param = "";
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("time", System.currentTimeMillis()/1000);
            jsonParam.put("token", resultMsg.substring(index+6));
            jsonParam.put("stuid", entity.stuid);
            jsonParam.put("deviceid", app.getDeviceId_2());
            jsonParam.put("appid", 4);
            jsonParam.put("scantype", 1);

            param = ServiceRequestHelper.encryptParam(jsonParam.toString(), BaseConstant.AES_LOGIN_KEY, BaseConstant.AES_LOGIN_IV, 0);
        }
        catch(JSONException e) {
            e.printStackTrace();
            return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        // Same URL-safe character mapping as in openAuthPage, applied before the value is appended
        // to the query.
        param = param.replace('+', '-').replace('/', '_');

        String url = resultMsg + "&param=" + param;

        //启动登录界面，由用户确认登录
        Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title.isEmpty() ? "用户扫码登录" : title);
        bundle.putString("url", url);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
        return true;
    }

    /**
     * Handler for "sfrz". It rejects only text that fails to parse, then appends device id, stuid
     * and an encrypted local timestamp to the scanned address and opens it.
     */
    @SuppressLint("SimpleDateFormat")
	public final boolean handleIdentityVerify(String title, String resultMsg) {
    	Uri url;
    	try {
	    	url = Uri.parse(resultMsg);
	    	if(url == null) {
	    		return false;
	    	}

	    	url.getQueryParameter("sid");

	    }
	    catch(Exception e) {
	    	return false;
	    }
    	//生成时间戳
    	Date date = new Date();
    	// Fourteen digits in the device's local time: year, month, day, hour, minute, second.
    	String tm = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    	// The timestamp is encrypted and then Uri.encode'd when appended, so reserved characters
    	// in the cipher text cannot split the query.
    	tm = ServiceRequestHelper.encryptParam(tm, 2, 0);
    	//获取当前登录信息
    	BaseApplication app = BaseApplication.getInstance();

        // Appended with a leading '&', so the scanned address is expected to carry a query string
        // already.
        String new_url = resultMsg + "&imie=" + app.getDeviceId_2() + "&stuid=" + app.getLoginEntity().stuid + "&tm=" + Uri.encode(tm);

        //打开认证网页
        Intent intent = new Intent(YcpxBarcodeActivity.this, BaseWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title.isEmpty() ? "扫码结果" : title);
        bundle.putString("url", new_url);
        bundle.putBoolean("showclose", true);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
        return true;
    }
}
