/*
 * Wraps a full-width popup with album and camera entries and a cancel button. Both entries go to
 * the caller's listener, which tells them apart by view id and must call dismiss() itself; cancel
 * just closes the popup.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elbevo.ccwk.sales.R;

/**
 * 底部弹出的选择窗口：从相册选择、拍照、取消
 */
public class SelectPicPopupWindow {

	private PopupWindow popupWindow;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		View menuView = LayoutInflater.from(context).inflate(R.layout.select_pic_popup, null);
		menuView.findViewById(R.id.photo_layout).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.camera_layout).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// Focusable lets the popup take touch and key focus, and with a background set, a touch
		// outside it closes the popup. The background colour is translucent black.
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
