/*
 * Drives the start and sign-in screens under Robolectric against the test server. The login helper
 * fills the two fields and the auto-sign-in box, then clicks the button. Tests then check which
 * activity opens next, what the application's user holds, and the saved islogin flag. Two tests
 * start Activity_Start again after signing in, to see whether the saved choice skips the sign-in
 * screen. One test points the HTTP proxy at a closed port to force a network failure, and calls
 * startServer afterwards.
 */
package com.pelvevex.qqpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelvevex.qqpay.model.UserInfo;
import com.pelvevex.qqpay.util.SharedPreferencesUtil;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

	/**
	 * Builds and sets up a new Activity_Login on each call, so every test starts from a fresh
	 * screen. The click is the step that starts sign-in.
	 */
	private Activity_Login login(String username, String password, boolean auto) {
		Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkbox)).setChecked(auto);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void startWithoutSavedSignInOpensSignInScreen() throws Exception {
		Activity_Start start = Robolectric.buildActivity(Activity_Start.class).setup().get();
		assertEquals(Activity_Login.class.getName(), next(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void signInOpensMainScreenAndAutoSignInSignsInAtNextStart() throws Exception {
		Activity_Login login = login("shop1", "123456", true);
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		UserInfo user = MyApplication.getInstence().getUserInfo();
		// These values come from the sign-in answer. shop1 is expected to have id 101, shop 2001
		// and all three channels enabled.
		assertEquals("101", user.getId());
		assertEquals("2001", user.getShop_id());
		assertTrue(user.isQQ && user.isWx && user.isZfb);

		// Clears the user held in memory, so the id 101 checked below must come back through the
		// sign-in that the new start performs.
		MyApplication.getInstence().setUser(null);
		Activity_Start start = Robolectric.buildActivity(Activity_Start.class).setup().get();
		assertEquals(MainActivity.class.getName(), next(start).getComponent().getClassName());
		assertEquals("101", MyApplication.getInstence().getUserInfo().getId());
	}

	@Test
	public void signInWithoutAutoSignInAsksAgainAtNextStart() throws Exception {
		next(login("shop2", "654321", false));
		UserInfo user = MyApplication.getInstence().getUserInfo();
		assertTrue(user.isQQ);
		// shop2 is expected to have only the QQ channel enabled.
		assertFalse(user.isWx || user.isZfb);
		Activity_Start start = Robolectric.buildActivity(Activity_Start.class).setup().get();
		// With the box left unchecked, a new start goes back to the sign-in screen even though
		// this user has signed in.
		assertEquals(Activity_Login.class.getName(), next(start).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		Activity_Login login = login("shop1", "111111", true);
		// The toast appears only after the server's answer, so the test waits for it instead of
		// reading it at once.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A failed sign-in must not store islogin as true, even though the box was checked.
		assertFalse(SharedPreferencesUtil.getBooleanByKey("islogin", login));
	}

	@Test
	public void emptyFieldPromptsWithoutSigningIn() throws Exception {
		Activity_Login login = login("shop1", "", true);
		// An empty password is caught on the screen, and a dialog shows the prompt.
		assertEquals("请输入用户名和密码", alert());
		// Waits and then drains the main looper, so a toast from any request would have shown by
		// now; none should.
		java.util.concurrent.TimeUnit.MILLISECONDS.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void startWithServerDownShowsNetworkAlert() throws Exception {
		// Only built, not set up, to get a Context for saving credentials and islogin true before
		// the real start below.
		Activity_Start context = Robolectric.buildActivity(Activity_Start.class).get();
		SharedPreferencesUtil.setStringByKey("username", "shop1", context);
		SharedPreferencesUtil.setStringByKey("password", "123456", context);
		SharedPreferencesUtil.setBooleanByKey("islogin", true, context);
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
		// HTTP requests sent through a proxy on that port therefore fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			Activity_Start start = Robolectric.buildActivity(Activity_Start.class).setup().get();
			// Advances the main looper in 100 ms steps, so delayed work runs until the error
			// dialog shows.
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return alert() != null;
			});
			assertEquals("网络访问出错，请检查网络后重试！", alert());
			// Pressing the dialog's button must close the start screen without opening another
			// one.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog).performClick();
			assertTrue(start.isFinishing());
			assertNull(shadowOf(start).getNextStartedActivity());
		} finally {
			// Sits in finally, so startServer is called even when an assertion above fails.
			startServer();
		}
	}
}
