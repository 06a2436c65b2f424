/*
 * Runs a JavaScript-enabled WebView that keeps every tapped link inside the same view rather than
 * handing it to another app. A progress bar is shown when each page starts and hidden when it
 * finishes.
 */
package com.jalribex.bxt;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.Utils;

/**
 * 网页：打开prefKey下保存的地址，没有则打开webUrl；在服务器内跳转时保存当前地址
 */
public class WebActivity extends BaseActivity {
	private static String TAG = "WebActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_web);
			Utils.setTitleBar(this);
			// Needs the title, prefKey and webUrl extras. A missing extras bundle throws, and the
			// exception is only logged.
			Bundle bundle = getIntent().getExtras();
			Utils.setActivityTitle(this, bundle.getString("title"));
			final String prefKey = bundle.getString("prefKey");
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			final ProgressBar progBar = (ProgressBar) findViewById(R.id.progBar);
			WebView webView = (WebView) findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.contains(Const.SERVER_HOST)) {
						// commit writes synchronously before the load starts. Any URL with the
						// host text anywhere in it, including its query, counts as a match.
						pref.edit().putString(prefKey, url).commit();
					}
					view.loadUrl(url);
					// Returning true tells the WebView that the app has handled the URL itself by
					// loading it into this same view.
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					progBar.setVisibility(View.GONE);
				}
			});
			webView.loadUrl(pref.getString(prefKey, bundle.getString("webUrl")));
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
}
