// Stand-in backend (see StubServer): sales opportunities, their follow-up records, and the follow-up records of sales
// clues (car problems). Categories and products come from the seed's "opportunity_categories"; opportunities live in
// the table "opportunities", follow-up records in "user_activities".
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class OpportunityRoutes {

	/** Stage names by stage_id 1..n, as the app's Config.STAGE_ID lists them. */
	static final String[] STAGES = { "初步接洽", "需求确认", "方案报价", "谈判审核", "赢单", "输单" };
	/** Follow-up ways by type_id (1..5, 100), as the app's Config.TYPE_ID and its icons name them. */
	static final String[][] TYPES = { { "1", "到店沟通" }, { "2", "电话" }, { "3", "微信" }, { "4", "短信" }, { "5", "QQ" }, { "100", "其它" } };
	private static final String[] FIELDS = { "name", "mobile", "car_id", "category", "product", "money", "stage_id", "source_id", "date_end", "comment" };

	static void register() {
		ROUTES.put("car/opportunity/get_opportunity_setting", req -> {
			String storeId = req.user().getString("store_id");
			JSONArray categories = new JSONArray();
			for (JSONObject category : rows("opportunity_categories")) {
				if (category.getString("store_id").equals(storeId)) {
					categories.put(pick(category, "name", "products"));
				}
			}
			return ok().put("opportunity_categories", categories);
		});
		ROUTES.put("car/opportunity/search", req -> {
			String storeId = req.user().getString("store_id");
			String key = req.p("key").toUpperCase();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject row : rows("opportunities")) {
				String license = license(row.getString("car_id"));
				String text = (row.getString("category") + " " + row.getString("product") + " " + row.getString("name") + " "
						+ row.getString("mobile") + " " + license).toUpperCase();
				if (row.getString("store_id").equals(storeId) && (req.p("filter_car_id").isEmpty() || row.getString("car_id").equals(req.p("filter_car_id")))
						&& text.contains(key)) {
					found.add(pick(row, "opportunity_id", "category", "product", "money", "name", "date_end").put("car_license", license)
							.put("stage_name", stageName(row.getString("stage_id"))));
				}
			}
			Collections.reverse(found);
			return page(found, req, "opportunities");
		});
		ROUTES.put("car/opportunity/get_opportunity", req -> {
			JSONObject row = opportunity(req);
			return ok().put("opportunity", pick(row, FIELDS).put("owner_name", userName(row.getString("user_id")))
					.put("creater_name", userName(row.getString("creater_id"))).put("date_added", row.getString("date_added"))
					.put("date_modified", row.getString("date_modified")));
		});
		ROUTES.put("car/opportunity/add", req -> {
			JSONObject user = req.user();
			JSONObject row = fill(new JSONObject(), req).put("store_id", user.getString("store_id")).put("user_id", user.getString("user_id"))
					.put("creater_id", user.getString("user_id")).put("date_added", now()).put("date_modified", "0000-00-00 00:00:00");
			insert("opportunities", "opportunity_id", row);
			return ok();
		});
		ROUTES.put("car/opportunity/update", req -> {
			fill(opportunity(req), req).put("date_modified", now());
			return ok();
		});
		ROUTES.put("car/opportunity/delete", req -> {
			String id = opportunity(req).getString("opportunity_id");
			delete("opportunities", "opportunity_id", id);
			delete("user_activities", "opportunity_id", id);
			return ok();
		});
		ROUTES.put("car/opportunity/get_user_activities", req -> {
			String id = opportunity(req).getString("opportunity_id");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject row : rows("user_activities")) {
				if (row.optString("opportunity_id").equals(id)) {
					found.add(pick(row, "user_activity_id", "content", "date_added").put("type", typeName(row.getString("type_id")))
							.put("username", userName(row.getString("user_id"))));
				}
			}
			Collections.reverse(found);
			return page(found, req, "user_activities");
		});
		ROUTES.put("car/opportunity/add_user_activity", req -> addUserActivity(req, "opportunity_id", opportunity(req).getString("opportunity_id")));
		ROUTES.put("car/car_problem/add_user_activity", req -> addUserActivity(req, "car_problem_id", req.need("car_problem_id")));
		ROUTES.put("car/opportunity/delete_user_activity", req -> {
			String id = opportunity(req).getString("opportunity_id");
			JSONObject row = find("user_activities", "user_activity_id", req.need("user_activity_id"));
			if (row == null || !row.optString("opportunity_id").equals(id)) {
				throw new Fail("跟进记录不存在");
			}
			delete("user_activities", "user_activity_id", row.getString("user_activity_id"));
			return ok();
		});
	}

	/** The opportunity the call names, in the caller's store; refused otherwise. */
	private static JSONObject opportunity(Req req) throws Exception {
		JSONObject row = find("opportunities", "opportunity_id", req.need("opportunity_id"));
		if (row == null || !row.getString("store_id").equals(req.user().getString("store_id"))) {
			throw new Fail("销售机会不存在");
		}
		return row;
	}

	/** Copies the posted fields into the row; car, name, category and product are required. */
	private static JSONObject fill(JSONObject row, Req req) throws Exception {
		req.user();
		for (String required : new String[] { "car_id", "name", "category", "product" }) {
			req.need(required);
		}
		for (String field : FIELDS) {
			row.put(field, req.p(field));
		}
		return row;
	}

	private static JSONObject addUserActivity(Req req, String refKey, String refId) throws Exception {
		JSONObject user = req.user();
		typeName(req.need("type_id"));
		insert("user_activities", "user_activity_id", new JSONObject().put(refKey, refId).put("type_id", req.p("type_id"))
				.put("content", req.need("content")).put("user_id", user.getString("user_id")).put("date_added", now()));
		return ok();
	}

	private static String license(String carId) throws Exception {
		JSONObject car = find("cars", "car_id", carId);
		return car == null ? "" : car.getString("license");
	}

	private static String userName(String userId) throws Exception {
		JSONObject user = find("users", "user_id", userId);
		return user == null ? "-" : user.getString("name");
	}

	private static String stageName(String stageId) {
		int stage = stageId.matches("\\d+") ? Integer.parseInt(stageId) : 0;
		return stage >= 1 && stage <= STAGES.length ? STAGES[stage - 1] : "";
	}

	private static String typeName(String typeId) throws Fail {
		for (String[] type : TYPES) {
			if (type[0].equals(typeId)) {
				return type[1];
			}
		}
		throw new Fail("跟进方式不存在");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
