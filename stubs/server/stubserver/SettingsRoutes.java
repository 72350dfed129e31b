// Stand-in backend (see StubServer): app updates, the staff member's account and push settings, feedback, and the
// system messages addressed to a staff member.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class SettingsRoutes {

	static void register() {
		// the newest release of the platform, when it is newer than the version the app runs
		ROUTES.put("common/update", req -> {
			req.user();
			JSONObject newest = null;
			for (JSONObject release : rows("app_versions")) {
				if (release.getString("platform").equals(req.need("platform"))
						&& (newest == null || compare(release.getString("version"), newest.getString("version")) > 0)) {
					newest = release;
				}
			}
			if (newest == null || compare(newest.getString("version"), req.need("old_version")) <= 0) {
				throw new Fail("当前已是最新版本");
			}
			return ok().put("update_url", newest.getString("update_url"));
		});
		ROUTES.put("user/user/update_pn_setting", req -> {
			JSONObject user = req.user();
			user.put("pn_setting", new JSONObject().put("dkf", Integer.parseInt(req.need("dkf")))
					.put("system", Integer.parseInt(req.need("system"))).put("camera", Integer.parseInt(req.need("camera"))));
			return ok();
		});
		ROUTES.put("user/user/change_password", req -> {
			JSONObject user = req.user();
			if (!user.getString("password").equals(req.p("old_password"))) {
				throw new Fail("原密码错误");
			}
			user.put("password", req.need("new_password"));
			return ok();
		});
		ROUTES.put("common/feedback", req -> {
			JSONObject user = req.user();
			insert("feedbacks", "feedback_id", new JSONObject().put("store_id", user.getString("store_id"))
					.put("user_id", user.getString("user_id")).put("content", req.need("content")).put("date_added", now()));
			return ok();
		});
		// a staff member's system messages, newest first
		ROUTES.put("system/message/gets", req -> {
			List<JSONObject> messages = messages(req.user());
			Collections.reverse(messages);
			List<JSONObject> answer = new ArrayList<>();
			for (JSONObject message : messages) {
				answer.add(pick(message, "id", "title", "content", "is_read", "date_added", "type", "ref_id", "wx_openid"));
			}
			return page(answer, req, "system_messages");
		});
		ROUTES.put("system/message/mark_read", req -> {
			for (JSONObject message : messages(req.user())) {
				if (message.getString("id").equals(req.need("id"))) {
					message.put("is_read", "1");
					return ok();
				}
			}
			throw new Fail("消息不存在");
		});
		ROUTES.put("system/message/mark_all_read", req -> {
			int marked = 0;
			for (JSONObject message : messages(req.user())) {
				if (message.getString("is_read").equals("0")) {
					message.put("is_read", "1");
					marked++;
				}
			}
			return ok().put("marked_count", marked);
		});
		// what the store's system sends a staff member (wx_openid when it is about a WeChat owner)
		ROUTES.put("simulate/system_message", req -> {
			JSONObject message = new JSONObject().put("store_id", req.need("store_id")).put("user_id", req.need("user_id"))
					.put("title", req.need("title")).put("content", req.p("content")).put("type", req.p("type"))
					.put("ref_id", req.p("ref_id")).put("is_read", "0").put("date_added", now());
			if (!req.p("wx_openid").isEmpty()) {
				message.put("wx_openid", req.p("wx_openid"));
			}
			return ok().put("system_message", insert("system_messages", "id", message));
		});
		// a new release of the app
		ROUTES.put("simulate/app_version", req -> {
			table("app_versions").put(new JSONObject().put("platform", req.need("platform")).put("version", req.need("version"))
					.put("update_url", req.need("update_url")));
			return ok();
		});
	}

	private static List<JSONObject> messages(JSONObject user) throws Exception {
		List<JSONObject> messages = new ArrayList<>();
		for (JSONObject message : rows("system_messages")) {
			if (message.getString("store_id").equals(user.getString("store_id")) && message.getString("user_id").equals(user.getString("user_id"))) {
				messages.add(message);
			}
		}
		return messages;
	}

	/** Compares dotted version numbers part by part. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
