/*
 * Binds recharge-history rows to list item views. Each row is a HashMap with the keys dateAdded,
 * status, money, gift and comment; addItem builds it and appends it to the list passed to the
 * constructor. The adapter keeps that list by reference, so callers must call notifyDataSetChanged
 * after adding rows. getView inflates the item layout only for new views and caches the text views
 * in a ViewHolder stored as the view's tag.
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

public class RechargeHistoryListViewAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * This is the list object the caller supplied, so additions made here and by the caller are
	 * seen by both.
	 */
	private List<HashMap<String, Object>> dataList;

	final class ViewHolder {
		TextView moneyTextView;
		TextView giftTextView;
		TextView dateAddedTextView;
		TextView commentTextView;
		TextView statusTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		// The layout is inflated and its five text views looked up only when no view is offered
		// for reuse; a reused view gets its holder back from its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recharge_history_list_item, null);

			viewHolder.moneyTextView = (TextView) convertView.findViewById(R.id.recharge_history_item_money_tv);
			viewHolder.giftTextView = (TextView) convertView.findViewById(R.id.recharge_history_item_gift_tv);
			viewHolder.dateAddedTextView = (TextView) convertView.findViewById(R.id.recharge_history_item_date_added_tv);
			viewHolder.commentTextView = (TextView) convertView.findViewById(R.id.recharge_history_item_comment_tv);
			viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.recharge_history_item_status_tv);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.dateAddedTextView.setText((String) getItem(position).get("dateAdded"));
		
		String status = (String) getItem(position).get("status");
		// Status "1" and "0" each map to a fixed label; any other value leaves the view's text as
		// it was.
		if(status.equals("1")){
			viewHolder.statusTextView.setText("充值成功");
		}
		if(status.equals("0")){
			viewHolder.statusTextView.setText("充值撤销");
		}
		String comment = (String) getItem(position).get("comment");
		// An empty comment is shown as placeholder text instead of a blank field.
		if(comment.isEmpty() || comment.equals("")){
			viewHolder.commentTextView.setText("未填写");
		} else {
			viewHolder.commentTextView.setText(comment);
		}
		// Money and gift strings are shown unparsed, with the yuan suffix appended.
		viewHolder.moneyTextView.setText((String) getItem(position).get("money") + "元");
		viewHolder.giftTextView.setText((String) getItem(position).get("gift") + "元");

		return convertView;
	}

	public RechargeHistoryListViewAdapter(Context context, List<HashMap<String, Object>> data) {
		mContext = context;
		dataList = data;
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
		// The position doubles as the id, so an id follows the row's index, not its data.
		return position;
	}

	public void addItem(String dateAdded, String status, String money, String gift, String comment) {
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("dateAdded", dateAdded);
		dataMap.put("status", status);
		dataMap.put("money", money);
		dataMap.put("gift", gift);
		dataMap.put("comment", comment);
		dataList.add(dataMap);
	}

	public void cleanList() {
		int size = dataList.size();
		if (size > 0) {
			// Removing the list from itself empties it in place, so the list shared with the
			// caller stays the same object; the view is not notified here.
			dataList.removeAll(dataList);
		}
	}

}
