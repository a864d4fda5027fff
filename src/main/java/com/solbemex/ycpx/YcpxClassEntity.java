/*
 * A training class parsed from one JSON item. It is Serializable so it can be passed as the
 * "class" extra of YcpxCourseActivity.
 */
package com.solbemex.ycpx;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A training class of the learner (one item of wdbj_bjlb).
 */
public class YcpxClassEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String classid;
    public String classname;
    public String zymc;
    public String startdate;
    public String enddate;
    public String picurl;

    /**
     * Only the two required fields are set here. The others stay null unless CreateFromJson fills
     * them.
     */
    public YcpxClassEntity(String classid, String classname) {
        this.classid = classid;
        this.classname = classname;
    }

    /** Null when the item has no classid. */
    public static YcpxClassEntity CreateFromJson(int requestType, JSONObject item) {
        // Every other missing field becomes "", so only a missing or empty classid rejects the
        // item.
        String classid = item.optString("classid", "");
        if (classid.isEmpty())
            return null;
        YcpxClassEntity entity = new YcpxClassEntity(classid, item.optString("classname", ""));
        entity.zymc = item.optString("zymc", "");
        entity.startdate = item.optString("startdate", "");
        entity.enddate = item.optString("enddate", "");
        entity.picurl = item.optString("picurl", "");
        return entity;
    }
}
