/*
 * A function entry read from the template, with every missing field turned into "". startFunction
 * opens an html5 entry in a BaseWebViewActivity for a given class.
 */
package com.solbemex.ycpx;

import android.app.Activity;
import android.content.Intent;

import com.solbemex.common.BaseWebViewActivity;

import org.json.JSONObject;

/**
 * One function of the class detail screen (template "classdetail.functions"): title, function
 * ("classcourse" is opened by the screen itself, "html5" a page) and url, where {classid} stands
 * for the class.
 */
public class YcpxClassFuncEntity {
    public String title;
    public String function;
    public String url;

    public static YcpxClassFuncEntity CreateFromJson(JSONObject json) {
        YcpxClassFuncEntity entity = new YcpxClassFuncEntity();
        entity.title = json.optString("title", "");
        entity.function = json.optString("function", "");
        entity.url = json.optString("url", "");
        return entity;
    }

    /** Opens an "html5" function's page for this class; false for any other function. */
    public boolean startFunction(Activity activity, YcpxClassEntity classEntity) {
        // The match ignores case, so "HTML5" also opens. An empty url returns false without
        // starting anything.
        if (!function.equalsIgnoreCase("html5") || url.isEmpty())
            return false;
        Intent intent = new Intent(activity, BaseWebViewActivity.class);
        // An empty title is sent as null, which BaseWebViewActivity reads back as "" through
        // getString's default.
        intent.putExtra("title", title.isEmpty() ? null : title);
        // Every {classid} is replaced, so "list?id={classid}" with classid "42" gives
        // "list?id=42".
        intent.putExtra("url", url.replace("{classid}", classEntity.classid));
        activity.startActivity(intent);
        return true;
    }
}
