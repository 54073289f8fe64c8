/*
 * Keeps a single static progress dialog. Each show creates a new one and replaces the reference,
 * and isShowing and dismiss act on the latest.
 */
package com.pelvevex.qqpay.MyView;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.pelvevex.qqpay.R;

// 加载中提示框，返回键可关闭
public class LoadingDialog {
	private static Dialog dialog;

	public static void showQuitWindow(Context context) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.quit_progress_dialog);
		dialog.show();
	}

	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public static void dismiss() {
		dialog.dismiss();
	}
}
