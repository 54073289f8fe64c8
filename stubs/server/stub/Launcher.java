// 启动程序（不是测试）：应用的宿主这里是 Robolectric。启动服务器替身，在 Robolectric 中打开清单里的启动页，
// 打印每个页面显示的文字：先是启动页，然后是它打开的下一个页面（登录页）。
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevex.qqpay.Activity_Start;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) throws Exception {
		PayServer server = PayServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity_Start.class).setup().get();
		show(activity);
		// 启动页停留 2 秒后打开下一个页面
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			TimeUnit.MILLISECONDS.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("启动页没有打开下一个页面");
			return;
		}
		show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			System.out.println(tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
