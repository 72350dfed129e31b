// Stand-in backend (see StubServer): the car search, a car's summary, and the plate camera's arrivals.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class CarSearchRoutes {

	static void register() {
		// cars whose plate holds the typed text; with none, the plate's consumption by a non-member
		ROUTES.put("member/car/search", req -> {
			req.user();
			String key = req.need("license").trim().toUpperCase();
			List<JSONObject> cars = new ArrayList<>();
			for (JSONObject car : storeRows("cars", req)) {
				if (car.optString("license").toUpperCase().contains(key)) {
					JSONObject member = find("vip_users", "vip_user_id", car.optString("vip_user_id"));
					cars.add(pick(car, "car_id", "license", "vip_user_id", "brand_id").put("name", member == null ? "" : member.optString("name"))
							.put("salesman", member == null ? "" : MemberRoutes.salesmanName(member))
							.put("substore", MemberRoutes.substore(member)));
				}
			}
			JSONObject answer = page(cars, req, "cars");
			if (cars.isEmpty()) {
				String license = null;
				int total = 0;
				for (JSONObject consume : storeRows("consume_histories", req)) {
					String plate = consume.optString("car_license");
					if (consume.optString("vip_user_id", "0").equals("0") && plate.toUpperCase().contains(key)
							&& (license == null || plate.equalsIgnoreCase(license))) {
						license = plate;
						total++;
					}
				}
				if (license != null) {
					answer.put("nonmember_consume_history", new JSONObject().put("car_license", license).put("consume_history_total", String.valueOf(total)));
				}
			}
			return answer;
		});
		// the car's owner, its opportunities, the unfinished events of its reminders (tables of the opportunity and reminder
		// routes) and its consumption
		ROUTES.put("member/car/get_important_info", req -> {
			req.user();
			JSONObject car = storeRow("cars", "car_id", req.need("car_id"), req);
			if (car == null) {
				throw new Fail("车辆不存在");
			}
			JSONObject member = find("vip_users", "vip_user_id", car.optString("vip_user_id"));
			JSONArray opportunities = new JSONArray();
			for (JSONObject opportunity : storeRows("opportunities", req)) {
				if (opportunity.optString("car_id").equals(car.getString("car_id"))) {
					opportunities.put(pick(opportunity, "opportunity_id", "product", "user_id").put("name", staffName(opportunity.optString("user_id"))));
				}
			}
			JSONArray reminderEvents = new JSONArray();
			for (JSONObject event : rows("reminder_events")) {
				JSONObject reminder = storeRow("reminders", "reminder_id", event.optString("reminder_id"), req);
				if (reminder != null && reminder.optString("car_license").equalsIgnoreCase(car.optString("license")) && !event.optString("is_finished").equals("1")) {
					reminderEvents.put(new JSONObject().put("reminder_event_id", event.optString("reminder_event_id")).put("content", reminder.optString("content"))
							.put("user_id", reminder.optString("remind_user_id")).put("name", staffName(reminder.optString("remind_user_id"))));
				}
			}
			JSONArray consumeHistories = new JSONArray();
			for (JSONObject consume : storeRows("consume_histories", req)) {
				if (consume.optString("car_license").equalsIgnoreCase(car.optString("license"))) {
					consumeHistories.put(new JSONObject().put("consume_history_id", consume.optString("consume_history_id")).put("content", consume.optString("content"))
							.put("date_consumed", consume.optString("date_added").split(" ")[0]));
				}
			}
			return ok().put("vip_user_name", member == null ? "" : member.optString("name")).put("opportunities", opportunities)
					.put("reminder_events", reminderEvents).put("consume_histories", consumeHistories);
		});
		// the store's car with exactly this plate; none is a refusal, which the app takes for "not in the store"
		ROUTES.put("member/car/get_car_by_license", req -> {
			req.user();
			for (JSONObject car : storeRows("cars", req)) {
				if (car.optString("license").equalsIgnoreCase(req.need("license").trim())) {
					return ok().put("car", pick(car, "car_id", "license", "vip_user_id"));
				}
			}
			throw new Fail("车辆不存在");
		});
		// arrivals between the dates, in arrival order: all of them (get_new), those after filter_id, or pages of
		// the newest first (the history)
		ROUTES.put("car/recognition/get_recognitions", req -> {
			req.user();
			String end = req.p("filter_date_end").isEmpty() ? "9999-99-99" : req.p("filter_date_end");
			List<JSONObject> recognitions = new ArrayList<>();
			for (JSONObject recognition : storeRows("recognitions", req)) {
				String date = recognition.getString("date_added").split(" ")[0];
				boolean after = req.p("filter_id").isEmpty() || id(recognition) > Integer.parseInt(req.p("filter_id"));
				if (date.compareTo(req.p("filter_date_start")) >= 0 && date.compareTo(end) <= 0 && after) {
					recognitions.add(pick(recognition, "license_recognition_id", "license", "color_type", "date_added"));
				}
			}
			recognitions.sort((a, b) -> a.optString("date_added").equals(b.optString("date_added")) ? id(a) - id(b)
					: a.optString("date_added").compareTo(b.optString("date_added")));
			if (req.p("filter_action").equals("get_new") || !req.p("filter_id").isEmpty()) {
				return ok().put("recognitions", new JSONArray(recognitions));
			}
			Collections.reverse(recognitions);
			return page(recognitions, req, "recognitions");
		});
		ROUTES.put("car/recognition/update_recognition", req -> {
			req.user();
			JSONObject recognition = storeRow("recognitions", "license_recognition_id", req.need("license_recognition_id"), req);
			if (recognition == null) {
				throw new Fail("识别记录不存在");
			}
			recognition.put("license", req.need("correct_license")).put("color_type", req.need("correct_color"));
			return ok();
		});
		// the plate camera (a device) saw a car: store_id, license ("" when unread), color_type "1".."5" (blue,
		// yellow, white, black, green; "0" unknown), date_added "yyyy-MM-dd HH:mm:ss" (default now)
		ROUTES.put("simulate/recognition", req -> {
			String date = req.p("date_added").isEmpty() ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : req.p("date_added");
			JSONObject recognition = insert("recognitions", "license_recognition_id", new JSONObject().put("store_id", req.need("store_id"))
					.put("license", req.p("license")).put("color_type", req.p("color_type").isEmpty() ? "0" : req.p("color_type")).put("date_added", date));
			return ok().put("license_recognition_id", recognition.getString("license_recognition_id"));
		});
	}

	private static List<JSONObject> storeRows(String table, Req req) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject row : rows(table)) {
			if (row.optString("store_id").equals(req.p("store_id"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static JSONObject storeRow(String table, String key, String value, Req req) throws Exception {
		for (JSONObject row : storeRows(table, req)) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private static String staffName(String userId) throws Exception {
		JSONObject user = find("users", "user_id", userId);
		return user == null ? "" : user.getString("name");
	}

	private static int id(JSONObject recognition) {
		return Integer.parseInt(recognition.optString("license_recognition_id"));
	}
}
