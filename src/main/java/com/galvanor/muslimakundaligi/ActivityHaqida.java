/*
 * Shows a read-only about page by loading a bundled HTML asset into a WebView, with the action bar
 * title set and a slide-down transition on close.
 */
package com.galvanor.muslimakundaligi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityHaqida extends AppCompatActivity {

	WebView mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp.updateCurrentLanguage();
		setContentView(R.layout.activity_haqida);

		getSupportActionBar().setTitle(R.string.haqida);

		mContent = (WebView) findViewById(R.id.content);

		mContent.loadUrl("file:///android_asset/about.html");
		mContent.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser app.
		mContent.setWebViewClient(new WebViewClient());
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_from_top, R.anim.activity_out_to_bottom);
	}
}
