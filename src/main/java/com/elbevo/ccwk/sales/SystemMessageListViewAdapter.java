/*
 * Binds each message map, in a list shared with its owner, to a row, and passes row taps back out
 * through two listener interfaces set after construction. getView reuses rows through a ViewHolder
 * stored as the view's tag. It then fills the texts, colors the read marker, wires the marker's
 * click only for unread items, and shows the chat view only when the item has a usable wxOpenId.
 * addItem stores maps under fixed keys that getView reads back.
 */
package com.elbevo.ccwk.sales;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.tool.Common;

import java.util.HashMap;
import java.util.List;

public class SystemMessageListViewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept by reference, so the activity sees every add, clear and isRead change made here.
	 */
	private List<HashMap<String, Object>> dataList;
	private OnMarkReadClickListener markReadClickListener;
	private OnChatClickListener chatClickListener;

	public SystemMessageListViewAdapter(Context context,
			List<HashMap<String, Object>> dataList) {
		this.context = context;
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
		// The position doubles as the id, so ids change after cleanList and a reload.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// A null convertView means there is no row to reuse, so the layout is inflated once and
		// its views are cached in the holder tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.system_message_list_item, null);
			holder.systemMessageIdTextView = (TextView) convertView
					.findViewById(R.id.system_message_id_tv);
			holder.isReadTextView = (TextView) convertView
					.findViewById(R.id.is_read_tv);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.title_tv);
			holder.contentTextView = (TextView) convertView
					.findViewById(R.id.content_tv);
			holder.dateAddedTextView = (TextView) convertView
					.findViewById(R.id.date_added_tv);
			holder.chatLayoutView = convertView
					.findViewById(R.id.chat_iv);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String systemMessageId = (String) dataList.get(position).get(
				"systemMessageId");
		holder.systemMessageIdTextView.setText(systemMessageId);

		holder.titleTextView.setText((String) dataList.get(position).get(
				"title"));

		// Content passes through Common.delHTMLTag before display; the stored map keeps the raw
		// text.
		holder.contentTextView.setText(Common
				.delHTMLTag((String) dataList.get(position).get("content")));

		String dateAdded = (String) dataList.get(position).get("dateAdded");
		// Only the text before the first space is shown, for example "day time" gives "day".
		holder.dateAddedTextView.setText(dateAdded.split(" ")[0]);

		// 复用的行先清掉上一条消息的监听和状态
		holder.isReadTextView.setOnClickListener(null);
		holder.isReadTextView.setEnabled(true);
		// isRead is compared as the string "1"; any other value, including "0", counts as unread.
		if (((String) dataList.get(position).get("isRead")).equals("1")) {
			holder.isReadTextView.setTextColor(context.getResources().getColor(
					R.color.is_read_pressed_color));
		} else {
			holder.isReadTextView.setTextColor(context.getResources().getColor(
					R.color.is_read_unpressed_color));

			holder.isReadTextView.setOnClickListener(new View.OnClickListener() {// 点击标记为已读

						public void onClick(View v) {
							if (markReadClickListener != null) {
								markReadClickListener
										.onMarkReadClick(systemMessageId);
								// The map is updated at once, so a later redraw of this row shows
								// it as read without waiting for the server reply.
								dataList.get(position).put("isRead", "1");
								holder.isReadTextView
										.setTextColor(context.getResources()
												.getColor(
														R.color.is_read_pressed_color));
								// Disabling stops a second tap from posting the same id again
								// before the row is rebound.
								holder.isReadTextView.setEnabled(false);
							}
						}
					});
		}

		final String wxOpenId =  (String) dataList.get(position).get(
				"wxOpenId");

		// Besides empty, the text "null" is treated as no id, since org.json's getString returns
		// that for a JSON null.
		if(wxOpenId.isEmpty() || wxOpenId.equals("") || wxOpenId.equals("null")){
			holder.chatLayoutView.setVisibility(View.GONE);
		}else {
			holder.chatLayoutView.setVisibility(View.VISIBLE);
			holder.chatLayoutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (chatClickListener != null) {
						chatClickListener.onChatClick(wxOpenId);
					}

				}
			});
		}

		return convertView;
	}

	public void addItem(String systemMessageId, String title, String content,
			String isRead, String dateAdded, String type, String refId,
			String wxOpenId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// These keys must match the ones getView reads; type and refId are stored but getView
		// never shows them.
		map.put("systemMessageId", systemMessageId);
		map.put("title", title);
		map.put("isRead", isRead);
		map.put("content", content);
		map.put("dateAdded", dateAdded);
		map.put("type", type);
		map.put("refId", refId);
		map.put("wxOpenId", wxOpenId);

		dataList.add(map);

	}

	/**
	 * Called before reloading page 1; the caller still has to notify the adapter.
	 */
	public void cleanList() {
		if (dataList.size() > 0) {
			dataList.removeAll(dataList);
		}

	}

	final class ViewHolder {

		TextView systemMessageIdTextView;
		TextView isReadTextView;
		TextView titleTextView;
		TextView contentTextView;
		TextView dateAddedTextView;
		View chatLayoutView;
	}

	public interface OnMarkReadClickListener {
		public void onMarkReadClick(String systemMessageId);
	}

	/**
	 * Without this listener, the marker tap does nothing, not even the local read update.
	 */
	public void setOnMarkReadClickListener(OnMarkReadClickListener listener) {
		markReadClickListener = listener;
	}

	public interface OnChatClickListener {
		public void onChatClick(String wxOpenId);
	}

	public void setOnChatClickListener(OnChatClickListener listener) {
		chatClickListener = listener;
	}

}
