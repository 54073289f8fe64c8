// 替身（stand-in）：收款服务器 http://pay.shoppay.example/qpay/ 无法取得，这里按 API.md 的约定在 127.0.0.1 上实现它，只用 JDK。
// 应用的地址不变：运行和测试把 http.proxyHost/http.proxyPort 指到这里。
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

public class PayServer implements HttpHandler {
	// 与应用相同的签名密钥
	static final String KEY = "qpay_sign_key_2015";
	static final String BASE = "pay.shoppay.example/qpay/";
	// 商户：用户名、密码、通道[QQ钱包, 微信, 支付宝]、uid、shop_id、设备号、服务商、商户名、地址、联系人、电话、图片颜色
	static final String[][] USERS = {
			{ "shop1", "123456", "1", "1", "1", "101", "2001", "SP20010001", "深圳测试服务商", "一号便利店", "深圳市南山区科技路1号", "张三", "13800000001", "009688", "FF7043" },
			{ "shop2", "654321", "1", "0", "0", "102", "2002", "SP20020001", "深圳测试服务商", "二号水果店", "深圳市福田区花园路2号", "李四", "13800000002", "7B1FA2", "43A047" } };
	// 通道：路径、名称、付款码前缀
	static final String[][] CHANNELS = { { "cft", "QQ钱包", "91" }, { "wx", "微信", "10", "11", "12", "13", "14", "15" },
			{ "alipay", "支付宝", "25", "26", "27", "28", "29", "30" } };

	static class Order {
		String no, channel, code;
		String[] shop;
		double amount;
		Date time = new Date();
		String state;// PAID 已支付，WAIT 等待用户输入密码，CLOSED 已关闭
	}

	private final HttpServer server;
	private final Map<String, String[]> tokens = new HashMap<>();
	private final Map<String, Double> buyers = new HashMap<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private int count = 0;

	private PayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	// port 为 0 时取空闲端口
	public static PayServer start(int port) throws IOException {
		return new PayServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/qpay/", "");
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			String[] p = kv.split("=", 2);
			q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		Object answer;
		synchronized (this) {
			answer = route(path, q);
		}
		byte[] body;
		String type;
		if (answer instanceof byte[]) {
			body = (byte[]) answer;
			type = "image/png";
		} else if (answer == null) {
			body = "Not Found".getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		} else {
			String s = answer.toString();
			body = s.getBytes(StandardCharsets.UTF_8);
			type = s.startsWith("{") ? "application/json; charset=utf-8" : s.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object route(String path, Map<String, String> q) throws IOException {
		String[] user = tokens.get(q.get("token"));
		switch (path) {
		case "index/checkUser":
			for (String[] u : USERS) {
				if (u[0].equals(q.get("username")) && md5(u[1]).equals(q.get("password"))) {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, u);
					return obj("code", 1, "token", token, "data", obj("id", u[5], "username", u[0], "shop_id", u[6], "sp_device_id", u[7]),
							"channel", new J("[\"" + u[2] + "\",\"" + u[3] + "\",\"" + u[4] + "\"]"));
				}
			}
			return obj("code", 0, "msg", "用户名或密码错误");
		case "index/myinfo":
			if (user == null || !user[5].equals(q.get("uid"))) {
				return obj("code", 0, "msg", "登录已失效，请重新登录");
			}
			return obj("code", 1, "data", obj("channel_name", user[8], "shop_name", user[9], "shop_addr", user[10], "shop_admin", user[11],
					"shop_mobile", user[12], "shop_img_url", BASE + "img/" + user[0] + "_top.png", "shop_logo_url", BASE + "img/" + user[0] + "_logo.png"));
		case "bill/getBilldaily":
			return user == null ? page("登录已失效，请重新登录") : daily(user);
		case "bill/getBillcount":
			return user == null ? page("登录已失效，请重新登录") : monthly(user);
		case "bill/getBillDetail":
			Order o = orders.get(q.get("out_trade_no"));
			if (user == null || o == null || o.shop != user) {
				return page("订单不存在");
			}
			return page("<table><tr><td>商户</td><td>" + o.shop[9] + "</td></tr><tr><td>支付方式</td><td>" + name(o.channel) + "</td></tr><tr><td>金额</td><td>"
					+ money(o.amount) + "</td></tr><tr><td>时间</td><td>" + time(o.time) + "</td></tr><tr><td>状态</td><td>" + state(o)
					+ "</td></tr><tr><td>订单号</td><td>" + o.no + "</td></tr></table>");
		case "buyer/confirm":
		case "buyer/cancel":
			o = orders.get(q.get("out_trade_no"));
			if (o == null || !"WAIT".equals(o.state)) {
				return "订单不在等待付款状态";
			}
			if (path.endsWith("confirm")) {
				o.state = "PAID";
			} else {
				o.state = "CLOSED";
				buyers.put(o.code, buyers.get(o.code) + o.amount);
			}
			return "OK";
		}
		if (path.startsWith("img/")) {
			return image(path.substring(4));
		}
		String[] p = path.split("/");
		if (p.length == 2 && (p[1].equals("micropay") || p[1].equals("orderQuery")) && channel(p[0]) != null) {
			return p[1].equals("micropay") ? micropay(p[0], q) : orderQuery(p[0], q);
		}
		return null;
	}

	// 收款：大于1000元的等待用户输入支付密码
	private J micropay(String ch, Map<String, String> q) {
		String[] u = checked(ch, q);
		if (u == null) {
			return obj("code", 0, "msg", "签名错误");
		}
		String code = q.getOrDefault("auth_code", "");
		boolean valid = code.matches("\\d{18}");
		boolean prefix = false;
		String[] c = channel(ch);
		for (int i = 2; i < c.length; i++) {
			prefix |= code.startsWith(c[i]);
		}
		if (!valid || !prefix) {
			return obj("code", 0, "msg", "付款码无效");
		}
		double amount;
		try {
			amount = Double.parseDouble(q.get("total_fee"));
		} catch (RuntimeException e) {
			amount = 0;
		}
		if (!(amount >= 0.01)) {
			return obj("code", 0, "msg", "金额无效");
		}
		double balance = buyers.getOrDefault(code, 5000.0);
		if (amount > balance) {
			return obj("code", 0, "msg", "余额不足");
		}
		buyers.put(code, balance - amount);
		Order o = new Order();
		o.no = ch + new SimpleDateFormat("yyyyMMddHHmmss").format(o.time) + String.format("%04d", ++count);
		o.channel = ch;
		o.code = code;
		o.shop = u;
		o.amount = amount;
		o.state = amount > 1000 ? "WAIT" : "PAID";
		orders.put(o.no, o);
		if (amount > 1000) {
			return obj("code", 2, "msg", "等待用户输入支付密码", "data", obj("out_trade_no", o.no));
		}
		return obj("code", 1, "data", obj("out_trade_no", o.no));
	}

	// 查单：按各通道的格式回答订单状态
	private J orderQuery(String ch, Map<String, String> q) {
		String[] u = checked(ch, q);
		Order o = orders.get(q.get("out_trade_no"));
		if (u == null) {
			return obj("code", "0", "msg", "签名错误");
		}
		if (o == null || o.shop != u || !o.channel.equals(ch)) {
			return obj("code", "0", "msg", "订单不存在");
		}
		J data;
		switch (ch) {
		case "alipay":
			if ("PAID".equals(o.state)) {
				return obj("code", "1", "data", obj("out_trade_no", o.no));
			}
			return "WAIT".equals(o.state) ? obj("code", "WAIT_BUYER_PAY", "msg", "等待买家付款") : obj("code", "TRADE_CLOSED", "msg", "交易已关闭");
		case "cft":
			int ret = "PAID".equals(o.state) ? 0 : "WAIT".equals(o.state) ? 68825110 : 66227005;
			data = obj("retcode", ret, "out_trade_no", o.no);
			return obj("code", "1", "msg", ret == 0 ? "支付成功" : ret == 68825110 ? "用户正在输入支付密码" : "用户已取消支付", "data", data);
		default:
			data = obj("retcode", "PAID".equals(o.state) ? "0" : "WAIT".equals(o.state) ? "USERPAYING" : "CLOSED", "out_trade_no", o.no);
			return obj("code", "1", "data", data);
		}
	}

	// 验签并找出商户（cft 还要对上 shop_id）；不通过时为 null
	private String[] checked(String ch, Map<String, String> q) {
		TreeMap<String, String> params = new TreeMap<>(q);
		String sign = params.remove("sign");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
		}
		if (sign == null || !sign.equals(md5(sb + "key=" + KEY))) {
			return null;
		}
		for (String[] u : USERS) {
			if (u[5].equals(q.get("uid")) && (!ch.equals("cft") || u[6].equals(q.get("shop_id")))) {
				return u;
			}
		}
		return null;
	}

	// 最近7天的收款记录
	private String daily(String[] user) {
		StringBuilder sb = new StringBuilder("<h3>" + user[9] + " 最近7天收款</h3><table><tr><th>时间</th><th>支付方式</th><th>金额</th><th>状态</th></tr>");
		List<Order> list = new ArrayList<>(orders.values());
		for (int i = list.size() - 1; i >= 0; i--) {
			Order o = list.get(i);
			if (o.shop == user && o.time.getTime() > System.currentTimeMillis() - 7L * 24 * 3600 * 1000) {
				sb.append("<tr><td>" + time(o.time) + "</td><td>" + name(o.channel) + "</td><td>" + money(o.amount) + "</td><td>" + state(o) + "</td></tr>");
			}
		}
		return page(sb + "</table>");
	}

	// 每月各通道的已支付汇总
	private String monthly(String[] user) {
		Map<String, double[]> sums = new TreeMap<>();
		for (Order o : orders.values()) {
			if (o.shop == user && "PAID".equals(o.state)) {
				double[] s = sums.computeIfAbsent(new SimpleDateFormat("yyyy-MM").format(o.time) + "</td><td>" + name(o.channel), k -> new double[2]);
				s[0]++;
				s[1] += o.amount;
			}
		}
		StringBuilder sb = new StringBuilder("<h3>" + user[9] + " 月度统计</h3><table><tr><th>月份</th><th>支付方式</th><th>笔数</th><th>金额</th></tr>");
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			sb.append("<tr><td>" + e.getKey() + "</td><td>" + (int) e.getValue()[0] + "</td><td>" + money(e.getValue()[1]) + "</td></tr>");
		}
		return page(sb + "</table>");
	}

	// 商户图片：shopN_top.png 为页头，shopN_logo.png 为图标
	private byte[] image(String file) throws IOException {
		for (String[] u : USERS) {
			boolean top = file.equals(u[0] + "_top.png");
			if (top || file.equals(u[0] + "_logo.png")) {
				BufferedImage img = new BufferedImage(top ? 110 : 70, top ? 60 : 70, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics g = img.getGraphics();
				g.setColor(new Color(Integer.parseInt(u[top ? 13 : 14], 16)));
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				return out.toByteArray();
			}
		}
		return null;
	}

	private static String[] channel(String ch) {
		for (String[] c : CHANNELS) {
			if (c[0].equals(ch)) {
				return c;
			}
		}
		return null;
	}

	private static String name(String ch) {
		return channel(ch)[1];
	}

	private static String state(Order o) {
		return "PAID".equals(o.state) ? "支付成功" : "WAIT".equals(o.state) ? "等待付款" : "已关闭";
	}

	private static String money(double yuan) {
		return String.format("%.2f", yuan);
	}

	private static String time(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	private static String page(String body) {
		return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// JSON 片段
	record J(String s) {
		@Override
		public String toString() {
			return s;
		}
	}

	static J obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			String value = v instanceof String ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(v);
			sb.append(i == 0 ? "" : ",").append("\"").append(kv[i]).append("\":").append(value);
		}
		return new J(sb + "}");
	}
}
