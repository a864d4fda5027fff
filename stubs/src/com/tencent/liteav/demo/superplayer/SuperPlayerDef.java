// Stand-in for the Tencent player demo kit's SuperPlayerDef (superplayerkit, not served by Maven
// Central): the player's modes and states.
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerDef {
	public enum PlayerMode {
		WINDOW, FULLSCREEN, FLOAT
	}

	public enum PlayerState {
		PLAYING, PAUSE, LOADING, END
	}
}
