/*
 * A WebView that draws a horizontal progress bar along its top edge, driven by the page-load
 * progress its WebChromeClient reports.
 */
package com.pelvevex.qqpay.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelvevex.qqpay.R;

// 顶部带加载进度条的 WebView
public class ProgressWebView extends WebView {
	private ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// WebView lays out children with absolute params: full width, 8 pixels tall, at position
		// 0,0.
		progressbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 8, 0, 0));
		progressbar.setProgressDrawable(context.getResources().getDrawable(R.drawable.webview_progress));
		addView(progressbar);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100 and reappears with the new value for any lower progress, so
				// each new load shows it again.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
