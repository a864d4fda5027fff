/*
 * Background service that owns the single MessageManager for system messages. Clients bind to it
 * and take the manager from the binder. A start request carrying text stores it with the current
 * time and broadcasts a notice limited to this app's package. The database helper is created in
 * onCreate and closed in onDestroy, so it exists for every bind or start in between.
 */
package com.alvilix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the system messages. Bound by its action com.alvilix.service.LEARNINGSERVICE for the
 * MessageManager; a pushed message is handed to it by startService with the extra "content",
 * stored, and announced by the broadcast com.alvilix.service.message (int extra "type" 0).
 */
public class LearningService extends Service {
	public static final String ACTION_MESSAGE = "com.alvilix.service.message";

	private MessageManager messageManager;
	/**
	 * One binder instance is returned to every client, so all of them share the same
	 * MessageManager.
	 */
	private final LearningServiceBinder binder = new LearningServiceBinder();

	public class LearningServiceBinder extends Binder {
		public MessageManager getMessageManager() {
			return messageManager;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		messageManager = new MessageManager(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service; such a start, or one
		// without "content", stores nothing and sends no broadcast.
		String content = intent == null ? null : intent.getStringExtra("content");
		if (content != null) {
			messageManager.add(content, System.currentTimeMillis());
			// setPackage keeps the broadcast inside this app.
			sendBroadcast(new Intent(ACTION_MESSAGE).putExtra("type", 0).setPackage(getPackageName()));
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted just to redeliver
		// a start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		messageManager.close();
		super.onDestroy();
	}
}
