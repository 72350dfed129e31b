/*
 * Shows a–z as A–Z by character replacement, while the stored text keeps its case. All other
 * characters pass through unchanged.
 */
package com.elbevo.ccwk.tool;

import android.text.method.ReplacementTransformationMethod;

/**
 * 输入框显示为大写（车牌号、发动机号），输入的内容本身不变
 */
public class ToUpperCase extends ReplacementTransformationMethod {

	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
