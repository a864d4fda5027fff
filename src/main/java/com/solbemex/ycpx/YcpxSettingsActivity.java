/*
 * Runs a settings screen that shows the app version and offers an update check, WebView cache
 * clearing, logout and device unbind. Clicks on the layout's rows all arrive in one onClick
 * switch. Update checks go through an UpdateManager, which reports the up-to-date case back to
 * updateHandler as a message. Logout and unbind each build a JSON payload, encrypt it and post it
 * through the shared requestClient, whose callback ends the local session and reopens login. A
 * single TextView holds two clickable spans that open the agreement and privacy pages in a web
 * page activity.
 */
package com.solbemex.ycpx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.alvilix.update.UpdateManager;

import java.io.File;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class YcpxSettingsActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_settings_layout);
        findViewById(R.id.person_update).setOnClickListener(this);
        findViewById(R.id.person_unbind).setOnClickListener(this);
        findViewById(R.id.person_logout).setOnClickListener(this);
        findViewById(R.id.person_clean).setOnClickListener(this);
        // The test row is shown and wired only when the debug web view flag is set; otherwise it
        // is hidden and has no listener.
        if(BaseConstant.DEBUG_WEBVIEW) {
            findViewById(R.id.person_test).setVisibility(View.VISIBLE);
            findViewById(R.id.person_test).setOnClickListener(this);
        }
        else findViewById(R.id.person_test).setVisibility(View.GONE);
        // Fallback label used when the package lookup below throws NameNotFoundException; the
        // lookup asks for a fixed package name rather than getPackageName(), so the label shows
        // that package's versionName.
        String version = "2.16";
        try {
            PackageManager packManager = getPackageManager();
            PackageInfo packInfo = packManager.getPackageInfo("com.alvilix.mlearning",0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        ((TextView) findViewById(R.id.person_version)).setText(String.format("版本：%s", version));

        ((BaseApplication) getApplication()).initCommonActionBar(this, "版本信息");
        ((ImageView) findViewById(R.id.person_icon)).setBackgroundResource(BaseConstant.queryApplicationIcon(4));

        // Passes the handler and MSG_ALREADY_LATEST so the manager can report the up-to-date case
        // back to updateHandler; it runs in onCreate, before the update row can be clicked.
        updateManager.init(this, updateHandler, MSG_ALREADY_LATEST, false);
        initPrivacy();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.person_update:
                updateManager.checkUpdate();
                break;
            case R.id.person_unbind:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("请确认是否要解除绑定！");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming starts the unbind request, whose completion handler logs out
                        // and reopens login.
                        unbind("");
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                // Not cancelable, so Back or a tap outside cannot dismiss it; only the two buttons
                // close it.
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.person_clean:
                // A throwaway WebView is created only to reach clearCache(true), which clears the
                // app's shared WebView resource cache, disk files included; cookies are not
                // touched on this path.
                WebView webView = new WebView(this);
                webView.clearCache(true);
                break;
            case R.id.person_logout:
                // The negative button has a null listener, which just dismisses the dialog; only
                // the positive button calls logout.
                new AlertDialog.Builder(this).setTitle("")
                        .setMessage("确定要退登录？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout();
                                    }
                                }).show();
                break;
            case R.id.person_test:
                Intent intent = new Intent(this, BaseWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title","测试页面");
                bundle.putString("url", BaseConstant.URL_PAGE_TEST);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * Message code handed to updateManager.init and matched in updateHandler; any other what value
     * is ignored.
     */
    public final static int MSG_ALREADY_LATEST = 1024;
    public UpdateManager updateManager = new UpdateManager();
    /**
     * Created during construction on the main thread, so the no-argument constructor binds it to
     * that thread's looper and it can show a Toast.
     */
    public Handler updateHandler = new Handler() {
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ALREADY_LATEST:
                    Toast.makeText(YcpxSettingsActivity.this, "您已经是最新版本！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    // 服务协议与隐私政策链接
    public void initPrivacy() {
        // The span offsets below depend on this exact text: "服务协议" occupies indices 0–3, " | "
        // indices 4–6 and "隐私政策" indices 7–10, giving spans [0,4) and [7,11). Changing the text
        // means recomputing both ranges.
        String agreement = "服务协议 | 隐私政策";
        SpannableStringBuilder style = new SpannableStringBuilder(agreement);
        ClickableSpan privacySpan = new ClickableSpan() {
            // Overriding without calling super drops ClickableSpan's default link colour as well
            // as the underline, so the link is drawn like plain text.
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
            public void onClick(View widget) {
                Intent intent = new Intent(YcpxSettingsActivity.this, BaseWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title","隐私政策");
                bundle.putString("url", "https://portal.example/html/app/privacy.html");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range out of the span.
        style.setSpan(privacySpan, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan agreementSpan = new ClickableSpan() {
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
            public void onClick(View widget) {
                Intent intent = new Intent(YcpxSettingsActivity.this, BaseWebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title","用户协议");
                bundle.putString("url", "https://portal.example/html/app/users.html");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
        style.setSpan(agreementSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView)findViewById(R.id.person_privacy);
        textView.setText(style);
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpan.onClick,
        // so neither link would open.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Recursively deletes entries under dir whose lastModified is before currentTime and returns
     * how many deletions succeeded, directories included. Subdirectories are emptied first, so
     * File.delete, which only removes an empty directory, can then succeed on them. For example, a
     * folder holding two old files counts 2 from the recursion plus 1 for itself, giving 3. A null
     * dir or one that is not a directory returns 0.
     */
    public static int deleteFilesOlderThan(File dir, long currentTime)
    {
        int cnt = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                File[] files;
                // If listFiles returns null, the length access throws and the catch below returns
                // the count gathered so far. Any exception in the loop also skips the remaining
                // entries at this level.
                int fileCount = (files = dir.listFiles()).length;
                for (int index = 0; index < fileCount; ++index) {
                    File file = files[index];
                    if (file.isDirectory()) { cnt += deleteFilesOlderThan(file, currentTime); }
                    long lastModified = file.lastModified();
                    if (lastModified < currentTime && file.delete()) { ++cnt; }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
        return cnt;
    }
    /**
     * Clears cookies, the WebView cache and old files under app_webview, printing and swallowing
     * any exception.
     */
    public static void clearCache(Context context) {
        try {
            // removeAllCookies exists from API 21; earlier versions need CookieSyncManager created
            // before use and an explicit sync to persist the removal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
            } else {
                CookieSyncManager.createInstance(context);
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
            new WebView(context).clearCache(true);
            // app_webview sits beside the cache directory in the app's data directory, so its path
            // is built from the cache dir's parent.
            String appCacheDir = context.getCacheDir().getParent() + "/app_webview";
            File dir = new File(appCacheDir);
            // Using the current time as the cutoff deletes every entry last modified before this
            // call.
            long currentTime = System.currentTimeMillis();
            deleteFilesOlderThan(dir, currentTime);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shared by logout and unbind; its isRequesting check keeps a second request from starting
     * while one is still pending.
     */
    public ServiceRequestAsync requestClient = new ServiceRequestAsync(1);
    @Override
    public void onStop() {
        // Releases the request client whenever the activity stops.
        requestClient.free();
        super.onStop();
    }
    /**
     * Builds the logout payload from the device id, the fixed app id 4, and the logged-in
     * student's id and token. Any failure, including a missing login entity, is printed and yields
     * an empty string.
     */
    public String build_param_request_logout() {
        JSONObject jsonParam = new JSONObject();
        BaseApplication application = BaseApplication.getInstance();
        try {
            jsonParam.put("imei", application.getDeviceId_2());
            jsonParam.put("appid", 4);
            jsonParam.put("stuid", application.getLoginEntity().stuid);
            jsonParam.put("token", application.getLoginEntity().token);
            return jsonParam.toString();
        } catch (JSONException e) { e.printStackTrace();
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }
    public void logout() {
        // Ignores taps while a request is still pending.
        if (requestClient.isRequesting()) return;
        String param = build_param_request_logout();
        // The JSON string is encrypted and sent as the single form field "param".
        param = ServiceRequestHelper.encryptParam(param, 1, 1);
        FormBody requestBody = new FormBody.Builder().add("param", param).build();
        String url = BaseConstant.URL_LOGIN + "logout";

        requestClient.setTimeout(30, 30, 0);
        requestClient.setRequestListener(this,
                new ServiceRequestAsync.OnServiceRequestListener() {
                    public void onCompletion(int requestType, int responseCode, ServiceRequestResult ret, String value) {
                        // Only a zero result code clears the local session, opens login and closes
                        // this screen; any other code leaves the user logged in with no message.
                        if (ret.code == 0) {
                            BaseApplication application = BaseApplication.getInstance();
                            application.logout();
                            application.login(YcpxSettingsActivity.this, true);
                            finish();
                        }
                    }
                }, true);
        requestClient.openPost(url, requestBody, 0);
    }
    /**
     * Builds the same four fields as the logout payload; the captcha argument is not added to the
     * JSON.
     */
    public String build_param_request_unbind(String captcha) {
        JSONObject jsonParam = new JSONObject();
        BaseApplication application = BaseApplication.getInstance();
        try {
            jsonParam.put("imei", application.getDeviceId_2());
            jsonParam.put("appid", 4);
            jsonParam.put("stuid", application.getLoginEntity().stuid);
            jsonParam.put("token", application.getLoginEntity().token);
            return jsonParam.toString();
        } catch (JSONException e) { e.printStackTrace(); }
        catch (Exception e) { e.printStackTrace(); }
        return "";
    }
    public void unbind(String captcha) {
        if (requestClient.isRequesting()) return;
        String param = build_param_request_unbind(captcha);
        param = ServiceRequestHelper.encryptParam(param, 1, 1);
        FormBody requestBody = new FormBody.Builder().add("param", param).build();
        String url = BaseConstant.URL_LOGIN + "unbind";

        requestClient.setTimeout(30, 30, 0);
        requestClient.setRequestListener(this,
                new ServiceRequestAsync.OnServiceRequestListener() {
                    // Unlike logout, this runs on every completion without checking ret.code, so
                    // the local session is cleared and login reopened whatever the server
                    // answered.
                    public void onCompletion(int requestType, int responseCode, ServiceRequestResult ret, String value) {
                        BaseApplication application = BaseApplication.getInstance();
                        application.logout();
                        application.login(YcpxSettingsActivity.this, true);
                        finish();
                    }
                }, true);
        requestClient.openPost(url, requestBody, 0);
    }
}
