/*
 * Holds process-wide state: the logged-in user and one configured image loader. Both are reachable
 * from anywhere through the static instance set in onCreate.
 */
package com.pelvevex.qqpay;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvevex.qqpay.model.UserInfo;

public class MyApplication extends Application {
	private static MyApplication instence;
	// 当前登录用户
	private UserInfo user;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	/**
	 * Returns null until the application's onCreate has run.
	 */
	public static MyApplication getInstence() {
		return instence;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instence = this;
		// 图片加载器，只初始化一次
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The shared display options cache images both in memory and on disc.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	public UserInfo getUserInfo() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	public ImageLoader getmImageLoader() {
		return mImageLoader;
	}

	public DisplayImageOptions getOptions() {
		return options;
	}
}
