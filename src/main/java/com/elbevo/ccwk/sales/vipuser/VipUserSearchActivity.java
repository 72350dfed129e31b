/*
 * Lets a salesperson search members by keyword page by page, then either open a member's details
 * or hand the chosen member back to the caller, depending on the "type" extra. A search from the
 * button or the Enter key empties the shared list, resets page to 1 and calls loadMoreData, which
 * builds the request URL and passes it to getHttpData. The asynchronous reply goes to
 * decodeJsonGetData, which appends rows through the adapter. Further pages come from tapping the
 * footer or scrolling to it, and both raise page before loading; page, more and searchKey carry
 * the paging state between these calls.
 */
package com.elbevo.ccwk.sales.vipuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipUserSearchActivity extends Activity implements OnScrollListener{
	private TextView titleTextView;
	private ListView vipUserListView;
	private List<HashMap<String,Object>> vipUserList;
	private EditText keyEditText;
	private Button searchVipUserButton;
	private ImageButton addVipUserImageButton;
	private ProgressBar searchVipUserProgressBar;
	private ImageButton backImageButton;
	private VipUserListViewAdapter vipUserListViewAdapter;
	private SharedPreferences sharedPreferences;
	private TextView loadMoreTextView;
	private View loadMoreView;
	private View addVipUserLayout;
	private int page = 1;//页码 由1开始
	private int visibleLastIndex=0;//最后的可视项索引
	private int visibleItemCount=0;// 当前窗口可见项总数
	/**
	 * Set from the reply's "more" field; 0 stops scroll-triggered loading.
	 */
	private int more = 1;//是否有更多记录
	private boolean isFirstSearchVipUser = true;//用于判断是否需要显示暂无会员和新增会员页面
	/**
	 * Caller mode read from the intent: "no" opens details, while "carAdd" and "carEdit" return
	 * the pick with result codes 1003 and 1004.
	 */
	private String type="";
	private String searchKey = "";//搜索时的关键字，翻页沿用它
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置当前页面的布局文件
		super.setContentView(R.layout.vip_user_search);
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("查找会员");
		//获得控件
		vipUserListView = (ListView)findViewById(R.id.vip_user_list);
		keyEditText = (EditText) findViewById(R.id.key_et);
		searchVipUserButton = (Button) findViewById(R.id.search_vip_user_btn);
		addVipUserImageButton = (ImageButton) findViewById(R.id.add_vip_user_ibtn);
		searchVipUserProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
		//加载更多视图元素
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.load_more_tv);
		vipUserListView.addFooterView(loadMoreView);//这行代码要放在setAdapter之前
		// The activity keeps this same list instance, so onItemClick reads the rows the adapter
		// adds.
		vipUserList = new ArrayList<HashMap<String,Object>>();
		vipUserListViewAdapter = new VipUserListViewAdapter(this,vipUserList);
		//为ListView绑定适配器
		vipUserListView.setAdapter(vipUserListViewAdapter);
		//获得由哪个页面发起的查找会员页面
		type = getIntent().getStringExtra("type");
		//读取初始数据
		sharedPreferences = super.getSharedPreferences("ccwk",Context.MODE_PRIVATE);
		//为ListView 注册点击事件监听
		vipUserListView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer occupies position size(), so the bound check keeps a footer tap from
				// reading past the list.
				if(vipUserList!=null&&position<vipUserList.size()){
					String vipUserId = (String) vipUserList.get(position).get("vipUserId");
					String vipUserName = (String) vipUserList.get(position).get("vipUserName");
					if(type.equals("no")){
						Intent it = new Intent(VipUserSearchActivity.this,VipUserDetailActivity.class);
						it.putExtra("vipUserId", vipUserId);
						it.putExtra("vipUserName", vipUserName);
						VipUserSearchActivity.this.startActivityForResult(it, 10);
						VipUserSearchActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					}
					if(type.equals("carAdd")){
						Intent intent = new Intent();
						intent.putExtra("vipUserId", vipUserId);
						intent.putExtra("vipUserName", vipUserName);
						// Result code 1003 with the chosen id and name closes the picker for the
						// car-add caller; carEdit below does the same with 1004.
						VipUserSearchActivity.this.setResult(1003,intent);
						VipUserSearchActivity.this.finish();
						VipUserSearchActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
					}
					if(type.equals("carEdit")){
						Intent intent = new Intent();
						intent.putExtra("vipUserId", vipUserId);
						intent.putExtra("vipUserName", vipUserName);
						VipUserSearchActivity.this.setResult(1004,intent);
						VipUserSearchActivity.this.finish();
						VipUserSearchActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
					}
				}
			}
		});
		addVipUserLayout = findViewById(R.id.add_vip_user_layout);
		//为ListView注册滚动事件监听
		vipUserListView.setOnScrollListener(this);
		//为按钮控件注册点击事件监听
		searchVipUserButton.setOnClickListener(onClickListener);
		addVipUserImageButton.setOnClickListener(onClickListener);
		loadMoreTextView.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		addVipUserLayout.setOnClickListener(onClickListener);
		keyEditText.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one Enter press, which sends both a down and an
				// up event, starts one search.
				if (KeyEvent.KEYCODE_ENTER == keyCode  && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) VipUserSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(VipUserSearchActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					//得到关键字
					String key = keyEditText.getText().toString().trim();
					if(key.isEmpty()){
						Toast.makeText(VipUserSearchActivity.this,"关键字不能为空",Toast.LENGTH_SHORT).show();	
					}else{
						//设置进度条可见性为可见
						searchVipUserProgressBar.setVisibility(ProgressBar.VISIBLE);
						loadMoreTextView.setVisibility(TextView.GONE);
						//清空查找得到的会员数据
						vipUserListViewAdapter.cleanList();
						vipUserListViewAdapter.notifyDataSetChanged();
						// Setting the adapter again after clearing returns the list to its top.
						vipUserListView.setAdapter(vipUserListViewAdapter);
						// page must be 1 before loadMoreData so it reads a fresh keyword into
						// searchKey; isFirstSearchVipUser lets an empty first page show the
						// add-member panel.
						page = 1;
						isFirstSearchVipUser = true;
						loadMoreData();
					}
				}
				// Returning false lets the EditText still receive the key.
				return false;
			}
		});
		//延时弹出键盘
		Timer timer = new Timer();
		// After 300 ms the soft keyboard is toggled from the Timer's own thread, so it opens once
		// the screen is up.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager =(InputMethodManager)VipUserSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 300);
	}
	//声明响应按钮点击事件的监听器
	OnClickListener onClickListener = new OnClickListener(){
		public void onClick(View v) {
			if(v==searchVipUserButton){
				InputMethodManager imm = (InputMethodManager) VipUserSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(VipUserSearchActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String key = keyEditText.getText().toString().trim();
				if(key.isEmpty()){
					Toast.makeText(VipUserSearchActivity.this, "关键字不能为空", Toast.LENGTH_SHORT).show();
				}else{
					searchVipUserProgressBar.setVisibility(ProgressBar.VISIBLE);
					loadMoreTextView.setVisibility(TextView.GONE);
					vipUserListViewAdapter.cleanList();
					vipUserListViewAdapter.notifyDataSetChanged();
					vipUserListView.setAdapter(vipUserListViewAdapter);
					page = 1;
					isFirstSearchVipUser = true;
					loadMoreData();	
				}
			}
			// Tapping the footer advances the page and requests it; the request is asynchronous,
			// so the label is set back right after the call rather than when rows arrive.
			if(v==loadMoreTextView){
				loadMoreTextView.setText("正在加载");
				page++;
				loadMoreData();
				loadMoreTextView.setText("加载更多");
			}
			// The title-bar back button returns the same results as the hardware back key in
			// onKeyDown: id "0" and an empty name for the car modes, code 1000 otherwise.
			if(v==backImageButton){
				if(type.equals("carAdd")){
					Intent intent = new Intent();
					intent.putExtra("vipUserId", "0");
					intent.putExtra("vipUserName", "");
					VipUserSearchActivity.this.setResult(1003,intent);
				}else if(type.equals("carEdit")){
					Intent intent = new Intent();
					intent.putExtra("vipUserId", "0");
					intent.putExtra("vipUserName", "");
					VipUserSearchActivity.this.setResult(1004,intent);
				}else{
					Intent intent = new Intent();
					VipUserSearchActivity.this.setResult(1000,intent);
				}
				VipUserSearchActivity.this.finish();
				VipUserSearchActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
			if(v==addVipUserImageButton){
				Intent it = new Intent(VipUserSearchActivity.this,VipUserAddActivity.class);
				VipUserSearchActivity.this.startActivity(it);
				VipUserSearchActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
			if(v==addVipUserLayout){
				Intent it = new Intent(VipUserSearchActivity.this,VipUserAddActivity.class);
				VipUserSearchActivity.this.startActivity(it);
				VipUserSearchActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		}
	};
	public void loadMoreData(){
		// Only a new search (page 1) reads the box, so later pages keep the keyword even if the
		// text is edited in the meantime.
		if(page == 1)searchKey = keyEditText.getText().toString();//新的搜索才读输入框
		final String key = searchKey;
		final String storeId = sharedPreferences.getString("storeId", "0");
		final String accessToken = sharedPreferences.getString("accessToken", "0");
		// Each value is URL-encoded, a missing stored storeId or accessToken falls back to "0",
		// and each page asks for 10 rows, e.g. "&page=3&limit=10".
		String url = "https://sapp.api.example/v1_1_1/index.php?route=member/vip_user/search"+"&store_id="+encodeParam(storeId)+"&access_token="+encodeParam(accessToken)+"&key="+encodeParam(key)
				+"&page="+String.valueOf(page)+"&limit="+"10";
		getHttpData(url);
	}
	private static String encodeParam(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}
	public void getHttpData(String url){
		AsyncGetData task=new AsyncGetData(this, url, new AsynCompleteListener<String>(){
			public void taskCompleted(String result) {
				// A "cancel" result is dropped without parsing; any other string is treated as the
				// JSON reply.
				if(result.equals("cancel")){

				}else{
					decodeJsonGetData(result);
				}
			}
		});
		task.execute();
	}
	public void decodeJsonGetData(String json){
		try {
			JSONObject obj = new JSONObject(json);
			int status = obj.getInt("status");
			searchVipUserProgressBar.setVisibility(ProgressBar.GONE);
			if(status==1){
				JSONArray vipUserInfos = obj.getJSONArray("vip_users");
				// An empty page shows the add-member panel only on the first page of a search;
				// once a page has been shown the flag turns false, so later empty pages add
				// nothing and only refresh the footer state.
				if(vipUserInfos.length()<1&&isFirstSearchVipUser==true){
					addVipUserLayout.setVisibility(View.VISIBLE);
				}else{
					addVipUserLayout.setVisibility(View.GONE);
					isFirstSearchVipUser = false;
					for(int i = 0;i<vipUserInfos.length();i++){
						JSONObject vipUserInfo = vipUserInfos.getJSONObject(i);
						String vipUserId = vipUserInfo.getString("vip_user_id");
						String vipUserMobile = "";
						if(vipUserInfo.has("mobile")){
							vipUserMobile = vipUserInfo.getString("mobile");
							// A missing mobile key leaves an empty string, while a present but
							// blank or "null" value shows as 无.
							if(vipUserMobile.isEmpty()||vipUserMobile.equals("null")||vipUserMobile.equals(""))vipUserMobile = "无";
						}
						if(vipUserInfo.has("wx_openid")){
							String wxId = vipUserInfo.getString("wx_openid");
							if(wxId.isEmpty()||wxId.equals("null")||wxId.equals(""));{

							}
						}
						// getString throws JSONException if any of these keys is absent; the catch
						// below then ends the loop, and rows already added stay in the list.
						String name = vipUserInfo.getString("name");
						String headImgUrl = vipUserInfo.getString("picture");
						String salesMan = vipUserInfo.getString("salesman");
						String subStore = vipUserInfo.getString("substore");
						//为ListView添加数据
						vipUserListViewAdapter.addItem(vipUserId, name, headImgUrl, vipUserMobile,salesMan,subStore);
						vipUserListViewAdapter.notifyDataSetChanged();
						// Keeps the view on the first item seen at the last scroll:
						// firstVisibleItem 5 with 6 visible gives a last index of 10, and 10 - 6 +
						// 1 = 5.
						vipUserListView.setSelection(visibleLastIndex-visibleItemCount+1);
					}
					more = obj.getInt("more");
					loadMoreTextView.setVisibility(TextView.VISIBLE);
					// A more value of 0 disables the footer and also stops onScrollStateChanged
					// from requesting further pages.
					if(more==0){
						loadMoreTextView.setText("已加载完");
						loadMoreTextView.setEnabled(false);
					}else{
						loadMoreTextView.setText("继续加载");
						loadMoreTextView.setEnabled(true);
					}
				}
			}else{
				// Any status other than 1 passes the whole reply to Common.showError.
				Common.showError(obj, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(IllegalArgumentException e){
			e.printStackTrace();
		}
	}
	//获得当前可视项的总数
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Positions count the footer too, so the footer's position equals the adapter's row count.
		this.visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	//重写滚动事件监听器
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = vipUserListViewAdapter.getCount()-1;// 得到最后一项的索引
		// The footer sits at position getCount(), one past the last data row; with 10 rows it is
		// position 10, so stopping the scroll with it in view loads the next page.
		int lastIndex =  itemsLastIndex +1;
		//当滚动事件发生时，如果panel停止滚动且最后可视项索引等于最后索引
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex){
			// page is raised before the check on more; only more == 1 sends a request.
			page ++;
			if(more == 1)loadMoreData();
		}
	}
	/**
	 * The hardware back key mirrors the title-bar back button's results before finishing;
	 * returning false lets other key handling continue.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(type.equals("carAdd")){
				Intent intent = new Intent();
				intent.putExtra("vipUserId", "0");
				intent.putExtra("vipUserName", "");
				setResult(1003,intent);
			}else if(type.equals("carEdit")){
				Intent intent = new Intent();
				intent.putExtra("vipUserId", "0");
				intent.putExtra("vipUserName", "");
				setResult(1004,intent);
			}else{
				Intent intent = new Intent();
				setResult(1000,intent);
			}
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		}
		return false;
	}
	public void onResume() {
		super.onResume();
		// MobclickAgent records the page under the name "SplashScreen"; it is opened here and
		// closed in onPause, so each start has a matching end.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
