/*
 * Parses a live room's state from JSON. Strings default to empty and status to 0, so a missing
 * status counts as not live and the picture is shown instead.
 */
package com.solbemex.ycpx;

import org.json.JSONObject;

/**
 * A live room's state from streamstate: status 1 is live (liveurl plays), any other shows picurl.
 */
public class YcpxLiveEntity {
    public String name;
    public String liveurl;
    public int status;
    public String picurl;

    /** Null when there is no item. */
    public static YcpxLiveEntity CreateFromJson(JSONObject item) {
        // A null object gives null rather than an empty entity, so callers must check before
        // reading status.
        if (item == null)
            return null;
        YcpxLiveEntity entity = new YcpxLiveEntity();
        entity.name = item.optString("name", "");
        entity.liveurl = item.optString("liveurl", "");
        entity.status = item.optInt("status", 0);
        entity.picurl = item.optString("picurl", "");
        return entity;
    }
}
