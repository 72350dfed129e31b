/*
 * Builds a full-width popup from chat_dialog with two option rows, which share the caller's click
 * listener, and a cancel row that dismisses it. It slides in with the AnimBottom style over a
 * translucent black background. A touch released above pop_layout also dismisses it.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elbevo.ccwk.sales.R;

/**
 * 选择聊天界面dialog
 */

public class SelectChatWindow extends PopupWindow {

	private View mMenuView;
	private View wxUserInfo;
	private View chatHistoryView;
	private View cancelView;
	public SelectChatWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.chat_dialog, null);

		wxUserInfo = mMenuView.findViewById(R.id.wx_user_info_layout);
	
		chatHistoryView = mMenuView.findViewById(R.id.chat_history_layout);

		cancelView = mMenuView.findViewById(R.id.cancel_layout);
		
		//取消按钮
		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//销毁弹出框
				dismiss();
			}
		});

		//设置按钮监听
		
		wxUserInfo.setOnClickListener(itemsOnClick);
		// Both rows get one listener, so the caller must tell them apart by the clicked view.
		chatHistoryView.setOnClickListener(itemsOnClick);
		
		//设置SelectChatWindow的View
		this.setContentView(mMenuView);
		//设置SelectChatWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		//设置SelectChatWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置SelectChatWindow弹出窗体可点击
		this.setFocusable(true);
		//设置SelectChatWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		//实例化一个ColorDrawable颜色为半透明黑色
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		//设置SelectChatWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		//mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Taps released above the top edge of pop_layout close the popup; e.g. with the
				// top at 800, releasing at y 300 dismisses and at 900 does not.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch is consumed here, so touches on the dimmed area never reach the
				// views behind.
				return true;
			}
		});

	}

}
