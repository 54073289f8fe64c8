/*
 * Drives payments end to end through the keypad, channel buttons, scanner and PayServer. It checks
 * the keypad's input rules and which result screen each micropay answer opens. The last test
 * points the proxy at a closed port for the network-error path, then restores it.
 */
package com.pelvevex.qqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PaymentTest extends AppTestBase {

	@Test
	public void paymentThroughKeypadAndScannerEndsOnSuccessScreen() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		String token = MyApplication.getInstence().getUserInfo().token;
		int[] channels = { R.id.lable_weixin, R.id.lable_qq, R.id.lable_aplay };
		// Code prefixes that PayServer accepts for each channel, in the same order as channels and
		// names.
		String[] prefixes = { "13", "91", "28" };
		String[] names = { "微信", "QQ钱包", "支付宝" };
		for (int i = 0; i < 3; i++) {
			Activity success = pay(main, "12.5", channels[i], code(prefixes[i])).get();
			assertTrue(success instanceof Activity_Transaction_success);
			String no = success.getIntent().getStringExtra("out_trade_no");
			String url = shadowOf((WebView) success.findViewById(R.id.my_webview)).getLastLoadedUrl();
			// The detail URL must carry this order's number and the user's token.
			assertTrue(url.startsWith(MyContext.URL + "bill/getBillDetail?") && url.contains("out_trade_no=" + no) && url.contains("token=" + token));
			String page = get(url);
			// The page shows the amount to two decimals, 12.5 as 12.50.
			assertTrue(page.contains("12.50") && page.contains(names[i]) && page.contains("支付成功"));
			// The success screen resets the keypad to 0 as soon as it is created.
			assertEquals("0", text(main, R.id.tv_total));
			success.findViewById(R.id.back).performClick();
			assertTrue(success.isFinishing());
		}
	}

	@Test
	public void keypadRules() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		// Typed input and expected display: leading zeros drop, a second dot is ignored, and a
		// leading dot gains a 0.
		String[][] typed = { { "0", "0" }, { "007", "7" }, { "1.2.5", "1.25" }, { ".5", "0.5" } };
		for (String[] t : typed) {
			type(main, t[0]);
			assertEquals(t[1], text(main, R.id.tv_total));
		}
		type(main, "12.5");
		main.findViewById(R.id.lable_del).performClick();
		main.findViewById(R.id.lable_del).performClick();
		assertEquals("12", text(main, R.id.tv_total));
		// Deleting from 12 gives 1, then 0, and a further delete leaves 0.
		main.findViewById(R.id.lable_del).performClick();
		main.findViewById(R.id.lable_del).performClick();
		main.findViewById(R.id.lable_del).performClick();
		assertEquals("0", text(main, R.id.tv_total));
		type(main, "88");
		main.findViewById(R.id.tv_c).performClick();
		assertEquals("0", text(main, R.id.tv_total));

		// Each bad amount shows its alert, which is dismissed before the next try, and no screen
		// may open.
		String[][] prompts = { { "0", "请输入收款金额！" }, { "0.001", "最低收款金额为0.01！" }, { "0.", "最低收款金额为0.01！" } };
		for (String[] p : prompts) {
			type(main, p[0]);
			main.findViewById(R.id.lable_weixin).performClick();
			assertEquals(p[1], alert());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog).performClick();
		}
		assertNull(shadowOf(main).getNextStartedActivity());
		type(main, "0.01");
		main.findViewById(R.id.lable_aplay).performClick();
		Intent scan = shadowOf(main).getNextStartedActivity();
		// The scanner receives the amount as a double and the Alipay channel as zfb.
		assertEquals(0.01, scan.getDoubleExtra("total", 0), 0);
		assertEquals("zfb", scan.getStringExtra("type"));

		// For shop2, the WeChat button only shows the coming-soon alert.
		main = signIn("shop2", "654321");
		type(main, "5");
		main.findViewById(R.id.lable_weixin).performClick();
		assertEquals("服务即将开通，敬请期待", alert());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void micropayAnswersOpenTheirScreens() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		// 付款码不属于该通道：失败页
		ActivityController<? extends Activity> capture = scan(main, "20", R.id.lable_weixin);
		// Held from before the scan, so the test can check it is released after the activity
		// pauses.
		Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
		show(capture.get(), code("25"));
		Activity fail = open(next(capture.get())).get();
		assertTrue(fail instanceof Activity_Transaction_fail && capture.get().isFinishing());
		assertEquals("支付失败", text(fail, R.id.tv_title));
		assertEquals("付款码无效", text(fail, R.id.msg));
		capture.pause();
		assertTrue(shadowOf(camera).isReleased());

		// 超过1000元：等待页
		Activity wait = pay(main, "1500", R.id.lable_qq, code("91")).get();
		assertEquals("等待支付", text(wait, R.id.tv_title));
		assertEquals("等待用户输入支付密码", text(wait, R.id.msg));
		// Order numbers from the QQ channel start with cft.
		assertTrue(wait.getIntent().getStringExtra("out_trade_no").startsWith("cft"));

		// 余额不足：失败页
		String buyer = code("30");
		// This first payment's result is not inspected. The second payment with the same buyer
		// code must fail for balance.
		pay(main, "3000", R.id.lable_aplay, buyer);
		assertEquals("余额不足", text(pay(main, "2500", R.id.lable_aplay, buyer).get(), R.id.msg));

		// 网络出错：提示后回到键盘
		capture = scan(main, "20", R.id.lable_weixin);
		// Binding and then closing a socket leaves a port with no listener, so the app's request
		// cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			show(capture.get(), code("10"));
			waitFor(() -> alert() != null);
			assertEquals("网络访问出错，请检查网络后重试", alert());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog).performClick();
			assertTrue(capture.get().isFinishing());
		} finally {
			// Restores the proxy port for later tests even if an assertion failed.
			startServer();
		}
	}
}
