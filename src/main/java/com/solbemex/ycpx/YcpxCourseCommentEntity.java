/*
 * Holds one course comment parsed from a JSON object. Every field is a string that defaults to
 * empty when its key is missing, so the adapter can set texts without null checks.
 */
package com.solbemex.ycpx;

import org.json.JSONObject;

/**
 * One comment on a course (cou_pl): who wrote it, when, and the text.
 */
public class YcpxCourseCommentEntity {
    public String plid;
    public String stuid;
    public String uname;
    public String content;
    public String pltime;
    public String picurl;

    /**
     * Never returns null, unlike the course and live factories: an object with none of the keys
     * still gives an entity of empty strings.
     */
    public static YcpxCourseCommentEntity CreateFromJson(int requestType, JSONObject item) {
        YcpxCourseCommentEntity entity = new YcpxCourseCommentEntity();
        entity.plid = item.optString("plid", "");
        entity.stuid = item.optString("stuid", "");
        entity.uname = item.optString("uname", "");
        entity.content = item.optString("content", "");
        entity.pltime = item.optString("pltime", "");
        entity.picurl = item.optString("picurl", "");
        return entity;
    }
}
