/*
 * Wraps Volley to send JSON GET requests and forward each reply or failure to a MyHttpCallBack.
 * Every MyHttp owns its own request queue.
 */
package com.pelvevex.qqpay.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

// 网络请求：Volley 的 JSON GET
public class MyHttp {
	private RequestQueue queue;

	public interface MyHttpCallBack {
		void onResponse(JSONObject response);

		void onErrorResponse(VolleyError error);
	}

	public MyHttp(Context context) {
		queue = Volley.newRequestQueue(context);
	}

	/**
	 * Volley delivers both callbacks on the main thread, and a body that is not a JSON object
	 * arrives as an error.
	 */
	public void Http_get(String url, final MyHttpCallBack callback) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						callback.onResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onErrorResponse(error);
					}
				});
		queue.add(request);
	}
}
