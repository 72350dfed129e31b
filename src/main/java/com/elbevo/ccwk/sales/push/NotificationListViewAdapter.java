/*
 * Binds a list of Notification records to list rows built from notification_list_item. Each row
 * shows the type, title, content and date. The constructor keeps the caller's list object itself,
 * so cleanList empties that same list for the caller too.
 */
package com.elbevo.ccwk.sales.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.db.Notification;

import java.util.ArrayList;

public class NotificationListViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Notification> dataList;

	@SuppressWarnings("static-access")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Views are inflated and looked up only for a new row. Recycled rows reuse the ViewHolder
		// stored in the view's tag, which skips the findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.notification_list_item, null);
			holder.notificationIdTextView = (TextView) convertView
					.findViewById(R.id.notification_id_tv);
			holder.notificationTypeTextView = (TextView) convertView
					.findViewById(R.id.notification_type_tv);
			holder.notificationTitleTextView = (TextView) convertView
					.findViewById(R.id.notification_title_tv);
			holder.notificationContentTextView = (TextView) convertView
					.findViewById(R.id.notification_content_tv);
			holder.notificationTimeTextView = (TextView) convertView
					.findViewById(R.id.notification_date_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		// Every field is rewritten on each call, so a recycled row never keeps the text of an
		// earlier position.
		holder.notificationTypeTextView.setText(getItem(position).getType());
		holder.notificationTitleTextView.setText(getItem(position).getTitle());
		holder.notificationContentTextView.setText(getItem(position).getContent());
		holder.notificationTimeTextView.setText(getItem(position).getDateAdded());

		return convertView;
	}

	public NotificationListViewAdapter(Context c,
			ArrayList<Notification> notificationList) {
		super();
		mContext = c;
		dataList = notificationList;
	}

	final class ViewHolder {
		TextView notificationIdTextView;
		TextView notificationTypeTextView;
		TextView notificationTitleTextView;
		TextView notificationContentTextView;
		TextView notificationTimeTextView;
	}

	public int getCount() {
		return dataList.size();
	}

	/**
	 * Positions outside 0 to size minus 1 make the underlying ArrayList throw.
	 */
	public Notification getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		// The ID is just the position, so it changes whenever items move or the list is cleared.
		return position;
	}
	
	/**
	 * 清空dataList列表
	 */
	public void cleanList()
	{
		// Removing the list's own elements from itself leaves it empty. The adapter does not
		// notify the view here.
		if (dataList.size() > 0) {
			dataList.removeAll(dataList);
		}
	}
}
