/*
 * Shows the chat history between the store and one customer, loaded page by page from the server
 * and displayed through ChatHistoryAdapter, which shares chatHistoryList. onCreate takes the
 * customer's open id from the intent and the store id and access token from the ccwk preferences,
 * then requests page 1; each pull-down requests the next page while more is 1. getHttpData passes
 * each response to decodeJsonData, which fills in sender name and picture, prepends the page to
 * the list and refreshes the adapter. A cancelled request or a non-1 status decrements page, so
 * the same page is asked for next time.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryActivity extends Activity{
	private TextView title;
	private ImageButton backImageButton;
	
	/**
	 * Starts at 1 and is then replaced by each successful response's more value; a pull only sends
	 * a request while it is 1.
	 */
	private int more = 1;//是否有消息
	
	private PullToRefreshListView chatHistoryListView;
	private LinkedList<JSONObject> chatHistoryList;
	private ChatHistoryAdapter chatHistoryAdapter;
	private ProgressBar chatHistoryProgressBar;
	/**
	 * Incremented before each pull's request; every request asks for 10 messages per page.
	 */
	private int page = 1;//获取消息页数
	private String wxOpenId;
	private Boolean isFirstGetMessage = true;//消息是否为首次获取
	private String storeId;
	private String accessToken;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle  savedInstanceState){
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.chat_history);
		
		title = (TextView)this.findViewById(R.id.title_tv);
		title.setText("聊天记录");
		
		chatHistoryProgressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		chatHistoryProgressBar.setVisibility(View.VISIBLE);
		backImageButton = (ImageButton)this.findViewById(R.id.back_ibtn);
		chatHistoryListView = (PullToRefreshListView) this.findViewById(R.id.chat_history_list);
		chatHistoryList = new LinkedList<JSONObject>();
		chatHistoryAdapter = new ChatHistoryAdapter(ChatHistoryActivity.this,chatHistoryList);//聊天消息listview
		chatHistoryListView.setAdapter(chatHistoryAdapter);
		
		backImageButton.setOnClickListener(onClickListener);

		wxOpenId = getIntent().getStringExtra("wxOpenId");
		
		// A missing store id or token defaults to the text 0, which is still sent in the query.
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "0");
		accessToken = sharedPreferences.getString("accessToken", "0");
		
		// Only pulling down is enabled, and the labels apply to the header layout alone. The
		// last-updated time is stamped once here, not on each pull.
		chatHistoryListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        chatHistoryListView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(df.format(new Date()));
        chatHistoryListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉获取更多");
        chatHistoryListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("获取消息中");
        chatHistoryListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开获取消息");
		
		//设置pulltorefreshlistview下拉刷新事件
		chatHistoryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no more pages, the refresh is closed at once so the header does not keep
				// spinning.
				if(more == 1){
                    page = page + 1;
                    isFirstGetMessage = false;
                    String url = "https://app-server.example/v1_1_1/index.php?route=weixin/weixin/get_messages&store_id=" + encodeParam(storeId) + "&wx_openid=" + encodeParam(wxOpenId) + "&access_token=" + encodeParam(accessToken) + "&page=" + page +"&limit=10";
            		getHttpData(url);
                } else {
                	chatHistoryListView.onRefreshComplete();
                }
				
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			     //上拉获取更多事件
			}

	    });
		
		// Loads page 1; the progress bar shown above stays visible until a response's status is
		// read.
		String url ="https://app-server.example/v1_1_1/index.php?route=weixin/weixin/get_messages&store_id=" + encodeParam(storeId) + "&wx_openid=" + encodeParam(wxOpenId) + "&access_token=" + encodeParam(accessToken) + "&page=" + page +"&limit=10";
		getHttpData(url);
    }

	/**
	 * URL-encodes a query value as UTF-8 so that characters such as & or spaces cannot break the
	 * query string; null becomes the text null through String.valueOf. Every Java platform
	 * supports UTF-8, so the catch is not expected to run.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v == backImageButton){
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
		}
		
	};
	
	public void getHttpData(String httpUrl) {
		AsyncGetData getdata = new AsyncGetData(ChatHistoryActivity.this, httpUrl,
		new AsynCompleteListener<String>() {
			public void taskCompleted(String response) {
				chatHistoryListView.onRefreshComplete();//加载失败时也收起下拉
				if(!response.equals("cancel")){
					decodeJsonData(response);
				}else{
					page = page - 1;//未取到这一页，下次下拉再取
				}
			}
		});
		getdata.execute();
	}
	
	public void decodeJsonData(String response){
		try {
			JSONObject jsonObject = new JSONObject(response);
			int status = jsonObject.getInt("status");
			chatHistoryProgressBar.setVisibility(View.GONE);
			if (status==1){
				JSONArray messages = jsonObject.getJSONArray("messages");
				// Walking backwards with addFirst keeps the server's order inside the page and
				// places the whole page above the rows already loaded. For example, messages [a,
				// b, c] added to [x, y] give [a, b, c, x, y].
				for (int i = messages.length() - 1; i >= 0; i--) {
					JSONObject chatHistory = messages.getJSONObject(i);
					String isSendByStore = chatHistory.getString("is_send_by_store");
					
					String name = "";
					String headImgUrl = "";
					// Store-sent messages carry their own sender name and picture. Customer
					// messages take nickname and headimgurl from the profile JSON cached in
					// preferences, under a key built from the store id and open id. If that cache
					// is absent, unparsable or missing a field, the missing values stay empty and
					// the adapter shows its default picture.
					if (isSendByStore.equals("1")) {
						name = chatHistory.getString("username");
						headImgUrl = chatHistory.getString("picture");
					} else {
                        String cacheWxUser = sharedPreferences.getString("storeid:"+storeId+"wx_openid:"+wxOpenId, "");
                        if (!cacheWxUser.equals("")) {
                        	try {
								JSONObject wxUser = new JSONObject(cacheWxUser);
								try {
									name = wxUser.getString("nickname");
									headImgUrl = wxUser.getString("headimgurl");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
                        }
					}
				
					// Both keys are added to every message, even as empty strings, because the
					// adapter reads them with getString.
					chatHistory.put("name", name);
					chatHistory.put("head_img_url", headImgUrl);
					chatHistoryList.addFirst(chatHistory);//添加到聊天历史数据中
				}
				chatHistoryAdapter.notifyDataSetChanged();
                chatHistoryListView.onRefreshComplete();
				// Read only after a successful page; once it is 0 the toast shows, and later pulls
				// just close the header.
				more = jsonObject.getInt("more");
				if(more==0){
					Toast.makeText(ChatHistoryActivity.this, "聊天记录已获取完",Toast.LENGTH_SHORT).show();
				}
			}else{//执行别的错误提示
				page = page - 1;//未取到这一页，下次下拉再取
				Common.showError(jsonObject, getApplicationContext());
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity with the same slide animation as the on-screen back button;
        // false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page tracking; the page name here must match the one ended in onPause.
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
