/*
 * Opens one page of the prediction site in a WebView that fills the screen, with the relative
 * address passed by launchBrowserActivity in an intent extra.
 */
package com.seltevia.predisatlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows a page of the prediction site, given by its address relative to {@link Common#URL_ROOT}.
 */
public class BrowserActivity extends AppCompatActivity {
	private static final String EXTRA_URI = "uri";

	public static void launchBrowserActivity(Activity activity, String relativeUri) {
		activity.startActivity(new Intent(activity, BrowserActivity.class).putExtra(EXTRA_URI, relativeUri));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.init(this);
		final WebView webView = new WebView(this);
		setContentView(webView);
		// The extra is appended to URL_ROOT unchanged, with no separator added, so the relative
		// address must fit directly after the root.
		webView.loadUrl(Common.URL_ROOT + getIntent().getStringExtra(EXTRA_URI));
	}
}
