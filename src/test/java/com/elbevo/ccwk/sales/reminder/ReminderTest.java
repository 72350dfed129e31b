/*
 * Drives 我的提醒 under Robolectric against the stub backend. Each test first creates its data through
 * backend calls: reminders in one, a member and the member's car in the other. It then opens the
 * screens from Home through 今日提醒 and waits for each asynchronous list or toast before the next
 * step. The first test checks that overlapping searches end on the later search's rows and that a
 * row opens the matching detail. The second fills the add form through its child screens, checks
 * the toasts save raises for what is still missing, and reads the stored reminder back from
 * StubServer.
 */
package com.elbevo.ccwk.sales.reminder;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static com.elbevo.ccwk.sales.reminder.ReminderSteps.*;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.ListView;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.car.SelectCarActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

import stubserver.StubServer;

/** 我的提醒, reached from 今日提醒: the list and its search, a reminder's detail, adding a reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void listSearchAndDetail() throws Exception {
		String token = login();
		// Three reminders due in 10, 20 and 30 days; two names share the 诸葛 prefix, so the second
		// search below should match exactly two rows.
		addReminder(token, "年检提醒", "诸葛亮", 10, 0);
		addReminder(token, "保养提醒", "诸葛瑾", 20, 0);
		addReminder(token, "保养提醒", "黄忠", 30, 0);
		ReminderEventActivity events = todaysReminders();
		ReminderActivity reminders = myReminders(events);
		ListView list = reminders.findViewById(R.id.reminder_list);
		// Waits until the unfiltered list shows 黄忠, so the searches begin only after the first
		// load has filled the list.
		rowOf(list, "name", "黄忠");
		// a search made before the last search's list came shows its own list alone
		type(reminders, R.id.key_et, "黄");
		// The first search is sent with Enter, and the second follows at once without waiting for
		// its result, so the two requests overlap.
		reminders.findViewById(R.id.key_et).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		type(reminders, R.id.key_et, "诸葛");
		reminders.findViewById(R.id.key_et).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Expects exactly 诸葛瑾 then 诸葛亮, and no 黄忠 row left over from the 黄 search.
		waitFor(() -> column(list, "name").equals(Arrays.asList("诸葛瑾", "诸葛亮")));
		// Position 1 is 诸葛亮, the second entry of that two-row list, whose fields are checked on
		// the detail screen.
		list.performItemClick(null, 1, 1);
		ReminderDetailActivity detail = child(reminders, ReminderDetailActivity.class);
		waitFor(() -> shown(detail, R.id.name_tv).equals("诸葛亮"));
		assertEquals("年检提醒", shown(detail, R.id.reminder_type_tv));
		// The due date is today plus the 10 days given to addReminder for 诸葛亮.
		assertEquals(LocalDate.now().plusDays(10).toString(), shown(detail, R.id.date_remind_tv));
		// addReminder sent repeat_type "0", which the detail shows as 不重复.
		assertEquals("不重复", shown(detail, R.id.repeat_type_name_tv));
		assertEquals("张三", shown(detail, R.id.reminder_user_name_tv));
	}

	@Test
	public void addAReminderForAPickedCar() throws Exception {
		// a member's car, as the member and car screens add them
		String token = login();
		String mobile = mobile();
		// Builds a license from the mobile's characters at index 6 onward, so it differs per run;
		// a mobile of 13912345678 gives 京B45678.
		String license = "京B" + mobile.substring(6);
		String vipUserId = member(token, "马超", mobile, "1");
		// The car is added under the member's id, so picking it in the form can fill the owner's
		// name and mobile as well as the license.
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId, "license", license);

		ReminderEventActivity events = todaysReminders();
		ReminderActivity reminders = myReminders(events);
		reminders.findViewById(R.id.add_reminder_ibtn).performClick();
		ReminderAddActivity add = child(reminders, ReminderAddActivity.class);
		add.findViewById(R.id.select_car_btn).performClick();
		SelectCarActivity cars = child(add, SelectCarActivity.class);
		type(cars, R.id.license_et, license);
		cars.findViewById(R.id.search_car_btn).performClick();
		ListView found = cars.findViewById(R.id.car_list);
		// Waits for two adapter entries, then picks the one at position 0.
		waitFor(() -> found.getAdapter().getCount() == 2);
		found.performItemClick(null, 0, 0);
		waitFor(cars::isFinishing);
		returnResult(add, cars);
		// All three fields are filled from the single car pick.
		assertEquals("马超 " + mobile + " " + license, shown(add, R.id.name_et) + " " + shown(add, R.id.mobile_et) + " " + shown(add, R.id.car_license_et));

		choose(add.findViewById(R.id.reminder_type_spinner), 1);
		// Position 3 of the repeat spinner makes the period unit read 月, which the next line waits
		// for before the period is typed.
		choose(add.findViewById(R.id.repeat_type_spinner), 3);
		waitFor(() -> shown(add, R.id.repeat_period_tv).equals("月"));
		type(add, R.id.repeat_period_et, "2");
		type(add, R.id.days_notify_advance_et, "7");
		add.findViewById(R.id.save_reminder_ibtn).performClick();
		// Saving with no content is refused first, before the missing date is reported at the next
		// save.
		assertEquals("提醒内容不能为空", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.reminder_content_layout).performClick();
		ReminderContentActivity content = child(add, ReminderContentActivity.class);
		type(content, R.id.content_et, "交强险和商业险续保报价");
		content.findViewById(R.id.save_btn).performClick();
		returnResult(add, content);
		add.findViewById(R.id.comment_layout).performClick();
		CommentActivity comment = child(add, CommentActivity.class);
		type(comment, R.id.comment_et, "下午联系");
		comment.findViewById(R.id.save_btn).performClick();
		returnResult(add, comment);
		add.findViewById(R.id.save_reminder_ibtn).performClick();
		assertEquals("提醒时间不能为空", ShadowToast.getTextOfLatestToast());
		// pickDate's month argument is zero-based here: 2027, 2, 5 is shown as 2027-03-05.
		pickDate(add.findViewById(R.id.reminder_date_layout), 2027, 2, 5);
		waitFor(() -> shown(add, R.id.reminder_date_tv).equals("2027-03-05"));
		add.findViewById(R.id.save_reminder_ibtn).performClick();
		waitForToast("保存提醒成功");
		// Hands the add screen's result back to the list so the list can show the new reminder.
		returnResult(reminders, add);
		// the list shows it at once; stored with all the form held
		assertEquals(0, rowOf(reminders.findViewById(R.id.reminder_list), "name", "马超"));
		JSONObject saved = StubServer.find("reminders", "mobile", mobile);
		// Type spinner position 1 is stored as 保险到期 and repeat spinner position 3 as repeat_type
		// 3. The period 2, 7 days in advance, the picked date, the content, the comment, the
		// license and the member's id all come from the steps above.
		assertEquals("保险到期 3 2 7 2027-03-05 交强险和商业险续保报价 下午联系 " + license + " " + vipUserId, saved.getString("reminder_type_name") + " "
				+ saved.getString("repeat_type") + " " + saved.getString("repeat_period") + " " + saved.getString("days_notify_advance") + " "
				+ saved.getString("date_remind") + " " + saved.getString("content") + " " + saved.getString("comment") + " "
				+ saved.getString("car_license") + " " + saved.getString("remind_vip_user_id"));
	}
}
