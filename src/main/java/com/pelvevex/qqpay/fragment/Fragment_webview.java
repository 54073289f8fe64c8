/*
 * Shows a web page inside a fragment. The URL must be set through setURL before the view is
 * created; it is then loaded with JavaScript on and caching off. The page reloads through refresh
 * or when an EventBus message of type "webRefresh" arrives. The fragment registers with EventBus
 * when its view is created and unregisters when the view is destroyed.
 */
package com.pelvevex.qqpay.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvevex.qqpay.MyView.ProgressWebView;
import com.pelvevex.qqpay.R;
import com.pelvevex.qqpay.eventbus.AnyEventType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_webview extends Fragment {
	
	private String url;
	private ProgressWebView webview;
	/**
	 * URLs already loaded in this view. A link seen for the first time is loaded explicitly; a
	 * repeat falls back to the WebView's default handling.
	 */
	private List<String> historys;
	public void setURL(String url){
		this.url = url;
	};
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		// The inflated layout root is the ProgressWebView itself, and it is returned as the
		// fragment's view.
		webview = (ProgressWebView) inflater.inflate(R.layout.fragment_viewpager_webview, null);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		historys = new ArrayList<String>();
		webview.setWebViewClient(new WebViewClient(){
			// URLs not seen yet are loaded in this view; already visited ones are left to the default handling
			public boolean shouldOverrideUrlLoading(WebView view, String _url) {
				if(!historys.contains(_url)){
					view.loadUrl(_url);
					historys.add(_url);
					return true;
				}else{
					return false;
				}
			};
		});
		// Recording the start URL means a later link back to it is not intercepted.
		historys.add(url);
		webview.loadUrl(url);
		return webview;
	}
	@SuppressWarnings("unused")
	public void refresh(){
		if(webview!=null){
			webview.reload();
			System.out.println(url+"\r\n"+"刷新");
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(AnyEventType event){
		Log.i("eventBus","Fragment_webview get Message");
		JSONObject msg = event.getMsg();
		try {
			// A message without "type" throws JSONException, which is caught below; other types
			// are ignored.
			if(msg.getString("type").equals("webRefresh")){
				webview.reload();
				System.out.println(url+"\r\n"+"刷新");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
