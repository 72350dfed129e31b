/*
 * Runs a started Android service that opens a Socket.IO connection to the chat server, hands the
 * socket to the application object, and announces the agent's store, user and name once connected.
 * Named server events do the work: "connected" clears waiting customer rows, "wx_user" adds,
 * updates or removes customers as their access state changes, "message" stores new messages and
 * raises notifications, and "intercept" warns that another agent took a customer. Each handler
 * keeps three stores in step: SQLite tables reached through SalesDbHelper, a per-customer JSON
 * snapshot in the "ccwk" preferences keyed by store and open id, and the UI, reached through
 * broadcasts. The store and user ids are read from preferences once in onCreate and used for every
 * later event, so they must be saved before the service starts.
 */
package com.elbevo.ccwk.sales.chat;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.elbevo.ccwk.sales.SalesApplication;
import com.elbevo.ccwk.sales.db.SalesDbHelper;
import com.elbevo.ccwk.sales.db.UnReadMessage;
import com.elbevo.ccwk.tool.Common;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.IO通信连接后台Service
 */
public class ChatService extends Service {
    private static final String TAG = "ChatService";
    /**
     * Action for every broadcast the UI receives about customer lists and stored messages; the
     * "type" extra, "wx_user" or "message", tells the receiver which handler sent it.
     */
    private static final String CHAT_BROAD_CAST = "chat_broad_cast";
    /**
     * Action used only for voice and video messages (types 4 and 5), which are handed off through
     * this broadcast instead of being stored by this service.
     */
    private static final String DOWN_LOAD_MEDIA_BROAD_CAST = "com.elbevo.ccwk.sales.chat.DownLoadMediaReceiver";
    /**
     * Obtained in onCreate and closed in onDestroy, so it is valid for the whole life of the
     * socket callbacks.
     */
    private SalesDbHelper salesDbHelper;
    /**
     * The store, user and name fields are read once in onCreate, defaulting to empty strings; they
     * are sent to the server on connect and form part of every database key and cache key used
     * below.
     */
    private String storeId;
    private String userId;
    private String userName;
    /**
     * Stays null if the URL fails to parse; onCreate and onDestroy check for null, while onStart
     * passes the value to the application as it is.
     */
    private SocketIO socket = null;
    private SalesApplication salesApplication;
    private SharedPreferences sharedPreferences;
    /**
     * One editor is shared by all handlers; every change is followed by commit, which writes
     * synchronously, so a snapshot removed or added is visible to the next event that reads the
     * same key.
     */
    private SharedPreferences.Editor edit;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "ChatService-onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "ChatService-onCreate");
        super.onCreate();

        // The "ccwk" file holds the login identity, the per-customer snapshots under
        // "storeid:<store>wx_openid:<openid>" and the "currentActivity" marker that decides
        // whether a notification is shown.
        sharedPreferences = getSharedPreferences("ccwk", MODE_PRIVATE);
        edit = sharedPreferences.edit();

        storeId = sharedPreferences.getString("storeId", "");
        userId = sharedPreferences.getString("userId", "");
        userName = sharedPreferences.getString("userName", "");

        // The cast requires the manifest to use SalesApplication as the application class; the
        // object keeps the socket and reports whether any activity is visible.
        salesApplication = (SalesApplication) getApplication();
        salesDbHelper = SalesDbHelper.getInstance(ChatService.this);

        try {
            // The constructor only parses the URL; the connection itself is opened by connect
            // below, which installs the callback that handles every server event.
            socket = new SocketIO("https://chat.example:8080");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        if (socket != null) {
            // The application holds the socket so other components can emit on the same connection
            // this service listens on.
            salesApplication.setSocket(socket);
            socket.connect(new IOCallback() {
                @Override
                public void onError(SocketIOException e) {
                    System.out.println("an Error occured");
                }

                @Override
                public void onMessage(JSONObject json, IOAcknowledge ack) {
                }

                @Override
                public void onMessage(String data, IOAcknowledge ack) {
                }

                @Override
                public void onConnect() {
                    System.out.println("Connection success.");
                    // Registers this device with the server by sending store id, user id, username
                    // and the fixed source "android"; the server answers with the "connected"
                    // event handled in on().
                    try {
                        JSONObject data = new JSONObject();
                        data.put("store_id", storeId);
                        data.put("user_id", userId);
                        data.put("username", userName);
                        data.put("source", "android");
                        socket.emit("connection", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnect() {
                    System.out.println("Connection terminated.");
                }

                @Override
                public void on(String event, IOAcknowledge ack, Object... args) {
                    // Events with no arguments are ignored, since each handler re-parses args[0]
                    // from its string form into a JSONObject.
                    if (args.length > 0) {

                        /**
                         * 连接
                         */
                        if (event.equals("connected")) {
                            try {
                                JSONObject data = new JSONObject(args[0].toString());
                                // An errcode of 0 means the registration was accepted; any other
                                // value only prints errmsg and changes no local state.
                                int errcode = data.getInt("errcode");
                                if (errcode == 0) {
                                    // The access value "0" passed here is the same value the
                                    // wx_user handler stores for waiting customers.
                                    salesDbHelper.deleteWxUsers(storeId, userId, "0");
                                    System.out.println("连接成功");
                                } else {
                                    String errmsg = data.getString("errmsg");
                                    System.out.println("连接失败:" + errmsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        /**
                         * 用户访问
                         */
                        if (event.equals("wx_user")) {
                            try {
                                JSONObject data = new JSONObject(args[0].toString());
                                // Missing wx_users, access or username throws and drops the whole
                                // event; the local userName here shadows the field and is the name
                                // of the agent the server reports.
                                JSONArray wxUsers = data.getJSONArray("wx_users");
                                int accessStatus = data.getInt("access");
                                String userName = data.getString("username");

                                //删除列表项
                                if (accessStatus == -1) {

                                    // Notification id 1 is cancelled for every removal, before
                                    // checking which agent removed the customer.
                                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    nm.cancel(1);

                                    // This local userId shadows the field, which is why the
                                    // comparisons below use ChatService.this.userId.
                                    String userId = data.getString("user_id");
                                    // Local state changes only when another agent caused the
                                    // removal, and only the first entry of wx_users is read; a
                                    // removal carrying this agent's own id does nothing further.
                                    if (!userId.equals(ChatService.this.userId)) {
                                        JSONObject wxUser = wxUsers.getJSONObject(0);
                                        String wxOpenId = wxUser.getString("wx_openid");
                                        String nickName = wxUser.getString("nickname");
                                        boolean isExist = salesDbHelper.isWXUserExist(storeId, ChatService.this.userId, wxOpenId);
                                        // Row, unread messages and cached snapshot are dropped
                                        // together; if the snapshot stayed, the message handler's
                                        // snapshot check would still pass for this customer and
                                        // add the row back. The broadcast is sent only when the
                                        // row existed.
                                        if (isExist) {
                                            salesDbHelper.deleteWxUser(storeId, ChatService.this.userId, wxOpenId);
                                            salesDbHelper.deleteUnReadMessages(storeId, ChatService.this.userId, wxOpenId);
                                            edit.remove("storeid:" + storeId + "wx_openid:" + wxOpenId);
                                            edit.commit();
                                            Intent intent = new Intent(CHAT_BROAD_CAST);
                                            intent.putExtra("type", "wx_user");
                                            intent.putExtra("accessStatus", accessStatus);
                                            intent.putExtra("wxOpenId", wxOpenId);
                                            intent.putExtra("nickName", nickName);
                                            intent.putExtra("userName", userName);
                                            sendBroadcast(intent);
                                        }
                                    }
                                }

                                //未受理
                                if (accessStatus == 0) {

                                    // nickName ends as the last entry's name, so a batch of
                                    // several waiting customers is announced with one broadcast
                                    // naming only the last.
                                    String nickName = "";
                                    for (int i = 0; i < wxUsers.length(); i++) {
                                        JSONObject wxUser = wxUsers.getJSONObject(i);
                                        String wxOpenId = wxUser.getString("wx_openid");
                                        nickName = wxUser.getString("nickname");
                                         /*保存到缓存指定字段中*/
                                        wxUser.put("address", wxUser.getString("province") + " " + wxUser.getString("city") + " " + wxUser.getString("country"));
                                        // The snapshot is written only when the key has no value,
                                        // so the first version seen is kept; later payloads do not
                                        // replace it until a removal clears the key.
                                        if (sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId, "").equals("")) {
                                            edit.putString("storeid:" + storeId + "wx_openid:" + wxOpenId, String.valueOf(wxUser));
                                            edit.commit();
                                        }

                                        // These keys are added after the snapshot is saved, so
                                        // they go to the database row only, not to the cache.
                                        wxUser.put("store_id", storeId);
                                        wxUser.put("user_id", ChatService.this.userId);
                                        wxUser.put("access", "0");

                                        /*入库*/
                                        boolean isPresent = salesDbHelper.isWXUserExist(storeId, userId, wxOpenId);
                                        if (isPresent) {
                                            salesDbHelper.updateWxUser(wxUser);
                                        } else {
                                            //新的等待行从零算起：连接时清掉的车主，服务器随后重发他等待中写的消息
                                            salesDbHelper.deleteUnReadMessages(storeId, userId, wxOpenId);
                                            salesDbHelper.addWxUser(wxUser);
                                        }
                                    }

                                    Intent intent = new Intent(CHAT_BROAD_CAST);
                                    intent.putExtra("type", "wx_user");
                                    intent.putExtra("accessStatus", accessStatus);
                                    intent.putExtra("nickName", nickName);
                                    intent.putExtra("userName", userName);
                                    sendBroadcast(intent);
                                }

                                //已受理
                                if (accessStatus == 1) {
                                    String nickName = "";
                                    String wxOpenId = "";
                                    // Accepted customers follow the same snapshot and row steps as
                                    // waiting ones, but with access "1" and a move of their
                                    // waiting messages into history.
                                    for (int i = 0; i < wxUsers.length(); i++) {
                                        JSONObject wxUser = wxUsers.getJSONObject(i);
                                        wxOpenId = wxUser.getString("wx_openid");
                                        nickName = wxUser.getString("nickname");
                                         /*保存到缓存中*/
                                        wxUser.put("address", wxUser.getString("province") + " " + wxUser.getString("city") + " " + wxUser.getString("country"));
                                        // Same first-write-wins rule as for waiting customers: a
                                        // customer cached while waiting keeps that snapshot after
                                        // being accepted.
                                        if (sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId, "").equals("")) {
                                            edit.putString("storeid:" + storeId + "wx_openid:" + wxOpenId, String.valueOf(wxUser));
                                            edit.commit();
                                        }
                                        wxUser.put("store_id", storeId);
                                        wxUser.put("user_id", ChatService.this.userId);
                                        wxUser.put("access", "1");

                                    /*入库*/
                                        boolean isPresent = salesDbHelper.isWXUserExist(storeId, ChatService.this.userId, wxOpenId);
                                        if (isPresent) {
                                            salesDbHelper.updateWxUser(wxUser);
                                        } else {
                                            salesDbHelper.addWxUser(wxUser);
                                        }

                                    //将未读消息导入历史消息
                                    ArrayList<UnReadMessage> unReadMessageList = salesDbHelper.getUnReadMessages(storeId, ChatService.this.userId, wxOpenId);

                                    for (int j = 0; j < unReadMessageList.size(); j++) {
                                        JSONObject historyMessage = new JSONObject();
                                        historyMessage.put("store_id", storeId);
                                        historyMessage.put("user_id", ChatService.this.userId);
                                        historyMessage.put("wx_openid", wxOpenId);
                                        historyMessage.put("is_send_by_store", 0);
                                        historyMessage.put("message_id", unReadMessageList.get(j).getMessageId());
                                        historyMessage.put("type", unReadMessageList.get(j).getType());
                                        historyMessage.put("content", unReadMessageList.get(j).getContent());
                                        historyMessage.put("date_added", unReadMessageList.get(j).getDateAdded());
                                        salesDbHelper.addHistoryMessage(historyMessage);
                                    }

                                    //清空未读消息
                                    salesDbHelper.deleteUnReadMessages(storeId, ChatService.this.userId, wxOpenId);
                                    }

                                    // As with waiting customers, one broadcast covers the whole
                                    // batch and names the last customer in it.
                                    Intent intent = new Intent(CHAT_BROAD_CAST);
                                    intent.putExtra("type", "wx_user");
                                    intent.putExtra("accessStatus", accessStatus);
                                    intent.putExtra("nickName", nickName);
                                    intent.putExtra("userName", userName);
                                    sendBroadcast(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        /**
                         * 收获消息
                         */
                        if (event.equals("message")) {
                            try {
                                JSONObject data = new JSONObject(args[0].toString());
                                // The access value decides where new messages go: 0 means the
                                // unread table, 1 means the history table.
                                int accessStatus = data.getInt("access");
                                String wxOpenId = data.getString("wx_openid");
                                JSONArray messages = data.getJSONArray("messages");
                                JSONObject message = null;
                                String content = "";
                                // 本批中本处入库的最新一条消息、它的内容提示和条数
                                JSONObject storedMessage = null;
                                String storedContent = "";
                                int storedCount = 0;

                                // Walks from the last index down to 0, so storedMessage finally
                                // holds the stored message with the lowest index and storedCount
                                // counts every message stored in this batch.
                                for (int i = messages.length() - 1; i >= 0; i--) {

                                    message = messages.getJSONObject(i);
                                    String messageId = message.getString("message_id");
                                    // Messages whose message_id is already in the database are
                                    // skipped entirely, so a resent batch is neither stored nor
                                    // counted again.
                                    boolean isExist = salesDbHelper.isMessageExist(storeId, ChatService.this.userId, messageId);

                                    if (!isExist) {
                                        String type = message.getString("type");

                                        // A text message with empty content is skipped and not
                                        // counted; otherwise HTML tags are stripped and the
                                        // stripped text replaces content both in storage and in
                                        // the notification.
                                        if (type.equals("1")) {
                                            content = message.get("content").toString();
                                            if (content.equals("") || content.isEmpty()) {
                                                continue;
                                            } else {
                                                content = Common.delHTMLTag(message.get("content").toString());
                                                message.put("content", content);
                                            }
                                        }

                                        if (type.equals("2")) {
                                            // Images keep their content unchanged; only the
                                            // notification text becomes a placeholder.
                                            content = "[图片]";
                                        }

                                        if (type.equals("3")) {
                                            // A type 3 message keeps its extra fields by packing
                                            // content, label, image_uri and request_uri into one
                                            // JSON string that replaces content; the notification
                                            // shows the label.
                                            JSONObject messageContent = new JSONObject();
                                            messageContent.put("content", Common.delHTMLTag(message.get("content").toString()));
                                            messageContent.put("label", message.get("label").toString());
                                            messageContent.put("image_uri", message.get("image_uri").toString());
                                            messageContent.put("request_uri", message.get("request_uri").toString());
                                            message.put("content", String.valueOf(messageContent));
                                            content = Common.delHTMLTag(message.get("label").toString());
                                        }

                                        if (type.equals("4") || type.equals("5")) {
                                            // Voice (4) and video (5) go to the download receiver
                                            // with the raw message and the continue below skips
                                            // storing and counting them here; this branch only
                                            // raises a notification, and only when a snapshot
                                            // exists to supply the nickname.
                                            Intent intent = new Intent(DOWN_LOAD_MEDIA_BROAD_CAST);
                                            intent.putExtra("wxOpenId", wxOpenId);
                                            intent.putExtra("accessStatus", accessStatus);
                                            intent.putExtra("message", String.valueOf(message));
                                            sendBroadcast(intent);

                                            String wxUserTemp = sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId, "");
                                            if (!wxUserTemp.equals("")) {
                                                JSONObject wxUser = new JSONObject(wxUserTemp);
                                                String nickName = wxUser.getString("nickname");

                                                // The notification opens the list that matches the
                                                // access state, with HomeActivity for any other
                                                // value.
                                                String className = "HomeActivity";
                                                if (accessStatus == 0) {
                                                    className = "UnAccessWxUserActivity";
                                                } else if (accessStatus == 1) {
                                                    className = "AccessWxUserActivity";
                                                }

                                                content = "[未知]";
                                                if (type.equals("4")) {
                                                    content = "[语音]";
                                                } else if (type.equals("5")) {
                                                    content = "[视频]";
                                                }

                                                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                                // A locked keyguard counts as not looking at the app
                                                // even when an activity is in front.
                                                boolean isScreenLocked = km.inKeyguardRestrictedInputMode();

                                                // Notify when locked or no activity is visible;
                                                // otherwise notify only when the open screen is not
                                                // the chat with this customer, which is recorded in
                                                // currentActivity as store:user:openid:ChatActivity.
                                                if (isScreenLocked || !salesApplication.isActivityVisible()) {
                                                    Common.sendNotification(ChatService.this, "newMessage", className, "新消息通知", nickName + ":" + content, wxOpenId);
                                                } else {
                                                    String currentActivity = sharedPreferences.getString("currentActivity", "");
                                                    if (!currentActivity.equals(storeId + ":" + userId + ":" + wxOpenId + ":" + "ChatActivity")) {
                                                        Common.sendNotification(ChatService.this, "newMessage", className, "新消息通知", nickName + ":" + content, wxOpenId);
                                                    }
                                                }
                                            }
                                            continue;
                                        }

                                        if (type.equals("6")) {
                                            // A type 6 message packs title, description and url
                                            // into a JSON string that replaces content; title and
                                            // description are stripped of HTML, and the title
                                            // becomes the notification text.
                                            JSONObject messageContent = new JSONObject();
                                            messageContent.put("title", Common.delHTMLTag(message.get("title").toString()));
                                            messageContent.put("description", Common.delHTMLTag(message.get("description").toString()));
                                            messageContent.put("url", message.get("url").toString());
                                            message.put("content", String.valueOf(messageContent));
                                            content = Common.delHTMLTag(message.get("title").toString());
                                        }

                                        // Appending "000" multiplies the value by 1000 as text,
                                        // for example 1500000000 becomes "1500000000000".
                                        message.put("date_added", message.get("date_added") + "000");
                                        message.put("store_id", storeId);
                                        message.put("user_id", userId);
                                        message.put("wx_openid", wxOpenId);
                                        message.put("is_send_by_store", "0");
                                        // Waiting customers' messages go to the unread table and
                                        // accepted ones' to history; any other access value stores
                                        // nothing, yet the message is still recorded and counted
                                        // below.
                                        if (accessStatus == 0) {
                                            salesDbHelper.addUnReadMessage(message);
                                        }

                                        if (accessStatus == 1) {
                                            salesDbHelper.addHistoryMessage(message);
                                        }
                                        // These three values carry the batch result past the loop,
                                        // where they drive the row update, the unread count, the
                                        // broadcast and the notification.
                                        storedMessage = message;
                                        storedContent = content;
                                        storedCount++;
                                    }
                                }

                                // All the steps after the loop run only when a snapshot exists and
                                // at least one message was stored; a batch made only of
                                // duplicates, empty texts or media ends here.
                                String wxUserTemp = sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId, "");
                                if (!wxUserTemp.equals("") && storedMessage != null) {
                                    JSONObject wxUser = new JSONObject(wxUserTemp);
                                    String nickName = wxUser.getString("nickname");
                                    wxUser.put("store_id", storeId);
                                    wxUser.put("user_id", userId);
                                    // The customer row is rebuilt from the cached snapshot plus
                                    // the kept message's type, content and date, which serve as
                                    // the list preview.
                                    wxUser.put("type", storedMessage.getString("type"));
                                    wxUser.put("content", storedMessage.getString("content"));
                                    wxUser.put("msg_date_added", storedMessage.getString("date_added"));
                                    if (accessStatus == 0) {
                                        wxUser.put("access", "0");
                                    }
                                    if (accessStatus == 1) {
                                        wxUser.put("access", "1");
                                    }
                                    boolean isExist = salesDbHelper.isWXUserExist(storeId, userId, wxOpenId);
                                    if (isExist) {
                                        salesDbHelper.updateWxUser(wxUser);
                                    } else {
                                        salesDbHelper.addWxUser(wxUser);
                                    }
                                    String currentActivity = sharedPreferences.getString("currentActivity", "");

                                    // A waiting customer's count always grows by the number
                                    // stored; an accepted customer's grows only when their chat is
                                    // not open. For example, three new messages while that chat is
                                    // open leave the count unchanged.
                                    if (accessStatus == 0) {
                                        salesDbHelper.addUnReadMessageCount(storeId, userId, wxOpenId, storedCount);
                                    }

                                    if (accessStatus == 1) {
                                        if (!currentActivity.equals(storeId + ":" + userId + ":" + wxOpenId + ":" + "ChatActivity")) {
                                            salesDbHelper.addUnReadMessageCount(storeId, userId, wxOpenId, storedCount);
                                        }
                                    }

                                    Intent intent = new Intent(CHAT_BROAD_CAST);
                                    intent.putExtra("type", "message");
                                    intent.putExtra("accessStatus", accessStatus);
                                    intent.putExtra("wxOpenId", wxOpenId);
                                    intent.putExtra("nickName", nickName);
                                    // The receiver gets only the one kept message, not the whole
                                    // batch, even when storedCount is greater than one.
                                    intent.putExtra("message", storedMessage.toString());
                                    sendBroadcast(intent);

                                    String className = "HomeActivity";
                                    if (accessStatus == 0) {
                                        className = "UnAccessWxUserActivity";
                                    } else if (accessStatus == 1) {
                                        className = "AccessWxUserActivity";
                                    }

                                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                    boolean isScreenLocked = km.inKeyguardRestrictedInputMode();
                                    // Same notification rule as for media messages, showing the
                                    // kept message's preview text after the nickname.
                                    if (isScreenLocked || !salesApplication.isActivityVisible()) {
                                        Common.sendNotification(ChatService.this, "newMessage", className, "新消息通知", nickName + ":" + storedContent, wxOpenId);
                                    } else {
                                        if (!currentActivity.equals(storeId + ":" + userId + ":" + wxOpenId + ":" + "ChatActivity")) {
                                            Common.sendNotification(ChatService.this, "newMessage", className, "新消息通知", nickName + ":" + storedContent, wxOpenId);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        /**
                         * 抢断
                         */
                        if (event.equals("intercept")) {
                            try {
                                // Only the other agent's name and the cached nickname are used; no
                                // database rows or cached snapshots change, and without a snapshot
                                // nothing is shown.
                                JSONObject data = new JSONObject(args[0].toString());
                                String wxOpenId = data.getString("wx_openid");
                                String userName = data.getString("username");
                                String wxUserTemp = sharedPreferences.getString("storeid:" + storeId + "wx_openid:" + wxOpenId, "");
                                if (!wxUserTemp.equals("")) {
                                    JSONObject wxUser = new JSONObject(wxUserTemp);
                                    Common.sendNotification(ChatService.this, "accessed", "AccessWxUserActivity", "抢断通知", wxUser.getString("nickname") + "车主已被" + userName + "客服抢断接入", "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ChatService-onDestroy");
        if (socket != null) {
            // Disconnecting before closing the helper means no callback can still be writing
            // through it once it is closed.
            socket.disconnect();
        }
        if (salesDbHelper != null) {
            salesDbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "ChatService-onStart");
        // Each start command stores the socket on the application again, including null when the
        // URL failed to parse in onCreate.
        salesApplication.setSocket(socket);
        super.onStart(intent, startId);
    }
}
