/*
 * Shows the merchant profile page. When its view is created it reads the cached UserInfo from
 * MyApplication, fills the shop name, address and channel labels, and loads the shop banner and
 * logo through the application's shared Universal Image Loader. If the user info or its banner URL
 * is missing, it asks MainActivity to fetch the info again and draws nothing. Image loads finish
 * asynchronously in MyImageLoadingListener, which either paints a bitmap as a view background or
 * scales it into the logo ImageView. Row taps open other activities or place a phone call, and the
 * fragment whose view was created last is kept in a static field for outside callers.
 */
package com.pelvevex.qqpay.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.pelvevex.qqpay.Activity_About;
import com.pelvevex.qqpay.Activity_MyInfo;
import com.pelvevex.qqpay.Activity_Questions;
import com.pelvevex.qqpay.MainActivity;
import com.pelvevex.qqpay.MyApplication;
import com.pelvevex.qqpay.R;
import com.pelvevex.qqpay.model.UserInfo;
import com.pelvevex.qqpay.util.MyUtil;

public class Fragment_my extends Fragment implements View.OnClickListener {
	private ImageView ico_logo;
	private UserInfo user;
	private DisplayImageOptions options;
	private ImageLoader imageloader;
	private int windowWidth;
	private TextView shop_name, shop_addr, channel_name;
	private int logoSize;
	private TextView tv_phone;
	/**
	 * Set at the end of onCreateView, so getInstence returns null until a view has been created,
	 * and afterwards returns the most recently created fragment.
	 */
	private static Fragment_my instence;
	private RelativeLayout top_bg;

	public static Fragment_my getInstence() {
		return instence;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView，开始界面显示");
		// Captured once per view creation; setView and onClick read this field, not a fresh value
		// from MyApplication.
		user = MyApplication.getInstence().getUserInfo();
		View v = inflater.inflate(R.layout.fragment_viewpager_my, null);
		RelativeLayout lable_my = (RelativeLayout) v.findViewById(R.id.lable_my);
		lable_my.setOnClickListener(this);
		tv_phone = (TextView) v.findViewById(R.id.tv_phone);
		RelativeLayout lable_contact = (RelativeLayout) v
				.findViewById(R.id.lable_contact);
		lable_contact.setOnClickListener(this);
		RelativeLayout lable_question = (RelativeLayout) v
				.findViewById(R.id.lable_question);
		lable_question.setOnClickListener(this);
		RelativeLayout lable_about = (RelativeLayout) v
				.findViewById(R.id.lable_about);
		lable_about.setOnClickListener(this);
		top_bg = (RelativeLayout) v.findViewById(R.id.top_bg);
		ico_logo = (ImageView) v.findViewById(R.id.ico_logo);
		imageloader = MyApplication.getInstence().getmImageLoader();
		options = MyApplication.getInstence().getOptions();
		channel_name = (TextView) v.findViewById(R.id.channel_name);
		shop_name = (TextView) v.findViewById(R.id.shop_name);
		shop_addr = (TextView) v.findViewById(R.id.shop_addr);
		// Logo edge in pixels for 70dp, used by the listener to scale the loaded logo to a square.
		logoSize = MyUtil.dip2px(getActivity(), 70);
		windowWidth = MyUtil.getWindowSize(getActivity())[0];
		setView();
		// Assigned after setView has run, so the static accessor only exposes this fragment once
		// its views are bound and filled.
		instence = this;
		return v;
	}

	@SuppressLint("NewApi")
	public void setView() {
		// A null user or banner URL is treated as info not yet loaded: the refetch is requested,
		// and the labels and images keep their layout defaults.
		if (user == null || user.getShop_img_url() == null) {
			MainActivity.getInstence().regetInfo();
		} else {
			if (user.getShop_img_url() != null
					&& !user.getShop_img_url().equals("null")) {
				// 图片
				System.out.println("图片URL：" + user.getShop_img_url());
				// isAdded guards getResources, which needs the fragment attached; the placeholder
				// shows while the banner downloads.
				if (this.isAdded()) {
					top_bg.setBackground(getResources().getDrawable(
							R.drawable.my_top));
					// Banner height keeps a 55:30 width-to-height ratio with integer division,
					// e.g. a 1080-pixel screen gives 1080*30/55 = 589.
					top_bg.getLayoutParams().height = windowWidth * 30 / 55;
				}
				// loadImage binds to no view, so the listener is given top_bg and sets the bitmap
				// as its background when done.
				imageloader.loadImage("http://" + user.getShop_img_url(),
						new MyImageLoadingListener(top_bg));
			} else {
				if (this.isAdded()) {
					top_bg.setBackground(getResources().getDrawable(
							R.drawable.my_top));
				}
				// Unlike the branch above, the height is set even when the fragment is detached.
				top_bg.getLayoutParams().height = windowWidth * 30 / 55;
			}

			if (user.getShop_logo_url() != null
					&& !user.getShop_logo_url().equals("null")) {
				System.out.println("图标URL：" + user.getShop_logo_url());
				// Passing null as the listener's target makes onLoadingComplete take its ImageView
				// branch and rescale the logo.
				imageloader.displayImage("http://" + user.getShop_logo_url(),
						ico_logo, options, new MyImageLoadingListener(null));
			}

			channel_name.setText(user.getChannel_name());
			shop_name.setText(user.getShop_name());
			shop_addr.setText(user.getShop_addr());

		}

	}

	/**
	 * Routes a finished download by its constructor argument. A non-null view receives the bitmap
	 * as its background at banner height, while null makes it cast the library's view to ImageView
	 * and set a logoSize square copy. Start, failure and cancel do nothing, so after a failure the
	 * placeholder or layout default stays.
	 */
	private class MyImageLoadingListener implements ImageLoadingListener {

		private View myview;

		public MyImageLoadingListener(View v) {
			myview = v;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@SuppressLint("NewApi")
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			System.out.println("图片下载完成");
			if (myview != null) {
				Drawable drawable = new BitmapDrawable(loadedImage);
				myview.setBackground(drawable);
				myview.getLayoutParams().height = windowWidth * 30 / 55;
			} else if (view != null && loadedImage != null) {
				ImageView img_view = (ImageView) view;
				img_view.setImageBitmap(MyUtil.resizeBitmap(loadedImage,
						logoSize, logoSize));
			}
			System.gc();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lable_my) {
			// A missing channel name is taken as user info not loaded; the alert's button closes
			// the host activity.
			if (user == null || user.getChannel_name() == null) {
				MyUtil.alert_My(getActivity(), "网络访问出错，请检查网络后重试", new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});
			} else {
				Intent intent = new Intent(getActivity(), Activity_MyInfo.class);
				startActivity(intent);
			}

		} else if (v.getId() == R.id.lable_contact) {
			// Dials whatever text tv_phone currently shows; ACTION_CALL places the call directly
			// and needs the CALL_PHONE permission.
			String number = tv_phone.getText().toString();
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ number));
			startActivity(intent);
		} else if (v.getId() == R.id.lable_question) {
			Intent intent = new Intent(getActivity(), Activity_Questions.class);
			startActivity(intent);
		} else if (v.getId() == R.id.lable_about) {
			Intent intent = new Intent(getActivity(), Activity_About.class);
			startActivity(intent);
		}
	}

}
