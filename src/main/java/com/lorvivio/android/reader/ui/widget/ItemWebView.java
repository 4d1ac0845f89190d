package com.lorvivio.android.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * WebView of an article or info page. While it is the current page (mIsCurrent), the loading
 * progress is shown on mProgress, which is hidden again once the page has loaded.
 */
public class ItemWebView extends WebView {

	public boolean		mIsCurrent	= false;
	public ProgressBar	mProgress;

	public ItemWebView(Context context) {
		super(context);
		init();
	}

	public ItemWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				updateProgress(newProgress);
			}
		});
	}

	private void updateProgress(int progress) {
		if (mProgress == null || !mIsCurrent)
			return;

		mProgress.setProgress(progress);
		mProgress.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called when this page becomes the one shown: it becomes current and takes the focus, so keys
	 * scroll it.
	 */
	public void onSelected() {
		mIsCurrent = true;
		updateProgress(getProgress());
		requestFocus();
	}
}
