/*
 * Backs the member search list: each row is a HashMap that addItem builds under fixed string keys,
 * and getView reads those same keys to fill a recycled row. The adapter keeps the caller's list
 * object itself, so addItem and cleanList change the list the caller also reads. Callers then call
 * notifyDataSetChanged so the ListView picks up the change.
 */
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

public class VipUserListViewAdapter extends BaseAdapter{
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated; the
	 * holder is stored as the row's tag and read back when the row is reused.
	 */
	final class ViewHolder{
		TextView vipUserId;
		SmartImageView userImageView;
		TextView vipUserName;
		TextView vipUserMobile;
		TextView salesMan;//专属营销员
		TextView subStore;//专属服务店
	}
	private Context mContext;

	private List<HashMap<String,Object>> dataList;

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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView==null){
			holder = new ViewHolder();
			//获得布局文件
			convertView=LayoutInflater.from(mContext).inflate(R.layout.vip_user_list_item, null);
			//下面是查找布局文件里的ID值
			holder.vipUserId = (TextView) convertView.findViewById(R.id.vip_user_id_tv);
			holder.vipUserName = (TextView) convertView.findViewById(R.id.name_tv);
			holder.vipUserMobile = (TextView) convertView.findViewById(R.id.mobile_tv);
			holder.userImageView= (SmartImageView) convertView.findViewById(R.id.vip_user_head_iv);
			holder.salesMan = (TextView) convertView.findViewById(R.id.salesman_tv);
			holder.subStore = (TextView) convertView.findViewById(R.id.substore_tv);
			convertView.setTag(holder);
		}else{
			holder	=  (ViewHolder) convertView.getTag();
		}
		
		//设置会员Id号
		holder.vipUserId.setText((String) this.getItem(position).get("vipUserId"));
		//异步加载头像
		String headImgUrl = (String) this.getItem(position).get("headImgUrl");
		// Recycled rows keep their last image, so the blank case must reset to the default
		// picture; an empty value or the literal text "null" counts as no picture.
		if(!headImgUrl.isEmpty()&&!headImgUrl.equals("null")&&!headImgUrl.equals("")){
			holder.userImageView.setImageUrl(headImgUrl);
		}else{
			holder.userImageView.setImageResource(R.drawable.default_user_picture);
		}
		//设置用户名
		String name = (String) this.getItem(position).get("vipUserName");
		if(!name.isEmpty()&&!name.equals("null")&&!name.equals("")){
			holder.vipUserName.setText(name);
		}else{
			// Cleared explicitly so a reused row does not keep the previous member's name.
			holder.vipUserName.setText("");
		}
		//设置用户手机号
		holder.vipUserMobile.setText((String) this.getItem(position).get("vipUserMobile"));

		String salesMan = (String) this.getItem(position).get("salesMan");
		// Salesman and store lines are hidden when their value is empty or "null"; visibility is
		// set in both branches because the row may be reused from one where it was the other way.
		if(!salesMan.isEmpty()&&!salesMan.equals("null")&&!salesMan.equals("")){
			holder.salesMan.setVisibility(TextView.VISIBLE);
			holder.salesMan.setText(salesMan);
		}else{
			holder.salesMan.setVisibility(TextView.GONE);
		}
		String subStore = (String) this.getItem(position).get("subStore");
		if(!subStore.isEmpty()&&!subStore.equals("null")&&!subStore.equals("")){
			holder.subStore.setVisibility(TextView.VISIBLE);
			holder.subStore.setText(subStore);
		}else{
			holder.subStore.setVisibility(TextView.GONE);
		}
		return convertView;
	}
	public VipUserListViewAdapter(Context context,List<HashMap<String,Object>> vipUserList){
		mContext = context;
		dataList = vipUserList;
	}
	//添加列表项
	public void addItem(String vipUserId,String vipUserName,String headImgUrl,String vipUserMobile,String salesMan,String subStore){
		HashMap<String,Object>map = new HashMap<String,Object>();
		map.put("vipUserId", vipUserId);
		map.put("vipUserName", vipUserName);
		map.put("headImgUrl", headImgUrl);
		map.put("vipUserMobile", vipUserMobile);
		map.put("salesMan", salesMan);
		map.put("subStore", subStore);
		dataList.add(map);
	}
	//清空列表项
	public void cleanList(){
		int listSize = dataList.size();
		if(listSize>0){
			// Removing every element of the list from itself empties it; callers then call
			// notifyDataSetChanged so the view drops the old rows.
			dataList.removeAll(dataList);
		}
	}

}
