/*
 * Plain record filled from one row of the message table by MessageManager.query.
 */
package com.alvilix.service;

/**
 * One system message: its number (higher = newer), text, arrival time (epoch ms) and read flag.
 */
public class MessageEntity {
	public long mid;
	public String content;
	public long time;
	public boolean isread;
}
