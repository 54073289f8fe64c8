/*
 * Shows the installed version and offers back and logout buttons, reporting page resume and pause
 * to MobclickAgent.
 */
package com.pelvevex.qqpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelvevex.qqpay.util.SharedPreferencesUtil;

public class Activity_About extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		try {
			// The version name comes from the package info. If the lookup fails, the label keeps
			// its layout text.
			tv_version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Logout clears the islogin flag, opens the login screen and finishes the main activity.
		// Both buttons then fall through to finish this one.
		if (v.getId() == R.id.logout) {
			// 退出登录：下次启动需重新登录
			SharedPreferencesUtil.setBooleanByKey("islogin", false, this);
			startActivity(new Intent(this, Activity_Login.class));
			MainActivity.getInstence().finish();
		}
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
