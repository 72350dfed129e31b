/*
 * Shows car consumption history rows in a list, where each row is a map of strings under the keys
 * consumeHistoryId, content and dateConsumed. The adapter keeps the list it is given rather than a
 * copy, so addItem and cleanList change the caller's list. Neither method notifies the attached
 * view, so the caller has to refresh it after changing the data.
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

public class CarConsumeHistoryListViewAdapter extends BaseAdapter {

	private Context mContext;	
	/**
	 * Shared with the constructor's caller, and read on every getView call.
	 */
	private List<HashMap<String, Object>> dataList;

	public CarConsumeHistoryListViewAdapter(Context context, List<HashMap<String, Object>> list ){
		mContext = context;
		dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public HashMap<String,Object> getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A fresh row is inflated and its three text views are cached in a ViewHolder tag. A
		// recycled row reuses that tag and skips the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.car_consume_history_list_item, null);
			holder.consumeHistoryId = (TextView) convertView
					.findViewById(R.id.consume_history_id_tv);
			holder.content = (TextView) convertView
					.findViewById(R.id.content_tv);
			holder.dateConsumed = (TextView) convertView
					.findViewById(R.id.date_consumed_tv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// set the data to be displayed
		holder.consumeHistoryId.setText((String) getItem(position).get("consumeHistoryId"));
		
		String content = (String) getItem(position).get("content");
		// Both an empty value and the literal text "null" show as a blank field. For example, a
		// stored "null" displays as "".
		if ((!content.isEmpty()) && (!content.equals("null"))) {
			holder.content.setText(content);
		} else {
			holder.content.setText("");
		}
		
		String dateConsumed = (String) getItem(position).get("dateConsumed");
		if ((!dateConsumed.isEmpty()) && (!dateConsumed.equals("null"))) {
			holder.dateConsumed.setText(dateConsumed);
		} else {
			holder.dateConsumed.setText("");
		}
		return convertView;
	}	
	
	final class ViewHolder {
		TextView consumeHistoryId;
		TextView content;
		TextView dateConsumed;
	}
	
	public void addItem(String consumeHistoryId, String content, String dateConsumed) {
		HashMap<String,Object> map = new HashMap<String,Object>();
		
		map.put("consumeHistoryId", consumeHistoryId);
		map.put("content", content);
		map.put("dateConsumed", dateConsumed);
		
		dataList.add(map);		
	}
	
	// clean all items in adapter
	public void cleanList() {
		int length = dataList.size();
		if (length > 0) {
			// Removing every element of the list from itself empties it in place.
			dataList.removeAll(dataList);
		}
	}
}
