/*
 * Adapts a caller-supplied list of maps to a grid of square thumbnail images, each map holding an
 * image address under the "url" key. The list is kept by reference, so deleteItem, removeAll and
 * addPicture change the caller's list, and the grid redraws only after notifyDataSetChanged is
 * called.
 */
package com.elbevo.ccwk.sales.car;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.loopj.android.image.SmartImageView;

import java.util.HashMap;
import java.util.List;

public class PictureGridViewAdapter extends BaseAdapter {
	
	private Context context;
	private List<HashMap<String, Object>> carPictureList;
	private int height;
	
	public PictureGridViewAdapter(Context context, List<HashMap<String, Object>> carPictureList, int height) {
		this.context = context;
		this.carPictureList = carPictureList;
		this.height = height;
	}
	
	public int getCount() {
		return carPictureList.size();
	}

	/**
	 * Returns the position itself rather than the map at that position.
	 */
	public Object getItem(int item) {
		return item;
	}

	public long getItemId(int id) {
		return id;
	}
	
	//移除指定的项目
	public void deleteItem(int position){
		carPictureList.remove(position);
	}
	//移除所有
	 public void removeAll(){
		 carPictureList.clear();
	 }	

	/**
	 * 创建视图
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	 public View getView(int position, View convertView, ViewGroup parent) {
		 
		 SmartImageView smartImageView;
		 
		 // New cells are squares of height by height that crop to fill, while recycled cells are
		 // reused and only get a new image address.
		 if(convertView == null) {
			 smartImageView = new SmartImageView(context);
			 smartImageView.setLayoutParams(new AbsListView.LayoutParams(height, height));
			 smartImageView.setAdjustViewBounds(false);
			 smartImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		 } else {
			 smartImageView = (SmartImageView) convertView;
		 }
		 // A fixed thumbnail query suffix is appended to the stored address.
		 smartImageView.setImageUrl((String) carPictureList.get(position).get("url") + "?imageMogr/v2/thumbnail/100x100");
		 return smartImageView;
	}
	 
	 /**
	  * 增加图片对象
	  * @param picturePath
	  */
	 public void addPicture(String picturePath) {
		  HashMap<String, Object> map = new HashMap<String, Object>();
		  map.put("url", picturePath);
		  carPictureList.add(map);
	 }
}
