/*
 * Binds a list of WeChat fan rows, each a map keyed by wxOpenId, nickName, headImgUrl and
 * dateAccess, into recycled list item views. getView reuses inflated rows through a ViewHolder
 * stored in the view tag. It falls back to a default label or picture for a blank nickname or
 * avatar, and shows how many whole hours remain of a 48-hour window since the fan's last access.
 * addItem and cleanList change the shared backing list in place.
 */
package com.elbevo.ccwk.sales.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.loopj.android.image.SmartImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 把List<HashMap<String, Object>> dataList数据放到单项ViewItem界面上
 * 也就是在listView中绑定数据到列表中
 */
public class WxFanUserListViewAdapter extends BaseAdapter {
	
	/**
	 * Backing list shared with the caller; getCount, getItem and getView read it by position, and
	 * addItem and cleanList modify this same list object.
	 */
	private List<HashMap<String, Object>> dataList;
	private Context mContext;

	public WxFanUserListViewAdapter(Context context,List<HashMap<String, Object>> list) {
		this.mContext = context;
		this.dataList = list;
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
		// The row id is just its position, so a row's id changes when rows are added or removed
		// ahead of it.
		return position;
	}

	/**
	 * 列表项控件容器
	 */
	final class ViewHolder {
		/** 微信用户OpenID*/
		TextView wxOpenIdTextView;
		/** 微信用户头像*/
		SmartImageView headImgUrlImageView;
		/** 车主昵称 */
		TextView nicknameTextView;
		/** 访问时间*/
		TextView dateAccessTextView;
		
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		/** 绑定布局文件 **/
		if (view == null) {
			// Only a fresh row inflates the layout and looks up its four child views; the holder
			// kept in the tag lets recycled rows skip findViewById.
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.wx_fan_list_item, null);
			holder.wxOpenIdTextView = (TextView) view.findViewById(R.id.wx_openid_tv);
			holder.headImgUrlImageView = (SmartImageView) view.findViewById(R.id.head_img_url_iv);
			holder.nicknameTextView = (TextView) view.findViewById(R.id.nickname_tv);
			holder.dateAccessTextView = (TextView)view.findViewById(R.id.date_access_tv);
			view.setTag(holder); 
		} else {
			holder = (ViewHolder) view.getTag();
		}

		/**微信用户OpenID*/
		holder.wxOpenIdTextView.setText((String) dataList.get(position).get("wxOpenId"));
		
		String nickName = (String) dataList.get(position).get("nickName");
		String headImgUrl = (String) dataList.get(position).get("headImgUrl");
		String dateAccess = (String) dataList.get(position).get("dateAccess");
		
		if(nickName!=null && !nickName.isEmpty() && !nickName.equals("")){
			holder.nicknameTextView.setText(nickName);
		}else{
			holder.nicknameTextView.setText("车主");
		}
		
		// The literal string "null" is treated like a missing URL, so the default picture is shown
		// instead.
		if (headImgUrl!=null &&!headImgUrl.isEmpty() && !headImgUrl.equals("null")) {
			holder.headImgUrlImageView.setImageUrl(headImgUrl);
		} else {
			holder.headImgUrlImageView.setImageResource(R.drawable.default_user_picture);
		}

		//计算距访问时间48小时内剩余的小时数
		holder.dateAccessTextView.setVisibility(View.GONE); //复用的行不留上一行的时间
		// Without an access date the time label stays hidden by the reset above.
		if(dateAccess!=null){
			// The current time is formatted and parsed back with the same pattern, so both dates
			// are compared at whole-second precision; a dateAccess in any other format throws, the
			// exception is swallowed, and the label stays hidden.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateNow = df.format(new Date());
			try {
				Date nowDate = df.parse(dateNow);
				Date accessDate = df.parse(dateAccess);
				// Integer division truncates to whole hours elapsed. For example, an access at
				// 10:30 yesterday seen at 12:10 today is 25h40m, so hours = 25 and hoursLeft = 48 - 25
				// - 1 = 22. The -1 rounds the true 22h20m remaining down.
				long hours = (nowDate.getTime() - accessDate.getTime()) / (60 * 60 * 1000);
				long hoursLeft = 48 - hours - 1;
				
				// The label shows only while at least one hour remains, that is, when at most 46
				// whole hours have elapsed; at 47h10m elapsed, hours = 47 and hoursLeft = 0, so it
				// is hidden.
				if(hoursLeft >= 1){
					holder.dateAccessTextView.setVisibility(View.VISIBLE);
					holder.dateAccessTextView.setText(hoursLeft + "h");
				}else{
					holder.dateAccessTextView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}
	
	/** 增加一个ITEM **/  
    public void addItem(String wxOpenId, String nickName, String headImgUrl, String dateAccess) {  
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("wxOpenId", wxOpenId);
		map.put("nickName", nickName);
		map.put("headImgUrl", headImgUrl);
		map.put("dateAccess", dateAccess);
		dataList.add(map);  
    }  
  
    /** 清空List列表 **/  
    public void cleanList() {  
        int size = dataList.size();  
        if (size > 0) {  
            dataList.removeAll(dataList);  
        }  
    }  
}
