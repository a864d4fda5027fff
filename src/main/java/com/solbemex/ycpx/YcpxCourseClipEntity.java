/*
 * A courseware item that can be built in two ways: from a cou_kjlb JSON item, or from a
 * PlayerEntity, where the log fields stay empty. The list adapter shows type and percent, and
 * getTypeString maps type to a label.
 */
package com.solbemex.ycpx;

import com.alvilix.player.PlayerEntity;

import org.json.JSONObject;

/**
 * One courseware item of a course (cou_kjlb): couwareid is the resource's cid, academyid its fid;
 * jobid, proid, bk and rybs go into the learning log. type and percent are what the list shows.
 */
public class YcpxCourseClipEntity {
    /**
     * Index 0 also serves as the label for any type out of range.
     */
    private static final String[] TYPES = { "课件", "视频", "音频", "PDF文档", "图片文档", "网页文档" };

    public String couwareid;
    public String couwarename;
    public String academyid;
    public String jobid;
    public String proid;
    public String bk;
    public String rybs;
    public String params;
    public String picurl;
    public int type;
    public int percent;

    public static String getTypeString(int type) {
        // Types 1 to 5 get their own label. 0, negative values and 6 or more get TYPES[0], so type
        // 3 gives TYPES[3] and type 9 gives TYPES[0].
        return type > 0 && type < TYPES.length ? TYPES[type] : TYPES[0];
    }

    /** Null when the item has no couwareid. */
    public static YcpxCourseClipEntity CreateFromJson(JSONObject item) {
        // Missing strings become "" and missing numbers become 0, so only couwareid can reject an
        // item.
        String id = item.optString("couwareid", "");
        if (id.isEmpty())
            return null;
        YcpxCourseClipEntity clip = new YcpxCourseClipEntity();
        clip.couwareid = id;
        clip.couwarename = item.optString("couwarename", "");
        clip.academyid = item.optString("academyid", "");
        clip.jobid = item.optString("jobid", "");
        clip.proid = item.optString("proid", "");
        clip.bk = item.optString("bk", "");
        clip.rybs = item.optString("rybs", "");
        clip.params = item.optString("params", "");
        clip.picurl = item.optString("picurl", "");
        clip.type = item.optInt("type", 0);
        clip.percent = item.optInt("percent", 0);
        return clip;
    }

    public static YcpxCourseClipEntity CreateFromPlayerEntity(PlayerEntity entity) {
        YcpxCourseClipEntity clip = new YcpxCourseClipEntity();
        // The player's courseid becomes couwareid, so findCourse compares it like any other
        // item's.
        clip.couwareid = entity.courseid;
        clip.couwarename = entity.name;
        // The chained assignment sets all six fields to the same empty string.
        clip.academyid = clip.jobid = clip.proid = clip.bk = clip.rybs = clip.params = "";
        clip.picurl = entity.coverurl;
        // percent is not set and stays 0.
        clip.type = entity.type;
        return clip;
    }
}
