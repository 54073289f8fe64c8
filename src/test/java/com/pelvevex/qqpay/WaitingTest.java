/*
 * Exercises the screen that waits for a payment to complete, opened by pay for orders that stay
 * waiting. poll advances the main looper 3 seconds, then waits until the activity has queued its
 * next query, is finishing, or has changed its title. buyer calls the server's buyer/confirm or
 * buyer/cancel for the order number in the activity's intent, which moves that order on. Tests
 * check each channel's outcome: a confirmed order opens Activity_Transaction_success, a cancel
 * shows that channel's reason, and an unanswered order times out except on WeChat.
 */
package com.pelvevex.qqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class WaitingTest extends AppTestBase {
	/**
	 * Parallel to PREFIXES: index i pairs a channel button with a payment-code prefix, for example
	 * R.id.lable_qq with 91.
	 */
	static final int[] CHANNELS = { R.id.lable_qq, R.id.lable_weixin, R.id.lable_aplay };
	static final String[] PREFIXES = { "91", "15", "26" };

	// 过 3 秒，等这次查询的应答
	static void poll(Activity wait) throws Exception {
		// Reads the activity's private handler and runnable fields by reflection, so renaming
		// those fields breaks every test that polls.
		Handler handler = ReflectionHelpers.getField(wait, "handler");
		Runnable runnable = ReflectionHelpers.getField(wait, "runnable");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The query's reply comes back on another thread, so waitFor keeps checking until one of
		// the three outcomes is seen.
		waitFor(() -> handler.hasCallbacks(runnable) || wait.isFinishing() || !"等待支付".equals(text(wait, R.id.tv_title)));
	}

	static String buyer(String action, Activity wait) throws Exception {
		// Gets OK only while the order is waiting; otherwise the server answers with a different
		// message.
		return get("http://pay.shoppay.example/qpay/buyer/" + action + "?out_trade_no=" + wait.getIntent().getStringExtra("out_trade_no"));
	}

	@Test
	public void waitingPaymentMovesToSuccessOnceBuyerConfirms() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		Activity wait = pay(main, "1500", R.id.lable_weixin, code("14")).get();
		poll(wait);
		assertEquals("等待支付", text(wait, R.id.tv_title));
		// The first poll leaves the title unchanged. Confirming moves the order to paid, and the
		// next poll opens the success screen.
		assertEquals("OK", buyer("confirm", wait));
		poll(wait);
		assertEquals(Activity_Transaction_success.class.getName(), next(wait).getComponent().getClassName());
		assertTrue(wait.isFinishing());
	}

	@Test
	public void paidOrderOpensSuccessOnEachChannel() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		for (int i = 0; i < 3; i++) {
			Activity wait = pay(main, "1200", CHANNELS[i], code(PREFIXES[i])).get();
			buyer("confirm", wait);
			poll(wait);
			// The success screen must receive the same out_trade_no as the waiting screen, on
			// every channel.
			assertEquals(wait.getIntent().getStringExtra("out_trade_no"), next(wait).getStringExtra("out_trade_no"));
		}
	}

	@Test
	public void closedOrderShowsFailureWithChannelReason() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		// Expected cancel reasons by index: QQ, WeChat, Alipay.
		String[] reasons = { "用户已取消支付", "已关闭", "交易已关闭" };
		for (int i = 0; i < 3; i++) {
			Activity wait = pay(main, "2000", CHANNELS[i], code(PREFIXES[i])).get();
			assertEquals("OK", buyer("cancel", wait));
			poll(wait);
			assertEquals("支付失败", text(wait, R.id.tv_title));
			assertEquals(reasons[i], text(wait, R.id.msg));
			assertNull(shadowOf(wait).getNextStartedActivity());
		}
	}

	@Test
	public void refusedAlipayQueryKeepsPolling() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		// Opens the waiting screen directly with paytype zfb and order number 000, which pay never
		// created.
		Activity wait = open(new Intent(main, Activity_Transaction_fail.class).putExtra("type", "wait")
				.putExtra("paytype", "zfb").putExtra("out_trade_no", "000")).get();
		poll(wait);// 订单不存在：code 0
		assertEquals("等待支付", text(wait, R.id.tv_title));
		// Even after a refused query, the next query must still be scheduled.
		assertTrue(((Handler) ReflectionHelpers.getField(wait, "handler")).hasCallbacks(ReflectionHelpers.getField(wait, "runnable")));
	}

	@Test
	public void unansweredOrderTimesOutExceptWechatAndBackStopsPolling() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		for (int i = 0; i < 3; i++) {
			ActivityController<? extends Activity> controller = pay(main, "1001", CHANNELS[i], code(PREFIXES[i]));
			Activity wait = controller.get();
			// Ten polls of 3 seconds each pass about 30 seconds of looper time, with the 1001
			// order still waiting after each poll.
			for (int n = 0; n < 10; n++) {
				assertEquals("等待支付", text(wait, R.id.tv_title));
				poll(wait);
			}
			if (CHANNELS[i] == R.id.lable_weixin) {
				// 微信 USERPAYING 一直查询，返回键停止查询
				poll(wait);
				assertEquals("等待支付", text(wait, R.id.tv_title));
				// After back, the controller is paused and the order confirmed. Advancing the
				// looper must then start nothing, which shows the polling has stopped.
				wait.findViewById(R.id.back).performClick();
				assertTrue(wait.isFinishing());
				controller.pause();
				buyer("confirm", wait);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				TimeUnit.MILLISECONDS.sleep(300);
				shadowOf(Looper.getMainLooper()).idle();
				assertNull(shadowOf(wait).getNextStartedActivity());
			} else {
				// On QQ and Alipay, after the ten polls the screen gives up and shows the timeout
				// reason.
				assertEquals("支付失败", text(wait, R.id.tv_title));
				assertEquals("交易超时", text(wait, R.id.msg));
			}
		}
	}
}
