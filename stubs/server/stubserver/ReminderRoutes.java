// Stand-in backend (see StubServer): reminders, the events they make, follow-up records, reminder types and their
// failure reasons.
package stubserver;

import static stubserver.StubServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A reminder comes round on its remind date and, when it repeats (repeat_type 1 to 4: every repeat_period days,
 * weeks, months or years), again and again after it. Each time makes an event, shown from days_notify_advance days
 * before its date on; the event is finished by a follow-up record that says so, with success or failure.
 */
class ReminderRoutes {

	/** By repeat_type, the position in the app's Config.REPEAT_TYPE: none, daily, weekly, monthly, yearly. */
	private static final ChronoUnit[] UNITS = { null, ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS };
	private static final String[] EVERY = { "不重复", "每天", "每周", "每月", "每年" };
	private static final String[] UNIT_NAMES = { "", "天", "周", "个月", "年" };
	/** Record titles by end_status: a follow-up, finished with success, finished with failure. */
	private static final String[] TITLES = { "跟进记录", "提醒完成", "提醒失败" };

	static void register() {
		ROUTES.put("reminder/reminder/get_reminder_types", req -> {
			String storeId = req.user().getString("store_id");
			JSONArray types = new JSONArray();
			for (JSONObject type : rows("reminder_types")) {
				if (type.getString("store_id").equals(storeId)) {
					types.put(pick(type, "name"));
				}
			}
			return ok().put("reminder_types", types);
		});
		ROUTES.put("reminder/reminder/add", req -> {
			JSONObject user = req.user();
			reminderType(user, req.need("reminder_type_name"));
			try {
				LocalDate.parse(req.need("date_remind"));
			} catch (DateTimeParseException e) {
				throw new Fail("提醒时间格式不正确");
			}
			JSONObject reminder = new JSONObject().put("store_id", user.getString("store_id")).put("source", "销售APP")
					.put("date_added", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
					.put("repeat_type", req.p("repeat_type").isEmpty() ? "0" : req.p("repeat_type"))
					.put("remind_user_id", req.p("remind_user_id").isEmpty() ? user.getString("user_id") : req.p("remind_user_id"))
					.put("remind_vip_user_id", req.p("remind_vip_user_id").isEmpty() ? "0" : req.p("remind_vip_user_id"));
			for (String key : new String[] { "reminder_type_name", "name", "mobile", "date_remind", "content" }) {
				reminder.put(key, req.need(key));
			}
			for (String key : new String[] { "repeat_period", "car_license", "days_notify_advance", "comment" }) {
				reminder.put(key, req.p(key));
			}
			insert("reminders", "reminder_id", reminder);
			makeEvents(user.getString("store_id"));
			return ok();
		});
		ROUTES.put("reminder/reminder/get_reminders", req -> {
			String storeId = req.user().getString("store_id");
			makeEvents(storeId);
			String key = req.p("key");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject reminder : rows("reminders")) {
				if (!reminder.getString("store_id").equals(storeId)
						|| !req.p("filter_vip_user_id").isEmpty() && !req.p("filter_vip_user_id").equals(reminder.getString("remind_vip_user_id"))
						|| !req.p("filter_remind_user_id").isEmpty() && !req.p("filter_remind_user_id").equals(reminder.getString("remind_user_id"))
						|| !(reminder.getString("name") + " " + reminder.getString("mobile") + " " + reminder.getString("car_license") + " "
								+ reminder.getString("content") + " " + reminder.getString("reminder_type_name")).contains(key)) {
					continue;
				}
				JSONObject event = find("reminder_events", "reminder_id", reminder.getString("reminder_id"));
				boolean over = reminder.getString("repeat_type").equals("0") && event != null && event.getString("is_finished").equals("1");
				found.add(pick(reminder, "reminder_id", "name", "date_remind", "reminder_type_name").put("repeat_type_name", repeatText(reminder))
						.put("is_finished", over ? "1" : "0"));
			}
			Collections.reverse(found);
			return page(found, req, "reminders");
		});
		ROUTES.put("reminder/reminder/get_reminder", req -> {
			JSONObject reminder = find("reminders", "reminder_id", req.need("reminder_id"));
			if (reminder == null || !reminder.getString("store_id").equals(req.user().getString("store_id"))) {
				throw new Fail("提醒不存在");
			}
			return ok().put("reminder", pick(reminder, "reminder_type_name", "name", "mobile", "date_remind", "car_license", "content", "source",
					"date_added").put("repeat_type_name", repeatText(reminder)).put("remind_user_name", userName(reminder)));
		});
		ROUTES.put("reminder/reminder/events", req -> {
			JSONObject user = req.user();
			makeEvents(user.getString("store_id"));
			String today = LocalDate.now().toString();
			String filter = req.p("filter_type");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject event : rows("reminder_events")) {
				JSONObject reminder = find("reminders", "reminder_id", event.getString("reminder_id"));
				boolean done = event.getString("is_finished").equals("1");
				boolean expired = event.getString("date_remind").compareTo(today) < 0;
				if (!reminder.getString("store_id").equals(user.getString("store_id"))
						|| !reminder.getString("remind_user_id").equals(user.getString("user_id"))
						|| filter.equals("undone") && (done || expired) || filter.equals("undone_expired") && (done || !expired)
						|| filter.equals("done") && !done) {
					continue;
				}
				found.add(pick(reminder, "car_license", "name", "reminder_type_name").put("reminder_event_id", event.getString("reminder_event_id"))
						.put("date_remind", event.getString("date_remind")).put("is_today_added", event.getString("date_notify").equals(today) ? 1 : 0));
			}
			found.sort(Comparator.comparing(event -> event.optString("date_remind")));
			return page(found, req, "reminder_events");
		});
		ROUTES.put("reminder/reminder/event_detail", req -> {
			JSONObject event = event(req);
			JSONObject reminder = find("reminders", "reminder_id", event.getString("reminder_id"));
			return ok().put("reminder", pick(reminder, "reminder_type_name", "name", "mobile", "car_license", "content").put("text_repeat_type", repeatText(reminder)))
					.put("reminder_event", pick(event, "times", "date_remind", "result", "is_finished").put("reminder_user_name", userName(reminder)));
		});
		ROUTES.put("reminder/reminder/get_reminder_event_logs", req -> {
			String eventId = event(req).getString("reminder_event_id");
			JSONArray logs = new JSONArray();
			for (JSONObject log : rows("reminder_event_logs")) {
				if (log.getString("reminder_event_id").equals(eventId)) {
					logs.put(pick(log, "reminder_event_id", "title", "content", "username", "date_added", "is_wx_notify", "end_status"));
				}
			}
			return ok().put("event_logs", logs);
		});
		ROUTES.put("reminder/reminder/add_visit_history", req -> {
			JSONObject user = req.user();
			JSONObject event = event(req);
			boolean finished = req.p("is_finished").equals("1");
			String endStatus = finished ? req.p("result_status") : "0";
			if (!endStatus.matches("[012]")) {
				throw new Fail("请选择提醒结果");
			}
			String content = req.need("content");
			insert("reminder_event_logs", "reminder_event_log_id", new JSONObject().put("reminder_event_id", event.getString("reminder_event_id"))
					.put("title", TITLES[Integer.parseInt(endStatus)]).put("content", content).put("type_id", req.p("type_id"))
					.put("username", user.getString("name")).put("is_wx_notify", "0").put("end_status", endStatus)
					.put("date_added", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
					.put("failed_reason_name", req.p("failed_reason_name")).put("failed_reason_content", req.p("failed_reason_content")));
			if (finished) {
				event.put("is_finished", "1").put("result", endStatus.equals("1") ? "成功" : "失败：" + content);
			}
			return ok();
		});
		ROUTES.put("reminder/reminder/get_reminder_type", req -> {
			JSONObject user = req.user();
			String storeId = user.getString("store_id");
			String typeName = req.need("reminder_type_name");
			reminderType(user, typeName);
			List<JSONObject> reasons = new ArrayList<>();
			for (JSONObject reason : rows("reminder_failed_reasons")) {
				if (reason.getString("store_id").equals(storeId) && reason.getString("reminder_type_name").equals(typeName)) {
					reasons.add(pick(reason, "reason", "is_other"));
				}
			}
			// 其它, the reason to be typed in, comes last
			reasons.sort(Comparator.comparing(reason -> reason.optString("is_other")));
			return ok().put("reminder_type", new JSONObject().put("failed_reasons", new JSONArray(reasons)));
		});
		// the app posts this one as a JSON body: the type's whole list of reasons
		ROUTES.put("reminder/reminder/update_failed_reasons", req -> {
			JSONObject body = new JSONObject(new String(req.body, StandardCharsets.UTF_8));
			req.params.put("store_id", body.optString("store_id"));
			req.params.put("access_token", body.optString("access_token"));
			JSONObject user = req.user();
			String typeName = body.optString("reminder_type_name");
			reminderType(user, typeName);
			JSONArray table = table("reminder_failed_reasons");
			for (int i = table.length() - 1; i >= 0; i--) {
				JSONObject reason = table.getJSONObject(i);
				if (reason.getString("store_id").equals(user.getString("store_id")) && reason.getString("reminder_type_name").equals(typeName)) {
					table.remove(i);
				}
			}
			JSONArray reasons = body.getJSONArray("failed_reasons");
			for (int i = 0; i < reasons.length(); i++) {
				table.put(new JSONObject().put("store_id", user.getString("store_id")).put("reminder_type_name", typeName)
						.put("reason", reasons.getJSONObject(i).getString("reason")).put("is_other", reasons.getJSONObject(i).optString("is_other", "0")));
			}
			return ok();
		});
	}

	/** Makes the events of the store's reminders that are shown by today: one for each time a reminder comes round. */
	private static void makeEvents(String storeId) throws Exception {
		LocalDate today = LocalDate.now();
		for (JSONObject reminder : rows("reminders")) {
			if (!reminder.getString("store_id").equals(storeId)) {
				continue;
			}
			int repeatType = Integer.parseInt(reminder.getString("repeat_type"));
			int period = Math.max(1, number(reminder.getString("repeat_period")));
			LocalDate first = LocalDate.parse(reminder.getString("date_remind"));
			for (int times = 1;; times++) {
				LocalDate date = repeatType == 0 ? first : first.plus((long) (times - 1) * period, UNITS[repeatType]);
				LocalDate notify = date.minusDays(number(reminder.getString("days_notify_advance")));
				if (notify.isAfter(today)) {
					break;
				}
				if (eventOf(reminder.getString("reminder_id"), times) == null) {
					insert("reminder_events", "reminder_event_id", new JSONObject().put("reminder_id", reminder.getString("reminder_id"))
							.put("times", String.valueOf(times)).put("date_remind", date.toString()).put("date_notify", notify.toString())
							.put("is_finished", "0").put("result", ""));
				}
				if (repeatType == 0) {
					break;
				}
			}
		}
	}

	private static JSONObject eventOf(String reminderId, int times) throws Exception {
		for (JSONObject event : rows("reminder_events")) {
			if (event.getString("reminder_id").equals(reminderId) && event.getString("times").equals(String.valueOf(times))) {
				return event;
			}
		}
		return null;
	}

	/** The event the call names, in the caller's store. */
	private static JSONObject event(StubServer.Req req) throws Exception {
		JSONObject event = find("reminder_events", "reminder_event_id", req.need("reminder_event_id"));
		if (event == null || !find("reminders", "reminder_id", event.getString("reminder_id")).getString("store_id")
				.equals(req.user().getString("store_id"))) {
			throw new Fail("提醒不存在");
		}
		return event;
	}

	private static void reminderType(JSONObject user, String name) throws Exception {
		for (JSONObject type : rows("reminder_types")) {
			if (type.getString("store_id").equals(user.getString("store_id")) && type.getString("name").equals(name)) {
				return;
			}
		}
		throw new Fail("提醒类型不存在");
	}

	/** 不重复, 每天 … 每年, or with a period over 1 for instance 每3天. */
	private static String repeatText(JSONObject reminder) throws Exception {
		int repeatType = Integer.parseInt(reminder.getString("repeat_type"));
		int period = number(reminder.getString("repeat_period"));
		return period > 1 && repeatType > 0 ? "每" + period + UNIT_NAMES[repeatType] : EVERY[repeatType];
	}

	private static String userName(JSONObject reminder) throws Exception {
		JSONObject user = find("users", "user_id", reminder.getString("remind_user_id"));
		return user == null ? "" : user.getString("name");
	}

	private static int number(String text) {
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}
}
