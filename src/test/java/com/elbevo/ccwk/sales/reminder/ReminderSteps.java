package com.elbevo.ccwk.sales.reminder;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.HomeActivity;
import com.elbevo.ccwk.sales.R;

import org.json.JSONArray;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

/** Steps the reminder tests share: reminders set up through the backend, lists read, rows swiped, fields typed. */
class ReminderSteps {

	/** Adds a reminder through the backend for the logged-in staff member, due in the given number of days. */
	static void addReminder(String token, String type, String name, int inDays, int daysInAdvance) throws Exception {
		call("reminder/reminder/add", "store_id", STORE_ID, "access_token", token, "reminder_type_name", type, "repeat_type", "0",
				"name", name, "mobile", "13900000000", "date_remind", LocalDate.now().plusDays(inDays).toString(), "content", name + "的提醒",
				"car_license", "", "days_notify_advance", String.valueOf(daysInAdvance));
	}

	/** The id of the customer's event in the staff member's list. */
	static String eventOf(String token, String name) throws Exception {
		JSONArray events = call("reminder/reminder/events", "store_id", STORE_ID, "access_token", token, "page", "1", "limit", "1000")
				.getJSONArray("reminder_events");
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getString("name").equals(name)) {
				return events.getJSONObject(i).getString("reminder_event_id");
			}
		}
		return null;
	}

	/** 今日提醒, opened from Home's entry, once its list has come. */
	static ReminderEventActivity todaysReminders() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.reminder_event_tv).performClick();
		ReminderEventActivity events = child(home, ReminderEventActivity.class);
		waitFor(() -> events.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return events;
	}

	/** Taps a tab of 今日提醒 and waits for its list. */
	static void showTab(ReminderEventActivity events, int tabId) throws Exception {
		events.findViewById(tabId).performClick();
		waitFor(() -> events.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	/** 我的提醒, opened from 今日提醒's title bar. */
	static ReminderActivity myReminders(ReminderEventActivity events) {
		events.findViewById(R.id.reminder_iv).performClick();
		return start(ReminderActivity.class, shadowOf(events).getNextStartedActivity());
	}

	/** The position of the row whose key has this value, once the list shows it. */
	static int rowOf(ListView list, String key, String value) throws Exception {
		return waitFor(() -> column(list, key).contains(value) ? column(list, key).indexOf(value) : null);
	}

	/** The values of one key of the list's rows (its footer left out). */
	static ArrayList<Object> column(ListView list, String key) {
		ArrayList<Object> values = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			values.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get(key));
		}
		return values;
	}

	/** The list's paging footer (继续加载 / 已加载完), also while it is scrolled out of sight. */
	static TextView footer(ListView list) {
		return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load_more_tv);
	}

	/** Scrolls to the row, drags it to the left and taps the menu it shows. */
	static void swipeAndTapMenu(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		float right = list.getWidth() - 10;
		drag(list, right, y, right - 40, y, right - 200, y, right - 400, y, right - 400, y);
		drag(list, right, y, right, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Types into a field of the screen, which then has the focus. */
	static void type(Activity screen, int id, String text) {
		TextView field = screen.findViewById(id);
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
		field.setText(text);
	}

	/** The text the screen shows in this view. */
	static String shown(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}
}
