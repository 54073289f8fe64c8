/*
 * Reads and writes flags and strings in one private preferences file. Missing keys read as false
 * or null, and each write commits synchronously.
 */
package com.pelvevex.qqpay.util;

import android.content.Context;
import android.content.SharedPreferences;

// 保存登录信息
public class SharedPreferencesUtil {
	private static final String NAME = "qqpay";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBooleanByKey(String key, Context context) {
		return get(context).getBoolean(key, false);
	}

	public static String getStringByKey(String key, Context context) {
		return get(context).getString(key, null);
	}

	/**
	 * The keys set by the screens here are islogin, username and password.
	 */
	public static void setBooleanByKey(String key, boolean value, Context context) {
		get(context).edit().putBoolean(key, value).commit();
	}

	public static void setStringByKey(String key, String value, Context context) {
		get(context).edit().putString(key, value).commit();
	}
}
