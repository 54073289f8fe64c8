/*
 * Builds request URLs against the fixed server base and signs parameter maps. CaptureActivity
 * calls getSign first, then passes the map with sign included to GetUrl.
 */
package com.pelvevex.qqpay;

import com.pelvevex.qqpay.util.MyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 服务器地址和接口签名
 */
public class MyContext {
	public static final String URL = "http://pay.shoppay.example/qpay/";
	// 签名密钥，服务器持有同一个
	private static final String KEY = "qpay_sign_key_2015";

	// 接口地址：URL + path + ? + 参数（值经 UTF-8 编码）
	public static String GetUrl(String path, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(URL + path + "?");
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(e.getKey()).append("=")
						.append(URLEncoder.encode(e.getValue(), "UTF-8")).append("&");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Drops the final character, either the trailing & or, for an empty map, the ?. For
		// example, {a=1} gives base + path + "?a=1".
		return sb.substring(0, sb.length() - 1);
	}

	// 签名：参数按键排序，key=value 以 & 连接，再加 &key=密钥，取 MD5
	public static String getSign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Sorting the keys makes the signature independent of HashMap order, and the values are
		// signed unencoded. For example, {b=2, a=1} signs "a=1&b=2&key=" followed by the key.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
		}
		return MyUtil.stringToMD5(sb + "key=" + KEY);
	}
}
