/*
 * Runs the main screen: four bottom tabs in a TabWidget, each tied to one page of a ViewPager,
 * with a merchant-info request fired on start. Tapping a tab only moves the pager, and the
 * page-change listener then repaints every tab's icon and text colour. The same listener posts a
 * "webRefresh" event on the two web pages and refetches user info on the fourth page when needed.
 * getUserInfo fills the shared UserInfo and records the outcome in the static isLoadingUserInfo
 * flag. The page-change listener reads that flag. Other classes reach the activity through the
 * static instence, set at the end of onCreate, for example to call regetInfo.
 */
package com.pelvevex.qqpay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.pelvevex.qqpay.MyView.LoadingDialog;
import com.pelvevex.qqpay.eventbus.AnyEventType;
import com.pelvevex.qqpay.fragment.Fragment_my;
import com.pelvevex.qqpay.fragment.Fragment_shoukuan;
import com.pelvevex.qqpay.fragment.Fragment_webview;
import com.pelvevex.qqpay.model.UserInfo;
import com.pelvevex.qqpay.util.MyHttp;
import com.pelvevex.qqpay.util.MyUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面，承载多个fragment实现底部图标切换功能
 */
public class MainActivity extends FragmentActivity {
	private static final String TAG = "QQpay";
	//tab底部图标
	private View mBtnTabs[];
	//底部图标标题
	private String titles[] = new String[] { "first", "second" , "third", "forth"};
	// 底部按钮页
    private ViewPager mViewPager; 
    private PagerAdapter mPagerAdapter;
    private UserInfo user;
    private LayoutInflater inflater;
 // tab菜单控件
    private TabWidget mTabWidget;  
    /**
     * Set at the end of onCreate, so getInstence returns null until the first onCreate finishes,
     * and afterwards returns the most recently created activity.
     */
    private static MainActivity instence;
    //0:未加载1：已加载2：加载失败
    public static int isLoadingUserInfo = 0;
	public static MainActivity getInstence() {
		return instence;
	}
	/**
	 * Builds the four tabs the same way: inflate tab_item, set icon and label, add the tab to the
	 * TabWidget and attach the shared click listener. Only tab 0 gets its _select drawable and
	 * button_color; the rest use their plain drawable and tab_normal. Then it wires the pager and
	 * starts the user-info request.
	 */
	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		UmengUpdateAgent.update(MainActivity.this);//umeng自动更新插件
		//获取控件对象
        mTabWidget = (TabWidget) findViewById(R.id.tabWidget1);  
        // Hides the divider strip TabWidget draws under the tabs, so only the custom icon and
        // colour changes show selection.
        mTabWidget.setStripEnabled(false);
        // Filled by index 0 to 3 below; the click listener and onPageSelected also index these
        // four slots directly.
        mBtnTabs = new View[titles.length];
        inflater = LayoutInflater.from(this);
        // Must run before MyPagerAdapter is built and before getUserInfo, because both read this
        // object's token and id.
        user = MyApplication.getInstence().getUserInfo();
        
        //第一个图标
        mBtnTabs[0] = inflater.inflate(R.layout.tab_item, null);
		ImageView tab_img = (ImageView) mBtnTabs[0].findViewById(R.id.tab_img);
		// Paints tab 0 as selected by hand, since the pager starts on page 0 and the listener is
		// not yet attached to repaint it.
		tab_img.setImageDrawable(getResources().getDrawable(R.drawable.shoukuan_select));
		TextView tab_tv = (TextView) mBtnTabs[0].findViewById(R.id.tab_text);
		tab_tv.setText("收款");
		tab_tv.setTextColor(getResources().getColor(R.color.button_color));
		mTabWidget.addView(mBtnTabs[0]);
        mBtnTabs[0].setOnClickListener(mTabClickListener);
		
        //第二个图标
        mBtnTabs[1] = inflater.inflate(R.layout.tab_item, null);
        ImageView tab_img1 = (ImageView) mBtnTabs[1].findViewById(R.id.tab_img);
        tab_img1.setImageDrawable(getResources().getDrawable(R.drawable.ribao));
        TextView tab_tv1 = (TextView) mBtnTabs[1].findViewById(R.id.tab_text);
        tab_tv1.setText("查账");
        tab_tv1.setTextColor(getResources().getColor(R.color.tab_normal));
		mTabWidget.addView(mBtnTabs[1]);
        mBtnTabs[1].setOnClickListener(mTabClickListener);
		
        //第三个图标
        mBtnTabs[2] = inflater.inflate(R.layout.tab_item, null);
        ImageView tab_img2 = (ImageView) mBtnTabs[2].findViewById(R.id.tab_img);
        tab_img2.setImageDrawable(getResources().getDrawable(R.drawable.tongji));
        TextView tab_tv2 = (TextView) mBtnTabs[2].findViewById(R.id.tab_text);
        tab_tv2.setText("统计");
        tab_tv2.setTextColor(getResources().getColor(R.color.tab_normal));
		mTabWidget.addView(mBtnTabs[2]);
        mBtnTabs[2].setOnClickListener(mTabClickListener);
        //第四个图标
        mBtnTabs[3] = inflater.inflate(R.layout.tab_item, null);
        ImageView tab_img3 = (ImageView) mBtnTabs[3].findViewById(R.id.tab_img);
        tab_img3.setImageDrawable(getResources().getDrawable(R.drawable.my));
        TextView tab_tv3 = (TextView) mBtnTabs[3].findViewById(R.id.tab_text);
        tab_tv3.setText("我的");
        tab_tv3.setTextColor(getResources().getColor(R.color.tab_normal));
		mTabWidget.addView(mBtnTabs[3]);
        mBtnTabs[3].setOnClickListener(mTabClickListener);
        
        // 初始化底部fragment页卡
        mViewPager= (ViewPager) findViewById(R.id.viewPager1);  
        // The adapter constructor reads user.token to build the web page addresses, which is why
        // user is loaded above.
        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        
        mViewPager.setOffscreenPageLimit(0);//缓存页数
        
        //给底部fragmentpageview添加切换监听
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        //初始化显示第一个tab
        mTabWidget.setCurrentTab(0);
        //获取用户信息
        getUserInfo();
        //保存本类的对象
        instence = this;
	}
	//获取用户信息
	private void getUserInfo() {
		// Builds a request URL from uid and token and issues a GET. Both callbacks close any
		// loading dialog first. On code 1 the data object is copied into user and the flag becomes
		// 1; any other code or malformed JSON sets the flag to 2. A network error leaves the flag
		// as it was.
		MyHttp myhttp = new MyHttp(MainActivity.this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", user.getId());
		params.put("token", user.token);
		String getInfoUrl = MyContext.GetUrl("index/myinfo",params);
		Log.d("login", getInfoUrl);
		myhttp.Http_get(getInfoUrl,new MyHttp.MyHttpCallBack() {
			@SuppressLint("ShowToast") @Override
			public void onResponse(JSONObject response) {
				// The dialog is shown only by regetInfo or by switching to page 3, so a plain
				// startup request usually finds none to dismiss.
				if(LoadingDialog.isShowing()){
					LoadingDialog.dismiss();
				}
				try {
					if (response.getInt("code") == 1) {
						JSONObject info_json = response.getJSONObject("data");
						// If any of the seven keys is missing, setInfo throws part way. The fields
						// set before it stay on user, setUser is skipped, and the catch below sets
						// the flag to 2.
						setInfo(info_json);
						MainActivity.isLoadingUserInfo = 1;//设置成功
						// The fourth page's fragment may not have been created yet, so it is
						// refreshed only when an instance exists.
						if(Fragment_my.getInstence() != null)
							Fragment_my.getInstence().setView();//更新界面
					} else {
						MainActivity.isLoadingUserInfo = 2;//请求错误
						Toast.makeText(MainActivity.this, response.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					MainActivity.isLoadingUserInfo = 2;//请求错误
					Toast.makeText(MainActivity.this, "出现错误，返回数据非标准JSON格式，请联系管理员", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}

			@SuppressLint("ShowToast") @Override
			public void onErrorResponse(VolleyError error) {
				// The dialog being up means the request was a retry from regetInfo or page 3. That
				// case gets a blocking alert whose button does nothing beyond closing it; a
				// background startup failure only gets a toast.
				Log.e("TAG", error.getMessage(), error);
				if(LoadingDialog.isShowing()){
					LoadingDialog.dismiss();
					MyUtil.alert_My(MainActivity.this, "网络访问出错，请检查网络后重试", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				} else {
					Toast.makeText(MainActivity.this, "网络访问出错，请检查网络后重试", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	//设置商户信息
	private void setInfo(JSONObject info_json) throws JSONException {
		user.setChannel_name(info_json.getString("channel_name"));//通道名字
		user.setShop_name(info_json.getString("shop_name"));//商户名字
		user.setShop_addr(info_json.getString("shop_addr"));//商户地址
		user.setShop_admin(info_json.getString("shop_admin"));//商户联系人信息
		user.setShop_mobile(info_json.getString("shop_mobile"));//商户联系人电话号码
		user.setShop_img_url(info_json.getString("shop_img_url"));//商户营业执照图片地址
		user.setShop_logo_url(info_json.getString("shop_logo_url"));//商户小图标图片地址
		MyApplication.getInstence().setUser(user);
	}
	//重新获取
	public void regetInfo() {
		if(!LoadingDialog.isShowing()) {
			LoadingDialog.showQuitWindow(MainActivity.this);
		}
		getUserInfo();
	}
	//添加tab监听事件
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Matches the clicked view by identity; each tab's index equals its pager position, so
			// tab 2 opens page 2.
			if (v == mBtnTabs[0]) {
				mViewPager.setCurrentItem(0);
			}else if (v == mBtnTabs[1]) {
				mViewPager.setCurrentItem(1);
			}else if (v == mBtnTabs[2]) {
				mViewPager.setCurrentItem(2);
			}else if (v == mBtnTabs[3]) {
				mViewPager.setCurrentItem(3);
			}
		}
	};
	
    /** 
     * 为选项卡绑定监听器 
     * */  
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {  
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
  
        }  
          
        // Repaints all four tabs so exactly one shows its _select drawable and button_color. For
        // example, position 2 gives tongji_select on tab 2, while tabs 0, 1 and 3 revert to
        // shoukuan, ribao and my in tab_normal.
        public void onPageSelected(int position) {  
            //tabwidget的position也也要变化   
            mTabWidget.setCurrentTab(position);
            if(position == 0) { //当底部的tabwidget变化时需要更改显示的图标
            	ImageView tab_img = (ImageView) mBtnTabs[0].findViewById(R.id.tab_img);
                tab_img.setImageDrawable(getResources().getDrawable(R.drawable.shoukuan_select));
                TextView tab_tv = (TextView) mBtnTabs[0].findViewById(R.id.tab_text);
                tab_tv.setTextColor(getResources().getColor(R.color.button_color));
                ImageView tab_img1 = (ImageView) mBtnTabs[1].findViewById(R.id.tab_img);
                tab_img1.setImageDrawable(getResources().getDrawable(R.drawable.ribao));
                TextView tab_tv1 = (TextView) mBtnTabs[1].findViewById(R.id.tab_text);
                tab_tv1.setTextColor(getResources().getColor(R.color.tab_normal));
                ImageView tab_img2 = (ImageView) mBtnTabs[2].findViewById(R.id.tab_img);
                tab_img2.setImageDrawable(getResources().getDrawable(R.drawable.tongji));
                TextView tab_tv2 = (TextView) mBtnTabs[2].findViewById(R.id.tab_text);
                tab_tv2.setTextColor(getResources().getColor(R.color.tab_normal));
                ImageView tab_img3 = (ImageView) mBtnTabs[3].findViewById(R.id.tab_img);
                tab_img3.setImageDrawable(getResources().getDrawable(R.drawable.my));
                TextView tab_tv3 = (TextView) mBtnTabs[3].findViewById(R.id.tab_text);
                tab_tv3.setTextColor(getResources().getColor(R.color.tab_normal));
            } else if(position == 1) { 
            	ImageView tab_img = (ImageView) mBtnTabs[0].findViewById(R.id.tab_img);
                tab_img.setImageDrawable(getResources().getDrawable(R.drawable.shoukuan));
                TextView tab_tv = (TextView) mBtnTabs[0].findViewById(R.id.tab_text);
                tab_tv.setTextColor(getResources().getColor(R.color.tab_normal));
                ImageView tab_img1 = (ImageView) mBtnTabs[1].findViewById(R.id.tab_img);
                tab_img1.setImageDrawable(getResources().getDrawable(R.drawable.ribao_select));
                TextView tab_tv1 = (TextView) mBtnTabs[1].findViewById(R.id.tab_text);
                tab_tv1.setTextColor(getResources().getColor(R.color.button_color));
                ImageView tab_img2 = (ImageView) mBtnTabs[2].findViewById(R.id.tab_img);
                tab_img2.setImageDrawable(getResources().getDrawable(R.drawable.tongji));
                TextView tab_tv2 = (TextView) mBtnTabs[2].findViewById(R.id.tab_text);
                tab_tv2.setTextColor(getResources().getColor(R.color.tab_normal));
                ImageView tab_img3 = (ImageView) mBtnTabs[3].findViewById(R.id.tab_img);
                tab_img3.setImageDrawable(getResources().getDrawable(R.drawable.my));
                TextView tab_tv3 = (TextView) mBtnTabs[3].findViewById(R.id.tab_text);
                tab_tv3.setTextColor(getResources().getColor(R.color.tab_normal));
                //事件提交
                try
				{
	                // JSONObject.put declares JSONException, which is why the event is built
	                // inside try.
	                JSONObject json_event = new JSONObject();
	                json_event.put("type", "webRefresh");
	                // Posted on the default EventBus whenever page 1 or 2 is selected. Both pages
	                // send the same payload, so any subscriber to AnyEventType receives it on
	                // either page.
	                EventBus.getDefault().post(new AnyEventType(json_event));
	                System.out.println("发送事件");
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(position == 2) { 
            	ImageView tab_img = (ImageView) mBtnTabs[0].findViewById(R.id.tab_img);
                tab_img.setImageDrawable(getResources().getDrawable(R.drawable.shoukuan));
                TextView tab_tv = (TextView) mBtnTabs[0].findViewById(R.id.tab_text);
                tab_tv.setTextColor(getResources().getColor(R.color.tab_normal));
                ImageView tab_img1 = (ImageView) mBtnTabs[1].findViewById(R.id.tab_img);
                tab_img1.setImageDrawable(getResources().getDrawable(R.drawable.ribao));
                TextView tab_tv1 = (TextView) mBtnTabs[1].findViewById(R.id.tab_text);
                tab_tv1.setTextColor(getResources().getColor(R.color.tab_normal));
                ImageView tab_img2 = (ImageView) mBtnTabs[2].findViewById(R.id.tab_img);
                tab_img2.setImageDrawable(getResources().getDrawable(R.drawable.tongji_select));
                TextView tab_tv2 = (TextView) mBtnTabs[2].findViewById(R.id.tab_text);
                tab_tv2.setTextColor(getResources().getColor(R.color.button_color));
                ImageView tab_img3 = (ImageView) mBtnTabs[3].findViewById(R.id.tab_img);
                tab_img3.setImageDrawable(getResources().getDrawable(R.drawable.my));
                TextView tab_tv3 = (TextView) mBtnTabs[3].findViewById(R.id.tab_text);
                tab_tv3.setTextColor(getResources().getColor(R.color.tab_normal));
                //事件提交
                try
				{
	                JSONObject json_event = new JSONObject();
	                json_event.put("type", "webRefresh");
	                EventBus.getDefault().post(new AnyEventType(json_event));
	                System.out.println("发送事件");
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if(position == 3) { 
            	// The flag is 0 before any answer and 2 after an error code or bad JSON. In either
            	// case opening page 3 shows the dialog and refetches. Once a request succeeds the
            	// flag is 1 and later visits skip the request.
            	if(isLoadingUserInfo != 1 ) {//当发现第四个界面对应的用户信息没有加载成功时重新加载
        			LoadingDialog.showQuitWindow(MainActivity.this);
        			getUserInfo();
            	}
			ImageView tab_img = (ImageView) mBtnTabs[0].findViewById(R.id.tab_img);
		      tab_img.setImageDrawable(getResources().getDrawable(R.drawable.shoukuan));
		      TextView tab_tv = (TextView) mBtnTabs[0].findViewById(R.id.tab_text);
		      tab_tv.setTextColor(getResources().getColor(R.color.tab_normal));
		      ImageView tab_img1 = (ImageView) mBtnTabs[1].findViewById(R.id.tab_img);
		      tab_img1.setImageDrawable(getResources().getDrawable(R.drawable.ribao));
		      TextView tab_tv1 = (TextView) mBtnTabs[1].findViewById(R.id.tab_text);
		      tab_tv1.setTextColor(getResources().getColor(R.color.tab_normal));
		      ImageView tab_img2 = (ImageView) mBtnTabs[2].findViewById(R.id.tab_img);
		      tab_img2.setImageDrawable(getResources().getDrawable(R.drawable.tongji));
		      TextView tab_tv2 = (TextView) mBtnTabs[2].findViewById(R.id.tab_text);
		      tab_tv2.setTextColor(getResources().getColor(R.color.tab_normal));
		      ImageView tab_img3 = (ImageView) mBtnTabs[3].findViewById(R.id.tab_img);
		      tab_img3.setImageDrawable(getResources().getDrawable(R.drawable.my_select));
		      TextView tab_tv3 = (TextView) mBtnTabs[3].findViewById(R.id.tab_text);
		      tab_tv3.setTextColor(getResources().getColor(R.color.button_color));
          }
        }  
        public void onPageScrollStateChanged(int state) {  
              
        }  
    } ;  
    
    @Override  
    public void onResume() {
    	super.onResume();
        // Paired with onPause below so the analytics library can record this activity's visible
        // time.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
    	super.onPause();
       MobclickAgent.onPause(this);
    }
  
    /** 底部tab的ViewPage适配器  */ 
    private class MyPagerAdapter extends FragmentStatePagerAdapter{ 
    	/**
    	 * Each fragment is created once per adapter and handed back on every getItem call. The two
    	 * Fragment_webview instances differ only by the address set in the constructor.
    	 */
    	private Fragment fragment_shoukuan = new Fragment_shoukuan();
    	private Fragment_my fragment_my = new Fragment_my();
    	private Fragment_webview fragment_ribao = new Fragment_webview();
    	private Fragment_webview fragment_tongji = new Fragment_webview();
        public MyPagerAdapter(FragmentManager fm) { 
        	super(fm);
        	// The token is appended to both web page addresses here, once, so a later change to
        	// user.token does not reach these pages.
        	fragment_ribao.setURL("http://pay.shoppay.example/qpay/bill/getBilldaily?token=" + user.token);
        	fragment_tongji.setURL("http://pay.shoppay.example/qpay/bill/getBillcount?token=" + user.token);
        } 
        @Override 
        public int getCount() {  
            // Four pages, matching the four tabs and the four positions handled in getItem.
            return titles.length;  
        }  
        @Override 
        public Fragment getItem(int position) {  
        	// Positions 0 to 3 map to collect, daily bill web page, statistics web page and the
        	// user page. getCount keeps the pager from requesting any other position.
        	if(position == 0){
        		return fragment_shoukuan;
        	}else if(position == 1){
        		return fragment_ribao;
        	}else if(position == 2){
        		return fragment_tongji;
        	}else if(position == 3){
        		return fragment_my;
        	}
			return null;
        }  
    } 
}
