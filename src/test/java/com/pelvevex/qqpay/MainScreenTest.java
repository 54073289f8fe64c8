/*
 * Checks the main screen's tabs and the shop pages reached from the my tab, each test starting
 * from a fresh signIn against PayServer. Helpers find a tab's view by index and open the my tab,
 * waiting for its content. The last test makes the user-info request fail and checks that showing
 * the tab again recovers.
 */
package com.pelvevex.qqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvevex.qqpay.MyView.LoadingDialog;
import com.pelvevex.qqpay.model.UserInfo;
import com.pelvevex.qqpay.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {
	/**
	 * Unselected and selected icon resources, indexed by tab position.
	 */
	static final int[] ICONS = { R.drawable.shoukuan, R.drawable.ribao, R.drawable.tongji, R.drawable.my };
	static final int[] SELECTED = { R.drawable.shoukuan_select, R.drawable.ribao_select, R.drawable.tongji_select, R.drawable.my_select };

	static View tab(Activity main, int i) {
		return ((TabWidget) main.findViewById(R.id.tabWidget1)).getChildTabViewAt(i);
	}

	static Activity my(MainActivity main) throws Exception {
		tab(main, 3).performClick();
		// Returns only once the loading dialog is gone and the page's shop_name view is present.
		waitFor(() -> !LoadingDialog.isShowing() && main.findViewById(R.id.shop_name) != null);
		return main;
	}

	@Test
	public void tappingTabSelectsItsPage() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		ViewPager pager = main.findViewById(R.id.viewPager1);
		// A non-sequential order catches a pager that only steps forward.
		for (int i : new int[] { 2, 1, 3, 0 }) {
			tab(main, i).performClick();
			assertEquals(i, pager.getCurrentItem());
		}
	}

	@Test
	public void onlySelectedTabShowsSelectIconAndColour() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		ViewPager pager = main.findViewById(R.id.viewPager1);
		for (int selected : new int[] { 3, 1, 2, 0 }) {
			// The selection changes through the pager, not a tab click, and then every tab is
			// checked for icon and text colour.
			pager.setCurrentItem(selected);
			for (int i = 0; i < 4; i++) {
				ImageView img = tab(main, i).findViewById(R.id.tab_img);
				TextView text = tab(main, i).findViewById(R.id.tab_text);
				assertEquals(i == selected ? SELECTED[i] : ICONS[i], shadowOf(img.getDrawable()).getCreatedFromResId());
				assertEquals(main.getResources().getColor(i == selected ? R.color.button_color : R.color.tab_normal), text.getCurrentTextColor());
			}
		}
	}

	@Test
	public void myTabShowsShopInfoAndImages() throws Exception {
		Activity main = my(signIn("shop1", "123456"));
		assertEquals("一号便利店", text(main, R.id.shop_name));
		assertEquals("深圳测试服务商", text(main, R.id.channel_name));
		assertEquals("深圳市南山区科技路1号", text(main, R.id.shop_addr));
		View top = main.findViewById(R.id.top_bg);
		ImageView logo = main.findViewById(R.id.ico_logo);
		// Images load asynchronously, so the test waits until the logo has a drawable and the top
		// background is a bitmap 110 pixels wide.
		waitFor(() -> logo.getDrawable() != null && top.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) top.getBackground()).getBitmap().getWidth() == 110);
	}

	@Test
	public void myInfoShowsShopDetails() throws Exception {
		my(signIn("shop2", "654321")).findViewById(R.id.lable_my).performClick();
		// main() is used because the info screen is started from the current MainActivity
		// instance.
		Activity_MyInfo info = (Activity_MyInfo) open(next(main())).get();
		assertEquals("深圳测试服务商", text(info, R.id.business_name));
		assertEquals("二号水果店", text(info, R.id.business_name2));
		assertEquals("SP20020001", text(info, R.id.business_num2));
		assertEquals("李四", text(info, R.id.business_persion));
		assertEquals("13800000002", text(info, R.id.business_phone));
		info.findViewById(R.id.back).performClick();
		assertTrue(info.isFinishing());
	}

	static Activity main() {
		return MainActivity.getInstence();
	}

	@Test
	public void contactCallsServiceNumber() throws Exception {
		my(signIn("shop1", "123456")).findViewById(R.id.lable_contact).performClick();
		// ACTION_CALL places the call directly instead of opening the dialer.
		Intent call = shadowOf(main()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-123-4567", call.getDataString());
	}

	@Test
	public void questionsListsEightQuestions() throws Exception {
		my(signIn("shop1", "123456")).findViewById(R.id.lable_question).performClick();
		Activity questions = open(next(main())).get();
		// Each question is one child view.
		assertEquals(8, ((LinearLayout) questions.findViewById(R.id.question_body)).getChildCount());
		questions.findViewById(R.id.back).performClick();
		assertTrue(questions.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndLogoutAsksToSignInAgain() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		my(main).findViewById(R.id.lable_about).performClick();
		Intent about = next(main);
		Activity activity = open(about).get();
		assertEquals("版本 1.0.0", text(activity, R.id.tv_version));
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());

		// Opened a second time from the same intent to try logout on a fresh about screen.
		activity = open(about).get();
		activity.findViewById(R.id.logout).performClick();
		assertEquals(Activity_Login.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(main.isFinishing() && activity.isFinishing());
		assertFalse(SharedPreferencesUtil.getBooleanByKey("islogin", main));
		// With islogin now false, a fresh start screen must route to login.
		Activity_Start start = Robolectric.buildActivity(Activity_Start.class).setup().get();
		assertEquals(Activity_Login.class.getName(), next(start).getComponent().getClassName());
	}

	@Test
	public void failedInfoShowsAlertAndIsAskedAgainOnMyTab() throws Exception {
		MainActivity main = signIn("shop1", "123456");
		UserInfo user = MyApplication.getInstence().getUserInfo();
		String token = user.token;
		// The expired token makes the user-info request fail. The image URL and channel name are
		// cleared as well.
		user.token = "expired";
		user.setShop_img_url(null);
		user.setChannel_name(null);
		// Reset so the new main screen's failed load, state 2, is observed.
		MainActivity.isLoadingUserInfo = 0;
		main = (MainActivity) Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> MainActivity.isLoadingUserInfo == 2);

		// Without user info, tapping the profile entry shows the network alert and opens nothing.
		my(main).findViewById(R.id.lable_my).performClick();
		assertEquals("网络访问出错，请检查网络后重试", alert());
		assertNull(shadowOf(main).getNextStartedActivity());

		user.token = token;
		// Leaving the my tab and returning to it starts a reload, shown by the loading dialog.
		tab(main, 0).performClick();
		tab(main, 3).performClick();
		assertTrue(LoadingDialog.isShowing());
		waitFor(() -> MainActivity.isLoadingUserInfo == 1 && !LoadingDialog.isShowing());
		assertEquals("一号便利店", text(main, R.id.shop_name));
	}
}
