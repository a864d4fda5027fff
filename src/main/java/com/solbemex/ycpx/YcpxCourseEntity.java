/*
 * Parses one course from JSON into a Serializable holder, so the whole object can travel as an
 * Intent extra to the detail screen. Items without a lessonid are rejected with null, so code
 * building course lists must skip null results.
 */
package com.solbemex.ycpx;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A course of a training class (items of wdbj_bjkc, relatedCourses and cou_detail), as the course
 * detail screen takes it (extra "course_entity"). sfsc/sfdz are 1 when the learner has made it a
 * favourite / liked it; pjtype 2 means no evaluation; coulength is in minutes.
 */
public class YcpxCourseEntity implements Serializable {
    /**
     * Fixed, so an entity serialized into an extra reads back as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public String classid;
    public String lessonid;
    public String lessonname;
    public String couprofile;
    public String coupicurl;
    public String vodserver;
    public int pjtype;
    public int sfsc;
    public int sfdz;
    public int coulength;

    /** Null when the item has no lessonid. */
    public static YcpxCourseEntity CreateFromJson(JSONObject item) {
        String lessonid = item.optString("lessonid", "");
        // A missing or empty lessonid rejects the item before any other field is read.
        if (lessonid.isEmpty())
            return null;
        YcpxCourseEntity entity = new YcpxCourseEntity();
        entity.classid = item.optString("classid", "");
        entity.lessonid = lessonid;
        entity.lessonname = item.optString("lessonname", "");
        entity.couprofile = item.optString("couprofile", "");
        entity.coupicurl = item.optString("coupicurl", "");
        entity.vodserver = item.optString("vodserver", "");
        // A missing pjtype defaults to 2, so an item without it is shown with no evaluation. The
        // two flags default to 0, meaning not favourited and not liked.
        entity.pjtype = item.optInt("pjtype", 2);
        entity.sfsc = item.optInt("sfsc", 0);
        entity.sfdz = item.optInt("sfdz", 0);
        entity.coulength = item.optInt("coulength", 0);
        return entity;
    }
}
