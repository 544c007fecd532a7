package com.ixretra.whatsappfilesenderpro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the changelog page kept in res/raw.
 */
public class Changelog extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelog);
		((WebView)findViewById(R.id.webView1)).loadUrl("file:///android_res/raw/changelog.html");
	}
}
