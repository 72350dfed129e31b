/*
 * Backs a list of reminder events in which each row is a HashMap whose keys addItem writes and
 * getView reads, so both must use the same names. The adapter keeps a reference to the caller's
 * list, so addItem and cleanList change that same list. Neither method notifies the view, so the
 * caller must call notifyDataSetChanged afterwards. Rows are recycled through a ViewHolder stored
 * in each view's tag.
 */
package com.elbevo.ccwk.sales.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;

import java.util.HashMap;
import java.util.List;

public class ReminderEventListViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap<String, Object>> dataList;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.reminder_event_list_item, null);
			holder.reminderEventIdTextView = (TextView) convertView.findViewById(R.id.reminder_event_id_tv);
			holder.reminderTypeNameTextView = (TextView) convertView.findViewById(R.id.reminder_type_name_tv);
			holder.dateRemindTextView = (TextView) convertView.findViewById(R.id.date_remind_tv);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.name_tv);
			holder.carLicenseTextView = (TextView) convertView.findViewById(R.id.car_license_tv);

			holder.newImageView = (ImageView) convertView.findViewById(R.id.new_iv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.reminderEventIdTextView.setText((String) getItem(position).get("reminderEventId"));
		holder.reminderTypeNameTextView.setText((String) getItem(position).get("reminderTypeName"));
		holder.dateRemindTextView.setText((String) getItem(position).get("dateRemind"));
		holder.nameTextView.setText((String) getItem(position).get("name"));
		holder.carLicenseTextView.setText((String) getItem(position).get("carLicense"));

		// isTodayAdded must be non-null. Only "1" shows the new-item badge, and the else branch
		// hides it so a recycled row does not keep a badge from an earlier item.
		if (((String) getItem(position).get("isTodayAdded")).equals("1")) {
			holder.newImageView.setVisibility(View.VISIBLE);
		} else {
			holder.newImageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	public ReminderEventListViewAdapter(Context context, List<HashMap<String, Object>> dataList) {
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

		// The position serves as the id, so ids do not stay stable when the list changes.
		return position;
	}

	public void addItem(String reminderEventId, String reminderTypeName, String dateRemind, String name,
			String carLicense, String isTodayAdded) {
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("reminderEventId", reminderEventId);
		map.put("reminderTypeName", reminderTypeName);
		map.put("dateRemind", dateRemind);
		map.put("name", name);
		map.put("carLicense", carLicense);
		map.put("isTodayAdded", isTodayAdded);

		dataList.add(map);
	}

	/**
	 * Empties the shared list in place, so the caller's reference sees it empty too.
	 */
	public void cleanList() {
		int size = dataList.size();
		if (size > 0) {
			dataList.removeAll(dataList);
		}
	}

	/**
	 * Caches one row's views so that recycled rows skip the findViewById lookups.
	 */
	final class ViewHolder {
		TextView reminderEventIdTextView;
		TextView reminderTypeNameTextView;
		TextView dateRemindTextView;
		TextView nameTextView;
		TextView carLicenseTextView;

		ImageView newImageView;

	}

}
