/*
 * Reuses the add-car form to edit an existing car. onCreate marks the intent as an edit before the
 * parent builds the form. decodeJsonData lets the parent fill the colour, price-group and
 * insurance-company spinners and requests the car once all three have arrived. showCar copies the
 * car into the form. postHttpData turns the parent's add request into an update carrying car_id.
 */
package com.elbevo.ccwk.sales.car;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.loopj.android.image.SmartImageView;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑车辆：用添加车辆的页面，先把车辆原来的信息填好，保存时更新这辆车（member/car/update）
 */
public class CarEditActivity extends CarAddActivity {

	// 车辆信息的字段和填写它的控件
	private static final String[] KEYS = { "license", "mileage", "mileage_last_maintain", "mileage_next_maintain",
			"engine_number", "frame_number", "chassis_number", "gearbox_number", "date_bought", "date_insurance",
			"date_annual_inspection", "date_last_maintain", "date_registered", "date_wash_car", "date_last_enter",
			"date_next_maintain", "date_maintain_engine", "date_maintain_brake", "date_replace_tire",
			"date_wheel_alignment", "date_next_replace_tire", "date_next_wheel_alignment" };
	/**
	 * IDS is parallel to KEYS: the view at each index shows the car value named by the key at the
	 * same index, so both arrays must keep the same order and length, 22 each.
	 */
	private static final int[] IDS = { R.id.license_et, R.id.mileage_et, R.id.mileage_last_maintain_et,
			R.id.mileage_next_maintain_et, R.id.engine_number_et, R.id.frame_number_et, R.id.chassis_number_et,
			R.id.gearbox_number_et, R.id.date_bought_tv, R.id.date_insurance_tv, R.id.date_annual_inspection_tv,
			R.id.date_last_maintain_tv, R.id.date_registered_tv, R.id.date_wash_car_tv, R.id.date_last_enter_tv,
			R.id.date_next_maintain_tv, R.id.date_maintain_engine_tv, R.id.date_maintain_brake_tv,
			R.id.date_replace_tire_tv, R.id.date_wheel_alignment_tv, R.id.date_next_replace_tire_tv,
			R.id.date_next_wheel_alignment_tv };

	private String carId;
	private int settingsCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra is added before super.onCreate, so the parent already sees this screen as an
		// edit while it builds the form.
		getIntent().putExtra("intentType", "CarEditActivity");
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_tv)).setText("编辑车辆");
		carId = getIntent().getStringExtra("carId");
	}

	@Override
	public void decodeJsonData(String json) {
		try {
			JSONObject result = new JSONObject(json);
			if (result.getInt("status") == 1 && result.has("car")) {
				showCar(result.getJSONObject("car"));
				return;
			}
			super.decodeJsonData(json);
			// 颜色、车价范围、保险公司的下拉框都有了，再取车辆信息，这样才能选中车辆原来的值
			if (result.has("autocolors") || result.has("price_groups") || result.has("insurance_companies")) {
				// Each reply with any of the three keys adds one, so colours, then price groups,
				// then insurance companies give 1, 2, 3, and the third triggers the car request;
				// filling the spinners first lets showCar select the car's saved values.
				settingsCount++;
				if (settingsCount == 3) {
					getHttpData("https://sapp.carservice.example/v1_1_1/index.php?route=member/car/get_car&store_id="
							+ storeId + "&car_id=" + carId + "&access_token=" + accessToken);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 把车辆原来的信息填到表单里：品牌、车型、备注、车主和选择它们时一样交给onActivityResult
	private void showCar(JSONObject car) throws JSONException {
		// "null", "0" and "0000-00-00" are shown as blank fields, so a mileage of 0 or an unset
		// date appears empty.
		for (int i = 0; i < KEYS.length; i++) {
			String value = car.getString(KEYS[i]);
			if (value.equals("null") || value.equals("0") || value.equals("0000-00-00")) {
				value = "";
			}
			((TextView) findViewById(IDS[i])).setText(value);
		}
		if (!car.getString("brand_id").equals("0")) {
			// Request code 10 with result codes 1000 to 1003 replays what the brand, model,
			// comment and owner pickers return, so the parent applies each one the same way; the
			// model is applied only when a brand is set.
			onActivityResult(10, 1000, new Intent().putExtra("brandId", car.getString("brand_id"))
					.putExtra("brandContent", car.getString("brand_name")));
			if (!car.getString("model_id").equals("0")) {
				onActivityResult(10, 1001, new Intent().putExtra("modelId", car.getString("model_id"))
						.putExtra("modelContent", car.getString("model_name")));
			}
		}
		onActivityResult(10, 1002, new Intent().putExtra("comment", car.getString("comment")));
		onActivityResult(10, 1003, new Intent().putExtra("vipUserId", car.getString("vip_user_id"))
				.putExtra("vipUserName", car.getString("vip_user_name")));
		select(R.id.color_id_spinner, car.getString("color_name"));
		select(R.id.price_group_spinner, car.getString("price_group_name"));
		select(R.id.insurance_company_spinner, car.getString("insurance_company_name"));
		((Spinner) findViewById(R.id.type_spinner)).setSelection(Integer.parseInt(car.getString("type")));
		JSONObject drivingLicenseImage = car.optJSONObject("driving_license_image");
		if (drivingLicenseImage != null) {
			// The whole image object is kept as JSON text in the parent's field, while only its
			// "k" value is appended to a fixed host to load the preview.
			drivingLicenseImageUrl = drivingLicenseImage.toString();
			((SmartImageView) findViewById(R.id.driving_license_iv))
					.setImageUrl("http://ccwk11.qiniudn.com/" + drivingLicenseImage.getString("k"));
		}
	}

	@SuppressWarnings("unchecked")
	private void select(int spinnerId, String name) {
		Spinner spinner = (Spinner) findViewById(spinnerId);
		int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(name);
		// Only positions above 0 are applied, so a name not in the list (-1) or one matching the
		// first entry leaves the spinner where it is.
		if (position > 0) {
			spinner.setSelection(position);
		}
	}

	// 保存时更新这辆车
	@Override
	public void postHttpData(String url, String[] names, String[] values) {
		// The arrays are copied one slot longer and car_id fills the last slot, so the caller's
		// arrays stay unchanged; five fields become six. The add route in the URL is swapped for
		// the update route.
		names = Arrays.copyOf(names, names.length + 1);
		values = Arrays.copyOf(values, values.length + 1);
		names[names.length - 1] = "car_id";
		values[values.length - 1] = carId;
		super.postHttpData(url.replace("member/car/add", "member/car/update"), names, values);
	}
}
