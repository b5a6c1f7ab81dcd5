/*
 * Shows a web page inside the app, with a title bar whose button closes the screen. JavaScript is
 * enabled, and the system back key first steps back through the page history before leaving.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 网页：显示 extra "url" 的页面，标题为 extra "title"
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);

		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));

		webview = (WebView) findViewById(R.id.webview);
		// Pages that need scripts would not work without this setting.
		webview.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// The back key walks the WebView history first, and the screen closes only when there is
		// no earlier page. The title-bar button always closes at once.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_btn) {
			finish();
		}
	}
}
