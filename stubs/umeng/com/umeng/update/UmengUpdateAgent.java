// 替身（stand-in）：友盟自动更新服务（仓库不提供此库）。检查更新总是没有新版本。
package com.umeng.update;

import android.content.Context;

/**
 * Here update makes no network request, unlike the real agent, which asks its server whether a
 * newer version exists.
 */
public class UmengUpdateAgent {
	// 没有更新：什么也不提示
	public static void update(Context context) {
	}
}
