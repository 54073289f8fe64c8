/*
 * Shared helpers: MD5 hex digests for passwords and signatures, a one-button alert dialog, and
 * small screen and view sizing utilities.
 */
package com.pelvevex.qqpay.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvevex.qqpay.R;

import java.security.MessageDigest;

public class MyUtil {

	// 32位小写 MD5
	public static String stringToMD5(String string) {
		try {
			// A null string throws inside the try and the method returns null. Otherwise each of
			// the 16 digest bytes becomes two hex digits.
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 提示框：按钮关闭提示框，再调用 listener（可为 null）
	public static void alert_My(Context context, String message, final View.OnClickListener listener) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The myalert layout must provide both tv_message and btn_dialog.
		dialog.setContentView(R.layout.myalert);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
		dialog.findViewById(R.id.btn_dialog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		dialog.show();
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	// 屏幕尺寸 {宽, 高}
	public static int[] getWindowSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
		// Scales to exactly w by h with filtering, ignoring aspect ratio.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Writes into each view's existing layout params, so every view must already have them.
	 */
	public static void setWidthHeight(int w, int h, View... views) {
		for (View v : views) {
			v.getLayoutParams().width = w;
			v.getLayoutParams().height = h;
		}
	}
}
