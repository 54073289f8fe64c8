// 替身（stand-in）：友盟统计服务。真实 SDK 会向其厂商服务器上报，这里不可用，故 onResume/onPause 什么也不做。
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
