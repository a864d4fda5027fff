/*
 * A plain holder whose three fields all start as empty strings.
 */
package com.solbemex.common;

/**
 * The page a tapped push notification opens.
 */
public class PushMessageEntity {
	public String urltitle = "";
	public String url = "";
	public String param = "";
}
