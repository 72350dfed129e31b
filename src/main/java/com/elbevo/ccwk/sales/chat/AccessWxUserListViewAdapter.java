/*
 * Binds a list of WxUser records to rows of a customer list. Each row shows the open id, a
 * nickname or a fallback label, an avatar from its URL or a default drawable, the latest message
 * time and preview, and an unread-count badge. The adapter works on the ArrayList handed to its
 * constructor, so deleteItem and cleanList change the caller's list, and neither of them calls
 * notifyDataSetChanged. getView reuses recycled rows through a ViewHolder kept as the row's tag,
 * so every field is set again on every call.
 */
package com.elbevo.ccwk.sales.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.db.WxUser;
import com.loopj.android.image.SmartImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccessWxUserListViewAdapter extends BaseAdapter {

	private ArrayList<WxUser> dataList;
	private Context mContext;

    /**
     * Caches one row's child views so that a recycled row does not need findViewById again.
     */
    final class ViewHolder {
    	TextView  accessVipUserId;
    	SmartImageView accessVipUserImage;
        TextView  accessVipUserName;
        TextView messageContent;
        TextView messageTime;
        TextView unreadMessageCount;
    }
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public WxUser getItem(int position) {
		return dataList.get(position);
	}

	/**
	 * Removes by list index; the list view only catches up after notifyDataSetChanged is called.
	 */
	public void deleteItem(int position){
		dataList.remove(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	// A fresh row is inflated with a null parent and gets its holder through setTag; a
    	// recycled row hands its holder back through getTag.
    	if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.access_vipuser_list_item, null);
            holder.accessVipUserId           = (TextView)convertView.findViewById(R.id.access_vipuser_id);
            holder.accessVipUserImage        = (SmartImageView)convertView.findViewById(R.id.access_vipuser_iv);
            holder.accessVipUserName         = (TextView)convertView.findViewById(R.id.access_vipuser_name_tv);
            holder.messageContent        = (TextView)convertView.findViewById(R.id.recently_message_tv);
            holder.messageTime             = (TextView)convertView.findViewById(R.id.message_time_tv);
            holder.unreadMessageCount              = (TextView)convertView.findViewById(R.id.unread_message_total_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.accessVipUserId.setText(this.getItem(position).getWxOpenId());
        
        String nickName = this.getItem(position).getNickName();
        if (nickName == null || nickName.isEmpty() || nickName.equals("")) {
        	holder.accessVipUserName.setText("车主");
		} else {
			holder.accessVipUserName.setText(nickName);
		}
        
        String headImgUrl = this.getItem(position).getHeadImgUrl();
        // Setting the default drawable explicitly also clears an avatar left over on a recycled
        // row.
        if (headImgUrl == null || headImgUrl.isEmpty() || headImgUrl.equals("")) {
        	holder.accessVipUserImage.setImageResource(R.drawable.default_user_picture);
		} else {
			holder.accessVipUserImage.setImageUrl(headImgUrl);
		}
        
        //聊天记录时间
        String dateAdded = this.getItem(position).getDateAdded();
        holder.messageTime.setText(""); //复用的行不留上一位车主的时间
        // dateAdded is read as epoch milliseconds and must be a decimal number, or Long.valueOf
        // throws. The buckets go by elapsed time, not calendar day: a message 3 hours old shows
        // HH:mm, one 30 hours old shows the yesterday label, and one 3 days old shows MM-dd.
        if(dateAdded!=null){
           Long nowTimeStamp = System.currentTimeMillis(); 
           if(nowTimeStamp - Long.valueOf(dateAdded) < 24*60*60*1000){
               SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
               String dateAddedTime =sdf.format(new Date(Long.valueOf(dateAdded)));
               holder.messageTime.setText(dateAddedTime);
           }else if(nowTimeStamp - Long.valueOf(dateAdded) >= 24*60*60*1000 && nowTimeStamp - Long.valueOf(dateAdded) < 2*24*60*60*1000){
        	   holder.messageTime.setText("昨天");
           }else{
               SimpleDateFormat sdf=new SimpleDateFormat("MM-dd");
               String dateAddedTime =sdf.format(new Date(Long.valueOf(dateAdded)));
               holder.messageTime.setText(dateAddedTime);
           }
        }
        
        String messageType = this.getItem(position).getType();
        String message = this.getItem(position).getContent();

        // A null type or empty content is caught before equals is ever called on type. Type 1
        // previews the text, types 2 to 6 show a fixed label for their media kind, and any other
        // code falls back to the no-message label.
        if(messageType == null || message == null || message.isEmpty() || message.equals("")){
	        holder.messageContent.setText("无最近消息");
        } else {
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
        }

        int unreadMessageTotal = this.getItem(position).getCount();
		// Visibility is set in both branches because a recycled row may still show the previous
		// badge; zero or negative counts use GONE so the badge takes no space.
		if(unreadMessageTotal > 0 ){
	          holder.unreadMessageCount.setVisibility(View.VISIBLE);
	          holder.unreadMessageCount.setText(String.valueOf(unreadMessageTotal));
	        }else{
	          holder.unreadMessageCount.setVisibility(View.GONE);
	        }
        return convertView;
    }

    public AccessWxUserListViewAdapter(Context context,ArrayList<WxUser> dataList) {
        this.mContext = context;
        this.dataList = dataList;
    }

    /**
     * Calling removeAll with the list itself empties it in place; the size check only skips an
     * already empty list.
     */
    public void cleanList(){
	    	int size = dataList.size();
	    	if(size > 0){
	    		dataList.removeAll(dataList);
	    	}
	}
}
