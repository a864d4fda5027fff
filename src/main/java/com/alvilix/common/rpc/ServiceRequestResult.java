/*
 * Filled in by ServiceRequestAsync.deliver; these defaults stand when a reply is not parsed.
 */
package com.alvilix.common.rpc;

/**
 * A reply's envelope: code 0 is success, message the server's text.
 */
public class ServiceRequestResult {
	public int code = -1;
	public String message = "";
}
