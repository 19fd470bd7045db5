/*
 * Shows one web page filling the activity: onCreate builds a CachedWebView, sets it as the content
 * view and loads the page named by page() together with MainActivity.languageCode. Subclasses
 * override page() to pick another page.
 */
package eu.dordevex.topmetsat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a page of the app's web pages in a CachedWebView, in the device's language.
 */
public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CachedWebView webView = new CachedWebView(this, null);
		setContentView(webView);
		webView.loadUrl("https://questions.example:9797/iap/static?p0=" + page() + "&p1=" + MainActivity.languageCode);
	}

	String page() {
		return "help";
	}
}
