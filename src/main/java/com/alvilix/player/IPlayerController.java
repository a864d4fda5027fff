/*
 * Callback contract between PlayerObject instances and the screen that owns them. Every event
 * carries the id the player was built with, so one controller can tell several players apart.
 */
package com.alvilix.player;

import android.content.Context;

/**
 * The screen that owns PlayerObjects: each event comes with the id of the player it came from.
 */
public interface IPlayerController {
	Context getContext();

	void onPrepared(int id);

	void onCompletion(int id);

	void onVideoSizeChanged(int id, int width, int height);

	void onSeekComplete(int id);

	void onBufferingUpdate(int id, boolean buffering, int percent);

	void onError(int id, int what, int extra);
}
