/*
 * Serializable description of one playable courseware item, built through a single constructor
 * that takes everything except totaltime and coveragecount. Two static helpers check and translate
 * video format names against one fixed table, matching case-insensitively after trimming.
 */
package com.alvilix.player;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One playable courseware item (resource/query): type 1 video, 2 audio, 3 PDF, 4 image, 5 web
 * page; path is the resource's base URL, profiles its comma list of formats. position and
 * totaltime are milliseconds, coverage the watched parts as the status server keeps them.
 */
public class PlayerEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Video formats (folder names under path) and their display names. */
	private static final String[][] RESOLUTIONS = { { "LD", "流畅" }, { "SD", "标清" }, { "HD", "高清" },
			{ "FHD", "超清" }, { "UHD", "蓝光" } };

	public int status;
	public String courseid;
	public int type;
	public String name;
	public int position;
	/**
	 * Not set by the constructor; it stays 0 until assigned, as does coveragecount.
	 */
	public int totaltime;
	public int coveragecount;
	public HashMap<String, String> external;
	public String coverage;
	public String path;
	public String extname;
	public String profile;
	public String profiles;
	public String classid;
	public String coverurl;

	public PlayerEntity(int status, String courseid, int type, String name, int position, HashMap<String, String> external,
			String coverage, String path, String extname, String profile, String profiles, String classid, String coverurl) {
		this.status = status;
		this.courseid = courseid;
		this.type = type;
		this.name = name;
		this.position = position;
		this.external = external;
		this.coverage = coverage;
		this.path = path;
		this.extname = extname;
		this.profile = profile;
		this.profiles = profiles;
		this.classid = classid;
		this.coverurl = coverurl;
	}

	/**
	 * Matches ignore case and surrounding spaces, so " hd " is a video format. profile must not be
	 * null, since trim is called on it.
	 */
	public static boolean isVideoProfile(String profile) {
		for (String[] r : RESOLUTIONS)
			if (r[0].equalsIgnoreCase(profile.trim()))
				return true;
		return false;
	}

	/** The display name of a video format; other names come back as they are. */
	public static String translateResolutionName(String profile) {
		// " sd" returns the SD display name. A name not in the table, such as "720p", comes back
		// exactly as passed, untrimmed.
		for (String[] r : RESOLUTIONS)
			if (r[0].equalsIgnoreCase(profile.trim()))
				return r[1];
		return profile;
	}
}
