/*
 * Builds a fixed help page of eight question and answer pairs. The texts are first packed into a
 * JSONArray of objects with title and body keys. Each entry then inflates a question_item view,
 * fills its two text fields and appends it to the question_body container. Every item except the
 * last gets a bottom-border background and vertical padding, so the final entry has no separator.
 * A JSON error stops the loop and is only printed, leaving whatever items were already added.
 */
package com.pelvevex.qqpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelvevex.qqpay.util.MyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_Questions extends Activity implements View.OnClickListener {

	private ImageView back;

	private LinearLayout question_body;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questions);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		question_body = (LinearLayout) findViewById(R.id.question_body);

		// The order of the put calls is the display order; the numbers in the titles are part of
		// the text, not computed.
		JSONArray json_question = new JSONArray();
		try {
			JSONObject json = new JSONObject();
			json.put("title", "1.用户可以使用哪些手机软件付款？");
			json.put("body", "目前支持用户使用支付宝，微信支付及QQ钱包的付款码进行支付，其他支付渠道即将开通，敬请期待。");
			json_question.put(json);

			JSONObject json1 = new JSONObject();
			json1.put("title", "2.如何收款？");
			json1.put(
					"body",
					"在收款页面输入金额→点击相应的支付渠道→扫顾客的付款码→收款成功，收款详情会同时展示给用户和店员。当单笔消费超过1000元，或该用户单日消费超过5笔时"
							+ "一般情况下，或后台判断用户支付行为有异常情况时，店员扫码后，用户会在手机上收到相应提示要求输入支付密码，叮叮收银端会显示正在等待，用户输入正确的支付密码后，才会完成支付。");
			json_question.put(json1);

			JSONObject json2 = new JSONObject();
			json2.put("title", "3.如何查看最近7天的收款记录？");
			json2.put("body", "点击日报页，即可查看最近7天的汇总收款记录及交易状态；点击任意一条收款记录，即可查看该笔交易记录的详情。");
			json_question.put(json2);

			JSONObject json3 = new JSONObject();
			json3.put("title", "4.如何查看每月收款记录汇总？");
			json3.put("body", "点击月报页，即可查看每月的收款记录汇总。");
			json_question.put(json3);

			JSONObject json4 = new JSONObject();
			json4.put("title", "5.如何撤销收款？");
			json4.put(
					"body",
					"在日报页，点击需要撤销收款的某一笔交易→在交易详情面，点击右上角撤销交易按钮→在撤销交易页输入管理员密码→确认撤销交易。（仅支持撤销当日成功的交易）");
			json_question.put(json4);

			JSONObject json5 = new JSONObject();
			json5.put("title", "6.撤销的收款何时到账？");
			json5.put(
					"body",
					"如果退款到余额账户，资金实时到账；如果退款到银行卡则是非实时的，根据每个银行的处理速度，一般发起退款后1-3个工作日内到账");
			json_question.put(json5);

			JSONObject json6 = new JSONObject();
			json6.put("title", "7.收款异常用户却被实际扣款了怎么办？");
			json6.put("body",
					"因为网络延时、设备故障等原因，会出现用户已被扣款，但在叮叮收银上却出现“支付超时”等错误提示的情况。这种情况下会对这笔交易进行撤销收款处理，请用户留意退款消息提醒。");
			json_question.put(json6);

			JSONObject json7 = new JSONObject();
			json7.put("title", "8.其他");
			json7.put("body", "其他问题，请及时拨打客服电话400-123-4567。");
			json_question.put(json7);

			LayoutInflater inflater = LayoutInflater.from(this);
			// Computed once before the loop: 10 density-independent pixels converted to the
			// device's pixels, because setPadding takes raw pixels.
			int padding = MyUtil.dip2px(this, 10.0F);
			for (int i = 0; i < json_question.length(); i++) {
				// With a null parent, the layout parameters on the item's XML root are not
				// applied; the LinearLayout assigns default ones when the view is added.
				View v = inflater.inflate(R.layout.question_item, null);
				TextView tv_title = (TextView) v
						.findViewById(R.id.question_title);
				tv_title.setText(json_question.getJSONObject(i).getString(
						"title"));
				TextView tv_body = (TextView) v.findViewById(R.id.tv_body);
				tv_body.setText(json_question.getJSONObject(i)
						.getString("body"));

				// True for every index but the last: with 8 entries, indices 0 to 6 get the border
				// and padding, and index 7 does not.
				if (i + 1 < json_question.length()) {
					v.setBackgroundResource(R.drawable.border_bottom_activitybg);
					v.setPadding(0, padding, 0, padding);
				}

				question_body.addView(v);
			}

		} catch (Exception e) {
			// Catches the JSONException declared by put and getString; the page then stays partly
			// filled or empty.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View arg0) {
		finish();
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
