/*
 * Tests the sales opportunity screens under Robolectric against StubServer, with the staff member
 * logged in before each test. Helpers create ownerless cars and opportunities directly through
 * backend calls, and every name and license carries the per-instance tag so each test can find its
 * own rows among data that accumulates. Most tests then open the list from Home, wait for the
 * progress bar to go, and act through clicks, drags and child screens whose results are handed
 * back with returnResult. Each result is checked twice: once in what the screen shows, and once in
 * the row StubServer holds.
 */
package com.elbevo.ccwk.sales.sales;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.HomeActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.car.SelectCarActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The sales opportunity screens, from home's entry: list and search, add, edit, delete, follow-up records. */
@RunWith(RobolectricTestRunner.class)
public class SalesOpportunityTest {

	/**
	 * Set by logIn before every test and passed to each backend call.
	 */
	private String token;
	/** Marks this test's rows: the server's data lives as long as the test run. */
	private final String tag = String.format("T%05d", Math.abs(System.nanoTime() % 100000));

	@Before
	public void logIn() throws Exception {
		// Runs before each test, so every helper and screen works as the logged-in staff member.
		token = login();
	}

	/** A car without an owner, as the car screens add it; returns its id. */
	private String car(String license) throws Exception {
		// vip_user_id "0" adds the car with no owner; the license is then used to look the car up,
		// which relies on the tag making it unique.
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "vip_user_id", "0", "license", license);
		return StubServer.find("cars", "license", license).getString("car_id");
	}

	/** An opportunity as the add screen posts it. */
	private void opportunity(String name, String carId) throws Exception {
		// Every field except the name and the car is fixed; stage_id and source_id are both 1 and
		// the comment is empty.
		call("car/opportunity/add", "store_id", STORE_ID, "access_token", token, "name", name, "mobile", "13800000000", "car_id", carId,
				"category", "保养", "product", "小保养", "money", "100", "stage_id", "1", "source_id", "1", "date_end", "2030-01-01", "comment", "");
	}

	private static JSONObject stored(String name) throws Exception {
		// Returns null once the named opportunity is gone, which the delete test waits for.
		return StubServer.find("opportunities", "name", name);
	}

	/** Home's sales opportunities entry, once the first page is there. */
	private static SalesOpportunityActivity list() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.sales_opportunity_tv).performClick();
		SalesOpportunityActivity list = child(home, SalesOpportunityActivity.class);
		// The progress bar going to GONE is taken as the sign that the first page has arrived.
		waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return list;
	}

	/** The names of the rows the list shows. */
	private static List<String> names(ListView list) {
		// Keeps only the Map rows, so any other entry the list holds is left out and the size
		// counts opportunities alone.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Map) {
				names.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
			}
		}
		return names;
	}

	private static int position(ListView list, String name) {
		// Gives -1 while the name is not in the list, which the callers use to keep waiting.
		return names(list).indexOf(name);
	}

	private static void search(SalesOpportunityActivity screen, String key) {
		EditText keyEditText = screen.findViewById(R.id.key_et);
		// The field is made the screen's current focus before the text and Enter are sent, as in
		// the other typing steps.
		shadowOf(screen).setCurrentFocus(keyEditText);
		keyEditText.setText(key);
		keyEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Advances the main looper's clock by the given milliseconds, so tasks posted for that window
	 * get to run.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static View row(ListView list, int position) {
		// getChildAt takes an index among the laid-out children, so the first visible position is
		// subtracted: position 12 with row 10 at the top is child 2. Off-screen rows give null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void save(Activity screen, int buttonId, String toast) throws Exception {
		screen.findViewById(buttonId).performClick();
		// Clicks and then waits for the expected toast, so the call fails if the screen reports
		// anything else.
		waitForToast(toast);
	}

	@Test
	public void listPagesAndTheNextPageKeepsTheKeyword() throws Exception {
		// The tag's digits make the license unique, for example tag T01234 gives 粤L01234.
		String carId = car("粤L" + tag.substring(1));
		// Eleven rows share the 甲 prefix, more than one page of 10; the single 乙 row is one the
		// keyword must filter out.
		for (int i = 0; i < 11; i++) {
			opportunity("甲" + tag + "-" + i, carId);
		}
		opportunity("乙" + tag, carId);
		SalesOpportunityActivity screen = list();
		ListView list = screen.findViewById(R.id.sales_opportunity_list);
		TextView footer = screen.findViewById(R.id.load_more_tv);
		// The unfiltered first page holds 10 rows and its footer offers more.
		assertEquals(10, names(list).size());
		assertEquals("继续加载", footer.getText().toString());

		search(screen, "甲" + tag);
		// Searching starts over at the first page of 10 matching rows.
		waitFor(() -> names(list).size() == 10);
		// the user scrolls to the end of the list: the next page holds only the rows of the keyword
		for (int i = 0; i < 5 && names(list).size() == 10; i++) {
			float bottom = list.getHeight() - 10;
			// Drags from near the bottom up to y 10, and then holds there, scrolling the list to
			// its end.
			drag(list, 100, bottom, 100, bottom - 40, 100, bottom / 2, 100, 10, 100, 10);
			waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		}
		// All 11 matching rows and none other, so the second page was asked for with the keyword;
		// the footer then reads 已加载完.
		assertEquals(11, names(list).size());
		assertTrue(names(list).stream().allMatch(name -> name.startsWith("甲" + tag)));
		assertEquals("已加载完", footer.getText().toString());

		// a tap on the footer loads the next page as well, with the keyword
		search(screen, "甲" + tag);
		waitFor(() -> names(list).size() == 10);
		footer.performClick();
		waitFor(() -> names(list).size() == 11);
		assertTrue(names(list).stream().allMatch(name -> name.startsWith("甲" + tag)));
	}

	@Test
	public void addOneWithThePickersRefusingEachMissingField() throws Exception {
		String license = "粤A" + tag.substring(1);
		// An ownerless car, so picking it fills only the license and leaves the name empty.
		car(license);
		SalesOpportunityActivity list = list();
		list.findViewById(R.id.add_sales_opportunity_ibtn).performClick();
		SalesOpportunityAddActivity add = child(list, SalesOpportunityAddActivity.class);
		EditText money = add.findViewById(R.id.money_et);
		shadowOf(add).setCurrentFocus(money);
		// With no car chosen, save is refused on the license before any other field.
		save(add, R.id.save_sales_opportunity_ibtn, "车牌号未选择");

		add.findViewById(R.id.select_car_btn).performClick();
		SelectCarActivity selectCar = child(add, SelectCarActivity.class);
		EditText licenseEditText = selectCar.findViewById(R.id.license_et);
		shadowOf(selectCar).setCurrentFocus(licenseEditText);
		licenseEditText.setText(license);
		selectCar.findViewById(R.id.search_car_btn).performClick();
		ListView cars = selectCar.findViewById(R.id.car_list);
		// Waits for more than one adapter entry before picking position 0.
		waitFor(() -> cars.getAdapter().getCount() > 1);
		cars.performItemClick(null, 0, 0);
		waitFor(selectCar::isFinishing);
		returnResult(add, selectCar);
		assertEquals(license, text(add.getWindow().getDecorView(), R.id.car_license_tv));
		// the car has no owner, so the name stays to be typed
		save(add, R.id.save_sales_opportunity_ibtn, "姓名不能为空");
		((EditText) add.findViewById(R.id.name_et)).setText("丙" + tag);
		// Once the name is typed, the next field refused is the category.
		save(add, R.id.save_sales_opportunity_ibtn, "机会类别不能为空");

		add.findViewById(R.id.opportunity_layout).performClick();
		SelectOpportunityActivity pick = child(add, SelectOpportunityActivity.class);
		ExpandableListView categories = pick.findViewById(R.id.select_opportunity_list);
		// Waits until all 3 category groups are loaded.
		waitFor(() -> categories.getExpandableListAdapter().getGroupCount() == 3);
		// Flat position 1 is the second group; once it is expanded, flat position 3 is that
		// group's second child, which gives 美容 and 打蜡.
		categories.performItemClick(null, 1, 1);
		categories.performItemClick(null, 3, 0);
		returnResult(add, pick);
		assertEquals("美容|打蜡", text(add.getWindow().getDecorView(), R.id.opportunity_tv) + "|" + text(add.getWindow().getDecorView(), R.id.product_tv));
		// With the category and product set, the money is the next field refused.
		save(add, R.id.save_sales_opportunity_ibtn, "销售金额不能为空");
		money.setText("2000");
		((Spinner) add.findViewById(R.id.stage_id_spinner)).setSelection(2);
		((Spinner) add.findViewById(R.id.source_id_spinner)).setSelection(6);
		// Lets the main looper run so the two new spinner selections have taken effect before save
		// reads them.
		idle(100);
		save(add, R.id.save_sales_opportunity_ibtn, "结单时间不能为空");
		// The month argument is zero-based: 2030, 4, 6 later shows as 2030-05-06.
		pickDate(add.findViewById(R.id.date_end_layout), 2030, 4, 6);

		add.findViewById(R.id.comment_layout).performClick();
		CommentActivity comment = child(add, CommentActivity.class);
		((EditText) comment.findViewById(R.id.comment_et)).setText("客户想在下个月做一次全车打蜡顺便洗车");
		comment.findViewById(R.id.save_btn).performClick();
		returnResult(add, comment);
		// The full 19-character comment is shown cut to its first 15 characters followed by "...".
		assertEquals("客户想在下个月做一次全车打蜡顺...", text(add.getWindow().getDecorView(), R.id.comment_tv));

		save(add, R.id.save_sales_opportunity_ibtn, "保存销售机会成功");
		// Returns the add screen's result to the list so the list can reload and show the new row.
		returnResult(list, add);
		ListView rows = list.findViewById(R.id.sales_opportunity_list);
		waitFor(() -> position(rows, "丙" + tag) >= 0);
		// The row may not be laid out yet; waitFor is given null until getChildAt finds it.
		View row = waitFor(() -> row(rows, position(rows, "丙" + tag)));
		assertEquals("美容|打蜡|2000￥|方案报价|" + license + "|2030-05-06", text(row, R.id.category_tv) + "|" + text(row, R.id.product_tv) + "|"
				+ text(row, R.id.money_tv) + "|" + text(row, R.id.stage_name_tv) + "|" + text(row, R.id.license_tv) + "|" + text(row, R.id.date_end_tv));
		// Stage spinner position 2 is stored as stage_id 3, while source position 6 is stored as
		// 100.
		JSONObject stored = stored("丙" + tag);
		// the seventh source is sent as 100
		assertEquals("3|100|客户想在下个月做一次全车打蜡顺便洗车", stored.getString("stage_id") + "|" + stored.getString("source_id") + "|" + stored.getString("comment"));
	}

	/** Home's list, then the opportunity's detail once it is loaded. */
	private SalesOpportunityDetailActivity detail(SalesOpportunityActivity screen, String name) throws Exception {
		ListView list = screen.findViewById(R.id.sales_opportunity_list);
		// Opens the row at the name's current position; the name must already be in the list.
		list.performItemClick(null, position(list, name), 0);
		SalesOpportunityDetailActivity detail = child(screen, SalesOpportunityDetailActivity.class);
		// The detail counts as loaded once its name field holds the opportunity's name.
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.name_et).equals(name));
		return detail;
	}

	@Test
	public void openOneEditItAndTheListShowsTheChange() throws Exception {
		String license = "粤E" + tag.substring(1);
		opportunity("丁" + tag, car(license));
		// a stage, source and comment never set come back as null: the detail opens on the first ones and no comment
		stored("丁" + tag).put("stage_id", JSONObject.NULL).put("source_id", JSONObject.NULL).put("comment", JSONObject.NULL);
		SalesOpportunityActivity list = list();
		SalesOpportunityDetailActivity detail = detail(list, "丁" + tag);
		// Also waits for the car's license, so the update below is not sent before the detail has
		// loaded fully.
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.car_license_tv).equals(license));
		EditText money = detail.findViewById(R.id.money_et);
		shadowOf(detail).setCurrentFocus(money);
		money.setText("3000");
		// Only the money is changed before the update is sent.
		save(detail, R.id.update_sales_opportunity_ibtn, "修改销售机会成功");
		returnResult(list, detail);
		ListView rows = list.findViewById(R.id.sales_opportunity_list);
		// Gives null until the edited row is both in the list and laid out.
		View row = waitFor(() -> position(rows, "丁" + tag) < 0 ? null : row(rows, position(rows, "丁" + tag)));
		assertEquals("3000￥", text(row, R.id.money_tv));
		// The comment that the setup set to null is stored as an empty string after the update.
		assertEquals("3000|", stored("丁" + tag).getString("money") + "|" + stored("丁" + tag).getString("comment"));
	}

	@Test
	public void deleteOneFromItsSwipeMenu() throws Exception {
		opportunity("戊" + tag, car("粤D" + tag.substring(1)));
		SalesOpportunityActivity screen = list();
		ListView list = screen.findViewById(R.id.sales_opportunity_list);
		// Reads the row right after the first page loads, relying on the new opportunity being
		// laid out on screen.
		View row = row(list, position(list, "戊" + tag));
		float y = row.getTop() + row.getHeight() / 2f;
		// A leftward drag across the row, from x 300 to 50, opens its swipe menu.
		drag(list, 300, y, 260, y, 150, y, 50, y, 50, y);
		ArrayList<View> buttons = new ArrayList<>();
		// Menu buttons are found by content description; the first one, menu_0, starts the delete,
		// which asks for confirmation.
		row.findViewsWithText(buttons, "menu_0", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		buttons.get(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		// First waits for the server to drop the row, then idles the looper until the list drops
		// it too.
		waitFor(() -> stored("戊" + tag) == null);
		waitFor(() -> {
			idle(100);
			return position(list, "戊" + tag) < 0;
		});
	}

	@Test
	public void followUpRecordsAreListedAddedAndDeletedByLongPress() throws Exception {
		opportunity("己" + tag, car("粤F" + tag.substring(1)));
		SalesOpportunityDetailActivity detail = detail(list(), "己" + tag);
		// Switches the detail to its follow-up records; an empty record list shows 无跟进记录 in its
		// footer.
		detail.findViewById(R.id.activity_tv).performClick();
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.load_more_tv).equals("无跟进记录"));
		// On this view the detail's update button opens the follow-up form rather than sending an
		// update.
		detail.findViewById(R.id.update_sales_opportunity_ibtn).performClick();
		UserActivityAddActivity add = child(detail, UserActivityAddActivity.class);
		EditText content = add.findViewById(R.id.activity_content_et);
		shadowOf(add).setCurrentFocus(content);
		// Saving an empty follow-up is refused before any other check.
		save(add, R.id.save_user_activity_ibtn, "跟进内容不能为空");
		content.setText("电话约了周六到店");
		((Spinner) add.findViewById(R.id.activity_type_id_spinner)).setSelection(1);
		// Lets the type spinner's new selection take effect before the save.
		idle(100);
		save(add, R.id.save_user_activity_ibtn, "添加销售机会跟进记录成功");
		returnResult(detail, add);

		ListView records = detail.findViewById(R.id.user_activity_list);
		// Two adapter entries while one record is listed; after the delete below, one entry is
		// left.
		View row = waitFor(() -> records.getAdapter().getCount() == 2 ? records.getChildAt(0) : null);
		// Type spinner position 1 is listed as 电话, and the follower is the logged-in staff member,
		// 张三.
		assertEquals("电话|跟进人:张三|电话约了周六到店", text(row, R.id.type_tv) + "|" + text(row, R.id.username_tv) + "|" + text(row, R.id.content_tv));
		// a long press asks, and OK deletes
		records.getOnItemLongClickListener().onItemLongClick(records, row, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		waitForToast("删除跟进记录成功");
		// Gives the list a second to reload after the delete before counting its entries.
		idle(1000);
		assertEquals(1, records.getAdapter().getCount());
		// The record is gone on the server as well, not only from the list.
		assertEquals(0, StubServer.rows("user_activities").stream().filter(r -> r.optString("content").equals("电话约了周六到店")).count());
	}

	@Test
	public void aFollowUpOfASalesClueGoesToTheClue() throws Exception {
		// Starts the form directly with flag salesClue and a car problem id, as a sales clue
		// would, with no opportunity behind it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivityAddActivity.class);
		intent.putExtra("flag", "salesClue");
		intent.putExtra("carProblemId", "12");
		UserActivityAddActivity add = start(UserActivityAddActivity.class, intent);
		EditText content = add.findViewById(R.id.activity_content_et);
		shadowOf(add).setCurrentFocus(content);
		content.setText("线索" + tag);
		// The success toast for a clue's follow-up is the same as for an opportunity's.
		save(add, R.id.save_user_activity_ibtn, "添加销售机会跟进记录成功");
		JSONObject stored = StubServer.find("user_activities", "content", "线索" + tag);
		// The record is stored under car problem 12 with type_id 1, the type spinner left
		// untouched, and with no opportunity_id.
		assertEquals("12|1", stored.getString("car_problem_id") + "|" + stored.getString("type_id"));
		assertNull(stored.opt("opportunity_id"));
	}

	@Test
	public void theProductPickerShowsTheServersError() throws Exception {
		// Writes an expired token to the ccwk preferences with commit, which writes it at once,
		// before the picker starts and asks the server for categories.
		RuntimeEnvironment.getApplication().getSharedPreferences("ccwk", Context.MODE_PRIVATE).edit().putString("accessToken", "expired").commit();
		start(SelectOpportunityActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectOpportunityActivity.class));
		// The server's refusal of the expired token reaches the user as this toast.
		waitForToast("登录已失效，请重新登录");
	}
}
