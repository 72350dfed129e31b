/*
 * Backs a ListView of car reminders, where each row map holds reminderEventId, content, userId and
 * name strings shown in a recycled row layout. A name is drawn in blue when the row's userId
 * equals the userId stored in the ccwk preferences. addItem and cleanList change the list passed
 * to the constructor and leave redrawing to the caller.
 */
package com.elbevo.ccwk.sales.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

public class CarReminderListViewAdapter extends BaseAdapter {

	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * 车辆提醒
	 */
	private List<HashMap<String, Object>> dataList;

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.car_reminder_list_item, null);
			holder.reminderEventId = (TextView) convertView
					.findViewById(R.id.reminder_event_id_tv);
			holder.content = (TextView) convertView
					.findViewById(R.id.content_tv);
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			// The name's original colors are saved once per inflated row so that a recycled row
			// tinted blue can be set back.
			holder.defaultNameColors = holder.name.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.reminderEventId.setText((String) getItem(position).get(
				"reminderEventId"));

		String content = (String) getItem(position).get("content");
		// Empty text and the literal "null" both show as blank; content must not be null.
		if (content.isEmpty() || content.equals("null")) {
			holder.content.setText("");
		} else {
			holder.content.setText(content);
		}

		String name = (String) getItem(position).get("name");
		if (name.isEmpty() || name.equals("null")) {
			holder.name.setText("");
		} else {
			holder.name.setText(name);
			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
			// With no stored userId the default is "0", so only rows whose userId is "0" match.
			// Every row must carry a userId, since equals is called on it.
			String userId = sharedPreferences.getString("userId", "0");
			String userIdTemp = (String) getItem(position).get("userId");
			if (userIdTemp.equals(userId)) {
				// 设置文字颜色
				holder.name.setTextColor(Color.parseColor("#1785fd"));
			} else {
				// 复用的视图恢复默认颜色
				holder.name.setTextColor(holder.defaultNameColors);
			}
		}

		return convertView;
	}

	public CarReminderListViewAdapter(Context context,
			List<HashMap<String, Object>> dataList) {
		mContext = context;
		this.dataList = dataList;
	}

	/**
	 * 内部类
	 */
	final class ViewHolder {
		TextView reminderEventId;
		TextView content;
		TextView name;
		ColorStateList defaultNameColors;
	}

	/**
	 * 添加车辆提醒到数据源内
	 */
	public void addItem(String reminderEventId, String content, String userId,
			String name) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("reminderEventId", reminderEventId);
		map.put("content", content);
		map.put("userId", userId);
		map.put("name", name);
		dataList.add(map);
	}

	/**
	 * 清空列表
	 */
	public void cleanList() {
		int count = dataList.size();
		if (count > 0) {
			// Removing everything the list contains from itself empties it.
			dataList.removeAll(dataList);
		}
	}
}
