/*
 * Sends in-app update messages through LocalBroadcastManager, all under the single action
 * ACTION_UPDATE. Each message carries the event Type plus one or more extras, and a receiver tells
 * the messages apart by which extras are present. All sends are asynchronous except sendAddEvent,
 * which is delivered synchronously. A progress sequence goes: sendResetProgress with the expected
 * count, then one sendAddEvent per event, each adding 1 through EXTRA_INCREMENT_PROGRESS.
 */
package com.seltevia.predisatlib.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.Event.Type;
import com.seltevia.predisatlib.data.EventPass;

public class BroadcastUtil {
	/**
	 * This is the only action used, so a receiver registers once and has to branch on the extras.
	 */
	public static final String ACTION_UPDATE = "com.seltevia.predisat.UPDATE";
	/**
	 * This carries the Type enum itself as a Serializable value, not its name string.
	 */
	public static final String EXTRA_EVENT_TYPE = "eventType";
	public static final String EXTRA_EVENT_TIMER = "eventTimer";
	public static final String EXTRA_ADD_EVENT = "addEvent";
	public static final String EXTRA_RESET_PROGRESS = "resetProgress";
	public static final String EXTRA_INCREMENT_PROGRESS = "incrementProgress";
	public static final String EXTRA_SHOW_PROGRESS = "showProgress";
	public static final String EXTRA_SET_PROGRESS_MESSAGE = "setProgressMessage";
	public static final String EXTRA_UPDATE_ADAPTER = "updateAdapter";
	public static final String EXTRA_FINISH = "finish";

	static void sendUpdateAdapter(Type type) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(EXTRA_EVENT_TYPE, type);
		intent.putExtra(EXTRA_UPDATE_ADAPTER, true);
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
	}

	static void sendEventTimer(Event event) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(EXTRA_EVENT_TYPE, event instanceof EventPass ? Type.PASS : Type.FLARE);
		// The whole event object travels in the intent so that the receiver can update its timer
		// for it.
		intent.putExtra(EXTRA_EVENT_TIMER, event);
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
	}

	public static void sendAddEvent(Event event) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(EXTRA_EVENT_TYPE, event instanceof EventPass ? Type.PASS : Type.FLARE);
		intent.putExtra(EXTRA_ADD_EVENT, event);
		// The step of 1 adds up toward the maximum given to sendResetProgress, so that maximum
		// should equal the number of events sent.
		intent.putExtra(EXTRA_INCREMENT_PROGRESS, 1);
		// Delivered at once on the parsing thread, which holds the list lock, so the event is in
		// the list before the download thread sorts and caches it.
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcastSync(intent);
	}

	public static void sendResetProgress(int maxProgress, Type type) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(EXTRA_EVENT_TYPE, type);
		// This sets the progress maximum that later EXTRA_INCREMENT_PROGRESS steps count toward.
		intent.putExtra(EXTRA_RESET_PROGRESS, maxProgress);
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
	}

	static void sendShowProgress(boolean cancelable, boolean indeterminable, Type type) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(EXTRA_EVENT_TYPE, type);
		// The two flags are packed by position, as cancelable then indeterminable, and the
		// receiver must read them in that order.
		intent.putExtra(EXTRA_SHOW_PROGRESS, new boolean[] {cancelable, indeterminable});
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
	}

	public static void sendProgressUpdate(boolean cancelable, boolean indeterminable, String message, Type type) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(EXTRA_EVENT_TYPE, type);
		intent.putExtra(EXTRA_SET_PROGRESS_MESSAGE, message);
		// Both extras go in one message, so the receiver can show the progress and change its text
		// in one step.
		intent.putExtra(EXTRA_SHOW_PROGRESS, new boolean[] {cancelable, indeterminable});
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
	}

	static void sendFinish(Type type) {
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(EXTRA_EVENT_TYPE, type);
		// This signals the end of an operation for the given type.
		intent.putExtra(EXTRA_FINISH, true);
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
	}
}
