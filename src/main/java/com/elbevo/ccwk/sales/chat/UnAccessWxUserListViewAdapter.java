/*
 * Adapter that turns a list of WxUser records into chat-list rows showing open id, nickname,
 * avatar, a preview of the latest message, a relative time and an unread badge. Row views are
 * inflated once and then reused through a ViewHolder kept in the view's tag, so getView rewrites
 * every field on each call to keep a previous row's data from showing. The list given to the
 * constructor is held by reference, so cleanList and deleteItem change the caller's list, and the
 * ListView only shows those changes after notifyDataSetChanged.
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

// 微信用户列表适配器
public class UnAccessWxUserListViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<WxUser> dataList;

	public UnAccessWxUserListViewAdapter(Context context, ArrayList<WxUser> dataList) {
		this.mContext = context;
		this.dataList = dataList;
	}

	public int getCount() {
		return dataList.size();
	}

	public WxUser getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after deleteItem.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child views are looked up once and cached in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.unaccess_vipuser_list_item, null);
			holder.unAccessVipUserId = (TextView) convertView.findViewById(R.id.unaccess_vipuser_id);
			holder.unAccessVipUserImage = (SmartImageView) convertView.findViewById(R.id.unaccess_vipuser_iv);
			holder.unAccessVipUserName = (TextView) convertView.findViewById(R.id.unaccess_vipuser_name_tv);
			holder.messageContent = (TextView) convertView.findViewById(R.id.recently_message_tv);
			holder.unreadMessageCount = (TextView) convertView.findViewById(R.id.unread_message_total_tv);
			holder.messageTime = (TextView) convertView.findViewById(R.id.message_time_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.unAccessVipUserId.setText(getItem(position).getWxOpenId());
		holder.unAccessVipUserImage.setImageUrl(getItem(position).getHeadImgUrl());
		holder.unAccessVipUserName.setText(getItem(position).getNickName());
		holder.messageContent.setText(getItem(position).getContent());
		String nickName = getItem(position).getNickName();
		// A missing or blank nickname falls back to the generic owner label.
		if (nickName != null && !nickName.isEmpty() && !nickName.equals("")) {
			holder.unAccessVipUserName.setText(nickName);
		} else {
			holder.unAccessVipUserName.setText("车主");
		}
		String headImgUrl = getItem(position).getHeadImgUrl();
		if (headImgUrl != null && !headImgUrl.isEmpty() && !headImgUrl.equals("")) {
			holder.unAccessVipUserImage.setImageUrl(headImgUrl);
		} else {
			holder.unAccessVipUserImage.setImageResource(R.drawable.default_user_picture);
		}
		String date_added = getItem(position).getDateAdded();
		holder.messageTime.setText(""); // 复用的行不留上一位车主的时间
		// A null date leaves the time text empty, as cleared above.
		if (date_added != null) {
			Long now_time_stamp = System.currentTimeMillis();
			// getDateAdded is read as epoch milliseconds: under 24 hours (86400000 ms) ago shows
			// HH:mm, 24 to 48 hours (172800000 ms) ago shows the yesterday label, and anything
			// older shows MM-dd. For example, a message 30 hours old falls in the second branch.
			if (now_time_stamp - Long.valueOf(date_added) < 86400000) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				String date_added_time = sdf.format(new Date(Long.valueOf(date_added)));
				holder.messageTime.setText(date_added_time);
			} else if (now_time_stamp - Long.valueOf(date_added) >= 86400000
					&& now_time_stamp - Long.valueOf(date_added) < 172800000) {
				holder.messageTime.setText("昨天");
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
				String date_added_time = sdf.format(new Date(Long.valueOf(date_added)));
				holder.messageTime.setText(date_added_time);
			}
		}
		// 消息类型：1 文本，2 图片，3 地理位置，4 语音，5 视频，6 收藏
		String messageType = getItem(position).getType();
		String message = getItem(position).getContent();
		// The preview needs both a type and non-empty content. Only type 1 shows the text itself,
		// types 2 to 6 show a bracketed label, and any other type or missing content shows the
		// no-recent-message text.
		if (messageType != null && message != null && !message.isEmpty() && !message.equals("")) {
			if (messageType.equals("1")) {
				holder.messageContent.setText(message);
			} else if (messageType.equals("2")) {
				holder.messageContent.setText("【图片】");
			} else if (messageType.equals("3")) {
				holder.messageContent.setText("【地理位置】");
			} else if (messageType.equals("4")) {
				holder.messageContent.setText("【语音】");
			} else if (messageType.equals("5")) {
				holder.messageContent.setText("【视频】");
			} else if (messageType.equals("6")) {
				holder.messageContent.setText("【收藏】");
			} else {
				holder.messageContent.setText("无最近消息");
			}
		} else {
			holder.messageContent.setText("无最近消息");
		}
		int unreadMessageTotal = getItem(position).getCount();
		// With no unread messages the badge is hidden rather than showing 0, and a reused row has
		// its visibility set either way.
		if (unreadMessageTotal > 0) {
			holder.unreadMessageCount.setVisibility(View.VISIBLE);
			holder.unreadMessageCount.setText(String.valueOf(unreadMessageTotal));
		} else {
			holder.unreadMessageCount.setVisibility(View.GONE);
		}
		return convertView;
	}

	final class ViewHolder {

		TextView unAccessVipUserId;//非车主openid
		SmartImageView unAccessVipUserImage;//非车主头像
		TextView unAccessVipUserName;//非车主名称

		TextView messageContent;//默认消息展示

		TextView unreadMessageCount;//未读消息数量

		TextView messageTime; //消息时间
	}

	//清理list数据
	public void cleanList() {
		// Empties the list in place; because the list is shared, the caller's list is emptied too.
		int size = this.dataList.size();
		if (size > 0) {
			this.dataList.removeAll(dataList);
		}
	}

	public void deleteItem(int position) {
		// Removes by index and shifts later rows down. position must be from 0 to getCount() - 1,
		// or ArrayList throws IndexOutOfBoundsException.
		this.dataList.remove(position);
	}

}
