/*
 * Shows the bill detail page for a completed payment in a WebView and clears the keypad amount as
 * the screen is created.
 */
package com.pelvevex.qqpay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;
import com.pelvevex.qqpay.fragment.Fragment_shoukuan;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付成功，显示订单详情
 */
public class Activity_Transaction_success extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_success);
		findViewById(R.id.back).setOnClickListener(this);
		Map<String, String> params = new HashMap<String, String>();
		// CaptureActivity always sets out_trade_no when it opens this screen, since it adds it for
		// every code other than 0.
		params.put("out_trade_no", getIntent().getStringExtra("out_trade_no"));
		// Read from the user held by MyApplication, so a user must be set before this screen
		// opens.
		params.put("token", MyApplication.getInstence().getUserInfo().token);
		WebView webview = (WebView) findViewById(R.id.my_webview);
		webview.loadUrl(MyContext.GetUrl("bill/getBillDetail", params));
		// 收款完成，清空键盘金额
		Fragment_shoukuan.getInstence().reset();
	}

	@Override
	public void onClick(View v) {
		finish();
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
}
