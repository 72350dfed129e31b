/*
 * Tests the member screens under Robolectric against StubServer, logging in before each test.
 * Members, cars, visits and consumption records are created straight through backend calls, the
 * simulate ones with no token. Each test then opens the screens from Home through the search or
 * the detail. The detail is a pager whose tabs are read with tab: 0 holds the basic info, 1 the
 * cars and 2 the visits. The detail's top-right button opens the edit screen from the basic tab
 * and the visit form from the visits tab. After each action the tests wait for toasts or reloaded
 * lists, then compare what is shown with what the server stores.
 */
package com.elbevo.ccwk.sales.vipuser;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.TestSupport;
import com.elbevo.ccwk.sales.car.CarDetailActivity;
import com.elbevo.ccwk.sales.consume.ComboActivity;
import com.elbevo.ccwk.sales.consume.ConsumeHistoryActivity;
import com.elbevo.ccwk.sales.consume.RechargeHistoryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The member screens, each from home: search, add, detail, edit, visits, traits, consumption. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

	/**
	 * Set by logIn before every test and used by the helpers' backend calls.
	 */
	private String token;

	@Before
	public void logIn() throws Exception {
		token = login();
	}

	private String member(String name, String mobile) throws Exception {
		// Passes "2" as the fourth argument; members made this way are shown as 女 on the detail
		// and edit screens.
		return TestSupport.member(token, name, mobile, "2");
	}

	private JSONObject stored(String vipUserId) throws Exception {
		// Reads one member back through the server's get_vip_user call and returns its vip_user
		// object.
		return call("member/vip_user/get_vip_user", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId).getJSONObject("vip_user");
	}

	/** A new member's detail, opened from home, once its member tab shows the member. */
	private VipUserDetailActivity newMemberDetail(String name) throws Exception {
		String mobile = mobile();
		member(name, mobile);
		// Opens the member's detail by the unique mobile, then waits until the basic tab shows the
		// name.
		VipUserDetailActivity detail = memberDetail(mobile);
		View basic = tab(detail, 0);
		waitFor(() -> text(basic, R.id.name_tv).equals(name));
		return detail;
	}

	private static View tab(VipUserDetailActivity detail, int position) throws Exception {
		// Reads the page at this position from the detail's tab bar and view pager.
		return TestSupport.tab(detail, R.id.vip_user_tabs, R.id.vip_user_detail_viewpager, position);
	}

	@Test
	public void searchByNameOrMobileWithPagingAndAnOfferToAdd() throws Exception {
		String mobile = mobile();
		// Eleven members sharing a name prefix fill one page of 10 and one more row; only the
		// first keeps the remembered mobile for the lookup below.
		for (int i = 0; i < 11; i++) {
			member("翻页会员" + i, i == 0 ? mobile : mobile());
		}
		// A key of a single space is refused as empty, with a toast and no search.
		VipUserSearchActivity search = memberSearch(" ");
		waitForToast("关键字不能为空");
		ListView list = search.findViewById(R.id.vip_user_list);
		((EditText) search.findViewById(R.id.key_et)).setText("翻页会员");
		search.findViewById(R.id.search_vip_user_btn).performClick();
		TextView loadMore = search.findViewById(R.id.load_more_tv);
		waitFor(() -> loadMore.getText().toString().equals("继续加载"));
		// The footer takes one adapter slot, so getCount() - 1 counts the members: 10 on the first
		// page.
		assertEquals(10, list.getAdapter().getCount() - 1);
		loadMore.performClick();
		waitFor(() -> loadMore.getText().toString().equals("已加载完"));
		// The second page adds the eleventh member and the footer switches to 已加载完.
		assertEquals(11, list.getAdapter().getCount() - 1);
		((EditText) search.findViewById(R.id.key_et)).setText(mobile);
		search.findViewById(R.id.search_vip_user_btn).performClick();
		// Two entries, one member plus the footer, since the mobile matches exactly one member.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("翻页会员0", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("vipUserName"));
		// a member added in the app has no service store; the seeded one shows its own
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.substore_tv).getVisibility());
		((EditText) search.findViewById(R.id.key_et)).setText("陈静怡");
		search.findViewById(R.id.search_vip_user_btn).performClick();
		// Waits for the seeded member's row itself, not only for the count, since the list still
		// held a single match from the mobile search.
		waitFor(() -> list.getAdapter().getCount() == 2 && "陈静怡".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("vipUserName")));
		// The seeded member shows its service store in the row.
		assertEquals("天河分店", text(list.getAdapter().getView(0, null, list), R.id.substore_tv));
		((EditText) search.findViewById(R.id.key_et)).setText("没有这个会员");
		search.findViewById(R.id.search_vip_user_btn).performClick();
		View addPanel = search.findViewById(R.id.add_vip_user_layout);
		// A search with no match shows the add panel, which opens the add screen.
		waitFor(() -> addPanel.getVisibility() == View.VISIBLE);
		addPanel.performClick();
		assertEquals(VipUserAddActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addAMemberWithPersonalityStaffCommentLevelAndCardNumber() throws Exception {
		VipUserSearchActivity search = memberSearch("无此人");
		search.findViewById(R.id.add_vip_user_ibtn).performClick();
		// Starts the add screen from the intent the search screen sent.
		VipUserAddActivity add = start(VipUserAddActivity.class, shadowOf(search).getNextStartedActivity());
		EditText name = add.findViewById(R.id.name_et);
		shadowOf(add).setCurrentFocus(name);
		name.setText("王五");
		add.findViewById(R.id.save_vip_user_ibtn).performClick();
		// With only a name, save is refused on the mobile first.
		waitForToast("手机号不能为空");
		String mobile = mobile();
		((EditText) add.findViewById(R.id.mobile_et)).setText(mobile);
		add.findViewById(R.id.save_vip_user_ibtn).performClick();
		// Next the sex is refused; the dialog's sex_man choice is stored as sex 1.
		waitForToast("性别未选择");
		add.findViewById(R.id.sex_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sex_man_layout).performClick();

		add.findViewById(R.id.personality_layout).performClick();
		PersonalityActivity personality = child(add, PersonalityActivity.class);
		((EditText) personality.findViewById(R.id.personality_et)).setText("喜欢喝茶");
		shadowOf(personality).setCurrentFocus(personality.findViewById(R.id.personality_et));
		personality.findViewById(R.id.save_btn).performClick();
		returnResult(add, personality);
		add.findViewById(R.id.salesman_layout).performClick();
		UserActivity users = child(add, UserActivity.class);
		ListView userList = users.findViewById(R.id.user_list);
		waitFor(() -> userList.getAdapter().getCount() == 2);
		// Picks the user at position 1, who is stored below as salesman 李四.
		userList.performItemClick(null, 1, 1);
		returnResult(add, users);
		add.findViewById(R.id.comment_layout).performClick();
		CommentActivity comment = child(add, CommentActivity.class);
		((EditText) comment.findViewById(R.id.comment_et)).setText("周末来店");
		comment.findViewById(R.id.save_btn).performClick();
		returnResult(add, comment);
		Spinner level = add.findViewById(R.id.vip_level_id_spinner);
		// The level spinner's entries load asynchronously; with all 4 there, position 2 is stored
		// as 银卡会员.
		waitFor(() -> level.getAdapter() != null && level.getAdapter().getCount() == 4);
		level.setSelection(2);
		add.findViewById(R.id.get_card_number_btn).performClick();
		EditText cardNumber = add.findViewById(R.id.card_number_et);
		// The card number comes from the server; the test waits until the field is no longer
		// empty.
		waitFor(() -> cardNumber.length() > 0);

		add.findViewById(R.id.save_vip_user_ibtn).performClick();
		waitForToast("保存会员成功");
		// A successful save closes the add screen.
		assertTrue(add.isFinishing());
		// Finds the new member's id by searching its unique mobile, then reads the full member.
		JSONObject stored = stored(call("member/vip_user/search", "store_id", STORE_ID, "access_token", token, "key", mobile)
				.getJSONArray("vip_users").getJSONObject(0).getString("vip_user_id"));
		assertEquals("王五|1|喜欢喝茶|周末来店|李四|银卡会员|" + cardNumber.getText(), stored.getString("name") + "|" + stored.getString("sex") + "|"
				+ stored.getString("personality") + "|" + stored.getString("comment") + "|" + stored.getString("salesman") + "|"
				+ stored.getString("level_name") + "|" + stored.getString("card_number"));
	}

	@Test
	public void detailTabsShowTheMemberItsCarsAndVisits() throws Exception {
		String mobile = mobile();
		String vipUserId = member("赵六", mobile);
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId, "license", "粤B10001");
		// An empty car_id and the license text are all that link this visit to the car.
		call("member/vip_user/add_visit_history", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId, "car_id", "",
				"car_license", "粤B10001", "content", "询问保养时间", "type", "电话回访");
		VipUserDetailActivity detail = memberDetail(mobile);
		View basic = tab(detail, 0);
		waitFor(() -> text(basic, R.id.name_tv).equals("赵六"));
		// The mobile and the sex 女 that member() gives are shown next to the name.
		assertEquals(mobile + "|女", text(basic, R.id.mobile_tv) + "|" + text(basic, R.id.sex_tv));
		ListView cars = tab(detail, 1).findViewById(R.id.vip_user_car_list);
		waitFor(() -> cars.getAdapter().getCount() == 1);
		// Unlike the search list, the car tab's adapter holds the car alone: one entry for one
		// car.
		assertEquals("粤B10001", ((java.util.Map<?, ?>) cars.getAdapter().getItem(0)).get("carLicense"));
		cars.performItemClick(null, 0, 0);
		// A car row opens the car detail for a result, checked only by the started activity's
		// class.
		assertEquals(CarDetailActivity.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
		ListView visits = tab(detail, 2).findViewById(R.id.vip_user_visit_history_list);
		waitFor(() -> visits.getAdapter().getCount() == 1);
		// The visit added through the backend shows its content in the visits tab.
		assertEquals("询问保养时间", ((java.util.Map<?, ?>) visits.getAdapter().getItem(0)).get("visitContent"));
	}

	@Test
	public void editAMemberAndTheDetailShowsTheChange() throws Exception {
		VipUserDetailActivity detail = newMemberDetail("钱七");
		View basic = tab(detail, 0);
		detail.findViewById(R.id.update_vip_user_ibtn).performClick();
		VipUserEditActivity edit = child(detail, VipUserEditActivity.class);
		EditText name = edit.findViewById(R.id.name_et);
		// The edit screen loads the member asynchronously, so the test waits for the name before
		// changing it.
		waitFor(() -> name.getText().toString().equals("钱七"));
		assertEquals("女", text(edit.getWindow().getDecorView(), R.id.sex_tv));
		name.setText("钱七七");
		shadowOf(edit).setCurrentFocus(name);
		edit.findViewById(R.id.save_vip_user_ibtn).performClick();
		waitForToast("保存会员成功");
		returnResult(detail, edit);
		// Once the result is returned, the detail reloads and its basic tab shows the new name.
		waitFor(() -> text(basic, R.id.name_tv).equals("钱七七"));
	}

	/** The visit form the detail's visits tab opens, with a type and a content chosen. */
	private VipUserVisitHistoryAddActivity visitForm(VipUserDetailActivity detail) throws Exception {
		// Selects the visits tab first, so the button below opens the visit form and not the edit
		// screen.
		tab(detail, 2);
		detail.findViewById(R.id.update_vip_user_ibtn).performClick();
		VipUserVisitHistoryAddActivity add = child(detail, VipUserVisitHistoryAddActivity.class);
		add.findViewById(R.id.visit_history_type_layout).performClick();
		// The weixin choice is listed later as 微信回访.
		ShadowDialog.getLatestDialog().findViewById(R.id.weixin_layout).performClick();
		add.findViewById(R.id.visit_history_comtent_layout).performClick();
		VisitContentActivity content = child(add, VisitContentActivity.class);
		EditText contentEditText = content.findViewById(R.id.content_et);
		contentEditText.setText("提醒年检");
		shadowOf(content).setCurrentFocus(contentEditText);
		content.findViewById(R.id.save_btn).performClick();
		returnResult(add, content);
		return add;
	}

	/** Picks the member's car in the form's dialog, once the form has loaded the cars. */
	private static void pickCar(VipUserVisitHistoryAddActivity add) throws Exception {
		// Clicks the button until a dialog is showing; before the form has loaded the member's
		// cars, a click shows none.
		AlertDialog dialog = waitFor(() -> {
			add.findViewById(R.id.select_car_btn).performClick();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			return shown != null && shown.isShowing() ? shown : null;
		});
		// Item 0 is the member's only car.
		shadowOf(dialog).clickOnItem(0);
	}

	private static JSONObject lastVisit() throws Exception {
		java.util.List<JSONObject> visits = stubserver.StubServer.rows("visit_histories");
		// The last stored row is read as the visit just saved.
		return visits.get(visits.size() - 1);
	}

	@Test
	public void addAVisitWithAPickedLicenceAndDeleteOneByLongPress() throws Exception {
		String mobile = mobile();
		String vipUserId = member("孙八", mobile);
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId, "license", "粤B20001");
		VipUserDetailActivity detail = memberDetail(mobile);
		VipUserVisitHistoryAddActivity add = visitForm(detail);
		pickCar(add);
		assertEquals("粤B20001", text(add.getWindow().getDecorView(), R.id.car_license_et));
		add.findViewById(R.id.save_visit_history_ibtn).performClick();
		waitForToast("保存回访记录成功");
		// Picking a car posts that car's id along with its license.
		assertTrue(!lastVisit().getString("car_id").isEmpty());
		returnResult(detail, add);
		ListView visits = tab(detail, 2).findViewById(R.id.vip_user_visit_history_list);
		waitFor(() -> visits.getAdapter().getCount() == 1);
		// The row may not be laid out yet; waitFor is given null until child 0 exists.
		View row = waitFor(() -> visits.getChildAt(0));
		assertEquals("微信回访|粤B20001|提醒年检", text(row, R.id.type_tv) + "|" + text(row, R.id.license_tv) + "|" + text(row, R.id.content_tv));

		visits.getOnItemLongClickListener().onItemLongClick(visits, row, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		waitForToast("删除回访记录成功");
		// Gives the list a second to reload after the delete before it is counted.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(0, visits.getAdapter().getCount());
		// The delete reached the server as well: the member has no visits left.
		assertEquals(0, call("member/vip_user/get_visit_histories", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId)
				.getJSONArray("visit_histories").length());
	}

	@Test
	public void aTypedLicenceIsPostedAndAnEditedOneLeavesThePickedCar() throws Exception {
		String mobile = mobile();
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "vip_user_id", member("周九", mobile), "license", "粤B30001");
		VipUserDetailActivity detail = memberDetail(mobile);
		VipUserVisitHistoryAddActivity add = visitForm(detail);
		EditText license = add.findViewById(R.id.car_license_et);
		// A typed license with no car picked is posted as typed, with an empty car_id.
		license.setText("粤C55555");
		add.findViewById(R.id.save_visit_history_ibtn).performClick();
		waitForToast("保存回访记录成功");
		assertEquals("粤C55555|", lastVisit().getString("car_license") + "|" + lastVisit().getString("car_id"));

		// A second form for the same member, this time with a car picked first.
		add = visitForm(detail);
		pickCar(add);
		((EditText) add.findViewById(R.id.car_license_et)).setText("粤B30002");
		add.findViewById(R.id.save_visit_history_ibtn).performClick();
		// There is no toast wait here, so the test polls the server until the edited license is
		// stored.
		waitFor(() -> lastVisit().getString("car_license").equals("粤B30002"));
		assertEquals("", lastVisit().getString("car_id"));
	}

	@Test
	public void addAnOwnerTrait() throws Exception {
		VipUserDetailActivity detail = newMemberDetail("吴十");
		View basic = tab(detail, 0);
		// The trait is added from the basic tab, and the detail's basic tab then shows it.
		basic.findViewById(R.id.vip_user_character_layout).performClick();
		VipUserCharacterAddActivity add = child(detail, VipUserCharacterAddActivity.class);
		EditText item = add.findViewById(R.id.user_character_item_et);
		item.setText("不喜欢推销");
		shadowOf(add).setCurrentFocus(item);
		add.findViewById(R.id.save_user_character_btn).performClick();
		waitForToast("车主个性特质添加成功");
		returnResult(detail, add);
		waitFor(() -> text(basic, R.id.vip_user_character_tv).equals("不喜欢推销"));
	}

	@Test
	public void consumptionRechargesAndPackagesOfAMember() throws Exception {
		String mobile = mobile();
		String vipUserId = member("郑十一", mobile);
		// The simulate calls seed a consumption, a recharge and a package for the member, and take
		// no token.
		call("simulate/consume_history", "store_id", STORE_ID, "vip_user_id", vipUserId, "car_license", "粤B40001", "content", "更换机油",
				"consume_amount", "380.00", "date_added", "2024-05-01 10:00:00");
		call("simulate/recharge_history", "store_id", STORE_ID, "vip_user_id", vipUserId, "money", "1000", "gift", "100", "comment", "");
		call("simulate/combo", "store_id", STORE_ID, "vip_user_id", vipUserId, "name", "洗车套餐", "quantity", "10");
		VipUserDetailActivity detail = memberDetail(mobile);
		View basic = tab(detail, 0);

		basic.findViewById(R.id.consume_history_layout).performClick();
		ConsumeHistoryActivity consumed = child(detail, ConsumeHistoryActivity.class);
		ListView consumeList = consumed.findViewById(R.id.consume_history_list);
		// Two entries in the consumption list for one record; the row at position 0 is the one
		// checked.
		waitFor(() -> consumeList.getAdapter().getCount() == 2);
		View row = consumeList.getAdapter().getView(0, null, consumeList);
		// The stored time 10:00:00 is not shown: the date 2024-05-01 alone, with the amount
		// suffixed 元.
		assertEquals("2024-05-01|380.00元|更换机油", text(row, R.id.consume_date_tv) + "|" + text(row, R.id.consume_amount_tv) + "|" + text(row, R.id.consume_content_tv));

		basic.findViewById(R.id.recharge_history_layout).performClick();
		RechargeHistoryActivity recharged = child(detail, RechargeHistoryActivity.class);
		ListView rechargeList = recharged.findViewById(R.id.recharge_history_list);
		waitFor(() -> rechargeList.getAdapter().getCount() == 2);
		row = rechargeList.getAdapter().getView(0, null, rechargeList);
		// Money and gift get 元, and the empty comment is shown as 未填写.
		assertEquals("充值成功|1000元|100元|未填写", text(row, R.id.recharge_history_item_status_tv) + "|" + text(row, R.id.recharge_history_item_money_tv) + "|"
				+ text(row, R.id.recharge_history_item_gift_tv) + "|" + text(row, R.id.recharge_history_item_comment_tv));

		basic.findViewById(R.id.combo_layout).performClick();
		ComboActivity combos = child(detail, ComboActivity.class);
		ListView comboList = combos.findViewById(R.id.combo_list);
		waitFor(() -> comboList.getAdapter().getCount() == 2);
		// The package row is read at position 1, not 0.
		row = comboList.getAdapter().getView(1, null, comboList);
		// The package was seeded with no expiry, which is shown as 永久.
		assertEquals("洗车套餐|10|永久", text(row, R.id.combo_name_tv) + "|" + text(row, R.id.combo_quantity_tv) + "|" + text(row, R.id.combo_date_available_tv));
	}
}
