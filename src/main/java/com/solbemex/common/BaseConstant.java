/*
 * Holds app-wide settings as static fields: fixed app ids and URL formats, plus mutable URLs, SMS
 * options, password rule, sync period and AES parameters that start from built-in defaults.
 * Initialize overwrites these from a login-result JSON object, keeping the current value when a
 * key is absent. It passes key and IV strings through ServiceRequestHelper.decryptParam, sets
 * debug flags when the device id appears in server-sent lists, and starts a thread that resolves
 * the login host into SERVER_AUTH_IPLIST. Code reading these fields before Initialize sees the
 * defaults. The query methods map an app id to a launcher icon or welcome background drawable.
 */
package com.solbemex.common;

import android.net.Uri;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceSSLSocketClient;
import com.alvilix.mlearning.R;

import java.net.InetAddress;

import org.json.JSONObject;

public class BaseConstant {
    public static final int APPID_CPOC = 4;
    public static final int APPID_CPOC_UAT = 5;
    public static final int APPID_GDWY = 10;
    public static final int APPID_YCYH = 11;
    public static final int APPID_YCYH_UAT = 12;
    public static final int APPID_TEST = 13;
    public static final int APPID_YWXX = 32;
    public static final int APPID_YWXX_UAT = 33;
    public static final String URL_JZPX_SERVER = "https://train.example/SysJZPX/modapp/app.do";

    public static final String MLEARNING_VERSION = "2.16";
    /**
     * Filled with String.format: the first %s is the student id and the second the course id.
     */
    public static final String URL_FORMAT_QUERY_COURSE = "https://res.example/status/getstatus?stuid=%s&courseid=%s";
    public static final String URL_FORMAT_QUERY_LESSON = "https://res.example/lesson/getlesson?stuid=%s&lessonid=%s";
    /**
     * This is a relative path with no scheme or host, unlike the other formats.
     */
    public static final String URL_FORMAT_QUERY_RESOURCE = "resource/query?cid=%s&fid=%s&token=%s";
    /**
     * The leading %d takes an integer command, so it must be formatted with a number, not a
     * string.
     */
    public static final String URL_FORMAT_LEARNING_REPORT = "https://res.example/online/report?cmd=%d&stuid=%s&courseid=%s";

    /**
     * Initialize only ever sets this to true; nothing here resets it to false.
     */
    public static boolean DEBUG_WEBVIEW = false;
    /**
     * The lookaheads require at least one digit, one letter and one character that is neither,
     * within 6 to 30 characters in total. For example "abc12!" matches and "abc123" does not. The
     * server may replace it through "password_regex".
     */
    public static String PASSWORD_REGEX = "(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[^a-zA-Z0-9]).{6,30}";
    public static String SMS_TYPE = "2";
    public static String SMS_TIPS = "";
    public static String PAGE_DEBUG_LIST = "";
    public static String SERVER_AUTH_IPLIST = "";

    public static int SHOW_TABBAR = 1;
    /**
     * The value is in milliseconds: 2 * 3600 * 1000 = 7,200,000, which is two hours.
     */
    public static int PERIOD_SYNC = 2 * 3600 * 1000;

    public static String URL_REPORT_LOG = "https://web.example/publish/api/report/errorlog";
    public static String URL_PAGE_TEST = "https://web.example/web/appmodule/modphone/1.0/phone_edit.html";

    public static String URL_LOGIN = "https://auth.example/app/";
    public static String URL_LOGIN_MASTER = "https://auth.example/app/";
    public static String URL_LOGIN_SLAVER = "https://auth.example/app/";
    public static String URL_LOGIN_PAGE = "https://web.example/web/oauth/wbapp/1.0/login.html";
    public static String URL_RESOURCE_SERVER = "https://res.example/";
    public static String URL_COURSE_EVALUATE_FORMAT = "https://web.example?pjtype=%d&couid=%s&classid=%s";
    /**
     * Holds two base URLs in one string, separated by '|'.
     */
    public static String URL_LIST_GEO = "https://geo-uat.example|https://geo.example/ctoms-h5";
    /**
     * Initialize runs these through decryptParam and stores the result back, so before Initialize
     * they hold the unconverted text.
     */
    public static String AES_LOGIN_KEY = "73nhV45EDXte4Gpo82RYuOaO0SRi/svUi9hqk9Q5ZXE=";
    public static String AES_LOGIN_IV = "SvdUPui2njAPI3NU9Uw9mr9L9K0jrN9fG5H/fx1m69w=";
    public static String AES_JSBRIDGE_KEY = "llXygjP8nKtTSu616c5MlGMSyjqcERpoM/Btzp3NNU0=";
    public static String AES_JSBRIDGE_IV = "tnuYr+acysTSCwoHsmhoCiAaM23QJ3oKbm0vXybzhYc=";

    // Initialize BaseConstant
    public static void Initialize(JSONObject jLoginResult) {
        // 修改APP相关地址
        BaseConstant.URL_REPORT_LOG = jLoginResult.optString("url_report_log", BaseConstant.URL_REPORT_LOG);
        BaseConstant.URL_PAGE_TEST = jLoginResult.optString("url_page_test", BaseConstant.URL_PAGE_TEST);

        BaseConstant.URL_LOGIN_MASTER = jLoginResult.optString("url_auth_master", BaseConstant.URL_LOGIN_MASTER);
        BaseConstant.URL_LOGIN_SLAVER = jLoginResult.optString("url_auth_slaver", BaseConstant.URL_LOGIN_SLAVER);
        // After Initialize the active login URL is always the master one; the slaver URL is stored
        // but not selected here. The background thread below reads URL_LOGIN.
        BaseConstant.URL_LOGIN = BaseConstant.URL_LOGIN_MASTER;
        BaseConstant.URL_LOGIN_PAGE = jLoginResult.optString("url_login_page", BaseConstant.URL_LOGIN_PAGE);

        BaseConstant.URL_RESOURCE_SERVER = jLoginResult.optString("url_resource", BaseConstant.URL_RESOURCE_SERVER);
        BaseConstant.URL_COURSE_EVALUATE_FORMAT = jLoginResult.optString("url_course_evaluate",
                BaseConstant.URL_COURSE_EVALUATE_FORMAT);

        // 修改 AES 密钥
        String szAESLearnKey = jLoginResult.optString("lrs_param1", "UconyA4HgZpZzWU8A/9PzjJOAwppllWMWMG1WOX/Q4s=");
        String szAESLearnIV = jLoginResult.optString("lrs_param2", "F93anVGNnwCz1FfmgnqUdK5nXN04X1Q+g2ANiwhP1IA=");
        PlayerLearningLog.VERSION_CODE = 2166;
        PlayerLearningLog.VERSION_NAME = "3.2.2166";
        PlayerLearningLog.AES_LEARNINGLOG_KEY = ServiceRequestHelper.decryptParam(szAESLearnKey,
                "<PARAM_KEY>", "<PARAM_IV>");
        PlayerLearningLog.AES_LEARNINGLOG_IV = ServiceRequestHelper.decryptParam(szAESLearnIV,
                "<PARAM_KEY>", "<PARAM_IV>");

        // The fallback is the field's current value. So if a second Initialize call lacks
        // "jsb_param1", the already-converted value goes through decryptParam again. The same
        // holds for the login pair below.
        String szAESBridgeKey = jLoginResult.optString("jsb_param1", BaseConstant.AES_JSBRIDGE_KEY);
        String szAESBridgeIV = jLoginResult.optString("jsb_param2", BaseConstant.AES_JSBRIDGE_IV);
        BaseConstant.AES_JSBRIDGE_KEY = ServiceRequestHelper.decryptParam(szAESBridgeKey,
                "<PARAM_KEY>", "<PARAM_IV>");
        BaseConstant.AES_JSBRIDGE_IV = ServiceRequestHelper.decryptParam(szAESBridgeIV,
                "<PARAM_KEY>", "<PARAM_IV>");

        String szAESLoginKey = jLoginResult.optString("lgn_param1", BaseConstant.AES_LOGIN_KEY);
        String szAESLoginIV = jLoginResult.optString("lgn_param2", BaseConstant.AES_LOGIN_IV);
        BaseConstant.AES_LOGIN_KEY = ServiceRequestHelper.decryptParam(szAESLoginKey,
                "<PARAM_KEY>", "<PARAM_IV>");
        BaseConstant.AES_LOGIN_IV = ServiceRequestHelper.decryptParam(szAESLoginIV,
                "<PARAM_KEY>", "<PARAM_IV>");

        SMS_TYPE = jLoginResult.optString("sms_type", SMS_TYPE);
        SMS_TIPS = jLoginResult.optString("sms_tips", SMS_TIPS);
        SHOW_TABBAR = jLoginResult.optInt("show_tabbar", SHOW_TABBAR);
        // optInt keeps the fallback when the key is missing or its value is not numeric. The value
        // is read as milliseconds.
        PERIOD_SYNC = jLoginResult.optInt("period_sync", PERIOD_SYNC);
        PASSWORD_REGEX = jLoginResult.optString("password_regex", PASSWORD_REGEX);
        BaseConstant.URL_LIST_GEO = jLoginResult.optString("url_list_geo", BaseConstant.URL_LIST_GEO);
        BaseConstant.PAGE_DEBUG_LIST = jLoginResult.optString("page_debug_list", BaseConstant.PAGE_DEBUG_LIST);

        // DebugWebView
        String szDebugUserList = jLoginResult.optString("userlist_debug", "");
        // This is a plain substring test on the whole list text, so an id that appears anywhere
        // inside another entry also matches.
        if (szDebugUserList.indexOf(BaseApplication.getInstance().getDeviceId_2()) >= 0)
            BaseConstant.DEBUG_WEBVIEW = true;
        // Debug builds always get WebView debugging, whatever the server list says.
        if (BaseApplication.getInstance().isDebugVersion())
            BaseConstant.DEBUG_WEBVIEW = true;

        // 解锁开发人员功能
        String szUnLockList = jLoginResult.optString("userlist_unlock", "");
        // The same substring test as the debug list, but it switches on the unlock flags of both
        // the socket client and the bridge WebView.
        if (szUnLockList.indexOf(BaseApplication.getInstance().getDeviceId_2()) >= 0) {
            ServiceSSLSocketClient.DEBUG_UNLOCK = true;
            BridgeWebView.DEBUG_UNLOCK = true;
        }

        // Records the comma-separated list of abilities under the "ability" key of the
        // application's shared parameter map.
        BaseApplication.mapParameters.put("ability", "baidumap,torlevo,smartcropper");

        // Resolve the login host's addresses in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(URL_LOGIN);
                String szHost = uri.getHost();
                BaseConstant.SERVER_AUTH_IPLIST = szHost + ":" + parseHostGetIPAddress(szHost);
            }
        }).start();
    }

    /**
     * Blocks while resolving. It returns the addresses joined by commas, or "" if any exception is
     * thrown, such as an unknown host.
     */
    public static String parseHostGetIPAddress(String szHost) {
        StringBuilder szIPAddressList = new StringBuilder();
        try {
            InetAddress[] lstAddress = InetAddress.getAllByName(szHost);
            if (lstAddress != null && lstAddress.length > 0) {
                for (int nSeek = 0; nSeek < lstAddress.length; nSeek++) {
                    szIPAddressList.append(lstAddress[nSeek].getHostAddress());
                    // The comma is appended only between addresses, so there is no trailing
                    // separator.
                    if (nSeek < lstAddress.length - 1)
                        szIPAddressList.append(",");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return szIPAddressList.toString();
    }

    /**
     * Returns the same app id on every call, regardless of device or login state.
     */
    public static int getAppNetwork() {
        return APPID_YWXX;
    }

    public static int queryApplicationIcon(int nNetwork) {
        // Ids not listed below keep this default, so queryApplicationIcon(99) returns
        // welcome_background_global.
        int nResource = R.drawable.welcome_background_global;
        switch (nNetwork) {
            case APPID_CPOC:
            case APPID_CPOC_UAT:
                nResource = R.drawable.ic_launcher_global;
                break;
            case APPID_YCYH:
            case APPID_YCYH_UAT:
                nResource = R.drawable.ic_launcher_ycyh;
                break;
            case APPID_GDWY:
                nResource = R.drawable.ic_launcher_gdwy;
                break;
            case APPID_YWXX:
            case APPID_YWXX_UAT:
                nResource = R.drawable.ic_launcher_ywxx;
                break;
            // The test id shares the global launcher icon.
            case APPID_TEST:
                nResource = R.drawable.ic_launcher_global;
                break;
        }
        return nResource;
    }

    public static int queryWelcomeBackground(int nNetwork) {
        // The CPOC and TEST cases assign the same drawable as this default, and unknown ids fall
        // back to it too.
        int nResource = R.drawable.welcome_background_global;
        switch (nNetwork) {
            case APPID_CPOC:
            case APPID_CPOC_UAT:
                nResource = R.drawable.welcome_background_global;
                break;
            case APPID_YCYH:
            case APPID_YCYH_UAT:
                nResource = R.drawable.welcome_background_ycyh;
                break;
            case APPID_GDWY:
                nResource = R.drawable.welcome_background_gdwy;
                break;
            case APPID_YWXX:
            case APPID_YWXX_UAT:
                nResource = R.drawable.welcome_background_ywxx;
                break;
            case APPID_TEST:
                nResource = R.drawable.welcome_background_global;
                break;
        }
        return nResource;
    }
}
