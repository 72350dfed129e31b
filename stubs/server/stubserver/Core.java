// Stand-in backend (see StubServer): the store, login and device routes.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONObject;

import java.util.UUID;

class Core {

	static void register() {
		ROUTES.put("common/store", req -> {
			JSONObject store = find("stores", "store_id", req.p("store_id"));
			if (store == null) {
				throw new Fail("商户号不存在");
			}
			return ok().put("store", pick(store, "store_id", "name", "image"));
		});
		ROUTES.put("common/login", req -> {
			JSONObject store = find("stores", "store_id", req.need("store_id"));
			for (JSONObject user : rows("users")) {
				if (user.getString("store_id").equals(req.p("store_id")) && user.getString("username").equals(req.p("username"))) {
					if (!user.getString("password").equals(req.p("password"))) {
						break;
					}
					String token = UUID.randomUUID().toString();
					TOKENS.put(token, user);
					return ok().put("access_token", token).put("user", pick(user, "user_id", "name"))
							.put("feature", store.getJSONObject("feature")).put("pn_setting", user.getJSONObject("pn_setting"));
				}
			}
			throw new Fail("用户名或密码错误");
		});
		// device tokens for the push service: status 1 logged in, 2 logged out
		ROUTES.put("device/device/register_device", req -> {
			JSONObject user = req.user();
			return setDevice(user, req.need("device_token"), "1");
		});
		ROUTES.put("device/device/update_status", req -> {
			JSONObject user = req.user();
			return setDevice(user, req.need("device_token"), req.need("status"));
		});
	}

	private static JSONObject setDevice(JSONObject user, String token, String status) throws Exception {
		delete("devices", "device_token", token);
		table("devices").put(new JSONObject().put("device_token", token).put("user_id", user.getString("user_id"))
				.put("store_id", user.getString("store_id")).put("status", status));
		return ok();
	}
}
