/*
 * A plain EditText subclass that adds only the two-argument constructor used when inflating from
 * layout XML.
 */
package com.elbevo.ccwk.sortlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 列表的过滤/搜索输入框
 */
public class FilterEditText extends EditText {

	public FilterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
