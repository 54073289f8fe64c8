/*
 * Shows a payment result screen, and when started with type "wait" it polls the server until the
 * order's status is settled. onCreate reads the message, pay type and trade number from the
 * Intent, and in wait mode posts a Runnable that runs GoCheck after 3 seconds. GoCheck signs the
 * query, picks the orderQuery endpoint for paytype and sends it. Its callback then either opens
 * Activity_Transaction_success and finishes, shows a final failure, or posts the Runnable again.
 * onPause sets isStop, so later posts skip the query.
 */
package com.pelvevex.qqpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.pelvevex.qqpay.util.MyHttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Transaction_fail extends Activity implements
		View.OnClickListener {
	private ImageView back;
	private TextView tv_msg;
	private Handler handler;
	private Runnable runnable;
	/**
	 * Checked each time runnable fires, so a poll that is already queued does nothing once onPause
	 * has run.
	 */
	private boolean isStop=false;
	private MyHttp http;
	private String out_trade_no;
	private TextView tv_title;
	private String paytype;
	private ImageView ico_img;
	/**
	 * Only pending-status replies increment this. After the 10th one, polling ends with "交易超时".
	 * Network errors, JSON errors and unlisted codes repost without counting.
	 */
	private int httpCount=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_fail);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		String msg=getIntent().getStringExtra("msg");
		tv_msg=(TextView) findViewById(R.id.msg);
		paytype=getIntent().getStringExtra("paytype");
		if (msg!=null) {
			tv_msg.setText(msg);
		}
		// One shared Runnable is reused for every delayed poll.
		runnable=new Runnable() {
			
			@Override
			public void run() {
					Log.d("cmd", "开始查询订单详情");
					if (!isStop) {
						GoCheck();
					}
			}
		};
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		// Only this branch creates ico_img, http and handler, which GoCheck and its callback
		// depend on.
		if (getIntent().getStringExtra("type")!=null&&getIntent().getStringExtra("type").equals("wait")) {
			tv_title.setText("等待支付");
			if (msg==null) {
				tv_msg.setText("等待付款中...");
				
			}
			out_trade_no=getIntent().getStringExtra("out_trade_no");
			ico_img=(ImageView) findViewById(R.id.ico_img);
			ico_img.setImageResource(R.drawable.ico_transaction_wait);
			http=new MyHttp(this);
			handler=new Handler();
			handler.postDelayed(runnable, 3000);
		}
		
	}
	private void GoCheck() {
		Map<String, String> params=new HashMap<String, String>();
		params.put("out_trade_no", out_trade_no);
		// uid comes from the logged-in user held by the application singleton.
		params.put("uid", MyApplication.getInstence().getUserInfo().getId());
		if ("qq".equals(paytype)) {
			params.put("shop_id", MyApplication.getInstence().getUserInfo().getShop_id());
		}
		
		
		// The sign covers the entries put so far, so any parameter added after this line would not
		// be signed.
		params.put("sign", MyContext.getSign(params));//签名
		String url="";
		// If paytype matches none of the three branches, url stays empty.
		if (paytype.equals("qq")) {
			url = MyContext.GetUrl("cft/orderQuery", params);
		}else if (paytype.equals("wx")) {
			url = MyContext.GetUrl("wx/orderQuery",params);
		}else if("zfb".equals(paytype)) {
			url = MyContext.GetUrl("alipay/orderQuery",params);
		}
		Log.d("request url", url);
		http.Http_get(url, new MyHttp.MyHttpCallBack() {
			
			@Override
			public void onResponse(JSONObject response) {
					Log.d("cmd", response.toString());
				try {
					// "zfb" replies carry their status in the top-level code. The other types
					// carry a retcode inside data, and only when code is "1".
					if ("zfb".equals(paytype)) {
						// Code "1" means paid: the data's out_trade_no goes to the success screen,
						// and finishing keeps Back from returning to this waiting screen.
						if("1".equals(response.getString("code"))) {
							Intent intent=new Intent(Activity_Transaction_fail.this, Activity_Transaction_success.class);
							intent.putExtra("out_trade_no", response.getJSONObject("data").getString("out_trade_no"));
							startActivity(intent);
							Activity_Transaction_fail.this.finish();
						}else if("WAIT_BUYER_PAY".equals(response.get("code"))) {
							
							if (response.has("msg")) {
								tv_msg.setText(response.getString("msg"));
							}
							httpCount++;
							if (httpCount<10) {
								handler.postDelayed(runnable, 3000);
							}else {
								ico_img.setImageResource(R.drawable.ico_transaction_fail);
								tv_title.setText("支付失败");
								tv_msg.setText("交易超时");
							}
						
						}else if("TRADE_CLOSED".equals(response.get("code"))) {
							tv_title.setText("支付失败");
							if (response.has("msg")) {
								tv_msg.setText(response.getString("msg"));
							}
							ico_img.setImageResource(R.drawable.ico_transaction_fail);
						}else {
							// Any other "zfb" code polls again without counting toward the limit.
							handler.postDelayed(runnable, 3000);
						}
						
					}else {
						if("1".equals(response.getString("code"))) {
							JSONObject object=response.getJSONObject("data");
							if (paytype.equals("qq")) {
								// For "qq", retcode is an int: 0 means paid, and the two codes
								// below are treated as still pending.
								int ret=object.getInt("retcode");
								if (ret==0) {
									Intent intent=new Intent(Activity_Transaction_fail.this, Activity_Transaction_success.class);
									intent.putExtra("out_trade_no", response.getJSONObject("data").getString("out_trade_no"));
									startActivity(intent);
									Activity_Transaction_fail.this.finish();
								}else if (ret==68825110||ret==62921022) {
									tv_msg.setText(response.getString("msg"));
									
									//继续查询
									httpCount++;
									if (httpCount<10) {
										handler.postDelayed(runnable, 3000);
									}else {
										ico_img.setImageResource(R.drawable.ico_transaction_fail);
										tv_title.setText("支付失败");
										tv_msg.setText("交易超时");
									}
									
								}else {
									// Any other retcode is final and shows the server's msg.
									tv_title.setText("支付失败");
									tv_msg.setText(response.getString("msg"));
									ico_img.setImageResource(R.drawable.ico_transaction_fail);
								}
								
							}else if (paytype.equals("wx")) {
								// For "wx", retcode is a string matched ignoring case. USERPAYING
								// polls again uncounted, and an unlisted value ends polling with
								// the screen unchanged.
								String ret=object.getString("retcode");
								if (ret.equals("0")) {
									Intent intent=new Intent(Activity_Transaction_fail.this, Activity_Transaction_success.class);
									intent.putExtra("out_trade_no", response.getJSONObject("data").getString("out_trade_no"));
									startActivity(intent);
									Activity_Transaction_fail.this.finish();
								}else {
									if (ret.equalsIgnoreCase("REFUND")) {
										tv_title.setText("支付失败");
										tv_msg.setText("转入退款");
										ico_img.setImageResource(R.drawable.ico_transaction_fail);
									}else if(ret.equalsIgnoreCase("NOTPAY")){
										tv_title.setText("支付失败");
										tv_msg.setText("未支付");
										ico_img.setImageResource(R.drawable.ico_transaction_fail);
									}else if(ret.equalsIgnoreCase("CLOSED")){
										tv_title.setText("支付失败");
										tv_msg.setText("已关闭");
										ico_img.setImageResource(R.drawable.ico_transaction_fail);
									}else if(ret.equalsIgnoreCase("REVOKED")){
										tv_title.setText("支付失败");
										tv_msg.setText("已撤销");
										ico_img.setImageResource(R.drawable.ico_transaction_fail);
									}else if(ret.equalsIgnoreCase("PAYERROR")){
										tv_title.setText("支付失败");
										tv_msg.setText("支付失败");
										ico_img.setImageResource(R.drawable.ico_transaction_fail);
									}else if(ret.equalsIgnoreCase("USERPAYING")){
										handler.postDelayed(runnable, 3000);
									}
								}
									
							}
						}else {
							// A code other than "1" polls again uncounted.
							handler.postDelayed(runnable, 3000);
						}
						
					}
					
					
				} catch (JSONException e) {
					// A missing key or wrong type in the reply also lands here and retries after 3
					// seconds.
					handler.postDelayed(runnable, 3000);
					Log.d("error", "error info : "+e.getMessage());
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Each network failure retries after 3 seconds and shows a toast.
				handler.postDelayed(runnable, 3000);
				Toast.makeText(Activity_Transaction_fail.this, "网络连接出现错误！", Toast.LENGTH_LONG).show();
			}
		});
	}
	@Override
	public void onClick(View arg0) {
		// Finishing triggers onPause, which sets isStop before any queued poll can run GoCheck.
		Activity_Transaction_fail.this.finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计 统计时长
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Once set, every later run of runnable skips GoCheck, so leaving the screen ends polling.
		isStop=true;
		// 友盟统计 统计时长
		MobclickAgent.onPause(this);
	}

}
