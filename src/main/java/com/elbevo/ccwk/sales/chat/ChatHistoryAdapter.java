/*
 * Renders each chat message, a JSONObject from the list shared with ChatHistoryActivity, as a row
 * whose layout depends on whether the store sent it. getView inflates a fresh row on every call,
 * fills in avatar and name, then shows exactly one of five content views according to msg_type:
 * text, image, map picture, voice icon or video icon, with type 6 shown as a title and
 * description. Tapping a voice icon plays its content through a single MediaPlayer kept on the
 * SalesApplication, so starting one clip releases the one before. A missing key in a message is
 * logged and leaves the row partly filled.
 */
package com.elbevo.ccwk.sales.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.SalesApplication;
import com.loopj.android.image.SmartImageView;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryAdapter extends BaseAdapter{
	final class ChatHolder{
		private SmartImageView userImageView;
        private TextView userNameTextView;
        private TextView contentTextView;//文字
        private ImageView yuyinImageView;//语音
        private SmartImageView pictureSmartImageView;//图片
        private SmartImageView positionSmartImageView;//位置
        private ImageView videoImageView;//视频
    }

	/**
	 * This is the same LinkedList the activity prepends to, so its changes show here after
	 * notifyDataSetChanged.
	 */
	private LinkedList<JSONObject> chatList;
	private Context mContext;

	public ChatHistoryAdapter(Context context, LinkedList<JSONObject> chatList) {
		this.mContext = context;
		this.chatList = chatList;
	}
	
	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// convertView is not reused and a new row is inflated on every call. Rows come from two
    	// layouts, chat_to_item for store-sent messages and chat_from_item otherwise, and a
    	// recycled row could carry the other side's layout.
    	ChatHolder chatHolder = new ChatHolder();
    	String isSendByStore = "";
    	try {
			isSendByStore = chatList.get(position).getString("is_send_by_store");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// A message without is_send_by_store keeps the empty string and gets the customer-side
    	// layout.
    	if (isSendByStore.equals("1")) {
    		convertView=LayoutInflater.from(mContext).inflate(R.layout.chat_to_item, null);  
		} else {
    		convertView=LayoutInflater.from(mContext).inflate(R.layout.chat_from_item, null);  
		}

    	chatHolder.userImageView = (SmartImageView) convertView.findViewById(R.id.user_iv);
    	chatHolder.userNameTextView = (TextView) convertView.findViewById(R.id.user_tv);
    	chatHolder.contentTextView = (TextView) convertView.findViewById(R.id.content_tv);
    	chatHolder.yuyinImageView = (ImageView) convertView.findViewById(R.id.yuyin_iv);
    	chatHolder.pictureSmartImageView = (SmartImageView) convertView.findViewById(R.id.picture_iv);
    	chatHolder.positionSmartImageView = (SmartImageView) convertView.findViewById(R.id.position_iv);
    	chatHolder.videoImageView = (ImageView) convertView.findViewById(R.id.video_iv);
    	convertView.setTag(chatHolder);
    	
    	
    	try {
    		// A missing key makes getString throw, which jumps to the outer catch and skips the
    		// rest of the binding, leaving the row with its layout defaults.
    		final String headImgUrl = chatList.get(position).getString("head_img_url");
    		String name = chatList.get(position).getString("name");
    		String type = chatList.get(position).getString("msg_type");
    		final String content = chatList.get(position).getString("content");
    		
    		// An empty URL, which the activity stores when no picture is known, shows the default
    		// picture.
    		if (headImgUrl.isEmpty() || headImgUrl.equals("")) {
    			chatHolder.userImageView.setImageResource(R.drawable.default_user_picture);
    		} else {
    			chatHolder.userImageView.setImageUrl(headImgUrl);
    		}

    		chatHolder.userNameTextView.setText(name);
    		
            // Each branch sets all five content views so that exactly one is visible, whatever the
            // inflated layout's defaults; an unknown type is shown as text, like type 1.
            if(type.equals("1")) {//文字
    			chatHolder.yuyinImageView.setVisibility(View.GONE);
    			chatHolder.videoImageView.setVisibility(View.GONE);
    			chatHolder.pictureSmartImageView.setVisibility(View.GONE);
    			chatHolder.positionSmartImageView.setVisibility(View.GONE);
    			chatHolder.contentTextView.setVisibility(View.VISIBLE);
    			chatHolder.contentTextView.setText(content);
    		} else if(type.equals("2")) {//图片

    			chatHolder.yuyinImageView.setVisibility(View.GONE);
    			chatHolder.contentTextView.setVisibility(View.GONE);
    			chatHolder.videoImageView.setVisibility(View.GONE);
    			chatHolder.positionSmartImageView.setVisibility(View.GONE);
    			chatHolder.pictureSmartImageView.setVisibility(View.VISIBLE);
    			// For images, content is the picture URL itself.
    			chatHolder.pictureSmartImageView.setImageUrl(content);
    		} else if(type.equals("3")) {//位置
    			chatHolder.yuyinImageView.setVisibility(View.GONE);
    			chatHolder.contentTextView.setVisibility(View.GONE);
    			chatHolder.videoImageView.setVisibility(View.GONE);
    			chatHolder.pictureSmartImageView.setVisibility(View.GONE);
    			chatHolder.positionSmartImageView.setVisibility(View.VISIBLE);
    			
				JSONObject contentJson;
				try {
					// For locations, content is a JSON string whose image_uri is the picture
					// shown; if it fails to parse, the view stays visible with no picture.
					contentJson = new JSONObject(content);
					String imageUri = contentJson.getString("image_uri");
					chatHolder.positionSmartImageView.setImageUrl(imageUri);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		} else if(type.equals("4")) {//语音
    			chatHolder.contentTextView.setVisibility(View.GONE);
    			chatHolder.videoImageView.setVisibility(View.GONE);
    			chatHolder.pictureSmartImageView.setVisibility(View.GONE);
    			chatHolder.positionSmartImageView.setVisibility(View.GONE);
    			chatHolder.yuyinImageView.setVisibility(View.VISIBLE);
    			
    			// Each tap releases the player the application currently holds, which stops a clip
    			// still playing. It then stores the new player there before preparing, so the next
    			// tap can find it.
    			chatHolder.yuyinImageView.setOnClickListener(new View.OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					SalesApplication salesApplication = (SalesApplication)mContext.getApplicationContext();  
						MediaPlayer mp = salesApplication.getMp();
    	                if (mp != null) { 
    	                    mp.release(); 
    	                }
    					mp = new MediaPlayer(); 
    					salesApplication.setMp(mp);
    					try {
    	                    // content is the clip's path or URL; if setDataSource throws, the
    	                    // error is only logged and nothing plays.
    	                    mp.setDataSource(content);  
    	                    //语音可能是网络地址：在后台准备，准备好再播放，不卡住界面
    	                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    	                        @Override
    	                        public void onPrepared(MediaPlayer mp) {
    	                            mp.start();
    	                        }
    	                    });
    	                    mp.prepareAsync();  
    	                }catch(IllegalArgumentException e){  
    	                    e.printStackTrace();   
    	                }catch(IllegalStateException e){  
    	                    e.printStackTrace();   
    	                }catch (IOException e){  
    	                    e.printStackTrace();  
    	                } 
    					// Releases the player's resources when playback ends.
    					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
    						  
    	                    @Override  
    					    public void onCompletion(MediaPlayer mp) {  
    	                                mp.release();  
    	                    }  
    	                });
    				}
    				
    			});
    		} else if(type.equals("5")) {//视频
    			chatHolder.yuyinImageView.setVisibility(View.GONE);
    			chatHolder.contentTextView.setVisibility(View.GONE);
    			chatHolder.pictureSmartImageView.setVisibility(View.GONE);
    			chatHolder.positionSmartImageView.setVisibility(View.GONE);
    			// Video rows show only the icon; content is not displayed and no click action is
    			// attached.
    			chatHolder.videoImageView.setVisibility(View.VISIBLE);
    		} else if(type.equals("6")) {//收藏
    			chatHolder.yuyinImageView.setVisibility(View.GONE);
    			chatHolder.videoImageView.setVisibility(View.GONE);
    			chatHolder.pictureSmartImageView.setVisibility(View.GONE);
    			chatHolder.positionSmartImageView.setVisibility(View.GONE);
    			chatHolder.contentTextView.setVisibility(View.VISIBLE);

    			JSONObject contentJson;
				try {
					// For favorites, content is JSON with a title and description, shown on two
					// lines with fixed prefixes; if it fails to parse, the text view is left
					// visible with no text set.
					contentJson = new JSONObject(content);
					String title = contentJson.getString("title");
					String description = contentJson.getString("description");
					chatHolder.contentTextView.setText("标题:" + title + "\n" + "描述:" + description);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		} else {
    			chatHolder.yuyinImageView.setVisibility(View.GONE);
    			chatHolder.videoImageView.setVisibility(View.GONE);
    			chatHolder.pictureSmartImageView.setVisibility(View.GONE);
    			chatHolder.positionSmartImageView.setVisibility(View.GONE);
    			chatHolder.contentTextView.setVisibility(View.VISIBLE);
    			chatHolder.contentTextView.setText(content);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
        return convertView;
    }
    
    /**
     * Empties the shared list in place without notifying the view; the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void cleanList(){
	    	int size = chatList.size();
	    	if(size > 0){
	    		chatList.removeAll(chatList);
	    	}
	}
}
