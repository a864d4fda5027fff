package com.alvilix.common.player;

/**
 * The learning-log reporter's settings (BaseConstant.Initialize sets them).
 */
public class PlayerLearningLog {
	public static int VERSION_CODE = 2166;
	public static String VERSION_NAME = "3.2.2166";
	public static String AES_LEARNINGLOG_KEY = "";
	public static String AES_LEARNINGLOG_IV = "";
}
