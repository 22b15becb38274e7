/*
 * Replaces Toast.makeText so each text toast carries the framework's transient_notification view,
 * with the text in android.R.id.message; tests read that view for the text and its color.
 */
package com.seltevia.predisatlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Part of the host: Android gives a text toast the framework's own view for apps that target
 * Android 10 or lower; Robolectric makes it without one. This app targets API 25.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		final Toast toast = ShadowToast.makeText(context, text, duration);
		// Looked up by name in the android package because the layout is not in the public R
		// class; inflated with no parent.
		final int layout = context.getResources().getIdentifier("transient_notification", "layout", "android");
		final View view = LayoutInflater.from(context).inflate(layout, null);
		((TextView) view.findViewById(android.R.id.message)).setText(text);
		toast.setView(view);
		return toast;
	}
}
