/*
 * Carries one JSONObject message, set once by the constructor and returned unchanged by getMsg.
 */
package com.pelvevex.qqpay.eventbus;

import org.json.JSONObject;

public class AnyEventType {
	private JSONObject mMsg;

	public AnyEventType(JSONObject msg) {
		mMsg = msg;
	}

	public JSONObject getMsg() {
		return mMsg;
	}
}
