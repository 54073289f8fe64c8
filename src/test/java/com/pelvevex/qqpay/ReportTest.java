/*
 * Checks the two report tabs of the main screen. Each test signs in and pays, then builds the
 * report URL from the user's token. select finds the web view that loaded that URL.
 * reloadsOnReturn checks that the view reloads when the tab is left and chosen again. The test
 * then fetches the same URL itself to check the listed payment.
 */
package com.pelvevex.qqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;

import com.pelvevex.qqpay.MyView.ProgressWebView;

import org.junit.Test;

public class ReportTest extends AppTestBase {

	// 选中报表页，返回其中加载 url 的网页控件
	static WebView select(MainActivity main, int tab, String url) {
		((TabWidget) main.findViewById(R.id.tabWidget1)).getChildTabViewAt(tab).performClick();
		ViewGroup pager = main.findViewById(R.id.viewPager1);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Takes each pager child to be a ViewGroup and checks only its first child for the web
			// view.
			View v = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (v instanceof ProgressWebView && url.equals(shadowOf((WebView) v).getLastLoadedUrl())) {
				return (WebView) v;
			}
		}
		// Gives null when no page in the pager loaded exactly this URL, for example when the token
		// in it differs.
		return null;
	}

	// 离开再回到该页时重新加载（页面被移出缓存时重建，也会刷新）
	static void reloadsOnReturn(MainActivity main, int tab, String url) {
		WebView web = select(main, tab, url);
		int reloads = shadowOf(web).getReloadInvocations();
		assertTrue(reloads > 0);
		// Tab 0 is chosen only to leave the report tab, so its result is not used.
		select(main, 0, url);
		WebView back = select(main, tab, url);
		// If the pager kept the same view, one more reload is expected (2 reloads become 3). If it
		// rebuilt the page, the new view has reloaded exactly once.
		assertEquals(back == web ? reloads + 1 : 1, shadowOf(back).getReloadInvocations());
	}

	@Test
	public void dailyTabListsTodaysPaymentAndReloads() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		pay(main, "37.21", R.id.lable_weixin, code("11"));
		String url = MyContext.URL + "bill/getBilldaily?token=" + MyApplication.getInstence().getUserInfo().token;
		reloadsOnReturn(main, 1, url);
		String page = get(url);
		assertTrue(page.contains("一号便利店") && page.contains("<td>微信</td><td>37.21</td><td>支付成功</td>"));
	}

	@Test
	public void countTabCountsPaymentAndReloads() throws Exception {
		MainActivity main = signIn("shop2", "654321");
		pay(main, "12.5", R.id.lable_qq, code("91"));
		pay(main, "7.5", R.id.lable_qq, code("91"));
		String url = MyContext.URL + "bill/getBillcount?token=" + MyApplication.getInstence().getUserInfo().token;
		reloadsOnReturn(main, 2, url);
		assertTrue(get(url).contains("<td>QQ钱包</td><td>2</td><td>20.00</td>"));
	}
}
