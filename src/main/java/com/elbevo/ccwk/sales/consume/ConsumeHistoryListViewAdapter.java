/*
 * Shows consumption records as rows of consume_history_list_item with date, amount, content and
 * mileage. addItem stores the four strings in a map and appends it to the caller's list, so the
 * caller must call notifyDataSetChanged afterwards. Rows are recycled through a ViewHolder kept in
 * each row's tag.
 */
package com.elbevo.ccwk.sales.consume;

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
 * 消费记录列表：日期、金额、消费内容和里程
 */
public class ConsumeHistoryListViewAdapter extends BaseAdapter {
	/**
	 * Child views of one row, looked up once at inflation and reused when the row is recycled.
	 */
	final class ViewHolder {
		TextView dateTextView;
		TextView amountTextView;
		TextView contentTextView;
		TextView mileageTextView;
	}

	private Context mContext;
	private List<HashMap<String, Object>> dataList;

	public ConsumeHistoryListViewAdapter(Context context, List<HashMap<String, Object>> list) {
		mContext = context;
		dataList = list;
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
		// The id is the position, so it shifts as items are added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.consume_history_list_item, null);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.consume_date_tv);
			holder.amountTextView = (TextView) convertView.findViewById(R.id.consume_amount_tv);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.consume_content_tv);
			holder.mileageTextView = (TextView) convertView.findViewById(R.id.mileage_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.dateTextView.setText((String) getItem(position).get("date"));
		// The amount gets a yuan suffix, e.g. "120" shows as "120元".
		holder.amountTextView.setText((String) getItem(position).get("amount") + "元");
		holder.contentTextView.setText((String) getItem(position).get("content"));
		// Mileage is shown as stored, with no unit added.
		holder.mileageTextView.setText((String) getItem(position).get("mileage"));
		return convertView;
	}

	// 添加列表项
	public void addItem(String date, String amount, String content, String mileage) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("date", date);
		map.put("amount", amount);
		map.put("content", content);
		map.put("mileage", mileage);
		dataList.add(map);
	}
}
