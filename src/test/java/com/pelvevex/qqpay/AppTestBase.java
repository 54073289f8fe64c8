/*
 * Shared Robolectric scaffolding for UI tests against a local PayServer. startServer routes plain
 * HTTP to it through proxy settings. waitFor and next pump the main looper until replies are
 * handled or an activity starts. signIn, type, scan, show and pay drive the screens the way a
 * cashier would, feeding the camera a synthesized frame so CaptureActivity decodes a real QR code.
 */
package com.pelvevex.qqpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stub.PayServer;

// 测试公用：服务器替身、等待网络应答、登录、键盘收款
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Started once and kept for the whole JVM, shared by every test class.
	 */
	static PayServer server;
	static final int[] KEYS = { R.id.tv_num_0, R.id.tv_num_1, R.id.tv_num_2, R.id.tv_num_3, R.id.tv_num_4,
			R.id.tv_num_5, R.id.tv_num_6, R.id.tv_num_7, R.id.tv_num_8, R.id.tv_num_9 };

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = PayServer.start(0);
		}
		// Set even when the server already runs, so calling startServer again restores the proxy
		// after a test points it elsewhere.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds. Each round idles the main looper so
		// callbacks posted there run, and the assertion fails once that budget is used.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 500);
			TimeUnit.MILLISECONDS.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent next(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		// Builds the activity class named by the intent's component, with that intent, and runs it
		// through setup.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// 最近一个提示框的文字
	static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, it is not showing, or it has no tv_message view.
		TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_message);
		return message == null ? null : message.getText().toString();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static MainActivity signIn(String username, String password) throws Exception {
		Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
		login.findViewById(R.id.login).performClick();
		// Reset before opening the main screen, so the wait below sees this screen's user-info
		// load finish rather than an earlier one.
		MainActivity.isLoadingUserInfo = 0;
		MainActivity main = (MainActivity) open(next(login)).get();
		waitFor(() -> MainActivity.isLoadingUserInfo == 1);
		return main;
	}

	static void type(Activity main, String amount) {
		// Clears the amount first, then maps each digit to its key. Only digits and '.' are valid
		// input.
		main.findViewById(R.id.tv_c).performClick();
		for (char c : amount.toCharArray()) {
			main.findViewById(c == '.' ? R.id.tv_num_dot : KEYS[c - '0']).performClick();
		}
	}

	// 新顾客的付款码
	static String code(String prefix) {
		// Math.random() * 1e16 is below 1e16, so the suffix is exactly 16 zero-padded digits.
		// Prefix "13" gives an 18-character code.
		return prefix + String.format("%016d", (long) (Math.random() * 1e16));
	}

	// 输入金额、点通道，打开扫描页并让相机开始预览
	static ActivityController<? extends Activity> scan(Activity main, String amount, int channel) throws Exception {
		type(main, amount);
		main.findViewById(channel).performClick();
		ActivityController<? extends Activity> capture = open(next(main));
		SurfaceView view = capture.get().findViewById(R.id.capture_preview_view);
		// Robolectric's fake holder never creates a surface, so the test calls surfaceCreated on
		// each registered callback. That makes CaptureActivity open the camera and attach its
		// preview callback.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		return capture;
	}

	// 让相机看到付款码
	static void show(Activity capture, String code) throws Exception {
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(frame(code));
	}

	// 收款，返回打开的结果页
	static ActivityController<? extends Activity> pay(Activity main, String amount, int channel, String code) throws Exception {
		Activity capture = scan(main, amount, channel).get();
		show(capture, code);
		return open(next(capture));
	}

	// 相机预览帧（NV21，640x480），中间是付款码的二维码
	static byte[] frame(String code) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
		// An NV21 frame is a 640x480 Y plane followed by half as many chroma bytes: 307200 +
		// 153600 = 460800.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// The 300x300 code is centered, since (640 - 300) / 2 = 170 and (480 - 300) / 2 =
				// 90. Every other Y byte is white, and the chroma stays at 128.
				boolean dark = x >= 170 && x < 470 && y >= 90 && y < 390 && qr.get(x - 170, y - 90);
				nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
			}
		}
		return nv21;
	}
}
