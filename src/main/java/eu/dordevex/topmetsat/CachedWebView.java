package eu.dordevex.topmetsat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class CachedWebView extends WebView {

	/**
	 * Set by onReceivedError and cleared by the next loadUrl, so an error hides only the page it
	 * came with.
	 */
	boolean errorOccurred = false;
	ProgressBar progressBar;
	Context context;

	public CachedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		progressBar = new ProgressBar(context);
		// Shown until the first page finishes loading, or hidden at once when loading offline.
		addView(progressBar);
		configureSettings();
	}

	protected void configureSettings(){
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setDisplayZoomControls(false);
		//for local html
		getSettings().setAllowFileAccess(true);

		getSettings().setUseWideViewPort(false);

		//for local html
		getSettings().setAllowFileAccess(true);

		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


		// Zoom is disabled and file access enabled so local html can be shown.
		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				// falls man auf die Errorpage zeigen möchte, dann im ErrorFall bei isOnline auf .VISIBLE setzen
				if(errorOccurred) {
					CachedWebView.this.setVisibility(View.GONE);
				} else {
					CachedWebView.this.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// This callback also fires for failed subresources, so one failed image hides the
				// whole view.
				errorOccurred = true;
			}
		});


	}

	@Override
	public void loadUrl(String url) {
		errorOccurred = false;
		// Online loads clear the cache first, including disk files, so freshly downloaded html is
		// shown.
		if(OsManager.isNetworkConnected()) {
			// clear cache needed, else html in cache will never be up to date after download was successful
			clearCache(true);
			super.loadUrl(url); // no cache, too expensive in all situations
		}else{
			progressBar.setVisibility(View.GONE);
			setVisibility(View.VISIBLE);
			// This cache mode stays set for later online loads, since the online branch does not
			// reset it.
			getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			super.loadUrl(url);
			Toast.makeText(context,context.getString(R.string.noInternetConnection),Toast.LENGTH_SHORT).show();
		}
	}
}
