/*
 * Exercises the car search reached from Home, a row's swipe menu in that search, and
 * SelectCarActivity used as a picker, each against cars added through the backend for a fresh
 * member. aMember runs before every test. It gives a new login token, a new mobile and member, and
 * a key from RecognitionTest, so plates built as "粤" + key + a suffix belong to this test alone.
 * Searches go through search(), which focuses the field as a tap would before typing and tapping
 * search. Started screens are followed with child(), and a returning screen's result is handed
 * back with returnResult().
 */
package com.elbevo.ccwk.sales.car;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static com.elbevo.ccwk.sales.chat.ChatSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.HomeActivity;
import com.elbevo.ccwk.sales.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

/** Car search from home (paging, the summary, the detail, the offer to add), its swipe menu, and the car picker. */
@RunWith(RobolectricTestRunner.class)
public class CarSearchTest {

	/**
	 * Set by aMember for each test: zhangsan's token, used for adds and for some of the
	 * opportunities, the member's unique mobile, and the member's vip_user_id.
	 */
	private String token;
	private String vipUserId;
	private String mobile;
	/** Letters of this test's plates. */
	private String key;

	@Before
	public void aMember() throws Exception {
		token = login();
		mobile = mobile();
		vipUserId = member(token, "钱车主", mobile, "1");
		key = RecognitionTest.key();
	}

	/** The member's car with this plate, added the way the add screen posts it. */
	private void car(String license) throws Exception {
		// Only the licence is sent, and the car belongs to this test's member.
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId, "license", license);
	}

	/** Types the plate and taps search, the field focused as the user's tap leaves it. */
	private static void search(Activity screen, String license) {
		EditText licenseEditText = screen.findViewById(R.id.license_et);
		// Focus is set on the view and also as the shadow's current focus, so the screen sees the
		// field as focused, as after a real tap.
		licenseEditText.requestFocus();
		shadowOf(screen).setCurrentFocus(licenseEditText);
		licenseEditText.setText(license);
		screen.findViewById(R.id.search_car_btn).performClick();
	}

	private CarSearchActivity carSearch() {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.car_search_tv).performClick();
		return child(home, CarSearchActivity.class);
	}

	/** Rows of a list with a footer, the footer left out. */
	private static int rows(ListView list) {
		// The adapter counts the footer, so one is taken off: 11 cars give an adapter count of 12
		// and rows() returns 11.
		return list.getAdapter().getCount() - 1;
	}

	@Test
	public void searchByPlateWithPagingSummaryDetailAndTheOfferToAdd() throws Exception {
		// Eleven plates with suffixes 00 to 10, one more than a page of ten: the first load shows
		// 10 rows and load-more adds the last one.
		for (int i = 0; i < 11; i++) {
			car("粤" + key + String.format("%02d", i));
		}
		call("simulate/consume_history", "store_id", STORE_ID, "vip_user_id", vipUserId, "car_license", "粤" + key + "00", "content", "小保养",
				"consume_amount", "300");
		String lisi = call("common/login", "store_id", STORE_ID, "username", "lisi", "password", "654321").getString("access_token");
		String carId = StubServer.find("cars", "license", "粤" + key + "00").getString("car_id");
		// Eight opportunities on plate 00. Those with i % 3 == 0 (i = 0, 3, 6) use zhangsan's
		// token and the other five use lisi's, so the summary holds rows of both users.
		for (int i = 0; i < 8; i++) {
			call("car/opportunity/add", "store_id", STORE_ID, "access_token", i % 3 == 0 ? token : lisi, "car_id", carId, "name", "钱车主", "category", "保养",
					"product", "产品" + i);
		}
		CarSearchActivity search = carSearch();
		// "粤" plus one letter is refused with the too-short toast. The lower-case key must still
		// find the upper-case plates.
		search(search, "粤" + key.charAt(0));
		waitForToast("车牌号至少三位数");
		search(search, key.toLowerCase());
		ListView list = search.findViewById(R.id.car_list);
		waitFor(() -> text(search.getWindow().getDecorView(), R.id.load_more_tv).equals("继续加载"));
		assertEquals(10, rows(list));
		search.findViewById(R.id.load_more_tv).performClick();
		waitFor(() -> rows(list) == 11);
		assertEquals("已加载完", text(search.getWindow().getDecorView(), R.id.load_more_tv));

		// Position 0 is plate 00, the one that has the consumption and the opportunities.
		list.performItemClick(null, 0, 0);
		CarImportantInFormationActivity summary = child(search, CarImportantInFormationActivity.class);
		assertEquals("粤" + key + "00", text(summary.getWindow().getDecorView(), R.id.title_tv));
		waitFor(() -> text(summary.getWindow().getDecorView(), R.id.vip_user_name_tv).equals("车主：钱车主"));
		ListView consumed = summary.findViewById(R.id.consume_history_list);
		assertEquals("小保养", text(consumed.getAdapter().getView(0, null, consumed), R.id.content_tv));
		// scrolled through, only the user's own opportunities are marked, reused rows too
		ListView opportunities = summary.findViewById(R.id.opportunity_list);
		int hint = summary.getResources().getColor(R.color.hint_text_color);
		// Each opportunity is scrolled into view, then every visible row is checked. Rows named 张三
		// must be blue #1785fd and all others the hint colour, so a recycled row must not keep the
		// blue.
		for (int i = 0; i < 8; i++) {
			row(opportunities, "产品" + i);
			for (int j = 0; j < opportunities.getChildCount(); j++) {
				TextView name = opportunities.getChildAt(j).findViewById(R.id.name_tv);
				assertEquals(name.getText().toString().equals("张三") ? Color.parseColor("#1785fd") : hint, name.getCurrentTextColor());
			}
		}
		summary.findViewById(R.id.car_detail_tv).performClick();
		CarDetailActivity detail = child(summary, CarDetailActivity.class);
		assertEquals("粤" + key + "00", text(detail.getWindow().getDecorView(), R.id.title_tv));

		// no car, but what a customer who is not a member spent on the plate
		call("simulate/consume_history", "store_id", STORE_ID, "vip_user_id", "0", "car_license", "粤" + key + "XY", "content", "洗车",
				"consume_amount", "30");
		// This plate has no car, only a consumption by a non-member (vip_user_id 0). The
		// consumption panel must show the full plate with "粤" and a total of 1, although only the
		// key and XY were typed.
		search(search, key + "XY");
		waitFor(() -> search.findViewById(R.id.consume_history_layout).getVisibility() == View.VISIBLE);
		assertEquals("粤" + key + "XY 1", text(search.getWindow().getDecorView(), R.id.car_license_tv) + " "
				+ text(search.getWindow().getDecorView(), R.id.consume_history_total_tv));
		// nothing at all: the offer to add a car
		search(search, key + "ZZ");
		// A plate with neither a car nor a consumption shows the add-car row. Its Intent tells
		// CarAddActivity through intentType which screen started it.
		waitFor(() -> search.findViewById(R.id.add_car_layout).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.add_car_layout).performClick();
		Intent add = shadowOf(search).getNextStartedActivity();
		assertEquals(CarAddActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("CarSearchActivity", add.getStringExtra("intentType"));
	}

	@Test
	public void aRecordIsAddedFromARowsSwipeMenu() throws Exception {
		car("粤" + key + "01");
		CarSearchActivity search = carSearch();
		search(search, key);
		ListView list = search.findViewById(R.id.car_list);
		// Waiting for more than one child makes sure the row and the footer are laid out, because
		// the drag below uses the row's real top and height.
		waitFor(() -> rows(list) == 1 && list.getChildCount() > 1);
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		float right = list.getWidth() - 10;
		// the row dragged left shows its menu; a tap on the menu's button
		drag(list, right, y, right - 40, y, right - 200, y, right - 400, y, right - 400, y);
		drag(list, right, y, right, y);
		// Lets the menu's click run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		CarRecordAddActivity add = child(search, CarRecordAddActivity.class);
		View comment = add.findViewById(R.id.comment_et);
		comment.requestFocus();
		shadowOf(add).setCurrentFocus(comment);
		// A record saved without choosing a type must be stored with the name 到店. It is looked up
		// on the server by the carId extra the add screen was given.
		add.findViewById(R.id.save_car_record_ibtn).performClick();
		waitForToast("添加车辆记录成功");
		assertEquals("到店", call("car/record/get_records", "store_id", STORE_ID, "access_token", token, "filter_car_id", add.getIntent().getStringExtra("carId"))
				.getJSONArray("records").getJSONObject(0).getString("name"));
	}

	@Test
	public void thePickerReturnsTheCarAndItsOwnerAndAddsAnUnknownPlate() throws Exception {
		car("粤" + key + "01");
		// Started directly, as a screen that picks a car for its caller.
		SelectCarActivity select = start(SelectCarActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectCarActivity.class));
		search(select, key);
		ListView list = select.findViewById(R.id.car_list);
		waitFor(() -> rows(list) == 1);
		list.performItemClick(null, 0, 0);
		waitFor(select::isFinishing);
		// The picker finishes with result code 1001. Its result Intent carries the licence, the
		// owner's id, name and mobile, all compared in one string.
		assertEquals(1001, shadowOf(select).getResultCode());
		Intent picked = shadowOf(select).getResultIntent();
		assertEquals("粤" + key + "01 " + vipUserId + " 钱车主 " + mobile, picked.getStringExtra("license") + " " + picked.getStringExtra("vipUserId") + " "
				+ picked.getStringExtra("name") + " " + picked.getStringExtra("mobile"));

		// an unknown plate: a car is added from the picker, which then finds it
		SelectCarActivity again = start(SelectCarActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectCarActivity.class));
		search(again, key + "99");
		// The unknown plate gives the no-car-found footer, and the add button is tapped from
		// there.
		waitFor(() -> text(again.getWindow().getDecorView(), R.id.load_more_tv).equals("没有搜索到车辆"));
		again.findViewById(R.id.add_car_ibtn).performClick();
		CarAddActivity add = child(again, CarAddActivity.class);
		EditText license = add.findViewById(R.id.license_et);
		license.requestFocus();
		shadowOf(add).setCurrentFocus(license);
		license.setText("粤" + key + "99");
		add.findViewById(R.id.save_car_ibtn).performClick();
		waitFor(add::isFinishing);
		// The add screen's result is handed back by hand. The picker then must show the new plate
		// as its single row, and picking it returns that licence.
		returnResult(again, add);
		ListView found = again.findViewById(R.id.car_list);
		waitFor(() -> rows(found) == 1);
		found.performItemClick(null, 0, 0);
		waitFor(again::isFinishing);
		assertEquals("粤" + key + "99", shadowOf(again).getResultIntent().getStringExtra("license"));
	}
}
