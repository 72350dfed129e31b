package com.elbevo.ccwk.sales.vipuser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.loopj.android.image.SmartImageView;

import java.util.HashMap;
import java.util.List;

/**
 * 门店员工列表：头像、姓名和用户名
 */
public class UserListViewAdapter extends BaseAdapter {
	final class ViewHolder {
		SmartImageView userImageView;
		TextView nameTextView;
		TextView userNameTextView;
	}

	private Context mContext;
	private List<HashMap<String, Object>> dataList;

	public UserListViewAdapter(Context context, List<HashMap<String, Object>> userList) {
		mContext = context;
		dataList = userList;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_list_item, null);
			holder.userImageView = (SmartImageView) convertView.findViewById(R.id.user_head_iv);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.name_tv);
			holder.userNameTextView = (TextView) convertView.findViewById(R.id.username_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String picture = (String) getItem(position).get("picture");
		if (!picture.isEmpty() && !picture.equals("null")) {
			holder.userImageView.setImageUrl(picture);
		} else {
			holder.userImageView.setImageResource(R.drawable.default_user_picture);
		}
		holder.nameTextView.setText((String) getItem(position).get("name"));
		holder.userNameTextView.setText((String) getItem(position).get("userName"));
		return convertView;
	}

	// 添加列表项
	public void addItem(String userId, String userName, String name, String picture) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", userId);
		map.put("userName", userName);
		map.put("name", name);
		map.put("picture", picture);
		dataList.add(map);
	}
}
