/*
 * Covers the car screens reached from Home through a member's detail and its cars tab: adding a
 * car with the brand and model pickers, spinners and date dialogs, the driving-licence photo, the
 * detail's three tabs, editing, car records and the photo manager. aMember runs before each test
 * and creates a member with a fresh mobile, so memberDetail(mobile) finds exactly that member.
 * car() and storedCar() go to the backend directly, to seed cars and to read back what a screen
 * saved. Screens are followed with child() and results handed back with returnResult(). Each
 * waitFor after a returnResult expects the parent to show the child's change, so those steps keep
 * their order.
 */
package com.elbevo.ccwk.sales.car;

import static com.elbevo.ccwk.sales.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.vipuser.VipUserDetailActivity;
import com.elbevo.ccwk.sortlistview.BrandSortModel;
import com.loopj.android.image.SmartImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

import stubserver.StubServer;

/** The car screens, each from home through a member's cars tab: add with the pickers, licence photo, detail, edit, records, photos. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {

	/**
	 * Set by aMember for each test: zhangsan's token, a fresh mobile, and the id of the member
	 * made with that mobile.
	 */
	private String token;
	private String mobile;
	private String vipUserId;

	@Before
	public void aMember() throws Exception {
		token = login();
		mobile = mobile();
		vipUserId = member(token, "赵车主", mobile, "1");
	}

	/** A car of the member, added the way the add screen posts it (other fields empty). */
	private void car(String license, String... fields) throws Exception {
		// Builds the form from eight fixed entries followed by the caller's extra pairs. The
		// fields must come as name, value, because call() pairs entries two by two.
		String[] form = new String[fields.length + 8];
		System.arraycopy(new String[] { "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId, "license", license }, 0, form, 0, 8);
		System.arraycopy(fields, 0, form, 8, fields.length);
		call("member/car/add", form);
	}

	/** What the server keeps of the member's car with this licence. */
	private JSONObject storedCar(String license) throws Exception {
		// Finds the car by licence among the member's cars, then fetches its full record. It
		// returns null when no car has that licence, so a caller's getString would then throw.
		JSONArray cars = call("member/vip_user/get_vip_user", "store_id", STORE_ID, "access_token", token, "vip_user_id", vipUserId)
				.getJSONObject("vip_user").getJSONArray("cars");
		for (int i = 0; i < cars.length(); i++) {
			if (cars.getJSONObject(i).getString("license").equals(license)) {
				return call("member/car/get_car", "store_id", STORE_ID, "access_token", token, "car_id", cars.getJSONObject(i).getString("car_id"))
						.getJSONObject("car");
			}
		}
		return null;
	}

	private static String shown(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The user taps into a field (the screens hide the keyboard of the focused view when saving). */
	private static void focus(Activity screen, View field) {
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
	}

	private static ListView carsTab(VipUserDetailActivity member) throws Exception {
		// Page 1 of the member detail's pager is the cars tab. tab() waits until the pager has
		// created that page.
		return tab(member, R.id.vip_user_tabs, R.id.vip_user_detail_viewpager, 1).findViewById(R.id.vip_user_car_list);
	}

	/** Home, the member, its cars tab, and the car's detail. */
	private CarDetailActivity carDetail() throws Exception {
		// Assumes the member has exactly one car, opened at position 0, and child() asserts that
		// CarDetailActivity was started.
		VipUserDetailActivity member = memberDetail(mobile);
		ListView cars = carsTab(member);
		waitFor(() -> cars.getAdapter().getCount() == 1);
		cars.performItemClick(null, 0, 0);
		return child(member, CarDetailActivity.class);
	}

	private static View carTab(CarDetailActivity detail, int position) throws Exception {
		return tab(detail, R.id.car_tabs, R.id.car_detail_viewpager, position);
	}

	/** The add screen, from the member's cars tab. */
	private CarAddActivity addScreen(VipUserDetailActivity member) throws Exception {
		// The cars tab is opened first. With it showing, child() asserts that the member detail's
		// update button started CarAddActivity.
		carsTab(member);
		member.findViewById(R.id.update_vip_user_ibtn).performClick();
		return child(member, CarAddActivity.class);
	}

	/**
	 * Positions follow the pinyin order asserted in addACarWithTheBrandAndModelPickers: 2 is 本田
	 * and 6 is 吉利.
	 */
	private static void pickBrand(CarAddActivity add, int position) {
		add.findViewById(R.id.brand_layout).performClick();
		SelectBrandActivity brand = child(add, SelectBrandActivity.class);
		((ListView) brand.findViewById(R.id.brand_list)).performItemClick(null, position, position);
		returnResult(add, brand);
	}

	private static List<String> brands(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((BrandSortModel) list.getAdapter().getItem(i)).getBrandName());
		}
		return names;
	}

	/** A photo in the app's files dir that the gallery hands back as a content uri, as the picker's result the screens read. */
	private static Intent pickedPhoto(Activity screen) throws Exception {
		// Writes a real 60×40 blue JPEG to the files dir, so a file exists at the path that the
		// media row gives back.
		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return mediaRow(screen, Uri.parse("content://gallery.example/images/7"), file.getPath());
	}

	/** The media store's row of a picked picture: its path in the _data column; the picker's result. */
	private static Intent mediaRow(Activity screen, Uri uri, final String path) {
		// The cursor asserts that only the _data column is asked for and answers index 0. It
		// claims a first row and returns the given path for any column, so a null path yields a
		// row without a file.
		shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public int getColumnIndex(String column) {
				assertEquals(MediaStore.Images.Media.DATA, column);
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return path;
			}
		});
		return new Intent().setData(uri);
	}

	@Test
	public void addACarWithTheBrandAndModelPickers() throws Exception {
		VipUserDetailActivity member = memberDetail(mobile);
		CarAddActivity add = addScreen(member);
		assertEquals("赵车主", shown(add, R.id.vip_user_name_tv));
		EditText license = add.findViewById(R.id.license_et);
		focus(add, license);
		license.setText("京a1234");
		add.findViewById(R.id.save_car_ibtn).performClick();
		waitForToast("车牌号位数只能是七位数");
		license.setText("京a12345");

		// the brand picker: pinyin order, the side bar's letters, the filter box
		add.findViewById(R.id.brand_layout).performClick();
		SelectBrandActivity brand = child(add, SelectBrandActivity.class);
		ListView brandList = brand.findViewById(R.id.brand_list);
		assertEquals("[奥迪, 宝马, 本田, 别克, 大众, 丰田, 吉利]", brands(brandList).toString());
		View sideBar = brand.findViewById(R.id.brand_side_bar);
		// The touch is at the middle of the fourth of 27 equal slots of the side bar (3.5/27 of
		// its height), which must select D. Position 4 is 大众, the first brand after 奥迪, 宝马, 本田 and
		// 别克.
		float letterD = sideBar.getHeight() * 3.5f / 27;
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, letterD, 0));
		assertEquals("D", shown(brand, R.id.brand_dialog_tv));
		assertEquals(4, brandList.getSelectedItemPosition());
		((EditText) brand.findViewById(R.id.brand_filter_et)).setText("田");
		// The filter matches characters: 田 keeps 本田 and 丰田, in list order.
		assertEquals("[本田, 丰田]", brands(brandList).toString());
		((EditText) brand.findViewById(R.id.brand_filter_et)).setText("ben");
		// It also matches pinyin: "ben" keeps only 本田, so 别克 (bie) is dropped.
		assertEquals("[本田]", brands(brandList).toString());
		brandList.performItemClick(null, 0, 0);
		returnResult(add, brand);
		add.findViewById(R.id.model_layout).performClick();
		SelectModelActivity model = child(add, SelectModelActivity.class);
		ListView modelList = model.findViewById(R.id.model_list);
		// 本田 has three models, and position 2 is 雅阁.
		assertEquals(3, modelList.getAdapter().getCount());
		modelList.performItemClick(null, 2, 2);
		returnResult(add, model);
		assertEquals("本田 雅阁", shown(add, R.id.brand_id_tv) + " " + shown(add, R.id.model_id_tv));

		// The spinner positions map to the names checked on the server at the end: colour 2 is 白色,
		// price group 3 is 20万以上, insurance company 1 is 中国人保, and type 2 is SUV. choose() first
		// waits for each spinner's entries to load.
		choose(add.findViewById(R.id.color_id_spinner), 2);
		choose(add.findViewById(R.id.price_group_spinner), 3);
		choose(add.findViewById(R.id.insurance_company_spinner), 1);
		choose(add.findViewById(R.id.type_spinner), 2);
		// DatePicker months count from 0, so (2019, 4, 6) is stored as 2019-05-06 and (2025, 10,
		// 20) as 2025-11-20.
		pickDate(add.findViewById(R.id.date_bought_layout), 2019, 4, 6);
		pickDate(add.findViewById(R.id.date_next_maintain_layout), 2025, 10, 20);
		((EditText) add.findViewById(R.id.mileage_et)).setText("12000");
		((EditText) add.findViewById(R.id.mileage_next_maintain_et)).setText("17000");
		((EditText) add.findViewById(R.id.engine_number_et)).setText("EN778");
		((EditText) add.findViewById(R.id.frame_number_et)).setText("FR990");
		add.findViewById(R.id.comment_layout).performClick();
		CommentActivity comment = child(add, CommentActivity.class);
		((EditText) comment.findViewById(R.id.comment_et)).setText("车主爱干净");
		comment.findViewById(R.id.save_btn).performClick();
		returnResult(add, comment);
		add.findViewById(R.id.save_car_ibtn).performClick();
		waitForToast("保存车辆成功");
		// After the result is handed back, the member's cars list must show the new car.
		returnResult(member, add);

		ListView cars = member.findViewById(R.id.vip_user_car_list);
		waitFor(() -> cars.getAdapter().getCount() == 1);
		View row = cars.getAdapter().getView(0, null, cars);
		// The licence was typed as 京a12345 and is shown and stored upper-cased. The name joins
		// brand and model with "--".
		assertEquals("京A12345 本田--雅阁", text(row, R.id.car_license_tv) + " " + text(row, R.id.name_tv));
		JSONObject car = storedCar("京A12345");
		assertEquals("白色|20万以上|中国人保|SUV|2019-05-06|2025-11-20|12000|17000|EN778|FR990|车主爱干净", car.getString("color_name") + "|"
				+ car.getString("price_group_name") + "|" + car.getString("insurance_company_name") + "|" + car.getString("type_name") + "|"
				+ car.getString("date_bought") + "|" + car.getString("date_next_maintain") + "|" + car.getString("mileage") + "|"
				+ car.getString("mileage_next_maintain") + "|" + car.getString("engine_number") + "|" + car.getString("frame_number") + "|"
				+ car.getString("comment"));
	}

	@Test
	public void theDrivingLicencePhotoIsUploadedShownAndSaved() throws Exception {
		VipUserDetailActivity member = memberDetail(mobile);
		CarAddActivity add = addScreen(member);
		add.findViewById(R.id.driving_license_iv).performClick();
		// The photo view opens a popup, and its photo_layout entry starts a pick for a result with
		// ACTION_GET_CONTENT.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo_layout).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The pick's answer is delivered by hand with the content uri. The path the screen gets
		// through the cursor from mediaRow points at the JPEG written above.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, pickedPhoto(add));
		waitForToast("行驶证上传成功");
		SmartImageView photo = add.findViewById(R.id.driving_license_iv);
		waitFor(() -> photo.getDrawable() != null);
		EditText license = add.findViewById(R.id.license_et);
		focus(add, license);
		license.setText("沪B54321");
		add.findViewById(R.id.save_car_ibtn).performClick();
		waitForToast("保存车辆成功");
		String key = storedCar("沪B54321").getJSONObject("driving_license_image").getString("k");
		// The stored image key starts with "car-8001-", which holds the store id. StubServer.FILES
		// must hold non-empty bytes under "/" + key.
		assertTrue(key.startsWith("car-8001-"));
		assertTrue(StubServer.FILES.get("/" + key).length > 0);
	}

	@Test
	public void aPickedPhotoWithoutAPathIsNotUploaded() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no picture
		CarAddActivity add = addScreen(memberDetail(mobile));
		// the picker's answer has no row in the media store, then a row without a path (as a document's)
		for (Intent picked : new Intent[] { new Intent().setData(Uri.parse("content://documents.example/image/1")),
				mediaRow(add, Uri.parse("content://documents.example/image/2"), null) }) {
			// Each pass reopens the popup and the pick, then returns one of the two answers. The
			// first uri has no cursor set and the second has a null path, and the saved car must
			// have no driving_license_image.
			add.findViewById(R.id.driving_license_iv).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo_layout).performClick();
			shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		}
		EditText license = add.findViewById(R.id.license_et);
		focus(add, license);
		license.setText("闽H66666");
		add.findViewById(R.id.save_car_ibtn).performClick();
		waitForToast("保存车辆成功");
		// optString returns "" when the key is absent, so an empty string and a missing key both
		// pass.
		assertEquals("", storedCar("闽H66666").optString("driving_license_image"));
	}

	@Test
	public void theDetailShowsTheCarItsOwnerAndItsRecords() throws Exception {
		// Maintenance dates six months apart must show 6个月 as the period, and mileages 5000 and
		// 10000 must show 5000 as the interval. Brand 1, model 102 and colour 3 show as 大众, 速腾 and
		// 银色.
		car("粤C11111", "brand_id", "1", "model_id", "102", "color_id", "3", "mileage", "8000", "date_last_maintain", "2024-01-10",
				"date_next_maintain", "2024-07-10", "mileage_last_maintain", "5000", "mileage_next_maintain", "10000");
		call("simulate/consume_history", "store_id", STORE_ID, "vip_user_id", vipUserId, "car_license", "粤C11111", "content", "精洗", "consume_amount", "80");
		// This record's date, 2024-01-02, is what the info tab shows as the last entry.
		call("car/record/add", "store_id", STORE_ID, "access_token", token, "car_id", storedCar("粤C11111").getString("car_id"), "name", "到店",
				"key", "enter_store", "date", "2024-01-02", "comment", "顺路");
		CarDetailActivity detail = carDetail();
		assertEquals("粤C11111", shown(detail, R.id.title_tv));
		View car = carTab(detail, 0);
		waitFor(() -> text(car, R.id.brand_tv).equals("大众"));
		assertEquals("速腾 银色 8000 2024-01-02", text(car, R.id.model_tv) + " " + text(car, R.id.color_tv) + " " + text(car, R.id.mileage_tv) + " "
				+ text(car, R.id.date_last_enter_tv));
		// the maintenance period and mileage interval, from the last and next maintenance; a member added here has no service store
		assertEquals("6个月 5000 " + View.GONE, text(car, R.id.maintain_period_tv) + " " + text(car, R.id.mileage_maintain_interval_tv) + " "
				+ car.findViewById(R.id.substore_layout).getVisibility());
		View owner = carTab(detail, 1);
		// On the owner tab the detail's update button is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.update_car_ibtn).getVisibility());
		waitFor(() -> text(owner, R.id.name_tv).equals("赵车主"));
		assertEquals(mobile + " 男 消费记录共1条 消费内容:精洗", text(owner, R.id.mobile_tv) + " " + text(owner, R.id.sex_tv) + " "
				+ text(owner, R.id.consume_history_total_tv) + " " + text(owner, R.id.consume_content_tv));
		// Page 2 of the car detail lists the car records.
		ListView records = carTab(detail, 2).findViewById(R.id.car_record_list);
		waitFor(() -> records.getAdapter().getCount() == 1);
		View record = records.getAdapter().getView(0, null, records);
		assertEquals("到店 2024-01-02 顺路", text(record, R.id.name_tv) + " " + text(record, R.id.date_tv) + " " + text(record, R.id.comment_tv));
	}

	@Test
	public void anEditShowsInTheInformationTab() throws Exception {
		car("浙D22222", "brand_id", "1", "model_id", "102", "color_id", "3", "mileage", "8000");
		CarDetailActivity detail = carDetail();
		View info = carTab(detail, 0);
		detail.findViewById(R.id.update_car_ibtn).performClick();
		CarEditActivity edit = child(detail, CarEditActivity.class);
		Spinner color = edit.findViewById(R.id.color_id_spinner);
		// The edit screen's colour spinner must come to position 3 for colour id 3 once its
		// entries have loaded. The prefilled fields are checked after this wait.
		waitFor(() -> color.getSelectedItemPosition() == 3);
		assertEquals("浙D22222 大众 速腾 8000", shown(edit, R.id.license_et) + " " + shown(edit, R.id.brand_id_tv) + " "
				+ shown(edit, R.id.model_id_tv) + " " + shown(edit, R.id.mileage_et));
		EditText mileage = edit.findViewById(R.id.mileage_et);
		focus(edit, mileage);
		mileage.setText("9500");
		// Position 1 is 黑色, as checked in the info tab after saving.
		choose(color, 1);
		edit.findViewById(R.id.save_car_ibtn).performClick();
		waitForToast("保存车辆成功");
		returnResult(detail, edit);
		// The info tab was kept from before the edit. It must show the new mileage, and then the
		// new colour with the unchanged model, once the result is handed back.
		waitFor(() -> text(info, R.id.mileage_tv).equals("9500"));
		assertEquals("黑色 速腾", text(info, R.id.color_tv) + " " + text(info, R.id.model_tv));
	}

	@Test
	public void aRecordAddedShowsInTheRecordsTab() throws Exception {
		car("苏E33333");
		CarDetailActivity detail = carDetail();
		ListView records = carTab(detail, 2).findViewById(R.id.car_record_list);
		// With no records, the no-record text shows before anything is added.
		waitFor(() -> detail.findViewById(R.id.no_car_record_tv).getVisibility() == View.VISIBLE);
		// With the records tab showing, the same update button must open CarRecordAddActivity.
		// With the info tab showing, it opens CarEditActivity.
		detail.findViewById(R.id.update_car_ibtn).performClick();
		CarRecordAddActivity add = child(detail, CarRecordAddActivity.class);
		add.findViewById(R.id.type_layout).performClick();
		CarRecordTypeActivity type = child(add, CarRecordTypeActivity.class);
		ListView types = type.findViewById(R.id.car_record_type_list);
		// Seven record types load, and position 1 is 洗车.
		waitFor(() -> types.getAdapter().getCount() == 7);
		types.performItemClick(null, 1, 1);
		returnResult(add, type);
		assertEquals("洗车", shown(add, R.id.type_tv));
		// Month 2 is March, so the record and the car's dates come out as 2024-03-15.
		pickDate(add.findViewById(R.id.date_layout), 2024, 2, 15);
		// Turning on the mileage toggle makes mileage required. Saving with the field empty gives
		// the missing-mileage toast, and 15000 then saves.
		add.findViewById(R.id.update_mileage_tb).performClick();
		EditText mileage = add.findViewById(R.id.mileage_et);
		focus(add, mileage);
		add.findViewById(R.id.save_car_record_ibtn).performClick();
		waitForToast("里程数未填写");
		mileage.setText("15000");
		add.findViewById(R.id.save_car_record_ibtn).performClick();
		waitForToast("添加车辆记录成功");
		returnResult(detail, add);
		waitFor(() -> records.getAdapter().getCount() == 1);
		View record = records.getAdapter().getView(0, null, records);
		// a record without a comment shows none (not "null")
		assertEquals("洗车 2024-03-15 ", text(record, R.id.name_tv) + " " + text(record, R.id.date_tv) + " " + text(record, R.id.comment_tv));
		JSONObject car = storedCar("苏E33333");
		// The wash record must set the car's mileage, date_wash_car and date_last_enter.
		assertEquals("15000 2024-03-15 2024-03-15", car.getString("mileage") + " " + car.getString("date_wash_car") + " " + car.getString("date_last_enter"));
	}

	@Test
	public void carPhotosAreAddedViewedAndDeleted() throws Exception {
		car("鲁F44444");
		CarDetailActivity detail = carDetail();
		GridView tiles = carTab(detail, 0).findViewById(R.id.car_picture_gridview);
		// Before any photo the grid already has one tile, which opens the photo manager. After one
		// photo is added it has two.
		waitFor(() -> tiles.getAdapter().getCount() == 1);
		tiles.performItemClick(null, 0, 0);
		CarPictureManageActivity photos = child(detail, CarPictureManageActivity.class);
		waitFor(() -> photos.findViewById(R.id.no_picture_tv).getVisibility() == View.VISIBLE);
		photos.findViewById(R.id.add_picture_ibtn).performClick();
		Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
		shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, pickedPhoto(photos));
		GridView grid = photos.findViewById(R.id.car_picture_gridview);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		// The gallery is built from the Intent the grid tap started, and it pages over the single
		// photo.
		GalleryPictureActivity gallery = start(GalleryPictureActivity.class, shadowOf(photos).getNextStartedActivity());
		assertEquals(1, ((GalleryViewPager) gallery.findViewById(R.id.gallery_view_pager)).getAdapter().getCount());
		photos.findViewById(R.id.back_ibtn).performClick();
		returnResult(detail, photos);
		waitFor(() -> tiles.getAdapter().getCount() == 2);

		// Tapping position 1 opens the manager again, where the photo added above is the only
		// item.
		tiles.performItemClick(null, 1, 1);
		CarPictureManageActivity photosAgain = child(detail, CarPictureManageActivity.class);
		GridView again = photosAgain.findViewById(R.id.car_picture_gridview);
		waitFor(() -> again.getAdapter().getCount() == 1);
		// The long click is made through the grid's listener directly. The confirmation dialog's
		// ok_btn must delete the photo, so the manager shows none and the detail's grid drops back
		// to one tile.
		again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		waitFor(() -> again.getAdapter().getCount() == 0);
		photosAgain.findViewById(R.id.back_ibtn).performClick();
		returnResult(detail, photosAgain);
		waitFor(() -> tiles.getAdapter().getCount() == 1);
	}

	@Test
	public void aNewBrandDropsTheOldModelAndABrandWithoutModelsShowsNone() throws Exception {
		VipUserDetailActivity member = memberDetail(mobile);
		CarAddActivity add = addScreen(member);
		// 本田 is picked with its first model, then 吉利. The model picked under 本田 must not survive
		// the brand change.
		pickBrand(add, 2);
		add.findViewById(R.id.model_layout).performClick();
		SelectModelActivity model = child(add, SelectModelActivity.class);
		((ListView) model.findViewById(R.id.model_list)).performItemClick(null, 0, 0);
		returnResult(add, model);
		// 吉利 has no model list
		pickBrand(add, 6);
		add.findViewById(R.id.model_layout).performClick();
		SelectModelActivity noModels = child(add, SelectModelActivity.class);
		// For a brand without models the picker hides its side bar. It is left without a pick and
		// without a result.
		assertEquals(View.GONE, noModels.findViewById(R.id.model_side_bar).getVisibility());
		EditText license = add.findViewById(R.id.license_et);
		focus(add, license);
		license.setText("晋G55555");
		add.findViewById(R.id.save_car_ibtn).performClick();
		waitForToast("保存车辆成功");
		returnResult(member, add);
		JSONObject car = storedCar("晋G55555");
		// brand_id 7 is 吉利 and model_id is 0, so the 本田 model was dropped. The info tab then shows
		// 吉利 with an empty model.
		assertEquals("7 0", car.getString("brand_id") + " " + car.getString("model_id"));
		ListView cars = member.findViewById(R.id.vip_user_car_list);
		waitFor(() -> cars.getAdapter().getCount() == 1);
		cars.performItemClick(null, 0, 0);
		View info = carTab(child(member, CarDetailActivity.class), 0);
		waitFor(() -> text(info, R.id.brand_tv).equals("吉利"));
		assertEquals("", text(info, R.id.model_tv));
	}

	@Test
	public void theOwnerTabOfACarWithoutAMemberSaysSo() throws Exception {
		// vip_user_id 0 adds a car that belongs to no member.
		call("member/car/add", "store_id", STORE_ID, "access_token", token, "vip_user_id", "0", "license", "豫J77777");
		String carId;
		synchronized (StubServer.class) {
			carId = StubServer.find("cars", "license", "豫J77777").getString("car_id");
		}
		// as the car search's summary opens it: the car and its licence
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarDetailActivity.class).putExtra("carId", carId).putExtra("license", "豫J77777");
		// The car detail is built as the search summary opens it, with only carId and license. The
		// owner tab must say there are no consumption records, and tapping the name row must give
		// the no-owner toast.
		View owner = carTab(start(CarDetailActivity.class, intent), 1);
		waitFor(() -> text(owner, R.id.consume_history_total_tv).equals("无消费记录"));
		owner.findViewById(R.id.name_layout).performClick();
		waitForToast("无车主信息");
	}
}
