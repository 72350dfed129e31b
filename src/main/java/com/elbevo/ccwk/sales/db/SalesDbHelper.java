/*
 * Stores chat and notification data in one SQLite file with four tables: customers, unread
 * messages, message history and saved notifications. Every query is scoped by store id and user
 * id, and most customer and message queries also by open id through USER_WHERE. Writes take a
 * JSONObject and copy only the listed keys it contains via toValues, so a partial object updates
 * only those columns; reads return lists in a fixed order. Times are stored as text and cast to
 * integer wherever they are sorted or compared.
 */
package com.elbevo.ccwk.sales.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地SQLite数据库：微信车主、未读消息、历史消息、推送通知。
 * 每个方法自己打开数据库，所以close()之后仍可继续使用；方法同步，ChatService的Socket线程和界面可同时调用。
 */
public class SalesDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ccwk.db";
	/**
	 * Raising it runs onUpgrade, which changes nothing.
	 */
	private static final int DB_VERSION = 1;

	private static final String WX_USER = "wx_user";
	private static final String UNREAD_MESSAGE = "unread_message";
	private static final String HISTORY_MESSAGE = "history_message";

	// 微信车主表的列，count为整数
	private static final String[] WX_USER_KEYS = { "store_id", "user_id", "wx_openid", "nickname", "headimgurl", "access", "type", "content", "msg_date_added", "count" };
	// 消息表的列
	private static final String[] MESSAGE_KEYS = { "store_id", "user_id", "wx_openid", "message_id", "type", "content", "date_added", "is_send_by_store" };

	/**
	 * Binds store id, user id and open id in that order, so every args array used with it must
	 * follow the same order.
	 */
	private static final String USER_WHERE = "store_id=? and user_id=? and wx_openid=?";

	// 推送通知表（MessageReceiver保存）
	private static final String NOTIFICATION = "notification";
	private static final String[] NOTIFICATION_KEYS = { "store_id", "user_id", "type", "title", "content", "date_added" };

	/**
	 * Shared instance, replaced when a caller's application context is a different object from the
	 * cached one.
	 */
	private static SalesDbHelper instance;
	private Context context;

	public SalesDbHelper(Context context) {
		// Holds only the application context, so the shared instance keeps no activity alive.
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		this.context = context.getApplicationContext();
	}

	/**
	 * 整个应用共用一个实例
	 */
	public static synchronized SalesDbHelper getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new SalesDbHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// count defaults to 0, so a customer inserted without a count starts with none unread.
		db.execSQL("create table " + WX_USER + " (id integer primary key autoincrement, store_id text, user_id text, wx_openid text, nickname text, headimgurl text, access text, type text, content text, msg_date_added text, count integer default 0)");
		// Unread and history tables share one column list, so MESSAGE_KEYS serves both.
		String messageColumns = " (id integer primary key autoincrement, store_id text, user_id text, wx_openid text, message_id text, type text, content text, date_added text, is_send_by_store text)";
		db.execSQL("create table " + UNREAD_MESSAGE + messageColumns);
		db.execSQL("create table " + HISTORY_MESSAGE + messageColumns);
		db.execSQL("create table " + NOTIFICATION + " (id integer primary key autoincrement, store_id text, user_id text, type text, title text, content text, date_added text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * JSON中有的列放入ContentValues，没有的列不动
	 */
	private static ContentValues toValues(JSONObject json, String[] keys) {
		ContentValues values = new ContentValues();
		for (String key : keys) {
			// Absent keys are skipped, so an update leaves those columns untouched and an insert
			// leaves them null, or 0 for count.
			if (json.has(key)) {
				// count is the only key written as an integer, and optInt yields 0 for a value
				// that is not a number; the rest go in as text.
				if (key.equals("count")) {
					values.put(key, json.optInt(key));
				} else {
					// optString turns a JSON null into the text "null".
					values.put(key, json.optString(key));
				}
			}
		}
		return values;
	}

	public synchronized void addUnReadMessage(JSONObject message) {
		getWritableDatabase().insert(UNREAD_MESSAGE, null, toValues(message, MESSAGE_KEYS));
	}

	public synchronized void addHistoryMessage(JSONObject message) {
		getWritableDatabase().insert(HISTORY_MESSAGE, null, toValues(message, MESSAGE_KEYS));
	}

	public synchronized ArrayList<UnReadMessage> getUnReadMessages(String storeId, String userId, String wxOpenId) {
		ArrayList<UnReadMessage> list = new ArrayList<UnReadMessage>();
		// Casting date_added to integer sorts times numerically, e.g. "9" before "10", where text
		// order would put "10" first; id breaks ties in insert order.
		Cursor cursor = getWritableDatabase().query(UNREAD_MESSAGE, new String[] { "message_id", "type", "content", "date_added" }, USER_WHERE,
				new String[] { storeId, userId, wxOpenId }, null, null, "cast(date_added as integer), id");
		while (cursor.moveToNext()) {
			list.add(new UnReadMessage(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
		}
		cursor.close();
		return list;
	}

	/**
	 * 与车主的聊天记录，按时间先后
	 */
	public synchronized ArrayList<JSONObject> getHistoryMessages(String storeId, String userId, String wxOpenId) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		Cursor cursor = getWritableDatabase().query(HISTORY_MESSAGE, MESSAGE_KEYS, USER_WHERE, new String[] { storeId, userId, wxOpenId }, null, null,
				"cast(date_added as integer), id");
		while (cursor.moveToNext()) {
			JSONObject message = new JSONObject();
			try {
				// Reads cursor column i into key i, relying on the query selecting MESSAGE_KEYS in
				// the same order.
				for (int i = 0; i < MESSAGE_KEYS.length; i++) {
					// Every column comes back as a string, so is_send_by_store is the text "1" for
					// store messages.
					message.put(MESSAGE_KEYS[i], cursor.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list.add(message);
		}
		cursor.close();
		return list;
	}

	public synchronized void deleteUnReadMessages(String storeId, String userId, String wxOpenId) {
		// Removes all unread rows for that customer at once.
		getWritableDatabase().delete(UNREAD_MESSAGE, USER_WHERE, new String[] { storeId, userId, wxOpenId });
	}

	/**
	 * 未读或历史消息中是否已有这条消息
	 */
	public synchronized boolean isMessageExist(String storeId, String userId, String messageId) {
		String[] args = { storeId, userId, messageId };
		// Looks up the message id in both message tables for this store and user, whatever the
		// customer, so a message stored in either counts as present.
		return count(UNREAD_MESSAGE, "store_id=? and user_id=? and message_id=?", args) + count(HISTORY_MESSAGE, "store_id=? and user_id=? and message_id=?", args) > 0;
	}

	public synchronized boolean isWXUserExist(String storeId, String userId, String wxOpenId) {
		return count(WX_USER, USER_WHERE, new String[] { storeId, userId, wxOpenId }) > 0;
	}

	public synchronized void addWxUser(JSONObject wxUser) {
		getWritableDatabase().insert(WX_USER, null, toValues(wxUser, WX_USER_KEYS));
	}

	/**
	 * 只更新传入的字段，按store_id、user_id、wx_openid定位
	 */
	public synchronized void updateWxUser(JSONObject wxUser) {
		// The row is found by the three id fields of the same JSON, which toValues also rewrites
		// with their own values; without them, optString gives empty strings to match against.
		getWritableDatabase().update(WX_USER, toValues(wxUser, WX_USER_KEYS), USER_WHERE,
				new String[] { wxUser.optString("store_id"), wxUser.optString("user_id"), wxUser.optString("wx_openid") });
	}

	public synchronized void deleteWxUser(String storeId, String userId, String wxOpenId) {
		getWritableDatabase().delete(WX_USER, USER_WHERE, new String[] { storeId, userId, wxOpenId });
	}

	public synchronized void deleteWxUsers(String storeId, String userId, String access) {
		getWritableDatabase().delete(WX_USER, "store_id=? and user_id=? and access=?", new String[] { storeId, userId, access });
	}

	/**
	 * 车主行上的最近消息是否不早于这个时间（同一时间的也算）
	 */
	public synchronized boolean hasMessageSince(String storeId, String userId, String wxOpenId, String dateAdded) {
		// Integer comparison with >=; e.g. stored 1700 checked against 1700 is true, against 1701
		// false.
		return count(WX_USER, USER_WHERE + " and cast(msg_date_added as integer) >= cast(? as integer)", new String[] { storeId, userId, wxOpenId, dateAdded }) > 0;
	}

	/**
	 * 某一接入状态的车主，最近有消息的在前
	 */
	public synchronized ArrayList<WxUser> getWxUsers(String storeId, String userId, String access) {
		ArrayList<WxUser> list = new ArrayList<WxUser>();
		// Newest last message first; rows with no msg_date_added come last, since SQLite sorts
		// nulls lowest.
		Cursor cursor = getWritableDatabase().query(WX_USER, new String[] { "wx_openid", "nickname", "headimgurl", "msg_date_added", "type", "content", "count" },
				"store_id=? and user_id=? and access=?", new String[] { storeId, userId, access }, null, null, "cast(msg_date_added as integer) desc, id");
		while (cursor.moveToNext()) {
			list.add(new WxUser(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
		}
		cursor.close();
		return list;
	}

	public synchronized int getUnAccessWxUserCount(String storeId, String userId, String access) {
		// Counts customer rows for this store and user with the given access value.
		return count(WX_USER, "store_id=? and user_id=? and access=?", new String[] { storeId, userId, access });
	}

	public synchronized void addUnReadMessageCount(String storeId, String userId, String wxOpenId, int count) {
		// The addition happens in SQL, so it needs no prior read. A negative count lowers the
		// total, and no matching row means no change.
		getWritableDatabase().execSQL("update " + WX_USER + " set count = count + ? where " + USER_WHERE, new Object[] { count, storeId, userId, wxOpenId });
	}

	public synchronized void addNotification(JSONObject notification) {
		getWritableDatabase().insert(NOTIFICATION, null, toValues(notification, NOTIFICATION_KEYS));
	}

	/**
	 * 保存的推送，最新的在前
	 */
	public synchronized ArrayList<Notification> getNotifications(String storeId, String userId) {
		ArrayList<Notification> list = new ArrayList<Notification>();
		// Newest first by insertion id, not by date_added.
		Cursor cursor = getWritableDatabase().query(NOTIFICATION, new String[] { "type", "title", "content", "date_added" }, "store_id=? and user_id=?",
				new String[] { storeId, userId }, null, null, "id desc");
		while (cursor.moveToNext()) {
			list.add(new Notification(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
		}
		cursor.close();
		return list;
	}

	private int count(String table, String where, String[] args) {
		// table and where are joined into the SQL text, so only this class's constants go there;
		// values are bound through args.
		Cursor cursor = getWritableDatabase().rawQuery("select count(*) from " + table + " where " + where, args);
		cursor.moveToFirst();
		// count(*) always yields exactly one row, so the cursor has a first row to read.
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
}
