/*
 * Checks a username and password against the server and, on success, records the user, stores the
 * credentials and opens the main screen. onClick validates the fields and sends a GET to
 * index/checkUser with the password MD5-hashed. onResponse and onErrorResponse receive the answer
 * through MyHttp's callback. The auto-login checkbox sets the stored islogin flag, which the about
 * screen clears on logout.
 */
package com.pelvevex.qqpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.pelvevex.qqpay.util.MyHttp;
import com.pelvevex.qqpay.util.MyUtil;
import com.pelvevex.qqpay.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Activity_Login extends Activity implements View.OnClickListener,
		MyHttp.MyHttpCallBack {

	private EditText et_username, et_password;
	private CheckBox checkbox;// 自动登录
	private MyHttp http;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		et_username = (EditText) findViewById(R.id.username);
		et_password = (EditText) findViewById(R.id.password);
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
		// One request queue serves every login attempt made from this screen.
		http = new MyHttp(this);
	}

	@Override
	public void onClick(View v) {
		// Only the login button is wired to this listener, so no view id check is needed.
		String username = et_username.getText().toString();
		String password = et_password.getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			MyUtil.alert_My(this, "请输入用户名和密码", null);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", MyUtil.stringToMD5(password));
		http.Http_get(MyContext.GetUrl("index/checkUser", params), this);
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			// A reply with no code, or any code other than 1, toasts the server's msg. A missing
			// msg throws and is reported by the catch as an error toast.
			if (response.has("code") && response.getInt("code") == 1) {
				Activity_Start.setUser(response);// 与启动页相同地填写用户
				// 保存登录信息
				SharedPreferencesUtil.setStringByKey("username", et_username.getText().toString(), this);
				// The fields are read at reply time, so text edited while the request was in
				// flight is what gets saved.
				SharedPreferencesUtil.setStringByKey("password", et_password.getText().toString(), this);
				SharedPreferencesUtil.setBooleanByKey("islogin", checkbox.isChecked(), this);
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				Toast.makeText(this, response.getString("msg"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "出现错误：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
		MyUtil.alert_My(this, "网络访问出错，请检查网络后重试！", null);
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
