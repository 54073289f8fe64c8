/*
 * Implements the amount keypad for taking a payment. Digit, dot, delete and clear keys edit the
 * amount, which is held as text in tv_total, and three payment buttons hand that amount to the
 * scanner screen. The text "0" is the empty state, and the key rules keep the text a parseable
 * number. Each payment button first checks the matching channel flag on the UserInfo read from
 * MyApplication, then rejects zero or amounts under 0.01, and finally starts CaptureActivity with
 * the amount as a double and a channel tag. Key cells are sized to a quarter of the screen width,
 * computed in onCreate before the view exists.
 */
package com.pelvevex.qqpay.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hugo.android.scanner.CaptureActivity;

import com.pelvevex.qqpay.MyApplication;
import com.pelvevex.qqpay.R;
import com.pelvevex.qqpay.model.UserInfo;
import com.pelvevex.qqpay.util.MyUtil;

public class Fragment_shoukuan extends Fragment {
	private TextView tv_num_1, tv_num_2, tv_num_3, tv_num_4, tv_num_5,
			tv_num_6, tv_num_7, tv_num_8, tv_num_9, tv_num_0, tv_num_dot,
			tv_add_lable, tv_total, tv_c;
	private RelativeLayout lable_del, shoukuan_qq, lable_aplay, lable_weixin;
	/**
	 * Digit, zero and dot keys act only while this is true; delete, clear and payment keys ignore
	 * it. It starts true and nothing in this class sets it false.
	 */
	private boolean numadd_enable = true;
	private int windowWidth, cellSize;
	private ImageView ico_aplay_t, ico_wx_t, ico_qqpay_t, ico_money;
	/**
	 * One listener instance serves every key and dispatches on the view id.
	 */
	private MyClickListener myclicklistener = new MyClickListener();
	/**
	 * Set in onCreateView; getInstence returns null until the first view is created.
	 */
	private static Fragment_shoukuan instence;
	/**
	 * Read from the application each time the view is created, as Fragment_my does.
	 */
	private UserInfo user;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity is usable here because a fragment is attached before onCreate; the width is
		// kept for sizing cells in onCreateView.
		windowWidth = MyUtil.getWindowSize(getActivity())[0];
		// Four cells per row, e.g. a 1080-pixel-wide screen gives 270-pixel square cells.
		cellSize = windowWidth / 4;

		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		user = MyApplication.getInstence().getUserInfo();
		View v = inflater.inflate(R.layout.fragment_viewpager_shoukuan, null);
		ico_aplay_t = (ImageView) v.findViewById(R.id.ico_aplay_t);
		ico_wx_t = (ImageView) v.findViewById(R.id.ico_wx_t);
		ico_qqpay_t = (ImageView) v.findViewById(R.id.ico_qqpay_t);
		tv_num_1 = (TextView) v.findViewById(R.id.tv_num_1);
		tv_num_2 = (TextView) v.findViewById(R.id.tv_num_2);
		tv_num_3 = (TextView) v.findViewById(R.id.tv_num_3);
		tv_num_4 = (TextView) v.findViewById(R.id.tv_num_4);
		tv_num_5 = (TextView) v.findViewById(R.id.tv_num_5);
		tv_num_6 = (TextView) v.findViewById(R.id.tv_num_6);
		tv_num_7 = (TextView) v.findViewById(R.id.tv_num_7);
		tv_num_8 = (TextView) v.findViewById(R.id.tv_num_8);
		tv_num_9 = (TextView) v.findViewById(R.id.tv_num_9);
		tv_num_0 = (TextView) v.findViewById(R.id.tv_num_0);
		tv_num_dot = (TextView) v.findViewById(R.id.tv_num_dot);
		lable_del = (RelativeLayout) v.findViewById(R.id.lable_del);
		lable_aplay = (RelativeLayout) v.findViewById(R.id.lable_aplay);
		lable_weixin = (RelativeLayout) v.findViewById(R.id.lable_weixin);
		tv_c = (TextView) v.findViewById(R.id.tv_c);
		shoukuan_qq = (RelativeLayout) v.findViewById(R.id.lable_qq);
		// Makes every keypad cell, including the three payment buttons, a cellSize square.
		MyUtil.setWidthHeight(cellSize, cellSize, tv_num_1, tv_num_2, tv_num_3,
				tv_num_4, tv_num_5, tv_num_6, tv_num_7, tv_num_8, tv_num_9,
				tv_num_0, tv_num_dot, lable_del, lable_aplay, lable_weixin,
				tv_c, shoukuan_qq);
		// The payment buttons share the keypad listener, so all taps go through
		// MyClickListener.onClick.
		setClickListener(tv_num_1, tv_num_2, tv_num_3, tv_num_4, tv_num_5,
				tv_num_6, tv_num_7, tv_num_8, tv_num_9, tv_num_0, tv_num_dot,
				lable_del, tv_c, shoukuan_qq, lable_aplay, lable_weixin);

		tv_add_lable = (TextView) v.findViewById(R.id.tv_add_lable);
		tv_total = (TextView) v.findViewById(R.id.tv_total);
		ico_money = (ImageView) v.findViewById(R.id.ico_money);
		instence = this;
		// Runs after the views are bound; it dereferences user, so MyApplication must hold user
		// info when this view is created.
		initShouKuan();
		return v;
	}

	/**
	 * Shows each channel's enabled or disabled icon from the same flags the payment buttons check
	 * before proceeding.
	 */
	private void initShouKuan() {// 初始化收款方式
		if (user.isQQ) {
			ico_qqpay_t.setImageResource(R.drawable.ico_qqpay_on);
		} else {
			ico_qqpay_t.setImageResource(R.drawable.ico_qq_no);
		}

		if (user.isWx) {
			ico_wx_t.setImageResource(R.drawable.ico_wx);
		} else {
			ico_wx_t.setImageResource(R.drawable.ico_wx_no);
		}

		if (user.isZfb) {
			ico_aplay_t.setImageResource(R.drawable.ico_aplay_t);
		} else {
			ico_aplay_t.setImageResource(R.drawable.ico_zfb_no);
		}

	}

	private void setClickListener(View... views) {
		for (View v : views) {
			v.setOnClickListener(myclicklistener);
		}
	}

	/**
	 * alpha ranges from 0 to 255 and fades the money icon and the white total text together.
	 */
	private void setTotalAlpha(int alpha) {
		ico_money.setAlpha(alpha);
		tv_total.setTextColor(Color.argb(alpha, 255, 255, 255));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Public counterpart of resetView; it puts the amount back to the empty "0" state.
	 */
	public void reset() {
		tv_total.setText("0");
	}

	class MyClickListener implements View.OnClickListener {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// The channel flag is checked before the amount, so a disabled channel shows its alert
			// even when no amount has been typed.
			if (v.getId() == R.id.lable_qq) {
		        if(!user.isQQ){
		        	MyUtil.alert_My(getActivity(), "服务即将开通，敬请期待", null);
		        	return;
		        }
				if (tv_total.getText().toString().equals("0")) {
					MyUtil.alert_My(getActivity(), "请输入收款金额！", null);
				} else if (Double.parseDouble(tv_total.getText().toString()) < 0.01) {
					MyUtil.alert_My(getActivity(), "最低收款金额为0.01！", null);
				} else {
			        Intent intent = new Intent(getActivity(), CaptureActivity.class);
			        // The amount goes as a double extra under "total" and the channel tag under
			        // "type"; the scanner screen is started from the host activity.
			        intent.putExtra("total", Double.parseDouble(tv_total
								.getText().toString()));
			        intent.putExtra("type", "qq");
			        getActivity().startActivity(intent);
				}
			} else if (v.getId() == R.id.tv_num_1 && numadd_enable) {
				// Typing over the empty "0" replaces it, e.g. "0" then 5 gives "5", and "5" then 3
				// gives "53".
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("1");
				} else {
					tv_total.setText(tv_total.getText().toString() + "1");
				}
			} else if (v.getId() == R.id.tv_num_2 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("2");
				} else {
					tv_total.setText(tv_total.getText().toString() + "2");
				}
			} else if (v.getId() == R.id.tv_num_3 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("3");
				} else {
					tv_total.setText(tv_total.getText().toString() + "3");
				}
			} else if (v.getId() == R.id.tv_num_4 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("4");
				} else {
					tv_total.setText(tv_total.getText().toString() + "4");
				}
			} else if (v.getId() == R.id.tv_num_5 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("5");
				} else {
					tv_total.setText(tv_total.getText().toString() + "5");
				}
			} else if (v.getId() == R.id.tv_num_6 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("6");
				} else {
					tv_total.setText(tv_total.getText().toString() + "6");
				}
			} else if (v.getId() == R.id.tv_num_7 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("7");
				} else {
					tv_total.setText(tv_total.getText().toString() + "7");
				}
			} else if (v.getId() == R.id.tv_num_8 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("8");
				} else {
					tv_total.setText(tv_total.getText().toString() + "8");
				}
			} else if (v.getId() == R.id.tv_num_9 && numadd_enable) {
				if (tv_total.getText().toString().equals("0")) {
					tv_total.setText("9");
				} else {
					tv_total.setText(tv_total.getText().toString() + "9");
				}
			} else if (v.getId() == R.id.tv_num_0 && numadd_enable) {
				// Zero is ignored on the empty state, so the amount never gains a leading zero
				// like "05".
				if (!tv_total.getText().toString().equals("0")) {
					tv_total.setText(tv_total.getText().toString() + "0");
				}
			} else if (v.getId() == R.id.tv_num_dot && numadd_enable) {
				// Allows at most one dot; on the empty state it yields "0.", which keeps a leading
				// digit.
				if (tv_total.getText().toString().indexOf(".") == -1) {
					// 没有点
					tv_total.setText(tv_total.getText().toString() + ".");
				}
			} else if (v.getId() == R.id.lable_del) {
				// Drops the last character, e.g. "12.5" becomes "12." and "0." becomes "0", while
				// "5" empties and falls back to "0".
				if (!tv_total.getText().toString().equals("0")) {
					String temp = tv_total.getText().toString();
					temp = temp.substring(0, temp.length() - 1);
					if (temp.equals("")) {
						temp = "0";
					}
					tv_total.setText(temp);

				}

			} else if (v.getId() == R.id.tv_c) {
				resetView();
			} else if (v.getId() == R.id.lable_aplay) {
				// Same three checks as the QQ button, ending with the "zfb" tag.
				if(!user.isZfb){
		        	MyUtil.alert_My(getActivity(), "服务即将开通，敬请期待", null);
		        	return;
		        }
				if (tv_total.getText().toString().equals("0")) {
					MyUtil.alert_My(getActivity(), "请输入收款金额！", null);
				} else if (Double.parseDouble(tv_total.getText().toString()) < 0.01) {
					MyUtil.alert_My(getActivity(), "最低收款金额为0.01！", null);
				} else {
					Intent intent = new Intent(getActivity(),
							CaptureActivity.class);
					intent.putExtra("total", Double.parseDouble(tv_total
							.getText().toString()));
					intent.putExtra("type", "zfb");
					getActivity().startActivity(intent);
				}
			} else if (v.getId() == R.id.lable_weixin) {
				// Same checks again, for the "wx" tag.
				if(!user.isWx){
		        	MyUtil.alert_My(getActivity(), "服务即将开通，敬请期待", null);
		        	return;
		        }
				if (tv_total.getText().toString().equals("0")) {
					MyUtil.alert_My(getActivity(), "请输入收款金额！", null);
				} else if (Double.parseDouble(tv_total.getText().toString()) < 0.01) {
					MyUtil.alert_My(getActivity(), "最低收款金额为0.01！", null);
				} else {
					Intent intent = new Intent(getActivity(),
							CaptureActivity.class);
					intent.putExtra("total", Double.parseDouble(tv_total
							.getText().toString()));
					intent.putExtra("type", "wx");
					getActivity().startActivity(intent);
				}
			}
		}
	}


	/**
	 * Used by the clear key; it has the same effect as reset.
	 */
	private void resetView() {
		tv_total.setText("0");
	}

	public static Fragment_shoukuan getInstence() {
		return instence;
	}

}
