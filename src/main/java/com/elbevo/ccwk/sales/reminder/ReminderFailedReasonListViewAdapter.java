package com.elbevo.ccwk.sales.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

/**
 * 提醒失败原因列表适配器
 */
public class ReminderFailedReasonListViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap<String, Object>> dataList;

	public ReminderFailedReasonListViewAdapter(Context context, List<HashMap<String, Object>> dataList) {
		mContext = context;
		this.dataList = dataList;
	}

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
		TextView reasonTextView;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.reminder_failed_reason_list_item, null);
		}
		reasonTextView = (TextView) convertView.findViewById(R.id.reason_tv);
		reasonTextView.setText((String) getItem(position).get("reason"));
		return convertView;
	}

	public void addItem(String reason, String isOther) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("reason", reason);
		map.put("isOther", isOther);
		dataList.add(map);
	}

	public void cleanList() {
		if (dataList.size() > 0) {
			dataList.removeAll(dataList);
		}
	}
}
