/*
 * Shows one WeChat user's member and profile details for the wxOpenId passed as an intent extra.
 * onCreate reads the store id from the "ccwk" preferences and sends a single GET request with
 * store_id, an access token and wx_openid to the sales API's member lookup, then fills the member
 * section from the response. The WeChat section is filled from a JSON profile cached in the same
 * preferences rather than from the network. Tapping the phone row asks for confirmation in a
 * custom dialog before placing the call. Back, by button or key, closes the screen with a
 * left-to-right slide, and resume and pause report the page to Umeng analytics.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 微信用户及会员信息界面
 */
public class WxUserActivity extends Activity {
	private View userLayoutView;

	/** 返回按钮 */
	private ImageButton backImageButton;
	/** 界面标题 */
	private TextView titleTextView;
	/** 微信用户个人信息 */
	private View wxUserLayoutView;
	/** 会员用户个人信息 */
	private View vipUserLayoutView;
	/** 手机（会员）*/
	private View mobileLayoutView;

	/** 进度条 */
	private ProgressBar progressBar;
	/**
	 * Opened as "ccwk"; it holds both the store id and the cached WeChat profiles that are read
	 * back in the response callbacks.
	 */
	private SharedPreferences sharedPreferences;

	private String storeId;
	/** 微信用户OpenID */
	private String wxOpenId;

	/** 微信图像标签 */
	private SmartImageView headImgSmartImageView;

	/** 用户昵称标签 */
	private TextView nickNameTextView;
	/** 会员姓名标签 */
	private TextView nameTextView;
	/** 用户性别标签 */
	private TextView sexTextView;
	/** 用户地址标签 */
	private TextView addressTextView;
	/** 手机（会员）*/
	private TextView mobileTextView;
	/** 会员状态      1:正式会员, 2:准会员*/
	private TextView statusTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.wx_user);
		// 初始化
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("客服信息");
		userLayoutView = findViewById(R.id.user_layout);
		vipUserLayoutView = findViewById(R.id.vip_user_layout);
		wxUserLayoutView = findViewById(R.id.wx_user_layout);
		
		mobileLayoutView = findViewById(R.id.mobile_layout);
		
		nameTextView = (TextView) findViewById(R.id.name_tv);
		mobileTextView = (TextView) findViewById(R.id.mobile_tv);
		statusTextView = (TextView) findViewById(R.id.status_tv);
		
		nickNameTextView = (TextView) findViewById(R.id.nickname_tv);
		sexTextView = (TextView) findViewById(R.id.sex_tv);
		addressTextView = (TextView) findViewById(R.id.address_tv);

		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		headImgSmartImageView = (SmartImageView) findViewById(R.id.headimg_tv);
		// 点击事件绑定
		backImageButton.setOnClickListener(onClickListener);

		mobileLayoutView.setOnClickListener(onClickListener);
		
		
		// 获取传递过来的参数
		wxOpenId = getIntent().getStringExtra("wxOpenId");

		// 获取店铺ID
		sharedPreferences = super.getSharedPreferences("ccwk", MODE_PRIVATE);
		// Empty string when no store id was ever saved; that value is still sent as store_id and
		// used in the cache key.
		storeId = sharedPreferences.getString("storeId", "");

		RequestParams requestParams = new RequestParams();
		requestParams.put("store_id", storeId);
		requestParams.put("web_chat_access_token",
				"YOUR_WEB_CHAT_ACCESS_TOKEN");
		requestParams.put("wx_openid", wxOpenId);

		AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
		// The callbacks below run once the request finishes; both hide the progress bar and reveal
		// the user layout before filling it.
		mAsyncHttpClient.get("https://sales-api.example/v1_1_1/index.php?route=member/vip_user/get_vip_user_by_openid", requestParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int status, Header[] headers,
							byte[] responseBody) {
						progressBar.setVisibility(View.GONE);
						userLayoutView.setVisibility(View.VISIBLE);

						// 转码
						String jsonStr = new String(responseBody);
						try {
							// 取JSON串
							JSONObject jsonObject = new JSONObject(jsonStr);
							// 取状态
							int statusTemp = jsonObject.getInt("status");

							// A status other than 1, or a response without vip_user, hides the
							// member section. A body that is not JSON or lacks status throws,
							// which skips everything after parsing, including the cached profile
							// below.
							if (statusTemp == 1) {
								//若存在会员信息
								if (jsonObject.has("vip_user")) {
									//显示会员信息
									vipUserLayoutView.setVisibility(View.VISIBLE);
									JSONObject vipUserJSONObject = jsonObject.getJSONObject("vip_user");
									String name = vipUserJSONObject.getString("name");
									String vipUserStatus = vipUserJSONObject.getString("status");
									// The phone row is shown only when the member has a mobile
									// key; an empty value or the literal "null" leaves the row
									// visible with blank text.
									if (vipUserJSONObject.has("mobile")) {
										mobileLayoutView.setVisibility(View.VISIBLE);
										String mobile = vipUserJSONObject.getString("mobile");
										if(!mobile.isEmpty() && !mobile.equals("null")){
											mobileTextView.setText(mobile);
										}else{
											mobileTextView.setText("");
										}
									} else {
										mobileLayoutView.setVisibility(View.GONE);
									}
									
									if(!name.isEmpty() && !name.equals("null")){
										nameTextView.setText(name);
									}else{
										nameTextView.setText("");
									}
									
									//若会员状态为1:正式会员
									if(vipUserStatus.equals("1")){
										statusTextView.setText("正式会员");
									}else if(vipUserStatus.equals("2")){
										statusTextView.setText("准会员");
									}else{
										statusTextView.setText("未知状态");
									}
								} else {
									vipUserLayoutView.setVisibility(View.GONE);
								}
							} else {
								vipUserLayoutView.setVisibility(View.GONE);
							}

							
							// 直接在主线程中根据缓存显示微信用户信息
							String wxUserJSONStr = sharedPreferences.getString(
									"storeid:" + storeId + "wx_openid:"
											+ wxOpenId, "");
							// The cache key joins store and openid with no separator between them;
							// for example, storeId 12 and openid abc give
							// "storeid:12wx_openid:abc". A missing entry hides the WeChat section.
							if (wxUserJSONStr.equals("")) {
								wxUserLayoutView.setVisibility(View.GONE);
							} else {
								wxUserLayoutView.setVisibility(View.VISIBLE);
								try {
									// All four fields are read before any view is set, so a cached
									// profile missing any one of them throws and leaves the
									// section visible but unfilled.
									JSONObject wxUserJsonObject = new JSONObject(wxUserJSONStr);
									String headimgurl = wxUserJsonObject.getString("headimgurl");
									String nickname = wxUserJsonObject.getString("nickname");
									String sex = wxUserJsonObject.getString("sex");
									String address = wxUserJsonObject.getString("address");
									
									nickNameTextView.setText(nickname);
									// Sex code "1" shows 男, "2" shows 女, and anything else leaves
									// the label blank.
									if(sex.equals("1")){
										sexTextView.setText("男");
									}else if(sex.equals("2")){
										sexTextView.setText("女");
									}else{
										sexTextView.setText("");
									}
									
									addressTextView.setText(address);
									if (!headimgurl.isEmpty() && !headimgurl.equals("")) {
										headImgSmartImageView.setImageUrl(headimgurl);
									} else {
										headImgSmartImageView.setImageResource(R.drawable.default_user_picture);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] responseBody, Throwable throwable) {
						// A failed request still shows the cached WeChat profile by the same steps
						// as the success path, while the member section keeps whatever visibility
						// its layout defines.
						progressBar.setVisibility(View.GONE);
						userLayoutView.setVisibility(View.VISIBLE);

						// 直接在主线程中根据缓存显示微信用户信息
						String wxUserJSONStr = sharedPreferences.getString(
								"storeid:" + storeId + "wx_openid:" + wxOpenId,
								"");
						if (wxUserJSONStr.equals("")) {
							wxUserLayoutView.setVisibility(View.GONE);
						} else {
							wxUserLayoutView.setVisibility(View.VISIBLE);
							try {
								JSONObject wxUserJsonObject = new JSONObject(wxUserJSONStr);
								String headimgurl = wxUserJsonObject.getString("headimgurl");
								String nickname = wxUserJsonObject.getString("nickname");
								String sex = wxUserJsonObject.getString("sex");
								String address = wxUserJsonObject.getString("address");
								
								nickNameTextView.setText(nickname);
								if(sex.equals("1")){
									sexTextView.setText("男");
								}else if(sex.equals("2")){
									sexTextView.setText("女");
								}else{
									sexTextView.setText("");
								}
								
								addressTextView.setText(address);
								if (!headimgurl.isEmpty() && !headimgurl.equals("")) {
									headImgSmartImageView.setImageUrl(headimgurl);
								} else {
									headImgSmartImageView.setImageResource(R.drawable.default_user_picture);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 点击事件
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == backImageButton) {
				//回退
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
			
			
			if (view == mobileLayoutView) {
				// The number shown in the row is read at tap time but only used for the dialog
				// title; the OK handler reads the text again when pressed.
				final String mobile = mobileTextView.getText().toString();
				
				LayoutInflater layoutInflater = getLayoutInflater();
				//由layout文件创建一个View对象
				final View layout = layoutInflater.inflate(R.layout.hint_dialog, null);
				//dialog提示框
				final Dialog mobileDialog = new AlertDialog.Builder(WxUserActivity.this).create();
				mobileDialog.show();
				// The custom layout is installed after show(), once the dialog window exists, so
				// the hint_dialog buttons replace the standard AlertDialog content.
				mobileDialog.getWindow().setContentView(layout);
				
				TextView mobileDialogTitleTextView = (TextView)layout.findViewById(R.id.dialog_title_tv);
				mobileDialogTitleTextView.setText("确定拨打"+mobile+"吗?");
				
				Button cancelButton = (Button)layout.findViewById(R.id.cancel_btn);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						mobileDialog.dismiss();
					}
				});
				Button okButton = (Button)layout.findViewById(R.id.ok_btn);
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						//拨打电话
						String mobile = mobileTextView.getText().toString();
						// ACTION_CALL starts the call without the dialer's own confirmation and
						// requires the CALL_PHONE permission; the dialog above is the only
						// confirmation step.
						Intent intent = new Intent(
								Intent.ACTION_CALL,
								Uri.parse("tel:" + mobile));
						startActivity(intent);
						mobileDialog.dismiss();
					}
				});
			}
			
			
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide-out animation as the back button; every key,
		// back included, returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking pairs this onPageStart with the onPageEnd in onPause under the same
		// page name.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);// 统计
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);// 统计
	}
}
