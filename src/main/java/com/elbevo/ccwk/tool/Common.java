package com.elbevo.ccwk.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 公共方法
 */
public class Common {

	/**
	 * 是否已登录：登录后保存了商户、用户和access_token
	 */
	public static boolean checkIsLogined(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		return !sharedPreferences.getString("accessToken", "").isEmpty()
				&& !sharedPreferences.getString("storeId", "").isEmpty()
				&& !sharedPreferences.getString("userId", "").isEmpty();
	}

	/**
	 * 显示服务器返回的错误信息
	 */
	public static void showError(JSONObject result, Context context) {
		Toast.makeText(context, result.optString("error", "操作失败"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 去掉HTML标签
	 */
	public static String delHTMLTag(String htmlStr) {
		return htmlStr.replaceAll("<[^>]*>", "").trim();
	}
}
