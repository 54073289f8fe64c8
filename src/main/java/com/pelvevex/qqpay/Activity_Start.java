/*
 * Runs the splash screen and decides whether to open the main screen or the login screen. Two
 * conditions must both hold first: a background thread sets timeOk after sleeping two seconds, and
 * loginOk is set either at once or when the checkUser request answers. Each side posts message 1
 * to the handler. The handler navigates only when both flags are true, then clears loginOk so the
 * second message cannot navigate again. setUser copies the server's user data and payment-channel
 * flags into the shared UserInfo held by MyApplication.
 */
package com.pelvevex.qqpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.pelvevex.qqpay.model.UserInfo;
import com.pelvevex.qqpay.util.MyHttp;
import com.pelvevex.qqpay.util.MyUtil;
import com.pelvevex.qqpay.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Start extends Activity implements MyHttp.MyHttpCallBack {

	/**
	 * Set only by the delay thread once its sleep ends.
	 */
	private boolean timeOk = false;
	/**
	 * Set by LoginOk once the login outcome is known, and reset after navigating.
	 */
	private boolean loginOk = false;
	/**
	 * True only when the server answered with code 1, and it picks the main screen over the login
	 * screen.
	 */
	private boolean isLogin = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 启动动画登录状态皆结束
				// Whichever message arrives first finds one flag still false and does nothing. For
				// example, if the timer finishes first, the later LoginOk message finds both flags
				// true and navigates.
				if (timeOk && loginOk) {
					loginOk = false;// 只跳转一次
					if (isLogin) {
						goToMain();
					} else {
						goToLogin();
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Sleeping on a separate thread keeps the two-second delay off the UI thread; the
				// message hands the result back to the main-thread handler.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			timeOk = true;
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		// Auto-login is tried only if a saved flag and both saved credentials exist; otherwise the
		// login screen follows the timer.
		boolean islogin = SharedPreferencesUtil.getBooleanByKey("islogin", this);
		if (islogin) {
			String username = SharedPreferencesUtil.getStringByKey("username",
					this);
			String password = SharedPreferencesUtil.getStringByKey("password",
					this);
			if (username != null && password != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				// The server is sent the MD5 of the stored password, not the plain text.
				params.put("password", MyUtil.stringToMD5(password));
				String loginUrl = MyContext.GetUrl("index/checkUser",
						params);
				MyHttp http = new MyHttp(this);
				http.Http_get(loginUrl, this);
			} else {
				LoginOk();
			}
		} else {
			LoginOk();
		}
		// The timer starts on every path, so navigation never happens before its message arrives.
		Thread thread = new Thread(runnable);
		thread.start();
	}

	private void LoginOk() {
		loginOk = true;
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	private void goToLogin() {
		Intent intent = new Intent(Activity_Start.this, Activity_Login.class);
		startActivity(intent);
		Activity_Start.this.finish();
	}

	private void goToMain() {
		Intent intent = new Intent(Activity_Start.this, MainActivity.class);
		startActivity(intent);
		Activity_Start.this.finish();
	}

	@Override
	public void onResponse(JSONObject response) {

		try {
			// Only code 1 counts as success; any other answer shows the server's msg or a generic
			// text and leads to the login screen.
			if (response.has("code") && response.getInt("code") == 1) {
				isLogin = true;
				setUser(response);
			} else if (response.has("msg")) {
				Toast.makeText(this, response.getString("msg"),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "未知错误！", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "出现错误：" + e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		// Reached after success, a server error and an exception alike, so each response posts
		// exactly one readiness message.
		LoginOk();
	}

	// 登录成功：填写当前用户（登录页也用）
	static void setUser(JSONObject response) throws JSONException {
		// Creates the shared UserInfo on first use; later calls update the same object in place.
		if (MyApplication.getInstence().getUserInfo() == null) {
			MyApplication.getInstence().setUser(new UserInfo());
		}
		UserInfo user = MyApplication.getInstence().getUserInfo();

		JSONObject json_user = response.getJSONObject("data");
		user.setId(json_user.getString("id"));
		user.setUsername(json_user.getString("username"));
		user.setShop_id(json_user.getString("shop_id"));
		// The token is read from the top level of the response, while the other fields come from
		// the nested data object.
		user.token = response.getString("token");
		user.setSp_device_id(json_user.getString("sp_device_id"));
		if (response.has("channel")) {
			JSONArray tempArray = response.getJSONArray("channel");// 通道数组
			// The flags change only when exactly three entries are present; otherwise the previous
			// values are kept. For example, ["0","1","1"] clears all three and then sets isWx and
			// isZfb.
			if (tempArray != null && tempArray.length() == 3) {
				user.isQQ = false;
				user.isWx = false;
				user.isZfb = false;
				setChannel(user, tempArray, 0);
				setChannel(user, tempArray, 1);
				setChannel(user, tempArray, 2);
			}
		}

		MyApplication.getInstence().setUser(user);
	}

	private static void setChannel(UserInfo user, JSONArray array, int index)
			throws JSONException {
		// The position picks the flag (0 isQQ, 1 isWx, 2 isZfb); only the string "1" enables it,
		// and any other value leaves it false.
		if ("1".equals(array.getString(index))) {
			if (index == 2)
				user.isZfb = true;
			else if (index == 1)
				user.isWx = true;
			else if (index == 0)
				user.isQQ = true;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// On a network failure LoginOk is never called, so the splash never navigates; instead an
		// alert appears after two seconds, and its button closes the activity.
		error.printStackTrace();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MyUtil.alert_My(Activity_Start.this, "网络访问出错，请检查网络后重试！",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Activity_Start.this.finish();
							}
						});
			}
		}, 2000);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen to the analytics library; must stay paired with the onPause call.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
