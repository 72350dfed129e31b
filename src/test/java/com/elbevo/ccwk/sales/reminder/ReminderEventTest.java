/*
 * Tests the 今日提醒 screens reached from Home: tab and page loading, an event's detail and follow-up
 * records, finishing an event with success or a failure reason, managing failure reasons, and
 * opening an event from a push tap. Each test first creates its data through the stub server's
 * reminder API with a login token, then drives the screens. When a tap starts a child screen, the
 * test builds it with child and later hands its result back with returnResult, so the parent
 * screen can reload. Helpers from ReminderSteps and TestSupport locate rows by column, switch tabs
 * and wait for toasts.
 */
package com.elbevo.ccwk.sales.reminder;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static com.elbevo.ccwk.sales.reminder.ReminderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elbevo.ccwk.sales.HomeActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.vipuser.VisitContentActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** 今日提醒 from Home: the tabs and pages, an event's detail and follow-ups, finishing it, its failure reasons, pushes. */
@RunWith(RobolectricTestRunner.class)
public class ReminderEventTest {

	/** The customer's event in the 未完成 tab, swiped; its menu's button opens the finishing form, by phone. */
	private static ReminderEventRecordAddActivity finishFromTheUndoneTab(ReminderEventActivity events, String name) throws Exception {
		// The swipe menu is only offered on rows of the undone tab, so that tab is shown first.
		showTab(events, R.id.undone_tv);
		SwipeMenuListView list = events.findViewById(R.id.reminder_event_list);
		swipeAndTapMenu(list, rowOf(list, "name", name));
		ReminderEventRecordAddActivity record = child(events, ReminderEventRecordAddActivity.class);
		// Spinner entry 1 is picked before the form is returned, so callers only choose success or
		// failure.
		choose(record.findViewById(R.id.visit_history_type_spinner), 1);
		return record;
	}

	@Test
	public void todaysRemindersByTabAndPage() throws Exception {
		// lisi's reminders are this test's alone
		String token = login("lisi", "654321");
		// The expected undone list: the ten same-day customers, in order.
		List<Object> today = new ArrayList<>();
		for (int i = 1; i <= 10; i++) {
			addReminder(token, "保养提醒", "今日客户" + i, 0, 0);
			today.add("今日客户" + i);
		}
		// Later the test expects 提前客户 in the undone tab after paging, 过期客户 alone in the expired
		// tab, 完成客户 alone in the done tab, and 以后客户 in no tab.
		addReminder(token, "保险到期", "提前客户", 3, 3);
		addReminder(token, "年检提醒", "以后客户", 5, 0);
		addReminder(token, "年检提醒", "过期客户", -2, 0);
		addReminder(token, "生日关怀", "完成客户", 0, 0);
		// Finishing 完成客户 successfully through the API moves it into the done tab.
		call("reminder/reminder/add_visit_history", "store_id", STORE_ID, "access_token", token, "reminder_event_id", eventOf(token, "完成客户"),
				"content", "成功", "type_id", "2", "is_finished", "1", "result_status", "1");

		ReminderEventActivity events = todaysReminders();
		SwipeMenuListView list = events.findViewById(R.id.reminder_event_list);
		// all 13 shown by today, 10 a page
		waitFor(() -> column(list, "name").size() == 10 && footer(list).getText().toString().equals("继续加载"));
		// a tab tapped before the last tab's list came shows its own list alone
		events.findViewById(R.id.undone_tv).performClick();
		showTab(events, R.id.undone_expired_tv);
		waitFor(() -> column(list, "name").equals(Arrays.asList("过期客户")));
		showTab(events, R.id.undone_tv);
		// The first page holds exactly the ten same-day customers.
		waitFor(() -> column(list, "name").equals(today));
		footer(list).performClick();
		today.add("提前客户");
		// The second page adds 提前客户 as the eleventh row, and nothing further remains.
		waitFor(() -> column(list, "name").equals(today));
		assertEquals("已加载完", footer(list).getText().toString());
		showTab(events, R.id.undone_expired_tv);
		waitFor(() -> column(list, "name").equals(Arrays.asList("过期客户")));
		showTab(events, R.id.done_tv);
		waitFor(() -> column(list, "name").equals(Arrays.asList("完成客户")));
	}

	@Test
	public void finishFromTheSwipeMenuWithSuccess() throws Exception {
		addReminder(login(), "保养提醒", "刘备", 0, 0);
		ReminderEventActivity events = todaysReminders();
		SwipeMenuListView list = events.findViewById(R.id.reminder_event_list);
		ReminderEventRecordAddActivity record = finishFromTheUndoneTab(events, "刘备");
		record.findViewById(R.id.success_rb).performClick();
		record.findViewById(R.id.save_visit_history_ibtn).performClick();
		waitForToast("保存跟进记录成功");
		// Returning the form's result makes the list reload without the finished event.
		returnResult(events, record);
		waitFor(() -> !column(list, "name").contains("刘备"));
		showTab(events, R.id.done_tv);
		rowOf(list, "name", "刘备");
	}

	@Test
	public void eventDetailAndAFollowUpRecord() throws Exception {
		addReminder(login(), "保养提醒", "关羽", 0, 0);
		ReminderEventActivity events = todaysReminders();
		SwipeMenuListView list = events.findViewById(R.id.reminder_event_list);
		int row = rowOf(list, "name", "关羽");
		// No row view is passed. The position doubles as the item id.
		list.performItemClick(null, row, row);
		ReminderEventDetailActivity detail = child(events, ReminderEventDetailActivity.class);
		waitFor(() -> shown(detail, R.id.name_tv).equals("关羽"));
		assertEquals("保养提醒", shown(detail, R.id.reminder_type_tv));
		assertEquals("张三", shown(detail, R.id.reminder_user_name_tv));
		detail.findViewById(R.id.record_tv).performClick();
		// The record tab flips the page to child 1.
		assertEquals(1, ((ViewFlipper) detail.findViewById(R.id.reminder_event_detail_viewflipper)).getDisplayedChild());
		waitFor(() -> detail.findViewById(R.id.reminder_record_tv).getVisibility() == View.VISIBLE);

		detail.findViewById(R.id.add_record_btn).performClick();
		ReminderEventRecordAddActivity record = child(detail, ReminderEventRecordAddActivity.class);
		choose(record.findViewById(R.id.visit_history_type_spinner), 1);
		record.findViewById(R.id.visit_history_comtent_layout).performClick();
		VisitContentActivity content = child(record, VisitContentActivity.class);
		type(content, R.id.content_et, "已电话联系，周六来店");
		content.findViewById(R.id.save_btn).performClick();
		// The typed content comes back into the record form through the content screen's result.
		returnResult(record, content);
		record.findViewById(R.id.save_visit_history_ibtn).performClick();
		// A successful save closes the form, so the test waits for it to finish instead of waiting
		// for a toast.
		waitFor(record::isFinishing);
		returnResult(detail, record);
		ListView records = detail.findViewById(R.id.reminder_record_list);
		rowOf(records, "content", "已电话联系，周六来店");
		// Once a record exists, the detail shows the mark area.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.mark_layout).getVisibility());
	}

	@Test
	public void finishWithFailureAndItsReasons() throws Exception {
		String token = login();
		addReminder(token, "生日关怀", "张飞", 0, 0);
		ReminderEventActivity events = todaysReminders();
		SwipeMenuListView list = events.findViewById(R.id.reminder_event_list);
		ReminderEventRecordAddActivity record = finishFromTheUndoneTab(events, "张飞");
		record.findViewById(R.id.failed_rb).performClick();
		record.findViewById(R.id.reminder_failed_reason_layout).performClick();
		ReminderFailedReasonActivity reasons = child(record, ReminderFailedReasonActivity.class);
		assertEquals("生日关怀失败原因", shown(reasons, R.id.title_tv));
		ListView reasonList = reasons.findViewById(R.id.reminder_failed_reason_list);
		// Before anything is added, the reason list holds 其它.
		rowOf(reasonList, "reason", "其它");

		// a new reason: not empty, not 其它; it goes before 其它, also where 其它 is the only one
		reasons.findViewById(R.id.add_ibtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming an empty reason gives a toast and keeps the dialog open for the next tries.
		dialog.findViewById(R.id.ok_btn).performClick();
		waitForToast("失败原因不能为空");
		((TextView) dialog.findViewById(R.id.failed_reason_et)).setText("其它");
		dialog.findViewById(R.id.ok_btn).performClick();
		waitForToast("失败原因不能为其它");
		((TextView) dialog.findViewById(R.id.failed_reason_et)).setText("客户嫌贵");
		dialog.findViewById(R.id.ok_btn).performClick();
		// The new reason is placed before 其它, which stays last.
		waitFor(() -> column(reasonList, "reason").equals(Arrays.asList("客户嫌贵", "其它")));
		reasonList.performItemClick(null, 0, 0);
		returnResult(record, reasons);
		assertEquals("客户嫌贵", shown(record, R.id.reminder_failed_reason_tv));
		// A listed reason needs no typed text, so the free-text box stays hidden.
		assertEquals(View.GONE, record.findViewById(R.id.other_reason_et).getVisibility());

		// or 其它, typed in; the new reason was stored
		record.findViewById(R.id.reminder_failed_reason_layout).performClick();
		ReminderFailedReasonActivity reasonsAgain = child(record, ReminderFailedReasonActivity.class);
		ListView reasonListAgain = reasonsAgain.findViewById(R.id.reminder_failed_reason_list);
		// The reason added above is still listed when the screen reopens.
		waitFor(() -> column(reasonListAgain, "reason").equals(Arrays.asList("客户嫌贵", "其它")));
		// Index 1 is 其它.
		reasonListAgain.performItemClick(null, 1, 1);
		returnResult(record, reasonsAgain);
		record.findViewById(R.id.save_visit_history_ibtn).performClick();
		// The check runs without a request, so the toast is read at once.
		assertEquals("失败原因不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) record.findViewById(R.id.other_reason_et)).setText("车已转卖");
		record.findViewById(R.id.save_visit_history_ibtn).performClick();
		waitFor(record::isFinishing);
		returnResult(events, record);
		waitFor(() -> !column(list, "name").contains("张飞"));
		// The server stores the result as "失败：" followed by the typed text.
		assertEquals("失败：车已转卖", call("reminder/reminder/event_detail", "store_id", STORE_ID, "access_token", token, "reminder_event_id",
				eventOf(token, "张飞")).getJSONObject("reminder_event").getString("result"));
	}

	@Test
	public void aFailureReasonIsAddedToTheLoadedListOnceTheServerKeepsIt() throws Exception {
		String token = login();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		// The screen takes its reminder type from these preferences, which decides which reasons
		// are loaded. The token here is not valid.
		prefs.edit().putString("reminderTypeName", "保险到期").putString("accessToken", "expired").commit();
		ReminderFailedReasonActivity unloaded = start(ReminderFailedReasonActivity.class, new Intent());
		waitForToast("登录已失效，请重新登录");
		unloaded.findViewById(R.id.add_ibtn).performClick();
		// Before the list has loaded, the add button opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		prefs.edit().putString("accessToken", token).commit();
		ReminderFailedReasonActivity reasons = start(ReminderFailedReasonActivity.class, new Intent());
		ListView list = reasons.findViewById(R.id.reminder_failed_reason_list);
		waitFor(() -> column(list, "reason").equals(Arrays.asList("已在别家续保", "其它")));
		// the session ends on the server: the reason is refused, and neither listed nor sent again
		JSONObject user = StubServer.TOKENS.remove(token);
		// Cleared so that the expiry toast waited for next can only come from this add.
		ShadowToast.reset();
		addReason(reasons, "客户嫌贵");
		waitForToast("登录已失效，请重新登录");
		StubServer.TOKENS.put(token, user);
		addReason(reasons, "客户嫌远");
		// Only 客户嫌远 appears, placed before 其它, so the refused 客户嫌贵 was neither listed nor sent
		// again.
		waitFor(() -> column(list, "reason").equals(Arrays.asList("已在别家续保", "客户嫌远", "其它")));
	}

	private static void addReason(ReminderFailedReasonActivity reasons, String reason) {
		// Opens the add dialog, types the reason and confirms it, without waiting for the server.
		reasons.findViewById(R.id.add_ibtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.failed_reason_et)).setText(reason);
		dialog.findViewById(R.id.ok_btn).performClick();
	}

	@Test
	public void aPushForAnEventOpensItsDetailRecordsAndOwnFailureReasons() throws Exception {
		String token = login();
		addReminder(token, "保养提醒", "黄盖", 0, 0);
		addReminder(token, "年检提醒", "赵云", 0, 0);
		// Gives 赵云's event a record that the push-opened detail must show.
		call("reminder/reminder/add_visit_history", "store_id", STORE_ID, "access_token", token, "reminder_event_id", eventOf(token, "赵云"),
				"type_id", "1", "content", "约了下周年检");
		// an event of another type tapped in 今日提醒 before
		ReminderEventActivity events = todaysReminders();
		ListView list = events.findViewById(R.id.reminder_event_list);
		int row = rowOf(list, "name", "黄盖");
		// Opening 黄盖's event first leaves state from another reminder type behind. The push screen
		// must ignore it.
		list.performItemClick(null, row, row);
		// Cleared so that the count checked after the push covers only the push-opened screen.
		ShadowToast.reset();
		// the push service opens the screen its push names, with the tap as it reports taps
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), ReminderEventDetailActivity.class).setAction(XGPushBaseReceiver.ACTION_FEEDBACK)
				.putExtra("type", "clicked").putExtra("title", "今日提醒").putExtra("content", "赵云的年检提醒")
				.putExtra("custom_content", "{\"reminder_event_id\":\"" + eventOf(token, "赵云") + "\"}");
		ReminderEventDetailActivity detail = start(ReminderEventDetailActivity.class, tap);
		waitFor(() -> shown(detail, R.id.name_tv).equals("赵云"));
		rowOf(detail.findViewById(R.id.reminder_record_list), "content", "约了下周年检");
		// Loading from the push shows no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
		// 标记失败 offers the reasons of its own type
		detail.findViewById(R.id.mark_finish_btn).performClick();
		ReminderEventRecordAddActivity record = child(detail, ReminderEventRecordAddActivity.class);
		record.findViewById(R.id.failed_rb).performClick();
		record.findViewById(R.id.reminder_failed_reason_layout).performClick();
		ReminderFailedReasonActivity reasons = child(record, ReminderFailedReasonActivity.class);
		assertEquals("年检提醒失败原因", shown(reasons, R.id.title_tv));
		// The reasons belong to 年检提醒, the pushed event's type, not to the event tapped earlier.
		waitFor(() -> column(reasons.findViewById(R.id.reminder_failed_reason_list), "reason").equals(Arrays.asList("车辆已卖出", "其它")));
		// Back from a push goes to Home
		detail.findViewById(R.id.back_ibtn).performClick();
		// Back from a push-opened detail starts Home rather than returning to a parent screen.
		assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFirstTapOnTheBasicTabKeepsTheBasicPage() throws Exception {
		login();
		ReminderEventDetailActivity detail = start(ReminderEventDetailActivity.class, new Intent().putExtra("reminderEventId", "1"));
		ViewFlipper pages = detail.findViewById(R.id.reminder_event_detail_viewflipper);
		// The basic tab is already showing, and the first tap on it must keep page 0.
		detail.findViewById(R.id.basic_tv).performClick();
		assertEquals(0, pages.getDisplayedChild());
		detail.findViewById(R.id.record_tv).performClick();
		// After switching to records, tapping basic flips back to page 0.
		detail.findViewById(R.id.basic_tv).performClick();
		assertEquals(0, pages.getDisplayedChild());
	}
}
