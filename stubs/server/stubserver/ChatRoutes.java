// Stand-in (see StubServer) for the chat server on chat.example:8080 (in TLS, with the https key) and the WeChat
// side of the backend: the store's WeChat fans, who is waiting to be taken over and which staff member took whom,
// the messages both ways (kept per fan), the fans list, the server history, the member bound to a fan, and the fans'
// voice, video and image files.
//
// The chat server speaks the line protocol written at the top of stubs/android/io/socket/SocketIO.java. Events:
// - "connection" {store_id,user_id,username}: answered "connected" {errcode}; then "wx_user" access 1 with the fans
//   this staff member holds, "wx_user" access 0 with the fans waiting, and for each waiting fan a "message" access 0
//   with what they wrote while waiting (newest first).
// - "join" {wx_openid}, ack {errcode 0, wx_openid} and the staff member holds the fan; 40003 when another holds
//   them. The other connections of the store get "wx_user" access -1 (user_id, username of the one who joined).
// - "shutdown" {wx_openid}, ack {errcode 0} and the fan is held by nobody; 40005 when not held by this staff member.
// - "message" {wx_openid,type,content} from staff: kept for the fan, ack {errcode 0, message_id, date_added}. Writing
//   takes the fan over: the writer's connections get "wx_user" access 1 first, a staff member who held the fan gets
//   "intercept" {wx_openid, username}, and if the fan was waiting the others get "wx_user" access -1.
// - A fan's message (simulate/wx_message) goes as "message" access 1 to the staff member holding them, else the fan
//   waits: "wx_user" access 0 (when they start waiting) and "message" access 0 to every connection of the store.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ChatRoutes {

	private static final String[] FAN_KEYS = { "wx_openid", "nickname", "headimgurl", "sex", "province", "city", "country" };
	private static final String[] MESSAGE_KEYS = { "content", "label", "image_uri", "request_uri", "title", "description", "url" };

	/** One open chat connection of a staff member (an app's ChatService). */
	private static class Staff {
		final Socket socket;
		final Writer out;
		String storeId = "", userId = "", name = "";

		Staff(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void write(JSONObject line) {
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				STAFF.remove(this);
			}
		}

		void send(String event, JSONObject data) throws JSONException {
			write(new JSONObject().put("event", event).put("args", new JSONArray().put(data)));
		}
	}

	private static final List<Staff> STAFF = new CopyOnWriteArrayList<>();

	static void register() throws Exception {
		ROUTES.put("simulate/wx_message", ChatRoutes::fanWrites);
		// a fan binds their WeChat to the store's member with this mobile, on the store's WeChat account
		ROUTES.put("simulate/wx_bind", req -> {
			for (JSONObject member : rows("vip_users")) {
				if (member.optString("store_id").equals(req.p("store_id")) && member.optString("mobile").equals(req.need("mobile"))) {
					member.put("wx_openid", req.need("wx_openid"));
					return ok();
				}
			}
			throw new Fail("会员不存在");
		});
		ROUTES.put("weixin/fan/search", req -> {
			req.user();
			List<JSONObject> fans = new ArrayList<>();
			for (JSONObject fan : rows("wx_fans")) {
				if (fan.getString("store_id").equals(req.p("store_id")) && fan.getString("nickname").contains(req.p("key"))) {
					fans.add(pick(fan, "wx_openid", "nickname", "headimgurl", "sex", "province", "city", "country", "date_access2"));
				}
			}
			fans.sort(Comparator.comparing((JSONObject fan) -> fan.optString("date_access2")).reversed());
			return page(fans, req, "fans");
		});
		ROUTES.put("weixin/weixin/get_messages", req -> {
			req.user();
			List<JSONObject> all = messages(req.p("store_id"), req.need("wx_openid"), false);
			// page 1 is the newest messages, each page oldest first
			int to = Math.max(all.size() - (req.page() - 1) * req.limit(), 0);
			int from = Math.max(to - req.limit(), 0);
			JSONArray messages = new JSONArray();
			for (JSONObject row : all.subList(from, to)) {
				JSONObject message = new JSONObject().put("is_send_by_store", row.getString("is_send_by_store")).put("msg_type", row.getString("type"));
				if (row.getString("type").equals("3") || row.getString("type").equals("6")) {
					message.put("content", pick(row, row.getString("type").equals("3") ? new String[] { "content", "label", "image_uri", "request_uri" }
							: new String[] { "title", "description", "url" }).toString());
				} else {
					message.put("content", row.getString("content"));
				}
				if (row.getString("is_send_by_store").equals("1")) {
					JSONObject user = find("users", "user_id", row.getString("user_id"));
					message.put("username", user.getString("name")).put("picture", user.getString("picture"));
				}
				messages.put(message);
			}
			return ok().put("messages", messages).put("more", from > 0 ? 1 : 0);
		});
		// the member whose WeChat is this fan; without one the answer has no vip_user
		ROUTES.put("member/vip_user/get_vip_user_by_openid", req -> {
			for (JSONObject member : rows("vip_users")) {
				if (member.optString("store_id").equals(req.p("store_id")) && member.optString("wx_openid").equals(req.need("wx_openid"))) {
					JSONObject vipUser = pick(member, "name", "mobile").put("status", member.optString("status", "1"));
					return ok().put("vip_user", vipUser);
				}
			}
			return ok();
		});
		try {
			ServerSocket server = StubServer.sslContext().getServerSocketFactory().createServerSocket(8080);
			Thread accept = new Thread(() -> {
				while (true) {
					try {
						Socket socket = server.accept();
						Thread reader = new Thread(() -> serve(socket), "chat server connection");
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, "chat server");
			accept.setDaemon(true);
			accept.start();
		} catch (BindException e) {
			System.err.println("stub chat server: port 8080 in use, using the server that holds it");
		}
	}

	/**
	 * A fan writes to the store's account, or without type only follows it: store_id, wx_openid, the profile fields
	 * given (nickname, headimgurl, sex, province, city, country), and type 1..6 with content; label, image_uri and
	 * request_uri for a location (3), title, description and url for a link (6); media for an image, voice or video
	 * (2, 4, 5): the file (a file part or a field), served under /wx_media/, whose URL becomes the content.
	 */
	private static Object fanWrites(Req req) throws Exception {
		String storeId = req.need("store_id");
		String openId = req.need("wx_openid");
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		JSONObject fan = fan(storeId, openId);
		if (fan == null) {
			fan = new JSONObject().put("store_id", storeId).put("wx_openid", openId).put("nickname", "").put("headimgurl", "").put("sex", "0")
					.put("province", "").put("city", "").put("country", "").put("holder", "").put("waiting", "0");
			table("wx_fans").put(fan);
		}
		for (String key : FAN_KEYS) {
			if (req.params.containsKey(key)) {
				fan.put(key, req.p(key));
			}
		}
		fan.put("date_access2", now);
		if (req.p("type").isEmpty()) {
			return ok();
		}
		JSONObject message = new JSONObject().put("store_id", storeId).put("wx_openid", openId).put("type", req.p("type")).put("is_send_by_store", "0")
				.put("date_added", String.valueOf(System.currentTimeMillis() / 1000));
		for (String key : MESSAGE_KEYS) {
			message.put(key, req.p(key));
		}
		insert("wx_messages", "message_id", message);
		byte[] media = req.files.containsKey("media") ? req.files.get("media") : req.params.containsKey("media") ? req.p("media").getBytes(StandardCharsets.UTF_8) : null;
		if (media != null) {
			String path = "/wx_media/" + message.getString("message_id") + (req.p("type").equals("4") ? ".amr" : req.p("type").equals("5") ? ".mp4" : ".jpg");
			FILES.put(path, media);
			message.put("content", "http://chat.example" + path);
		}
		if (!fan.getString("holder").isEmpty()) {
			for (Staff staff : connections(storeId, fan.getString("holder"))) {
				staff.send("message", messageEvent(1, openId, Collections.singletonList(message)));
			}
		} else {
			message.put("pending", "1");
			boolean newlyWaiting = fan.getString("waiting").equals("0");
			fan.put("waiting", "1");
			for (Staff staff : connections(storeId, null)) {
				if (newlyWaiting) {
					staff.send("wx_user", wxUserEvent(0, "", fan));
				}
				staff.send("message", messageEvent(0, openId, Collections.singletonList(message)));
			}
		}
		return ok().put("message_id", message.getString("message_id")).put("content", message.getString("content"));
	}

	/** Reads one connection's lines and answers its events. */
	private static void serve(Socket socket) {
		Staff staff = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			staff = new Staff(socket);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				JSONObject event = new JSONObject(line);
				JSONObject data = event.getJSONArray("args").optJSONObject(0);
				JSONObject answer;
				synchronized (StubServer.class) {
					answer = handle(staff, event.getString("event"), data == null ? new JSONObject() : data);
				}
				if (answer != null && event.has("ack")) {
					staff.write(new JSONObject().put("ack", event.getInt("ack")).put("args", new JSONArray().put(answer)));
				}
			}
		} catch (Exception e) {
			if (!(e instanceof IOException)) {
				e.printStackTrace();
			}
		}
		STAFF.remove(staff);
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/** Handles one event of a staff connection; returns the ack's answer. */
	private static JSONObject handle(Staff staff, String event, JSONObject data) throws Exception {
		if (event.equals("connection")) {
			return connect(staff, data);
		}
		if (!STAFF.contains(staff)) {
			return error(40001, "未连接");
		}
		JSONObject fan = fan(staff.storeId, data.optString("wx_openid"));
		if (fan == null) {
			return error(40004, "车主不存在");
		}
		String openId = fan.getString("wx_openid");
		String holder = fan.getString("holder");
		if (event.equals("join")) {
			if (!holder.isEmpty() && !holder.equals(staff.userId)) {
				return error(40003, "该车主已被" + find("users", "user_id", holder).getString("name") + "客服接入");
			}
			take(staff, fan);
			return new JSONObject().put("errcode", 0).put("wx_openid", openId);
		}
		if (event.equals("shutdown")) {
			if (!holder.equals(staff.userId)) {
				return error(40005, "您未接入该车主");
			}
			fan.put("holder", "");
			return new JSONObject().put("errcode", 0);
		}
		if (event.equals("message")) {
			JSONObject message = new JSONObject().put("store_id", staff.storeId).put("wx_openid", openId).put("type", data.optString("type", "1"))
					.put("content", data.optString("content")).put("is_send_by_store", "1").put("user_id", staff.userId)
					.put("date_added", String.valueOf(System.currentTimeMillis() / 1000));
			insert("wx_messages", "message_id", message);
			if (!holder.equals(staff.userId)) {
				for (Staff mine : connections(staff.storeId, staff.userId)) {
					mine.send("wx_user", wxUserEvent(1, staff.name, fan));
				}
				for (Staff previous : holder.isEmpty() ? new ArrayList<Staff>() : connections(staff.storeId, holder)) {
					previous.send("intercept", new JSONObject().put("wx_openid", openId).put("username", staff.name));
				}
				take(staff, fan);
			}
			return new JSONObject().put("errcode", 0).put("message_id", message.getString("message_id")).put("date_added", message.getString("date_added"));
		}
		return null;
	}

	private static JSONObject connect(Staff staff, JSONObject data) throws Exception {
		JSONObject user = find("users", "user_id", data.optString("user_id"));
		if (user == null || !user.getString("store_id").equals(data.optString("store_id"))) {
			staff.send("connected", error(40001, "客服不存在"));
			return null;
		}
		staff.storeId = user.getString("store_id");
		staff.userId = user.getString("user_id");
		staff.name = user.getString("name");
		STAFF.add(staff);
		staff.send("connected", new JSONObject().put("errcode", 0));
		List<JSONObject> held = new ArrayList<>();
		List<JSONObject> waiting = new ArrayList<>();
		for (JSONObject fan : rows("wx_fans")) {
			if (fan.getString("store_id").equals(staff.storeId)) {
				if (fan.getString("holder").equals(staff.userId)) {
					held.add(fan);
				} else if (fan.getString("waiting").equals("1")) {
					waiting.add(fan);
				}
			}
		}
		if (!held.isEmpty()) {
			staff.send("wx_user", wxUserEvent(1, staff.name, held.toArray(new JSONObject[0])));
		}
		if (!waiting.isEmpty()) {
			staff.send("wx_user", wxUserEvent(0, "", waiting.toArray(new JSONObject[0])));
			for (JSONObject fan : waiting) {
				staff.send("message", messageEvent(0, fan.getString("wx_openid"), messages(staff.storeId, fan.getString("wx_openid"), true)));
			}
		}
		return null;
	}

	/** The staff member now holds the fan; if the fan was waiting, the store's other connections are told. */
	private static void take(Staff staff, JSONObject fan) throws Exception {
		fan.put("holder", staff.userId);
		if (fan.getString("waiting").equals("1")) {
			fan.put("waiting", "0");
			for (JSONObject message : messages(staff.storeId, fan.getString("wx_openid"), true)) {
				message.remove("pending");
			}
			JSONObject event = wxUserEvent(-1, staff.name, fan).put("user_id", staff.userId);
			for (Staff other : connections(staff.storeId, null)) {
				if (other != staff) {
					other.send("wx_user", event);
				}
			}
		}
	}

	private static JSONObject fan(String storeId, String openId) throws JSONException {
		for (JSONObject fan : rows("wx_fans")) {
			if (fan.getString("store_id").equals(storeId) && fan.getString("wx_openid").equals(openId)) {
				return fan;
			}
		}
		return null;
	}

	/** The fan's messages (only those written while waiting, when pending), oldest first. */
	private static List<JSONObject> messages(String storeId, String openId, boolean pending) throws JSONException {
		List<JSONObject> messages = new ArrayList<>();
		for (JSONObject message : rows("wx_messages")) {
			if (message.getString("store_id").equals(storeId) && message.getString("wx_openid").equals(openId) && (!pending || message.has("pending"))) {
				messages.add(message);
			}
		}
		return messages;
	}

	/** The open connections of the store, or of one staff member in it. */
	private static List<Staff> connections(String storeId, String userId) {
		List<Staff> found = new ArrayList<>();
		for (Staff staff : STAFF) {
			if (staff.storeId.equals(storeId) && (userId == null || staff.userId.equals(userId))) {
				found.add(staff);
			}
		}
		return found;
	}

	private static JSONObject wxUserEvent(int access, String userName, JSONObject... fans) throws JSONException {
		JSONArray wxUsers = new JSONArray();
		for (JSONObject fan : fans) {
			wxUsers.put(pick(fan, FAN_KEYS));
		}
		return new JSONObject().put("access", access).put("username", userName).put("wx_users", wxUsers);
	}

	/** A "message" event: the messages newest first, with the keys the app reads for their type. */
	private static JSONObject messageEvent(int access, String openId, List<JSONObject> messages) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = messages.size() - 1; i >= 0; i--) {
			JSONObject message = messages.get(i);
			list.put(pick(message, "message_id", "type", "date_added").put("content", message.getString("content")));
			if (message.getString("type").equals("3") || message.getString("type").equals("6")) {
				for (String key : MESSAGE_KEYS) {
					list.getJSONObject(list.length() - 1).put(key, message.getString(key));
				}
			}
		}
		return new JSONObject().put("access", access).put("wx_openid", openId).put("messages", list);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errcode", code).put("errmsg", message);
	}
}
