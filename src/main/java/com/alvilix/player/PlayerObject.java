/*
 * Wraps one MediaPlayer that plays a uri onto a SurfaceView, keeps its own status, and reports
 * each event to an IPlayerController, tagged with this object's id. Calls follow an order. After
 * construction, open sets up the player. prepareAsync then runs when the surface exists, and
 * onPrepared makes play, pause and seek usable. close releases the player. Every public method and
 * callback is synchronized on the instance, so status and the flags change under one lock. An
 * error from setup or from the player blocks play, pause and seek and zeroes the getters.
 */
package com.alvilix.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PlayerObject implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
									 MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
									 MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
	/**
	 * open moves to PREPARING and onPrepared moves to PAUSED. From there play and pause switch
	 * between PLAYING and PAUSED. stop (once prepared) or completion gives STOPPED, and close gives
	 * UNINIT. ERROR is only reported by getStatus while the error flag is set.
	 */
	public static final int PLAYSTATUS_UNINIT = 0;
	public static final int PLAYSTATUS_PREPARING = 1;
	public static final int PLAYSTATUS_PAUSED = 2;
	public static final int PLAYSTATUS_PLAYING = 3;
	public static final int PLAYSTATUS_STOPPED = 4;
	public static final int PLAYSTATUS_ERROR = 5;
	
	/**
	 * Gets every callback with this object's id, and supplies the Context for setDataSource.
	 */
	private IPlayerController controller;
	private int id, status;
	private MediaPlayer player;
	private Uri uri;
	private SurfaceView surface;
	/**
	 * Set by a failed open or by onError, and cleared by the next open or by close.
	 */
	private boolean error;
	/**
	 * seeking is true from seek until onSeekComplete. buffering is true between the
	 * BUFFERING_START and BUFFERING_END info events.
	 */
	private boolean seeking, buffering;
	/**
	 * Follows surfaceCreated and surfaceDestroyed, so an open after the surface exists can prepare
	 * at once.
	 */
	private boolean hasSurface;
	
	public PlayerObject(IPlayerController controller, Uri uri, int id, SurfaceView sv) {
		player = new MediaPlayer();
		
		this.controller = controller; 
		this.id = id;
		this.uri = uri;
		surface = sv;
		status = PLAYSTATUS_UNINIT;
		seeking = false;
		buffering = false;
	}
	
	/**
	 * Needs a surface. prepareAsync runs in surfaceCreated once the surface exists, or here when
	 * it was already created for an earlier open.
	 */
	public synchronized void open() {
		if (surface == null) return;
		// Stops a prepared player before reset.
		stop();
		try {
			player.reset();
			player.setAudioStreamType( AudioManager.STREAM_MUSIC );
			player.setDataSource(controller.getContext(), uri);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnBufferingUpdateListener(this);
			player.setOnSeekCompleteListener(this);
			player.setOnVideoSizeChangedListener(this);
			player.setOnInfoListener(this);
			player.setOnErrorListener(this);
			
			// Set before the surface callback runs, because surfaceCreated prepares only when
			// status is not UNINIT.
			status = PLAYSTATUS_PREPARING;
			error = false;
			surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surface.getHolder().addCallback(this);
			if (hasSurface) surfaceCreated(surface.getHolder());
		} catch (Exception e) {
			// A failure here leaves status as it was, but getStatus reports ERROR from now on.
			error = true;
			e.printStackTrace();
		}
	}
	
	public synchronized void close() {
		// An object that was never opened or is already closed returns at once.
		if (status == PLAYSTATUS_UNINIT) return;
		
		stop();
		try {
			player.setDisplay(null);
			player.setOnPreparedListener(null);
			player.setOnCompletionListener(null);
			player.setOnBufferingUpdateListener(null);
			player.setOnSeekCompleteListener(null);
			player.setOnVideoSizeChangedListener(null);
			player.setOnInfoListener(null);
			player.setOnBufferingUpdateListener(null);
			player.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		status = PLAYSTATUS_UNINIT;
		// With the surface cleared, a later open returns early unless setSurface provides a view
		// first.
		surface = null;
		hasSurface = false;
		seeking = false;
		buffering = false;
		error = false;
	}
	
	public synchronized void play() {
		if (error || status == PLAYSTATUS_PLAYING) return;
		// Only PAUSED can start. Calls while PREPARING or STOPPED are ignored, so replay after
		// completion needs another open.
		if (status == PLAYSTATUS_PAUSED) {
			player.start();
			status = PLAYSTATUS_PLAYING;
		}
	}
	
	public synchronized void pause() {
		if (error || status != PLAYSTATUS_PLAYING) return;
		player.pause();
		status = PLAYSTATUS_PAUSED;
	}
	
	public synchronized void stop() {
		// player.stop is called only once prepared, and at most once before the next open.
		if (status == PLAYSTATUS_UNINIT || status == PLAYSTATUS_PREPARING || status == PLAYSTATUS_STOPPED) return;
		player.stop();
		status = PLAYSTATUS_STOPPED;
	}
	
	public synchronized void seek(int pos) {
		if (error || !(status == PLAYSTATUS_PLAYING || status == PLAYSTATUS_PAUSED || status == PLAYSTATUS_STOPPED)) return;
		try {
			player.seekTo(pos);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Stays true until onSeekComplete clears it.
		seeking = true;
	}
	
	public synchronized int getStatus() {
		return error ? PLAYSTATUS_ERROR : status;
	}
	
	public synchronized int getDuration() {
		return error || status == PLAYSTATUS_UNINIT || status == PLAYSTATUS_PREPARING || status == PLAYSTATUS_STOPPED? 0 : player.getDuration();
	}
	
	public synchronized int getPosition() {
		return error || status == PLAYSTATUS_UNINIT || status == PLAYSTATUS_STOPPED? 0 : player.getCurrentPosition();
	}
	
	public synchronized int getVideoWidth() {
		if (error) return 0;
		// Without video dimensions yet, 320 by 240 is returned. A source with no video track
		// reports 0, which also falls back to 320.
		if (status == PLAYSTATUS_UNINIT || status == PLAYSTATUS_PREPARING || status == PLAYSTATUS_STOPPED) return 320;
		int videoWidth = player.getVideoWidth();
		return videoWidth > 0 ? videoWidth : 320;
	}
	
	public synchronized int getVideoHeight() {
		if (error) return 0;
		if (status == PLAYSTATUS_UNINIT || status == PLAYSTATUS_PREPARING || status == PLAYSTATUS_STOPPED) return 240;
		int videoHeight = player.getVideoHeight();
		return videoHeight > 0 ? videoHeight : 240;
	}
	
	public synchronized boolean isSeeking() {
		return seeking;
	}
	
	public synchronized boolean isBuffering() {
		return buffering;
	}
	
	public synchronized void setSurface(SurfaceView sv) {
		surface = sv;
	}
	
	public synchronized SurfaceView getSurface() {
		return surface;
	}
	
	public synchronized int getId() {
		return id;
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		// Preparing ends paused, not playing; the controller has to call play.
		status = PLAYSTATUS_PAUSED;
		controller.onPrepared(id);
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// After this, play is ignored until the next open.
		status = PLAYSTATUS_STOPPED;
		controller.onCompletion(id);
	}

	@Override
	public synchronized void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		controller.onVideoSizeChanged(id, width, height);
	}

	@Override
	public synchronized void onSeekComplete(MediaPlayer mp) {
		seeking = false;
		controller.onSeekComplete(id);
	}
	
	@Override
	public synchronized void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Forwards the percent together with the current buffering flag from onInfo.
		controller.onBufferingUpdate(id, buffering, percent);
	}

	@Override
	public synchronized boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			buffering = true;
			controller.onBufferingUpdate(id, buffering, 0);
			break;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			buffering = false;
			controller.onBufferingUpdate(id, buffering, 100);
			break;
		}
		// Returning false reports the info as not handled.
		return false;
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		error = true;
		controller.onError(id, what, extra);
		// Returning false makes MediaPlayer also call onCompletion, so status becomes STOPPED and
		// the controller gets onCompletion after onError.
		return false;
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		try {
			// A surface created before open only sets hasSurface, and open then calls this method
			// itself.
			if (!error && status != PLAYSTATUS_UNINIT) {
				player.setDisplay(holder);
				player.prepareAsync();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that an open after this waits for a new surfaceCreated before preparing.
		hasSurface = false;
		try {
			if (!error) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
