/*
 * Shows record item types as one name per row of car_record_type_list_item. addItem appends a name
 * together with a key that getView never shows, for callers reading getItem. It changes the
 * constructor's list in place, so the caller refreshes the view.
 */
package com.elbevo.ccwk.sales.car;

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
 * 车辆记录的项目类型列表
 */
public class CarRecordTypeListViewAdapter extends BaseAdapter {

	private Context mContext;

	private List<HashMap<String, Object>> dataList;

	public CarRecordTypeListViewAdapter(Context context, List<HashMap<String, Object>> dataList) {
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
		if (convertView == null) {
			// A recycled row is reused, but with no holder the text view is looked up again on
			// every call.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.car_record_type_list_item, null);
		}
		((TextView) convertView.findViewById(R.id.name_tv)).setText((String) getItem(position).get("name"));
		return convertView;
	}

	// 添加项目类型
	public void addItem(String name, String key) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("key", key);
		dataList.add(map);
	}
}
