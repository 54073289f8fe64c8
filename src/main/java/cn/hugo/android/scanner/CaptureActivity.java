/*
 * Turns camera preview frames into a customer's payment code, submits it as a micropay charge, and
 * then hands off to a result screen. The surface callbacks and onResume together decide when
 * initCamera runs. The camera opens once the preview surface exists, and onPause releases it, so
 * each resume needs either a live surface or a fresh surfaceCreated. The first code decoded in
 * onPreviewFrame detaches the preview callback and calls pay, which signs the request and sends it
 * through MyHttp. The reply either opens the success or fail screen, or shows an alert whose
 * button closes this activity.
 */
package cn.hugo.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.volley.VolleyError;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.pelvevex.qqpay.Activity_Transaction_fail;
import com.pelvevex.qqpay.Activity_Transaction_success;
import com.pelvevex.qqpay.MyApplication;
import com.pelvevex.qqpay.MyContext;
import com.pelvevex.qqpay.R;
import com.pelvevex.qqpay.MyView.LoadingDialog;
import com.pelvevex.qqpay.model.UserInfo;
import com.pelvevex.qqpay.util.MyHttp;
import com.pelvevex.qqpay.util.MyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描顾客付款码并收款：total 金额（元），type 通道 qq/wx/zfb
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, MyHttp.MyHttpCallBack {
	private SurfaceView surfaceView;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume uses it to open the camera
	 * directly, because a surface that survived a pause does not fire surfaceCreated again.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	/**
	 * Reused for every frame and reset after each decode attempt in onPreviewFrame.
	 */
	private MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Channel from the launching intent: "qq", "wx", or anything else, which pay sends to the
	 * alipay path.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		surfaceView = (SurfaceView) findViewById(R.id.capture_preview_view);
		type = getIntent().getStringExtra("type");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			initCamera(surfaceView.getHolder());
		} else {
			surfaceView.getHolder().addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// 暂停时释放相机
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// While a surface exists the callback is kept, so surfaceDestroyed can still clear
		// hasSurface. Without a surface it is removed, and onResume adds it again.
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			// Any failure here, including having no camera, shows the camera error alert, whose
			// button finishes the activity.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			error(getString(R.string.msg_camera_framework_bug));
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps the camera from being opened twice if the callback fires again while a surface is
		// already recorded.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	// 逐帧解码（NV21），读出付款码后停止扫描并收款
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is read with no crop or mirroring. Only the leading width*height
		// luminance bytes of the buffer are used.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Detaching the callback before pay stops further frames, so one scan produces one
			// charge request.
			camera.setPreviewCallback(null);
			pay(code);
		} catch (ReaderException e) {
			// 本帧没有可读的码，继续扫描
		} finally {
			reader.reset();
		}
	}

	// 收款：qq 走 cft，wx 走 wx，zfb 走 alipay
	private void pay(String auth_code) {
		UserInfo user = MyApplication.getInstence().getUserInfo();
		Map<String, String> params = new HashMap<String, String>();
		params.put("auth_code", auth_code);
		// String.valueOf turns the double total into text: 12.5 gives "12.5", and a missing extra
		// gives "0.0".
		params.put("total_fee", String.valueOf(getIntent().getDoubleExtra("total", 0)));
		params.put("uid", user.getId());
		String path = "alipay";
		if ("qq".equals(type)) {
			path = "cft";
			params.put("shop_id", user.getShop_id());
		} else if ("wx".equals(type)) {
			path = "wx";
		}
		// Computed before sign is put into the map, so the signature covers exactly auth_code,
		// total_fee, uid and, for qq, shop_id.
		params.put("sign", MyContext.getSign(params));// 签名
		LoadingDialog.showQuitWindow(this);
		new MyHttp(this).Http_get(MyContext.GetUrl(path + "/micropay", params), this);
	}

	@Override
	public void onResponse(JSONObject response) {
		LoadingDialog.dismiss();
		try {
			// 1 成功，2 等待用户输入密码，0 失败
			int code = response.getInt("code");
			// Starts as the fail screen, and only code 1 swaps in the success screen. Every other
			// code, including unknown ones, lands on the fail screen with the channel and message.
			Intent intent = new Intent(this, Activity_Transaction_fail.class);
			if (code == 1) {
				intent = new Intent(this, Activity_Transaction_success.class);
			} else {
				intent.putExtra("paytype", type);
				intent.putExtra("msg", response.optString("msg", null));
			}
			if (code == 2) {
				intent.putExtra("type", "wait");
			}
			// Every code except 0 must carry data.out_trade_no. If it or code is missing, the
			// JSONException path shows the format alert instead of navigating.
			if (code != 0) {
				intent.putExtra("out_trade_no", response.getJSONObject("data").getString("out_trade_no"));
			}
			startActivity(intent);
			// Finishing takes the scanner off the back stack, so leaving the result screen does
			// not return to it.
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			error("出现错误，返回数据非标准JSON格式，请联系管理员");
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		LoadingDialog.dismiss();
		error("网络访问出错，请检查网络后重试");
	}

	// 提示后关闭扫描页，回到收款键盘
	private void error(String msg) {
		MyUtil.alert_My(this, msg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
