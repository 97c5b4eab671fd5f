/*
 * Shows the privacy policy page bundled in the app's assets in a WebView, with a progress dialog
 * until the page finishes, and loads a banner ad below it.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrivacyPolicyActivity extends Activity {

	WebView webviewPolicy;

	/**
	 * Points into the APK's asset folder, so the page loads without network access.
	 */
	String StrPrivacyPolicyUrl = "file:///android_asset/privacypolicy.html";

	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		setupUI();

		// Load the banner ad

		AdView adView = ((AdView) findViewById(R.id.adView));
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}
	
	private void setupUI(){
		webviewPolicy = (WebView)findViewById(R.id.webviewPolicy);
		
		loadUrlinWEBView();
	}
	
	
	private void loadUrlinWEBView(){
		
		webviewPolicy.getSettings().setJavaScriptEnabled(true);
		webviewPolicy.loadUrl(StrPrivacyPolicyUrl);
		// The dialog is shown just after loadUrl starts and is dismissed in onPageFinished.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		
		webviewPolicy.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView that the app has handled the URL itself.
				view.loadUrl(url); // Keep following links inside this WebView
				return true;
			}
			
			public void onLoadResource(WebView view, String url) {
	        }

	        public void onPageFinished(WebView view, String url) {
	            
	    		try {
					// Guarded and wrapped in try, since this callback runs for every finished page
					// and not only the first.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
	        }
		});
}
}
