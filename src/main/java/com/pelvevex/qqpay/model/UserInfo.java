/*
 * Plain holder for the logged-in merchant: a public token and channel flags, plus private shop
 * fields behind getters and setters, with no checks on any value.
 */
package com.pelvevex.qqpay.model;

/**
 * 当前登录的商户用户，登录接口和商户信息接口填写
 */
public class UserInfo {
	/**
	 * Sent as the token parameter when the success screen loads the bill detail page.
	 */
	public String token;
	// 通道是否开通：QQ钱包、微信、支付宝
	public boolean isQQ, isWx, isZfb;
	/**
	 * Every field stays null until a setter fills it.
	 */
	private String id, username, shop_id, sp_device_id;
	private String channel_name, shop_name, shop_addr, shop_admin, shop_mobile,
			shop_img_url, shop_logo_url;

	/**
	 * CaptureActivity sends this as uid in every signed micropay request.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Added to the signed micropay parameters only for the qq channel.
	 */
	public String getShop_id() {
		return shop_id;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	public String getSp_device_id() {
		return sp_device_id;
	}

	public void setSp_device_id(String sp_device_id) {
		this.sp_device_id = sp_device_id;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getShop_name() {
		return shop_name;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

	public String getShop_addr() {
		return shop_addr;
	}

	public void setShop_addr(String shop_addr) {
		this.shop_addr = shop_addr;
	}

	public String getShop_admin() {
		return shop_admin;
	}

	public void setShop_admin(String shop_admin) {
		this.shop_admin = shop_admin;
	}

	public String getShop_mobile() {
		return shop_mobile;
	}

	public void setShop_mobile(String shop_mobile) {
		this.shop_mobile = shop_mobile;
	}

	public String getShop_img_url() {
		return shop_img_url;
	}

	public void setShop_img_url(String shop_img_url) {
		this.shop_img_url = shop_img_url;
	}

	public String getShop_logo_url() {
		return shop_logo_url;
	}

	public void setShop_logo_url(String shop_logo_url) {
		this.shop_logo_url = shop_logo_url;
	}
}
