package com.seltevia.predisatlib;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Contains debugging and logging functions.
 */
public class Debug {
	/**
	 * Static fields read App's context, so that context must exist before this class is first
	 * used.
	 */
	private static final String TAG = App.getAppContext().getString(R.string.app_name);
	/** boolean for whether or not current app version is in debuggable mode */
	private static final boolean IS_DEBUGGABLE = (App.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	/**
	 * This is a fixed folder on external storage. Writing here needs WRITE_EXTERNAL_STORAGE, which
	 * isDebugModeOn checks.
	 */
	private static final File filePath = new File(Environment.getExternalStorageDirectory() + "/predisat/debug");
	private static final File fileDbg = new File(filePath, "debug.log");
	private static final SimpleDateFormat longSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.ENGLISH);
	private static final SimpleDateFormat shortSDF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

	/**
	 * Determines whether user debug mode enabled in preferences.
	 * @return true if user set preference and storage permission is granted;
	 * false if preference is disabled or storage permission is not granted,
	 * in which case the preference is also turned off.
	 */
	private static boolean isDebugModeOn() {
		final var ctx = App.getAppContext();
		final var prefs = App.getPrefs();
		if (prefs.getBoolean(ctx.getString(R.string.key_debug_mode), false)) {
			if (Common.checkPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				return true;
			} else {
				// If the permission is gone, the preference is switched off and stays off until
				// the user enables it again.
				prefs.edit().putBoolean(ctx.getString(R.string.key_debug_mode), false).apply();
			}
		}
		return false;
	}

	/**
	 * Writes a String to the end-line of debug log file.
	 * @param str String to append
	 */
	private static void writeLog(final String str) {
		if (!isDebugModeOn()) return;
		filePath.mkdirs();
		try {
			// The file is registered with the media store only when it is newly created.
			if (fileDbg.createNewFile()) {
				MediaScannerConnection.scanFile(App.getAppContext(),
						new String[] { fileDbg.getAbsolutePath() },
						null,
						null);
			}
			final var fil = new FileWriter(fileDbg,true);
			// longSDF and shortSDF have no zone set, so they use the device default.
			fil.append(longSDF.format(new Date().getTime())).append(": ").append(str).append("\n");
			fil.flush();
			fil.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs an Info message to the application log if this app is debuggable
	 * or user debug mode is enabled.
	 * If user debug mode enabled, writes to log file also.
	 * @param str String to log
	 */
	public static void i(final String str) {
		// Logcat output needs a debuggable build or debug mode. The file write inside writeLog
		// still requires debug mode.
		if (!IS_DEBUGGABLE && !isDebugModeOn()) return;
		Log.i(TAG, str);
		writeLog("I - " + str);
	}

	/**
	 * Logs a Debug message to the application log if this app is debuggable
	 * or user debug mode is enabled.
	 * If user debug mode enabled, writes to log file also.
	 * @param str String to log
	 */
	public static void d(final String str) {
		if (!IS_DEBUGGABLE && !isDebugModeOn()) return;
		Log.d(TAG, str);
		writeLog("D - " + str);
	}

	/**
	 * Logs a Warning message to the application log.
	 * If user debug mode enabled, writes to log file also
	 * @param str String to log
	 */
	public static void w(final String str) {
		// Warnings and errors always reach logcat.
		Log.w(TAG, str);
		writeLog("W - " + str);
	}

	/**
	 * Logs an Error message to the application log.
	 * If user debug mode enabled, writes to log file also
	 * @param str String to log
	 */
	public static void e(final String str) {
		Log.e(TAG, str);
		writeLog("E - " + str);
	}

	/**
	 * Saves a page's html code to a file for debug purposes.
	 * @param filePrefix Name to set the beginning of filename
	 * @param html Output to be saved
	 */
	public static void saveHTML(final String filePrefix, final String html) {
		if (!isDebugModeOn()) return;
		// The name is the prefix plus a yyyyMMddHHmmss stamp. Writing in append mode means two
		// saves in the same second land in one file.
		final var fileName = filePrefix + shortSDF.format(new Date().getTime()) +".html";
		d("Saving HTML debug file: " + fileName);
		filePath.mkdirs();
		final var filDbg = new File(filePath, fileName);
		try {
			filDbg.createNewFile();
			MediaScannerConnection.scanFile(App.getAppContext(),
					new String[] { filDbg.getAbsolutePath() },
					null,
					null);
			final var fil = new FileWriter(filDbg,true);
			fil.write(html);
			fil.flush();
			fil.close();
		} catch (IOException e) {
			// The stack trace is routed through e(), so in debug mode it also goes to the log
			// file.
			e(Log.getStackTraceString(e));
			e.printStackTrace();
		}
	}
}
