/*
 * Receives a broadcast carrying a chat message whose content is a media URL, saves that file to
 * external storage unless a file with the same name is already there, then hands off to
 * handleMessage. handleMessage stores the message with the local path as content, or the URL when
 * saving or downloading fails. It then updates the cached WeChat user row and unread count and
 * rebroadcasts the message on chat_broad_cast. onReceive fills every field that handleMessage
 * reads, sometimes later from the download callback, so handleMessage must not run before
 * onReceive has set them.
 */
package com.elbevo.ccwk.sales.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.elbevo.ccwk.tool.Common;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载微信图片，语音Receiver
 */

public class DownLoadMediaReceiver extends BroadcastReceiver{

	/**
	 * Local path of the media file, overwritten with the media URL when the download or the write
	 * fails; handleMessage stores whichever value is here as the message content.
	 */
	private String filePath;
	private String storeId;
	private String userId;
	private String wxOpenId;
	/**
	 * 0 sends the message to the unread table and 1 to the history table; any other value stores
	 * nothing, and 0 is also the default when the extra is missing.
	 */
	private int accessStatus;
	private static final String DOWN_LOAD_MEDIA_BROAD_CAST = "com.elbevo.ccwk.sales.chat.DownLoadMediaReceiver";
	private static final String CHAT_BROAD_CAST = "chat_broad_cast";
	private SalesDbHelper salesDbHelper;
	private SharedPreferences sharedPreferences;
	private JSONObject message;
	@Override
	public void onReceive(final Context context, Intent intent) {

		// Other actions are ignored, so the same receiver can be registered without reacting to
		// unrelated broadcasts.
		if(intent != null && intent.getAction() != null && 
				intent.getAction().equals(DOWN_LOAD_MEDIA_BROAD_CAST)){
			try {
			salesDbHelper = new SalesDbHelper(context);
			sharedPreferences = context.getSharedPreferences("ccwk",Context.MODE_PRIVATE);
			// Missing keys become empty strings, which then end up in the stored message and in
			// the per-user lookup key.
			storeId = sharedPreferences.getString("storeId", "");
			userId = sharedPreferences.getString("userId", "");
			
			wxOpenId = intent.getStringExtra("wxOpenId");
			accessStatus = intent.getIntExtra("accessStatus", 0);		

				message = new JSONObject(intent.getStringExtra("message"));
				// The content may arrive wrapped in HTML, so tags are stripped first to leave a
				// bare URL.
				final String mediaUrl = Common.delHTMLTag(message.get("content").toString());
				//裁剪mediaUrl
				String[] mediaUrlArray = mediaUrl.split("/");
				String fileName = mediaUrlArray[mediaUrlArray.length - 1];
				//获得文件随机名称（包含了后缀名）
				filePath = Environment.getExternalStorageDirectory() + "/" + fileName;
				final File file = new File(filePath);
				//如果文件存在说明已经下载过，直接给Activity赋值就可以了
				if(file.exists()){
					handleMessage(context);
				}else{
					AsyncHttpClient client = new AsyncHttpClient();
					client.get(mediaUrl, new AsyncHttpResponseHandler() {
					    @Override
					    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
					    	FileOutputStream fops = null;
							try {
								fops = new FileOutputStream(file);
								fops.write(binaryData);
								fops.close();
								// Called only after the stream is closed, so the stored path
								// points to a complete file.
								DownLoadMediaReceiver.this.handleMessage(context); //拿到图片，把图片赋值到消息
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								filePath = mediaUrl; //存不下时消息仍保存，内容为网络地址
								DownLoadMediaReceiver.this.handleMessage(context);
							} catch (IOException e) {
								e.printStackTrace();
								try { //写入失败时也关闭文件
									fops.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								filePath = mediaUrl;
								DownLoadMediaReceiver.this.handleMessage(context);
							}
					    }
					    @Override
					    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					        System.out.println("获取媒体文件失败.");
					        //下载失败时消息仍然保存、计数和广播，内容为媒体文件的网络地址
					        filePath = mediaUrl;
					        DownLoadMediaReceiver.this.handleMessage(context);
					    }
					});

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		
	}
	
	/**
	 * 下载成功后数据处理，把图片保存到消息表中
	 * @param context
	 */
	public void handleMessage(Context context){
		
		try {
			message.put("content", filePath);
			// Appends three zeros as text, e.g. "1500000000" becomes "1500000000000", a value a
			// thousand times larger.
			message.put("date_added", message.get("date_added") + "000");//时间保持一致
			message.put("store_id", storeId);
			message.put("user_id", userId);
			message.put("wx_openid", wxOpenId);
			message.put("is_send_by_store", "0");

			//保存到数据库中
			if(accessStatus ==  0){//未接入消息
				salesDbHelper.addUnReadMessage(message);
			}
			if(accessStatus ==  1){//已接入消息
				salesDbHelper.addHistoryMessage(message);
			}
			
			//把消息当初当前聊天用户
			String theWxUser = sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId,"");
			if(!theWxUser.equals("")){
				JSONObject wxUserJsonObject = new JSONObject(theWxUser);
				String nickName = wxUserJsonObject.getString("nickname");
				wxUserJsonObject.put("store_id", storeId);
				wxUserJsonObject.put("user_id", userId);
				wxUserJsonObject.put("type", message.getString("type"));
				wxUserJsonObject.put("content", filePath);
				wxUserJsonObject.put("msg_date_added", message.getString("date_added"));
				//行上已有不早于它的消息（同一批中后面的消息已入库）时，只加未读数
				if(salesDbHelper.hasMessageSince(storeId, userId, wxOpenId, message.getString("date_added"))){
					wxUserJsonObject.remove("type");
					wxUserJsonObject.remove("content");
					wxUserJsonObject.remove("msg_date_added");
				}
			
				if(accessStatus ==  0 ){
					wxUserJsonObject.put("access", "0");
				}
				if(accessStatus == 1 ){
					wxUserJsonObject.put("access", "1");
				}
				// Updates the existing row for this store, user and openid, otherwise inserts one.
				if(salesDbHelper.isWXUserExist(storeId, userId, wxOpenId)){
					salesDbHelper.updateWxUser(wxUserJsonObject);
				}else{
					salesDbHelper.addWxUser(wxUserJsonObject);
				}
				//是否正在聊天
				String currentActivity = sharedPreferences.getString("currentActivity","");
				//未接入情况,未读消息数自增一
				if(accessStatus == 0 ){
					salesDbHelper.addUnReadMessageCount(storeId,userId,wxOpenId,1);
				}
				//已接入
				if(accessStatus == 1 ){
					// An accessed chat counts as unread unless the open ChatActivity is for
					// exactly this store, user and openid, e.g. "s1:u1:o1:ChatActivity".
					if(!currentActivity.equals(storeId + ":" + userId + ":" + wxOpenId + ":" + "ChatActivity")){
						salesDbHelper.addUnReadMessageCount(storeId,userId,wxOpenId,1);
					}
				}
				//发出广播
				Intent intent=new Intent(CHAT_BROAD_CAST);
				intent.putExtra("type","message");
				intent.putExtra("nickName",nickName);
				intent.putExtra("wxOpenId",wxOpenId);
				intent.putExtra("accessStatus",accessStatus);
				intent.putExtra("message",message.toString());
				context.sendBroadcast(intent);
			}
			salesDbHelper.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
