/*
 * Shows the change log in an ItemWebView with JavaScript enabled, loading the remote page first
 * and falling back to the bundled asset copy on a reported load error. Links stay inside the view
 * except store links, which BodyWebViewClient passes to ActivityUtils.openInBrowser.
 */
package com.lorvivio.android.newsplus.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.reader.ui.widget.ItemWebView;
import com.lorvivio.android.util.ActivityUtils;

public class ChangeLogFragment extends Fragment {
	public static final String CHANGELOG_URL = "http://vendor.example/app/updates";
	public static final String CHANGELOG_FILE = "file:///android_asset/html/changelog.html";
	
	private ItemWebView bodyView;
	private ProgressBar progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.welcome_fragment, container, false);

		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		bodyView = (ItemWebView) view.findViewById(R.id.body);
		bodyView.mIsCurrent = true;
		bodyView.mProgress = progressBar;
		bodyView.setWebViewClient(new BodyWebViewClient());

		WebSettings settings = bodyView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		// Timers are shared by all WebViews in the process, so they are resumed before loading.
		bodyView.resumeTimers();
		bodyView.loadUrl(CHANGELOG_URL);
	}
	
	public void onSelected() {
		if (bodyView != null) {
			bodyView.onSelected();
		}
	}
	
	private class BodyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // Only store details URLs and market: links are sent out of the view.
		    if (url.startsWith("https://play.google.com/store/apps/details?id=")
		    	|| url.startsWith("market:")) {
		    	ActivityUtils.openInBrowser(getActivity(), url);
		    } else {
		    	view.loadUrl(url);
		    }
		    // True marks every URL as handled here, so ordinary links reload inside this view.
		    return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			view.loadUrl(CHANGELOG_FILE);
		}
	}
}
