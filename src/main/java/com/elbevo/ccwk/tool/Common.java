/*
 * Static helpers shared by screens. They check login state in the ccwk preferences, toast a server
 * error, strip HTML tags, and post a status-bar notification that opens a chosen screen with
 * extras.
 */
package com.elbevo.ccwk.tool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;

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
		// A missing key reads as empty, so if any one of the three values is cleared, the user
		// counts as logged out.
		return !sharedPreferences.getString("accessToken", "").isEmpty()
				&& !sharedPreferences.getString("storeId", "").isEmpty()
				&& !sharedPreferences.getString("userId", "").isEmpty();
	}

	/**
	 * 显示服务器返回的错误信息
	 */
	public static void showError(JSONObject result, Context context) {
		// Falls back to the default text when result has no error key.
		Toast.makeText(context, result.optString("error", "操作失败"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 去掉HTML标签
	 */
	public static String delHTMLTag(String htmlStr) {
		// Removes everything from < to the next >. Entities such as &amp; stay as they are, and a
		// < with no closing > is kept.
		return htmlStr.replaceAll("<[^>]*>", "").trim();
	}

	/**
	 * 状态栏通知（id为1，新的替换旧的），点击打开className界面（HomeActivity在sales包，其余在sales.chat包），带上type和车主wxOpenId
	 */
	public static void sendNotification(Context context, String type, String className, String title, String content, String wxOpenId) {
		// Only the exact name HomeActivity resolves to the sales package; every other name is
		// looked up in sales.chat.
		String packageName = className.equals("HomeActivity") ? "com.elbevo.ccwk.sales." : "com.elbevo.ccwk.sales.chat.";
		Intent intent = new Intent();
		intent.setClassName(context, packageName + className);
		intent.putExtra("type", type);
		intent.putExtra("wxOpenId", wxOpenId);
		// NEW_TASK allows starting from a non-activity context. CLEAR_TOP removes screens above an
		// existing copy of the target.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with UPDATE_CURRENT means every notification shares one PendingIntent,
		// whose extras are replaced by the latest type and wxOpenId.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(content).setTicker(content)
				.setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);
		// The fixed id 1 replaces any earlier notification posted by this method.
		notificationManager.notify(1, builder.build());
	}
}
