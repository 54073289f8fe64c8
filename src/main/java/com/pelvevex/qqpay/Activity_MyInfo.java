/*
 * Shows the signed-in merchant's details, read once from the application-wide UserInfo, in five
 * text fields, with a back image that closes the screen and analytics session hooks on resume and
 * pause.
 */
package com.pelvevex.qqpay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelvevex.qqpay.model.UserInfo;

public class Activity_MyInfo extends Activity implements View.OnClickListener {

	private ImageView back;

	private TextView business_name,// 服务商名称
			business_name2,// 商户名称
			business_num2,// 商户编号
			business_persion,// 联系人
			business_phone;// 联系电话

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		business_name = (TextView) findViewById(R.id.business_name);
		business_name2 = (TextView) findViewById(R.id.business_name2);
		business_num2 = (TextView) findViewById(R.id.business_num2);
		business_persion = (TextView) findViewById(R.id.business_persion);
		business_phone = (TextView) findViewById(R.id.business_phone);

		// Requires that a login has already stored a UserInfo in the application; the values are
		// copied when the screen is created, so later changes appear only after it is recreated.
		UserInfo user = MyApplication.getInstence().getUserInfo();
		business_name.setText(user.getChannel_name());
		business_name2.setText(user.getShop_name());
		business_num2.setText(user.getSp_device_id());
		business_persion.setText(user.getShop_admin());
		business_phone.setText(user.getShop_mobile());
	}

	@Override
	public void onClick(View arg0) {
		// The back image is the only view registered with this listener, so any click here closes
		// the screen.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the onPause call so the analytics library can time how long this screen is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
