// Stand-in backend (see StubServer): the member routes. Members, their traits and visit records, and the staff list;
// the consumption, recharge and package records come from the store's cashier system, so here they come in through
// simulate/consume_history, simulate/recharge_history and simulate/combo.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

class MemberRoutes {

	/** What a member form sends besides name, mobile and sex. */
	private static final String[] FORM = { "card_number", "vip_level_id", "level_date_expired", "qq", "birthday", "telephone",
			"address", "wx_account", "comment", "personality", "salesman_id" };
	/** The visit types the add screen posts by label, as type ids of the lists (1 in store, 2 phone, 3 WeChat, 4 SMS). */
	private static final Map<String, String> VISIT_TYPES = Map.of("电话回访", "2", "微信回访", "3", "短信回访", "4");

	static void register() {
		ROUTES.put("member/vip_user/search", req -> {
			String storeId = req.user().getString("store_id");
			String key = req.need("key").trim();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject vipUser : rows("vip_users")) {
				if (vipUser.getString("store_id").equals(storeId) && (vipUser.getString("name").contains(key) || vipUser.getString("mobile").contains(key))) {
					found.add(pick(vipUser, "vip_user_id", "name", "mobile", "picture").put("salesman", salesmanName(vipUser)).put("substore", substore(vipUser)));
				}
			}
			return page(found, req, "vip_users");
		});
		ROUTES.put("member/vip_user/get_vip_user", req -> {
			JSONObject vipUser = vipUser(req);
			JSONArray characters = new JSONArray();
			for (JSONObject character : rows("vip_user_characters")) {
				if (character.getString("vip_user_id").equals(vipUser.getString("vip_user_id"))) {
					characters.put(pick(character, "item"));
				}
			}
			JSONObject answer = pick(vipUser, "name", "mobile", "sex", "salesman_id");
			for (String key : FORM) {
				answer.put(key, vipUser.getString(key));
			}
			return ok().put("vip_user", answer.put("salesman", salesmanName(vipUser)).put("level_name", levelName(vipUser)).put("substore", substore(vipUser))
					.put("characters", characters).put("cars", CarRoutes.carsOf(vipUser.getString("vip_user_id"))));
		});
		ROUTES.put("member/vip_user/get_vip_levels", req -> {
			String storeId = req.user().getString("store_id");
			JSONArray levels = new JSONArray();
			for (JSONObject level : rows("vip_levels")) {
				if (level.getString("store_id").equals(storeId)) {
					levels.put(pick(level, "vip_level_id", "name"));
				}
			}
			return ok().put("vip_levels", levels);
		});
		// the store number and a serial one above the highest card number given so far
		ROUTES.put("member/vip_user/generate_card_number", req -> {
			String storeId = req.user().getString("store_id");
			long last = 0;
			for (JSONObject vipUser : rows("vip_users")) {
				String cardNumber = vipUser.getString("card_number");
				if (vipUser.getString("store_id").equals(storeId) && cardNumber.matches(storeId + "\\d{6}")) {
					last = Math.max(last, Long.parseLong(cardNumber.substring(storeId.length())));
				}
			}
			return ok().put("card_number", storeId + String.format("%06d", last + 1));
		});
		ROUTES.put("member/vip_user/add", req -> {
			JSONObject vipUser = new JSONObject().put("store_id", req.user().getString("store_id")).put("picture", "");
			insert("vip_users", "vip_user_id", fill(vipUser, req));
			return ok();
		});
		ROUTES.put("member/vip_user/update", req -> {
			fill(vipUser(req), req);
			return ok();
		});
		ROUTES.put("member/vip_user/add_character", req -> {
			JSONObject vipUser = vipUser(req);
			insert("vip_user_characters", "vip_user_character_id",
					new JSONObject().put("vip_user_id", vipUser.getString("vip_user_id")).put("item", req.need("item")));
			return ok();
		});
		ROUTES.put("user/user/get_users", req -> {
			String storeId = req.user().getString("store_id");
			JSONArray users = new JSONArray();
			for (JSONObject user : rows("users")) {
				if (user.getString("store_id").equals(storeId)) {
					users.put(pick(user, "user_id", "username", "name", "picture"));
				}
			}
			return ok().put("users", users);
		});

		// visit records of members (ref_type_id 1)
		ROUTES.put("member/vip_user/add_visit_history", req -> {
			JSONObject vipUser = vipUser(req);
			String type = req.need("type");
			insert("visit_histories", "visit_history_id", new JSONObject().put("store_id", vipUser.getString("store_id")).put("ref_type_id", "1")
					.put("ref_id", vipUser.getString("vip_user_id")).put("type_id", VISIT_TYPES.getOrDefault(type, "100")).put("type_name", type)
					.put("car_id", req.p("car_id")).put("car_license", req.p("car_license")).put("content", req.need("content"))
					.put("user_id", req.user().getString("user_id")).put("date_added", now()));
			return ok();
		});
		ROUTES.put("member/visit_history/gets", req -> visitHistories(req, req.p("filter_ref_type_id"), req.p("filter_ref_id")));
		ROUTES.put("member/vip_user/get_visit_histories", req -> visitHistories(req, "1", vipUser(req).getString("vip_user_id")));
		ROUTES.put("member/vip_user/delete_visit_history", req -> {
			JSONObject visitHistory = find("visit_histories", "visit_history_id", req.need("visit_history_id"));
			if (visitHistory == null || !visitHistory.getString("store_id").equals(req.user().getString("store_id"))) {
				throw new Fail("回访记录不存在");
			}
			delete("visit_histories", "visit_history_id", visitHistory.getString("visit_history_id"));
			return ok();
		});

		// what the cashier system records, newest first
		ROUTES.put("member/vip_user/get_consume_histories",
				req -> page(recordsOf("consume_histories", vipUser(req), "content", "consume_amount", "date_added"), req, "consume_histories"));
		ROUTES.put("member/vip_user/get_recharge_histories",
				req -> page(recordsOf("recharge_histories", vipUser(req), "money", "gift", "comment", "status", "date_added"), req, "recharge_histories"));
		ROUTES.put("member/vip_user/get_combos", req -> page(recordsOf("combos", vipUser(req), "name", "quantity", "date_available"), req, "combos"));
		// vip_user_id "0": a customer who is not a member; balance_paid: the part paid from the member's stored balance
		ROUTES.put("simulate/consume_history", req -> {
			String vipUserId = req.p("vip_user_id").isEmpty() ? "0" : req.p("vip_user_id");
			JSONObject record = new JSONObject().put("store_id", req.need("store_id")).put("vip_user_id", vipUserId)
					.put("car_license", req.p("car_license")).put("content", req.need("content"))
					.put("consume_amount", new BigDecimal(req.need("consume_amount")).toPlainString())
					.put("balance_paid", new BigDecimal(req.p("balance_paid").isEmpty() ? "0" : req.p("balance_paid")).toPlainString());
			if (!vipUserId.equals("0")) {
				memberInStore(req);
			}
			return ok().put("consume_history", insert("consume_histories", "consume_history_id", record.put("date_added", dateOr(req))));
		});
		// status "1" a recharge, "0" a recharge taken back
		ROUTES.put("simulate/recharge_history", req -> {
			memberInStore(req);
			JSONObject record = new JSONObject().put("store_id", req.p("store_id")).put("vip_user_id", req.p("vip_user_id"))
					.put("money", new BigDecimal(req.need("money")).toPlainString()).put("gift", new BigDecimal(req.p("gift").isEmpty() ? "0" : req.p("gift")).toPlainString())
					.put("comment", req.p("comment")).put("status", req.p("status").equals("0") ? "0" : "1");
			return ok().put("recharge_history", insert("recharge_histories", "recharge_history_id", record.put("date_added", dateOr(req))));
		});
		// date_available "0000-00-00": no end
		ROUTES.put("simulate/combo", req -> {
			memberInStore(req);
			JSONObject record = new JSONObject().put("store_id", req.p("store_id")).put("vip_user_id", req.p("vip_user_id")).put("name", req.need("name"))
					.put("quantity", req.need("quantity")).put("date_available", req.p("date_available").isEmpty() ? "0000-00-00" : req.p("date_available"));
			return ok().put("combo", insert("combos", "combo_id", record));
		});
	}

	/** The member a car's owner tab shows (CarRoutes' get_car), null when there is none. */
	static JSONObject carOwner(String vipUserId) throws Exception {
		JSONObject vipUser = find("vip_users", "vip_user_id", vipUserId);
		if (vipUser == null) {
			return null;
		}
		List<JSONObject> consumed = recordsOf("consume_histories", vipUser, "content", "consume_amount", "balance_paid");
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal balance = BigDecimal.ZERO;
		for (JSONObject record : consumed) {
			amount = amount.add(new BigDecimal(record.getString("consume_amount")));
			balance = balance.subtract(new BigDecimal(record.getString("balance_paid")));
		}
		for (JSONObject record : recordsOf("recharge_histories", vipUser, "money", "gift", "status")) {
			if (record.getString("status").equals("1")) {
				balance = balance.add(new BigDecimal(record.getString("money"))).add(new BigDecimal(record.getString("gift")));
			}
		}
		// one credit a yuan consumed
		String credits = amount.setScale(0, RoundingMode.DOWN).toPlainString();
		JSONObject owner = pick(vipUser, "name", "mobile", "sex").put("level_name", levelName(vipUser)).put("credits", credits).put("balance", balance.toPlainString())
				.put("aggregate_consumption", amount.toPlainString()).put("aggregate_credits", credits).put("consume_history_total", String.valueOf(consumed.size()));
		if (!consumed.isEmpty()) {
			owner.put("consume_history", pick(consumed.get(0), "content", "consume_amount"));
		}
		return owner;
	}

	/** The name of the member's exclusive salesman, "" when none. */
	static String salesmanName(JSONObject vipUser) throws Exception {
		JSONObject user = find("users", "user_id", vipUser.getString("salesman_id"));
		return user == null ? "" : user.getString("name");
	}

	/** The member's exclusive service store, "" for none (or no member). */
	static String substore(JSONObject vipUser) {
		return vipUser == null ? "" : vipUser.optString("substore");
	}

	private static String levelName(JSONObject vipUser) throws Exception {
		JSONObject level = find("vip_levels", "vip_level_id", vipUser.getString("vip_level_id"));
		return level == null ? "" : level.getString("name");
	}

	/** The member the call names (vip_user_id), in the caller's store. */
	private static JSONObject vipUser(Req req) throws Exception {
		String storeId = req.user().getString("store_id");
		JSONObject vipUser = find("vip_users", "vip_user_id", req.need("vip_user_id"));
		if (vipUser == null || !vipUser.getString("store_id").equals(storeId)) {
			throw new Fail("会员不存在");
		}
		return vipUser;
	}

	/** For the simulate routes, which carry no token: the member must be one of the store named. */
	private static void memberInStore(Req req) throws Exception {
		JSONObject vipUser = find("vip_users", "vip_user_id", req.need("vip_user_id"));
		if (vipUser == null || !vipUser.getString("store_id").equals(req.need("store_id"))) {
			throw new Fail("会员不存在");
		}
	}

	private static JSONObject fill(JSONObject vipUser, Req req) throws Exception {
		String name = req.need("name");
		String mobile = req.need("mobile");
		String sex = req.need("sex");
		vipUser.put("name", name).put("mobile", mobile).put("sex", sex);
		for (String key : FORM) {
			vipUser.put(key, req.p(key));
		}
		vipUser.put("vip_level_id", req.p("vip_level_id").isEmpty() ? "0" : req.p("vip_level_id"));
		vipUser.put("salesman_id", req.p("salesman_id").isEmpty() ? "0" : req.p("salesman_id"));
		return vipUser;
	}

	private static JSONObject visitHistories(Req req, String refTypeId, String refId) throws Exception {
		String storeId = req.user().getString("store_id");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject visitHistory : rows("visit_histories")) {
			if (visitHistory.getString("store_id").equals(storeId) && visitHistory.getString("ref_type_id").equals(refTypeId)
					&& visitHistory.getString("ref_id").equals(refId)) {
				found.add(0, pick(visitHistory, "visit_history_id", "type_name", "type_id", "car_license", "content"));
			}
		}
		return ok().put("visit_histories", new JSONArray(found));
	}

	/** A member's rows of a record table, newest first, with the named keys. */
	private static List<JSONObject> recordsOf(String table, JSONObject vipUser, String... keys) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject record : rows(table)) {
			if (record.getString("vip_user_id").equals(vipUser.getString("vip_user_id"))) {
				found.add(pick(record, keys));
			}
		}
		Collections.reverse(found);
		return found;
	}

	private static String dateOr(Req req) {
		return req.p("date_added").isEmpty() ? now() : req.p("date_added");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
