/*
 * Shows the owners this agent has already accessed for the storeId and userId saved in
 * preferences, read from SQLite through SalesDbHelper, with a banner counting owners still
 * waiting. Each row's swipe menu sends "shutdown" over the application's socket.io connection; the
 * ack is posted to AccessWxUserHandler, which updates the database and list on the main thread.
 * ChatBroadcast is registered only between onResume and onPause and reloads the list and count
 * when pushes arrive. Child screens start with request code 10, and a result of 1000 reloads both
 * list and count.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.SalesApplication;
import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.elbevo.ccwk.sales.db.WxUser;
import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import io.socket.IOAcknowledge;
import io.socket.SocketIO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessWxUserActivity extends Activity {
	
	private TextView titleTextView; // title标题
	private ImageView backImageView; // 退出按钮
	private ImageView listImageView; // title栏微信用户列表
	private SalesDbHelper salesDbHelper; //SQLite数据库操作类
	private TextView unAccessWxUserCountTextView; // 待接入用户数量textview
	private View unAccessWxUserCountLayoutView; // 待接入用户数量layout
	private SwipeMenuListView accessWxUserListView; // 已接入车主用户列表
	private ArrayList<WxUser> accessWxUserList; // 车主接入用户列表
	private View accessWxUserLayoutView; // 已接入车主layout
	private View noAccessWxUserLayoutView; // 无已接入车主layout
	/**
	 * Read once in onCreate from the "ccwk" preferences, defaulting to "" when absent; every
	 * database query and upsert below is keyed by this pair.
	 */
	private String storeId; // 售后服务单元id
	private String userId; // 用户id
	private AccessWxUserListViewAdapter accessWxUserListViewAdapter; // 已接入车主ListView适配器
	private SocketIO socket; //socket.io实例
	private AccessWxUserHandler accessWxUserHandler; //Handler
	private int deletePosition; // 用于删除的item位置
	/**
	 * Overwritten by the ack handler, which finds the row again by owner id because the swiped
	 * position may be stale by then.
	 */
	private View deleteView; // 删除的View
	private Animation deleteAnimation; // 移除消息列表item动画
	private SharedPreferences sharedPreferences; 
	private Intent serviceIntent; //ChatService启动Intent
	private SalesApplication salesApplication;
	private ChatBroadcast chatBroadcast; //广播
	/**
	 * Set by each swipe just before deleteAccessWxUser, which copies it at once so a later swipe
	 * cannot change how an earlier ack is handled.
	 */
	private Boolean isLocalDelete = false; //是否本地删除
	private DisplayImageOptions options; //UIL图片处理
	private static final String CHAT_BROAD_CAST = "chat_broad_cast"; //广播常量
	/**
	 * Values for Message.what, sent from the socket ack to AccessWxUserHandler; the failure path
	 * also carries the server's errmsg.
	 */
	private static final int SHUT_DOWN_SUCCESS = 1; //成功
	private static final int SHUT_DOWN_FAILURE = 0; //失败
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.access_vip_user);
		
		// The image loader is initialised here, before any adapter calls displayImage with the
		// options built below.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Used by every row: the default picture shows while loading, for an empty URL and on
		// failure, and heads are drawn with rounded corners of radius 20.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_user_picture) 	// resource or drawable
		.showImageForEmptyUri(R.drawable.default_user_picture) // resource or drawable
		.showImageOnFail(R.drawable.default_user_picture) 		// resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(20)) 				// round image
		.build();
		
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		
		serviceIntent = new Intent(this, ChatService.class);
		salesApplication = (SalesApplication) getApplication();
		socket = salesApplication.getSocket();
		// With the network up but the socket missing or disconnected, the service is stopped
		// first, so the startService below creates it afresh instead of only passing a new start
		// request to a running instance.
		if(salesApplication.isNetState()){
			if (socket == null || !socket.isConnected()) {
				stopService(serviceIntent);
			}
		}
		
		startService(serviceIntent);
		
		// With no saved login, both ids become "" and the queries run with empty keys instead of
		// failing.
		storeId = sharedPreferences.getString("storeId","");
		userId = sharedPreferences.getString("userId","");
		
		
		titleTextView = (TextView)this.findViewById(R.id.title_tv);
		titleTextView.setText("已接入车主");
		
		// Created on the main thread, so messages posted from the socket ack are handled on it and
		// may touch views.
		accessWxUserHandler = new AccessWxUserHandler();
		
		backImageView = (ImageView)this.findViewById(R.id.back_iv);
		listImageView = (ImageView)this.findViewById(R.id.list_iv);
		unAccessWxUserCountTextView = (TextView)this.findViewById(R.id.unaccess_vipuser_count);
		unAccessWxUserCountLayoutView = this.findViewById(R.id.unaccess_vipuser_count_layout);
		accessWxUserLayoutView = this.findViewById(R.id.access_vipuser_layout);
		noAccessWxUserLayoutView = this.findViewById(R.id.no_access_vip_user_layout);
		
		backImageView.setOnClickListener(onClickListener);
		listImageView.setOnClickListener(onClickListener);
		unAccessWxUserCountLayoutView.setOnClickListener(onClickListener);
		
		accessWxUserListView = (SwipeMenuListView)this.findViewById(R.id.access_vipuser_list);
		
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

		    // Builds two items for every row: index 0 is the green "放弃接入" text item and index 1
		    // the red delete icon; onMenuItemClick switches on these same indices.
		    @Override
		    public void create(SwipeMenu menu) {
		    	 // create "quit" item
                SwipeMenuItem quitItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                quitItem.setBackground(new ColorDrawable(Color.rgb(0x5A, 0xBA,
                        0x5A)));
                // set item width
                quitItem.setWidth(dp2px(90));
                // set item title
                quitItem.setTitle("放弃接入");
                // set item title fontsize
                quitItem.setTitleSize(18);
                // set item title font color
                quitItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(quitItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
		    }
		};
		// set creator
		accessWxUserListView.setMenuCreator(creator);
		// step 2. listener item click event
		accessWxUserListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
		    // position is the adapter position of the swiped row.
		    @Override
		    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		        // getChildAt takes an index among visible children, so the first visible position
		        // is subtracted: swiping position 7 while position 5 is the first visible gives
		        // child 2.
		        switch (index) {
		            case 0:
		            	deletePosition = position; // 用于删除的item位置
		            	deleteView = accessWxUserListView.getChildAt(position - accessWxUserListView.getFirstVisiblePosition()); // 删除的view
		            	String wxUserId = accessWxUserList.get(position).getWxOpenId(); // 获取车主id
		            	// deleteAccessWxUser sends this flag along with its request, so each ack is
		            	// handled the way its own swipe asked. Index 0, "放弃接入", only tells the
		            	// server. Index 1 also marks the local row access -1 and slides it out.
		            	isLocalDelete = false;
		   				deleteAccessWxUser(wxUserId);
		            	break;
		            case 1:
		            	deletePosition = position; // 用于删除的item位置
		            	deleteView = accessWxUserListView.getChildAt(position - accessWxUserListView.getFirstVisiblePosition()); // 删除的view
		            	String wxUserId1 = accessWxUserList.get(position).getWxOpenId(); // 获取车主id
		            	isLocalDelete = true;
		   				deleteAccessWxUser(wxUserId1);
		            	break;
		        }
		        // Returning false lets the list close the open swipe menu after the request is
		        // sent.
		        return false;
		    }
		});

		// Loaded once here; the ack handler loads a fresh copy for each deletion so listeners on
		// different rows never replace each other.
		deleteAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
		// The list is loaded before the waiting count; both read the database and close the helper
		// when done.
		getAndShowAccessWxUser();
		getAndShowUnAccessWxUserCount();
	}

	/**
	 * Converts density-independent pixels to pixels for the current screen: 90 dp at density 2.0
	 * gives 180 px, at 3.0 it gives 270 px.
	 */
	private int dp2px(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
	            getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any child returning 1000 reloads the list and the
		// waiting count, whatever its request code.
		switch (resultCode) {
		case 1000:
			getAndShowAccessWxUser();
			getAndShowUnAccessWxUserCount();
			break;
		}
	}
	
	/**
	 * 获取并显示未处理车主数量
	 */
	public void getAndShowUnAccessWxUserCount(){
		//获取数据库帮助类
		salesDbHelper = SalesDbHelper.getInstance(AccessWxUserActivity.this);
		//获取未接入用户数量
		int unAccessVipuserCount = salesDbHelper.getUnAccessWxUserCount(storeId,userId,"0");
		// Access "0" counts owners still waiting; a count of 0 hides the banner, and its text is
		// set anyway so it is ready when shown again.
		if (unAccessVipuserCount > 0) {
			unAccessWxUserCountLayoutView.setVisibility(View.VISIBLE);
			unAccessWxUserCountTextView.setText(unAccessVipuserCount + "位用户等待接入");
		} else {
			unAccessWxUserCountLayoutView.setVisibility(View.GONE);
			unAccessWxUserCountTextView.setText("无用户等待接入");
		}
		
		// The helper is closed after each read, and later callers fetch it again through
		// getInstance.
		if(salesDbHelper != null){
			salesDbHelper.close();
		}
	}
	
	/**
	 * 获取显示车主列表
	 */
	public void getAndShowAccessWxUser(){
		//获取数据库帮助类
		salesDbHelper = SalesDbHelper.getInstance(AccessWxUserActivity.this);
		//获取已接入车主列表
		accessWxUserList = salesDbHelper.getWxUsers(storeId, userId, "1");
		// Every call replaces accessWxUserList and builds a new adapter around that same list
		// object, so positionOf and the adapter always see one list.
		if (accessWxUserList.size() > 0) {
			accessWxUserListViewAdapter = new AccessWxUserListViewAdapter(this, accessWxUserList);
			accessWxUserListView.setAdapter(accessWxUserListViewAdapter);
			accessWxUserListViewAdapter.notifyDataSetChanged();
			// The listener reads accessWxUserList when tapped, so a tap after a reload uses the
			// newest list.
			accessWxUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String wxOpenId = accessWxUserList.get(position).getWxOpenId(); // 获取车主id
					// Upserting the owner with count 0 clears its unread count in the database
					// before the chat opens.
					JSONObject wxUser = new JSONObject();
					try {
						wxUser.put("store_id", storeId); //售后服务单元id
						wxUser.put("user_id", userId); //客服id
						wxUser.put("wx_openid", wxOpenId); // 车主id
						wxUser.put("count", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Updates an existing local record, or inserts one when this store, user and
					// owner have none.
					if(salesDbHelper.isWXUserExist(storeId,userId,wxOpenId)){
						salesDbHelper.updateWxUser(wxUser);
					}else{
						salesDbHelper.addWxUser(wxUser);
					}
					
					if (salesDbHelper != null) {
						salesDbHelper.close();
					}
					// Opened with request code 10; if ChatActivity returns 1000, onActivityResult
					// reloads this list.
					Intent intent = new Intent(AccessWxUserActivity.this, ChatActivity.class);
					intent.putExtra("wxOpenId", wxOpenId); // 车主id
					intent.putExtra("type", "");
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			});
			noAccessWxUserLayoutView.setVisibility(View.GONE);
			accessWxUserLayoutView.setVisibility(View.VISIBLE);
		} else {
			noAccessWxUserLayoutView.setVisibility(View.VISIBLE);
			accessWxUserLayoutView.setVisibility(View.GONE);
		}
		
		if(salesDbHelper != null){
			salesDbHelper.close();
		}
	}
	
	/**
	 * 车主在当前列表中的位置，不在列表中时为-1
	 */
	private int positionOf(String wxOpenId){
		// Linear scan that returns the first match: for rows [a, b, c], "c" gives 2 and an id not
		// in the list gives -1. Each row's owner id must be non-null for equals to be called on
		// it.
		for (int i = 0; i < accessWxUserList.size(); i++) {
			if (accessWxUserList.get(i).getWxOpenId().equals(wxOpenId)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Socket.io delete accessed WxUser
	 * @param wxOpenId
	 */
	public void deleteAccessWxUser(final String wxOpenId){
		// The snapshot travels with this request into the handler message, because the field may
		// be changed by another swipe before the ack arrives.
		final boolean localDelete = isLocalDelete; //本次请求是否本地删除，应答时按它处理
		salesApplication = (SalesApplication) getApplication();
		// Without a network only a toast is shown and nothing is sent, so the row stays as it was.
		if(salesApplication.isNetState()){
			
			socket = salesApplication.getSocket();
			// With the socket down the request is dropped, a retry toast is shown and the service
			// restarted; the user has to swipe again.
			if (socket != null && socket.isConnected()) {
				
				JSONObject data = new JSONObject();
				try {
					data.put("wx_openid", wxOpenId); // 车主id
					// Sends the "shutdown" event with {"wx_openid": id}; the server's reply
					// arrives later in ack, which touches no views and only posts a Message to the
					// handler.
					socket.emit("shutdown", new IOAcknowledge() {
						
						@Override
						public void ack(Object... arg0) {
							try {
								// The first ack argument must be JSON with errcode, plus errmsg
								// when errcode is not 0. If parsing fails the exception is only
								// printed, no message is sent, and the row is left untouched with
								// no toast.
								JSONObject result = new JSONObject(arg0[0].toString());
								int errcode = result.getInt("errcode");
								
									// errcode 0 means the server accepted the shutdown; any other
									// value goes to the failure message with the server's text.
									if(errcode == 0){
										Message message = Message.obtain();
										message.what = SHUT_DOWN_SUCCESS;
							            Bundle bundleData = new Bundle();
							            bundleData.putString("wxOpenId", wxOpenId);
							            bundleData.putBoolean("isLocalDelete", localDelete);
							            message.setData(bundleData);
							            accessWxUserHandler.sendMessage(message);
									}else{
										String errmsg = result.getString("errmsg");
										Message message = Message.obtain();
										message.what = SHUT_DOWN_FAILURE;
										Bundle bundleData = new Bundle();
										bundleData.putString("wxOpenId", wxOpenId);
										bundleData.putString("errmsg", errmsg);
										bundleData.putBoolean("isLocalDelete", localDelete);
										message.setData(bundleData);
										accessWxUserHandler.sendMessage(message);
									}
								
							
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				//socket未连接，重启聊天服务
				Toast.makeText(AccessWxUserActivity.this, "请稍后重试", Toast.LENGTH_SHORT).show();
				serviceIntent = new Intent(AccessWxUserActivity.this, ChatService.class);
				stopService(serviceIntent);
				startService(serviceIntent);
			}
		}else{
			Toast.makeText(AccessWxUserActivity.this, "网络连接不可用、请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * 点击事件监听
	 */
	View.OnClickListener onClickListener = new View.OnClickListener(){

		// Each of the three clickable views is matched by identity against the fields set in
		// onCreate.
		@Override
		public void onClick(View v) {
			if(v == backImageView){
				if(salesDbHelper != null){
					salesDbHelper.close();
				}
				Intent intent = new Intent();
				// Result 1000 is the same code this screen's own onActivityResult treats as
				// "reload".
				AccessWxUserActivity.this.setResult(1000,intent);
				AccessWxUserActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
			if(v == unAccessWxUserCountLayoutView){
				if(salesDbHelper != null){
					salesDbHelper.close();
				}
				// The waiting list screen also opens with request code 10, so returning 1000 from
				// it reloads both list and count here.
				Intent intent = new Intent(AccessWxUserActivity.this, UnAccessWxUserActivity.class);
				intent.putExtra("type","");
				AccessWxUserActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
			if(v == listImageView){
				if(salesDbHelper != null){
					salesDbHelper.close();
				}
				Intent intent = new Intent(AccessWxUserActivity.this, WxFanUserActivity.class);
				AccessWxUserActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		}
	};
	
	/**
	 * 退出监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){		
		// The hardware back key does the same as the title bar back button: close the helper, set
		// result 1000 and slide out to the right.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(salesDbHelper != null){
				salesDbHelper.close();
			}
			Intent intent = new Intent();
			setResult(1000,intent);
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		}
		return false;
	}
	
	@Override
	public void onResume() {
		// A new receiver is registered on each resume and removed in onPause, so pushes that
		// arrive while a child screen is on top are not seen here; the reload on a 1000 result
		// covers that gap.
		super.onResume();
		salesApplication.activityResumed();
		
		chatBroadcast = new ChatBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CHAT_BROAD_CAST);
		
		registerReceiver(chatBroadcast,intentFilter);
		
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(AccessWxUserActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		salesApplication.activityPaused();
		unregisterReceiver(chatBroadcast);
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(AccessWxUserActivity.this);
		// Closing here and in onDestroy is harmless when already closed, because each data read
		// fetches the helper again through getInstance.
		if(salesDbHelper != null){
			salesDbHelper.close();
		}
	}

	@Override
	protected void onDestroy() {
		if(salesDbHelper != null){
			salesDbHelper.close();
		}
		// Clears the static displayedImages collection on
		// WxFanUserActivity.AnimateFirstDisplayListener, the same listener class this screen's
		// adapter uses for its head images.
		WxFanUserActivity.AnimateFirstDisplayListener.displayedImages.clear();
		super.onDestroy();
	}

	/**
	 * Holds the list it is given by reference, not a copy, so deleteItem and cleanList also change
	 * accessWxUserList in the activity; the handler depends on this when it checks the list size
	 * after a deletion.
	 */
	public class AccessWxUserListViewAdapter extends BaseAdapter {
		
		private Context mContext;
		private ArrayList<WxUser> dataList;
		/**
		 * One listener instance per adapter, passed to every displayImage call for the rows.
		 */
		private ImageLoadingListener animateFirstListener = new WxFanUserActivity.AnimateFirstDisplayListener();

		public AccessWxUserListViewAdapter(Context mContext, ArrayList<WxUser> dataList) {
			super();
			this.mContext = mContext;
			this.dataList = dataList;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views looked up once, then the
			// holder is kept in the tag and reused for later positions.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.access_vipuser_list_item, null);
				holder.accessVipUserId = (TextView) convertView.findViewById(R.id.access_vipuser_id);
				holder.accessVipUserImage = (SmartImageView) convertView.findViewById(R.id.access_vipuser_iv);
				holder.accessVipUserName = (TextView) convertView.findViewById(R.id.access_vipuser_name_tv);
				holder.messageContent = (TextView) convertView.findViewById(R.id.recently_message_tv);
				holder.messageTime = (TextView) convertView.findViewById(R.id.message_time_tv);
				holder.unreadMessageCount = (TextView) convertView.findViewById(R.id.unread_message_total_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The owner id goes into a row TextView, so it is set from the data on every bind.
			holder.accessVipUserId.setText(getItem(position).getWxOpenId());
			String nickName = getItem(position).getNickName();
			// A null or empty nick name falls back to the generic "车主" label.
			if(nickName != null && !nickName.isEmpty() && !nickName.equals("")){
				holder.accessVipUserName.setText(nickName);
			}else{
				holder.accessVipUserName.setText("车主");
			}
			
			String headImgUrl =  getItem(position).getHeadImgUrl();
			// The loader handles a null or empty URL with the default picture from options, so no
			// check is needed here.
			ImageLoader.getInstance().displayImage(headImgUrl, holder.accessVipUserImage, options, animateFirstListener);
			
			String dateAdded = getItem(position).getDateAdded();
			holder.messageTime.setText(""); //复用的行不留上一位车主的时间
			// dateAdded must be a millisecond timestamp in decimal form, since Long.valueOf parses
			// it.
			if(dateAdded != null){
				// The thresholds measure elapsed time, not calendar days: 3 hours ago shows
				// "HH:mm", 30 hours ago shows "昨天", and 3 days ago shows "MM-dd". Something from
				// 23 hours ago still shows a clock time even if it fell on the previous date.
				Long nowTimeStamp = System.currentTimeMillis();
				// 24 * 60 * 60 * 1000 is 86,400,000 ms; a timestamp in the future gives a negative
				// difference and also shows as a clock time.
				if (nowTimeStamp - Long.valueOf(dateAdded) < 24 * 60 * 60 * 1000) { //时间戳
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					String dateAddedTime = sdf.format(new Date(Long.valueOf(dateAdded)));
					holder.messageTime.setText(dateAddedTime);
				} else if (nowTimeStamp - Long.valueOf(dateAdded) >= 24 * 60 * 60 * 1000
						&& nowTimeStamp - Long.valueOf(dateAdded) < 2 * 24 * 60 * 60 * 1000) {
					holder.messageTime.setText("昨天");
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
					String dateAddedTime = sdf.format(new Date(Long.valueOf(dateAdded)));
					holder.messageTime.setText(dateAddedTime);
				}
			}
			String messageType = getItem(position).getType();
			String message = getItem(position).getContent();
			// Type "1" shows the message text, "2" to "6" show a fixed label, and any other type,
			// or a missing or empty message, shows "无最近消息".
			if(messageType != null && message != null && !message.isEmpty() && !message.equals("")){
				if(messageType.equals("1")){
					holder.messageContent.setText(message);
				}else if(messageType.equals("2")){
					holder.messageContent.setText("【图片】");
				}else if(messageType.equals("3")){
					holder.messageContent.setText("【地理位置】");
				}else if(messageType.equals("4")){
					holder.messageContent.setText("【语音】");
				}else if(messageType.equals("5")){
					holder.messageContent.setText("【视频】");
				}else if(messageType.equals("6")){
					holder.messageContent.setText("【收藏】");
				}else{
					holder.messageContent.setText("无最近消息");
				}
			}else{
				holder.messageContent.setText("无最近消息");
			}
		
			// A count of 0 or less hides the badge, so a reused row never keeps another owner's
			// unread number.
			int unreadMessageTotal = getItem(position).getCount();
			if(unreadMessageTotal > 0){
				holder.unreadMessageCount.setVisibility(View.VISIBLE);
				holder.unreadMessageCount.setText(String.valueOf(unreadMessageTotal));
			}else{
				holder.unreadMessageCount.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public WxUser getItem(int position) {
			// Indexes the shared list directly, so a position past its end throws.
			return dataList.get(position);
		}
		
		/**
		 * Only removes from the data; the caller must call notifyDataSetChanged afterwards, as the
		 * animation listeners do.
		 */
		public void deleteItem(int position) {
			dataList.remove(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids change after any deletion.
			return position;
		}

		final class ViewHolder {
			TextView accessVipUserId; //车主id
			SmartImageView accessVipUserImage; //车主头像
			TextView accessVipUserName; //车主名称
			TextView messageContent; //消息内容
			TextView messageTime; //消息时间
			TextView unreadMessageCount; //未读消息数量
		}

		/**
		 * removeAll with the list itself empties it, which also empties accessWxUserList because
		 * the two are the same object.
		 */
		public void cleanList() {
			int size = this.dataList.size();
			if (size > 0) {
				this.dataList.removeAll(dataList);
			}
		}

	}
	
	private class ChatBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
				// Only the chat_broad_cast action is registered, so this check matches every
				// intent this receiver gets.
				if(intent.getAction().equals(CHAT_BROAD_CAST)){
					String type = intent.getStringExtra("type"); //消息类型，wx_user:推送车主，message：推送消息
					// A missing accessStatus becomes -2, which none of the branches below handles,
					// so such a push changes nothing on screen.
					int accessStatus = intent.getIntExtra("accessStatus", -2); //接入状态
					if(type.equals("wx_user")){
						String nickName = intent.getStringExtra("nickName"); //车主名称
						String userName = intent.getStringExtra("userName"); //用户名称
						// -1 reloads only the waiting count and names who took the owner; 0 and 1
						// reload both the list and the count.
						if(accessStatus == -1){
							getAndShowUnAccessWxUserCount();
							Toast.makeText(AccessWxUserActivity.this, nickName + "车主被" + userName + "客服接入", Toast.LENGTH_SHORT).show();
						}
						if(accessStatus == 0){
							getAndShowAccessWxUser();
							getAndShowUnAccessWxUserCount();
						}
						if(accessStatus == 1){
							getAndShowAccessWxUser();
							getAndShowUnAccessWxUserCount();
						}
					}
					// For type "message", status 0 only shows a preview toast and status 1 reloads
					// the list and count from the database.
					if(type.equals("message")){ //推送消息
						String nickName;
						try {
							nickName = intent.getStringExtra("nickName");
							JSONObject message = new JSONObject(intent.getStringExtra("message"));
							String content = message.getString("content"); //消息内容
							String msgType = message.getString("type");//消息类型 1 文字消息 2 图片消息 3 地理位置消息 4 语音消息 5 视频消息
							
							if(accessStatus == 0){
								if(msgType.equals("1")){ //文字消息
									Toast.makeText(AccessWxUserActivity.this, nickName + ":" + content, Toast.LENGTH_SHORT).show();
								}else if(msgType.equals("2")){ //图片消息
									Toast.makeText(AccessWxUserActivity.this, nickName + ":[图片]", Toast.LENGTH_SHORT).show();
								}else if(msgType.equals("3")){ //地理位置消息
									// For a location message, content is itself JSON, and its
									// "label" field is shown.
									Toast.makeText(AccessWxUserActivity.this, nickName + ":" + new JSONObject(content).getString("label"), Toast.LENGTH_SHORT).show();
								}else if(msgType.equals("4")){ //语音消息
									Toast.makeText(AccessWxUserActivity.this, nickName + ":[语音]", Toast.LENGTH_SHORT).show();
								}else if(msgType.equals("5")){ //视频消息
									Toast.makeText(AccessWxUserActivity.this, nickName + ":[视频]", Toast.LENGTH_SHORT).show();
								}
							}
							if(accessStatus == 1){
								getAndShowAccessWxUser();
								getAndShowUnAccessWxUserCount();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		}
	 }
	
	private class AccessWxUserHandler extends Handler {
		
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Runs on the main thread, where the activity's views and list may be changed safely.
			switch (message.what) {
			case SHUT_DOWN_SUCCESS: //放弃接入成功回调
					// In delete mode the local row is removed whatever the server answered. In
					// quit mode, success only shows a toast. The mode is the one of this request.
					if(message.getData().getBoolean("isLocalDelete")){
						// The owner is stored with access "-1" and count 0 for this store and user
						// through an update of its existing record.
						final String wxOpenId = message.getData().getString("wxOpenId");
						JSONObject wxUser = new JSONObject();
						try {
							wxUser.put("store_id",storeId);
							wxUser.put("user_id",userId);
							wxUser.put("wx_openid",wxOpenId);
							wxUser.put("access", "-1");
							wxUser.put("count", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						salesDbHelper.updateWxUser(wxUser);
						if(salesDbHelper != null){
							salesDbHelper.close();
						}
						// The item is removed only in onAnimationEnd, so the row slides out before
						// the data changes. The row is found by the owner's id now and again at the
						// end: the list may have been reloaded, or other rows removed, since the swipe.
						deleteView = accessWxUserListView.getChildAt(positionOf(wxOpenId) - accessWxUserListView.getFirstVisiblePosition());
						// A stale position or a missing owner makes positionOf return -1, so the
						// child index is negative and getChildAt returns null, which takes the
						// reload branch.
						deleteAnimation = AnimationUtils.loadAnimation(AccessWxUserActivity.this, R.anim.out_to_left); //每行一个动画，监听不互相替换
						if(deleteView != null){
							deleteView.startAnimation(deleteAnimation);
						}else{ //列表刚重新加载，行还没有显示：按数据库重新显示
							getAndShowAccessWxUser();
						}
						// The listener is attached right after startAnimation on the same
						// main-thread pass, before the next frame draws the animation, so
						// onAnimationEnd still fires. In the reload branch the animation never
						// runs and this listener is never called.
						deleteAnimation.setAnimationListener(new Animation.AnimationListener() {
									
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// Looked up again at the end: if a reload or another
										// deletion already removed the owner, nothing is deleted
										// and only the empty or list layout is refreshed.
										if(positionOf(wxOpenId) >= 0){
											accessWxUserListViewAdapter.deleteItem(positionOf(wxOpenId));
										}
										accessWxUserListViewAdapter.notifyDataSetChanged();
										if (accessWxUserList.size() > 0) {
											noAccessWxUserLayoutView.setVisibility(View.GONE);
											accessWxUserLayoutView.setVisibility(View.VISIBLE);
										} else {
											noAccessWxUserLayoutView.setVisibility(View.VISIBLE);
											accessWxUserLayoutView.setVisibility(View.GONE);
										}
									}
								});
					}
					// Shown for both swipe actions once the server has accepted the shutdown.
					Toast.makeText(AccessWxUserActivity.this, "放弃接入成功", Toast.LENGTH_SHORT).show();
				break;
			case SHUT_DOWN_FAILURE: //放弃接入回调失败
				// Delete mode repeats the success branch's local steps without a success toast;
				// quit mode only shows the server's errmsg, which may be null if the ack had none.
				if(message.getData().getBoolean("isLocalDelete")){
					final String wxOpenId = message.getData().getString("wxOpenId");
					JSONObject wxUser = new JSONObject();
					try {
						wxUser.put("store_id",storeId);
						wxUser.put("user_id",userId);
						wxUser.put("wx_openid",wxOpenId);
						wxUser.put("access", "-1");
						wxUser.put("count", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					salesDbHelper.updateWxUser(wxUser);
					if(salesDbHelper != null){
						salesDbHelper.close();
					}
					deleteView = accessWxUserListView.getChildAt(positionOf(wxOpenId) - accessWxUserListView.getFirstVisiblePosition());
					deleteAnimation = AnimationUtils.loadAnimation(AccessWxUserActivity.this, R.anim.out_to_left);
					if(deleteView != null){
						deleteView.startAnimation(deleteAnimation);
					}else{
						getAndShowAccessWxUser();
					}
					deleteAnimation.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									if(positionOf(wxOpenId) >= 0){
										accessWxUserListViewAdapter.deleteItem(positionOf(wxOpenId));
									}
									accessWxUserListViewAdapter.notifyDataSetChanged();
									if (accessWxUserList.size() > 0) {
										noAccessWxUserLayoutView.setVisibility(View.GONE);
										accessWxUserLayoutView.setVisibility(View.VISIBLE);
									} else {
										noAccessWxUserLayoutView.setVisibility(View.VISIBLE);
										accessWxUserLayoutView.setVisibility(View.GONE);
									}
								}
							});
				}else{
					String errmsg = message.getData().getString("errmsg");
					Toast.makeText(AccessWxUserActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	}
	
}
