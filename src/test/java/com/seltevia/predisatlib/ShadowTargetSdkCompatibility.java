/*
 * Answers Robolectric's compatibility checks so that the clear() callback change follows the app's
 * target SDK; every other change id falls through to ShadowCompatibility.
 */
package com.seltevia.predisatlib;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * Part of the host: Android enables this platform change only for apps that target Android 11 or
 * later, and Robolectric enables it for every app. This app targets API 25.
 */
@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class ShadowTargetSdkCompatibility extends ShadowCompatibility {
	/** SharedPreferences tells its listeners of clear() with a null key. */
	private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

	@Implementation
	protected static boolean isChangeEnabled(long changeId) {
		if (changeId == CALLBACK_ON_CLEAR_CHANGE)
			return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.Q;
		return ShadowCompatibility.isChangeEnabled(changeId);
	}
}
