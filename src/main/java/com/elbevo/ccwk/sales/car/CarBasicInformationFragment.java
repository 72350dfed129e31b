/*
 * Shows one car's stored details inside a view pager page and lets the user open screens that add
 * service records or manage the car's pictures. onCreateView binds the views, reads the store id,
 * access token and car id from the "ccwk" shared preferences, and requests the car record through
 * AsyncGetData. decodeJsonData fills the text views, shows or hides the sub-store and
 * consume-history sections, and adds picture tiles to the grid adapter. setUpdate repeats the
 * request: it fetches only images when the picture grid was tapped, and otherwise it fetches the
 * car again without adding pictures. The two boolean flags carry this choice between the click
 * handlers, setUpdate and the decoder.
 */
package com.elbevo.ccwk.sales.car;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request goes through getHttpData, and every response goes through decodeJsonData. A
 * response may hold an "images" array, a "car" object, or both, and each is handled on its own.
 */
public class CarBasicInformationFragment extends Fragment {
	private View carBasicInformationFragmentView;
	private TextView brandTextView;
	private TextView modelTextView;
	private TextView colorTextView;
	private TextView carLicenseTextView;
	private TextView consumeHistoryTotalTextView;
	// 车辆所属分店
	private TextView subStoreTextView;
	private TextView dateBoughtTextView;
	private TextView dateInsuranceTextView;
	private TextView dateLastMaintainTextView;
	private TextView dateAnnualInspectionTextView;
	private TextView mileageNextMaintainTextView;
	private TextView typeTextView;
	private TextView insuranceCompanyTextView;
	private TextView priceGroupTextView;
	private TextView dateNextMaintainTextView;
	private TextView dateNextReplaceTireTextView;
	private TextView dateNextWheelAlignmentTextView;
	private TextView mileageTextView;
	private TextView dateLastEnterTextView;
	private TextView dateWashCarTextView;
	private TextView dateWheelAlignmentTextView;
	private TextView dateMaintainEngineTextView;
	private TextView dateMaintainBrakeTextView;
	private TextView dateReplaceTireTextView;

	private TextView maintainPeriodTextView;
	private TextView mileageLastMaintainTextView;
	private TextView mileageMaintainIntervalTextView;

	private TextView engineNumberTextView;
	private TextView chassisNumberTextView;
	private TextView frameNumberTextView;
	private TextView gearboxNumberTextView;
	private TextView commentTextView;

	/**
	 * Handed to the adapter when the grid is built. Later code adds tiles through the adapter's
	 * addPicture and removeAll, never through this list directly.
	 */
	private List<HashMap<String, Object>> carPictureList;
	private GridView carPictureGridView;
	private PictureGridViewAdapter carPictureGridViewAdapter;

	private View consumeHistoryLayoutView;
	private View subStoreLayoutView;
	private View mileageView;
	private View dateLastEnterView;
	private View dateWashCarView;
	private View dateWheelAlignmentView;
	private View dateMaintainEngineView;
	private View dateMaintainBrakeView;
	private View dateReplaceTireView;

	private SharedPreferences sharedPreferences;
	private String storeId;
	private String accessToken;
	private String carId;
	/**
	 * Replaced by the car's vip_user_id on each decoded car response. The value "0" is the only
	 * case in which the non-member consume history section can appear.
	 */
	private String vipUserId = "0";

	private String url;

	/**
	 * When true, a decoded car response also adds the car's pictures to the grid. onCreateView
	 * sets it to true for the first load, and the car branch of setUpdate sets it to false.
	 * Without that, a refreshed car response would add a second set of tiles after the first.
	 */
	private boolean isUpdateImageFlag = true;
	/**
	 * Set to true by a tap on the picture grid and consumed by the next setUpdate call. That call
	 * then fetches images only and resets the flag, so later calls go back to the car branch.
	 */
	private boolean isGetImageFlag = false;

	/**
	 * Binds every view once per view creation, then starts the first car request. The view is
	 * returned at once, and the network result fills it in later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On API levels above Gingerbread, replaces this thread's StrictMode policy with one that
		// permits all operations it would otherwise flag.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		super.onCreate(savedInstanceState);

		// The view pager is passed only so the root gets matching layout parameters. attachToRoot
		// is false because the fragment manager adds the returned view itself.
		carBasicInformationFragmentView = inflater.inflate(
				R.layout.car_basic_information_fragment,
				(ViewGroup) getActivity().findViewById(
						R.id.vip_user_detail_viewpager), false);
		brandTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.brand_tv);
		modelTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.model_tv);
		colorTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.color_tv);
		consumeHistoryLayoutView = carBasicInformationFragmentView
				.findViewById(R.id.consume_history_layout);
		carLicenseTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.car_license_tv);
		consumeHistoryTotalTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.consume_history_total_tv);

		subStoreTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.substore_tv);
		subStoreLayoutView = carBasicInformationFragmentView
				.findViewById(R.id.substore_layout);

		dateBoughtTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_bought_tv);
		dateInsuranceTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_insurance_tv);
		dateLastMaintainTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_last_maintain_tv);
		dateAnnualInspectionTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_annual_inspection_tv);
		mileageNextMaintainTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.mileage_next_maintain_tv);

		typeTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.type_tv);
		insuranceCompanyTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.insurance_company_tv);
		priceGroupTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.price_group_tv);
		dateNextMaintainTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_next_maintain_tv);
		dateNextReplaceTireTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_next_replace_tire_tv);
		dateNextWheelAlignmentTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_next_wheel_alignment_tv);

		mileageTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.mileage_tv);
		dateLastEnterTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_last_enter_tv);
		dateWashCarTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_wash_car_tv);
		dateWheelAlignmentTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_wheel_alignment_tv);
		dateMaintainEngineTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_maintain_engine_tv);
		dateMaintainBrakeTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_maintain_brake_tv);
		dateReplaceTireTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.date_replace_tire_tv);

		mileageView = carBasicInformationFragmentView
				.findViewById(R.id.mileage_layout);
		dateLastEnterView = carBasicInformationFragmentView
				.findViewById(R.id.date_last_enter_layout);
		dateWashCarView = carBasicInformationFragmentView
				.findViewById(R.id.date_wash_car_layout);
		dateWheelAlignmentView = carBasicInformationFragmentView
				.findViewById(R.id.date_wheel_alignment_layout);
		dateMaintainEngineView = carBasicInformationFragmentView
				.findViewById(R.id.date_maintain_engine_layout);
		dateMaintainBrakeView = carBasicInformationFragmentView
				.findViewById(R.id.date_maintain_brake_layout);
		dateReplaceTireView = carBasicInformationFragmentView
				.findViewById(R.id.date_replace_tire_layout);

		// All seven record rows share one listener, and onClick tells them apart by comparing
		// object identity with these fields.
		mileageView.setOnClickListener(onClickListener);
		dateLastEnterView.setOnClickListener(onClickListener);
		dateWashCarView.setOnClickListener(onClickListener);
		dateWheelAlignmentView.setOnClickListener(onClickListener);
		dateMaintainEngineView.setOnClickListener(onClickListener);
		dateMaintainBrakeView.setOnClickListener(onClickListener);
		dateReplaceTireView.setOnClickListener(onClickListener);

		maintainPeriodTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.maintain_period_tv);
		mileageLastMaintainTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.mileage_last_maintain_tv);
		mileageMaintainIntervalTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.mileage_maintain_interval_tv);

		engineNumberTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.engine_number_tv);
		chassisNumberTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.chassis_number_tv);
		frameNumberTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.frame_number_tv);
		gearboxNumberTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.gearbox_number_tv);
		commentTextView = (TextView) carBasicInformationFragmentView
				.findViewById(R.id.comment_tv);

		// The grid gets four equal columns from the display width minus 40 pixels. For example, a
		// 720 px display gives 680 / 4 = 170 px per column. The adapter receives the same size, so
		// the tiles match the columns.
		WindowManager wm = getActivity().getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		width = width - 40;
		carPictureList = new ArrayList<HashMap<String, Object>>();
		carPictureGridView = (GridView) carBasicInformationFragmentView
				.findViewById(R.id.car_picture_gridview);
		carPictureGridView.setColumnWidth(width / 4);
		carPictureGridViewAdapter = new PictureGridViewAdapter(getActivity(),
				carPictureList, width / 4);
		carPictureGridView.setAdapter(carPictureGridViewAdapter);
		// Every tile leads to the picture manager, whichever position was tapped, including the
		// trailing add-more tile. The flag makes the next setUpdate reload the pictures.
		carPictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				isGetImageFlag = true;
				Intent intent = new Intent(getActivity(),
						CarPictureManageActivity.class);
				intent.putExtra("carId", carId);
				// Request code 10 is the same code used by every launch in this class.
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		// Missing keys default to empty strings, and those go into the request as empty
		// parameters. The car id read here is only the starting value, because decodeJsonData
		// replaces it with the server's car_id.
		sharedPreferences = getActivity().getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		carId = sharedPreferences.getString("carId", "");
		isUpdateImageFlag = true;
		url = "https://app.example/v1_1_1/index.php?route=member/car/get_car"
				+ "&store_id="
				+ storeId
				+ "&car_id="
				+ carId
				+ "&access_token="
				+ accessToken;

		// isUpdateImageFlag is true at this point, so this first response fills both the details
		// and the picture grid.
		getHttpData(url);

		return carBasicInformationFragmentView;
	}

	/**
	 * Re-requests data after the user returns from another screen, choosing the request by
	 * isGetImageFlag.
	 */
	public void setUpdate() {
		if (isGetImageFlag) {
			isGetImageFlag = false;
			// Clears the grid before the images request, so the response replaces the old tiles
			// instead of adding to them.
			carPictureGridViewAdapter.removeAll();
			carPictureGridViewAdapter.notifyDataSetChanged();
			// Asks for the first page with a limit of three, the same cap the car path applies to
			// its own images array.
			url = "https://app.example/v1_1_1/index.php?route=common/image/get_images"
					+ "&store_id="
					+ storeId
					+ "&ref_type_id=2"
					+ "&ref_id="
					+ carId
					+ "&access_token="
					+ accessToken
					+ "&page=1&limit=3";
			getHttpData(url);
		} else {
			// Clearing the flag makes the decoder refresh only the text fields. The grid already
			// holds the pictures from the earlier load.
			isUpdateImageFlag = false;
			url = "https://app.example/v1_1_1/index.php?route=member/car/get_car"
					+ "&store_id="
					+ storeId
					+ "&car_id="
					+ carId
					+ "&access_token="
					+ accessToken;
			getHttpData(url);
		}
	}

	/**
	 * The parameter shadows the url field. Whatever string the task reports is parsed, except the
	 * exact text "cancel", which is dropped without touching any view.
	 */
	public void getHttpData(String url) {
		AsyncGetData task = new AsyncGetData(getActivity(), url,
				new AsynCompleteListener<String>() {
					@Override
					public void taskCompleted(String result) {
						if (!result.equals("cancel")) {
							decodeJsonData(result);
						}
					}
				});
		task.execute();
	}

	/**
	 * A status of 1 means success, and then the images block and the car block each run if their
	 * key is present. Any other status goes to Common.showError with the whole response object.
	 */
	public void decodeJsonData(String json) {
		try {
			JSONObject result = new JSONObject(json);
			int status = result.getInt("status");
			if (status == 1) {
				// Adds every non-empty URL with no count limit here, unlike the car path. The
				// array size depends on the limit=3 sent by setUpdate.
				if(result.has("images")) {
					JSONArray images = result.getJSONArray("images");
					for (int i = 0; i < images.length(); i ++) {
						JSONObject image = images.getJSONObject(i);
						String url = image.getString("url");
						if(!url.equals("") && !url.isEmpty()) {
							carPictureGridViewAdapter.addPicture(url);
						}
					}
					
					// The add-more tile is always appended last, even when the images array is
					// empty. The grid then holds just that one tile.
					carPictureGridViewAdapter.addPicture("http://images.example/car_add_more.png");
					carPictureGridViewAdapter.notifyDataSetChanged();
				}
				if(result.has("car")) {
					JSONObject car = result.getJSONObject("car");
					// From here on, the server's id is what the intents and refresh URLs carry.
					carId = car.getString("car_id");
					String brandId = car.getString("brand_id");
					String modelId = car.getString("model_id");
					String colorName = car.getString("color_name");
					String typeName = car.getString("type_name");
					String insuranceCompanyName = car
							.getString("insurance_company_name");
					String priceGroupName = car.getString("price_group_name");
					String mileageNextMaintain = car
							.getString("mileage_next_maintain");
					String dateNextMaintain = car
							.getString("date_next_maintain");
					String dateNextReplaceTire = car
							.getString("date_next_replace_tire");
					String dateNextWheelAlignment = car
							.getString("date_next_wheel_alignment");
		
					String maintainPeriod = car.getString("maintain_period");
					String mileageMaintainInterval = car
							.getString("mileage_maintain_interval");
					String mileageLastMaintain = car
							.getString("mileage_last_maintain");
		
					String dateBought = car.getString("date_bought");
					String dateInsurance = car.getString("date_insurance");
					String dateAnnualInspection = car
							.getString("date_annual_inspection");
					String dateLastMaintain = car.getString("date_last_maintain");
					String engineNumber = car.getString("engine_number");
					String frameNumber = car.getString("frame_number");
					String chassisNumber = car.getString("chassis_number");
					String gearboxNumber = car.getString("gearbox_number");
					String comment = car.getString("comment");
		
					vipUserId = car.getString("vip_user_id");
					String mileage = car.getString("mileage");
					String dateLastEnter = car.getString("date_last_enter");
					String dateWashCar = car.getString("date_wash_car");
					String dateReplaceTire = car.getString("date_replace_tire");
					String dateWheelAlignment = car
							.getString("date_wheel_alignment");
					String dateMaintainEngine = car
							.getString("date_maintain_engine");
					String dateMaintainBrake = car
							.getString("date_maintain_brake");
					String subStore = car.getString("substore");
					// An empty string, the literal text "null" (which getString returns for a JSON
					// null), or "0" hides the whole sub-store row instead of showing a blank
					// value.
					if (subStore.equals("") || subStore.equals("null")
							|| subStore.equals("0")) {
						subStoreLayoutView.setVisibility(View.GONE);
					} else {
						subStoreLayoutView.setVisibility(View.VISIBLE);
						subStoreTextView.setText(subStore);
					}
					// The consume-history section is visible only when the car has no VIP user
					// ("0") and the response includes nonmember_consume_history. In every other
					// case it is hidden.
					if (vipUserId.equals("0")) {
						if (result.has("nonmember_consume_history")) {
							consumeHistoryLayoutView.setVisibility(View.VISIBLE);
							JSONObject nonmemberConsumeHistory = result
									.getJSONObject("nonmember_consume_history");
							String carLicense = nonmemberConsumeHistory
									.getString("car_license");
							String licenseTemp = "";
							// Upper-cases the plate one character at a time and leaves digits and
							// other characters as they are. For example, "ab12" becomes "AB12".
							for (int j = 0; j < carLicense.length(); j++) {
								if (Character.isLowerCase(carLicense.charAt(j))) {
									licenseTemp = licenseTemp
											+ Character.toUpperCase(carLicense
													.charAt(j));
								} else {
									licenseTemp = licenseTemp
											+ carLicense.charAt(j);
								}
							}
							String consumeHistoryTotal = nonmemberConsumeHistory
									.getString("consume_history_total");
							carLicenseTextView.setText(licenseTemp);
							consumeHistoryTotalTextView
									.setText(consumeHistoryTotal);
						} else {
							consumeHistoryLayoutView.setVisibility(View.GONE);
						}
					} else {
						consumeHistoryLayoutView.setVisibility(View.GONE);
					}
		
					// getJSONArray throws if the car has no images array. The outer catch then
					// ends decoding before any of the text fields below are set.
					if (isUpdateImageFlag) {
						JSONArray images = car.getJSONArray("images");
						// Takes at most three pictures. For example, with five images only indices
						// 0 to 2 are added, and with the add-more tile that makes four tiles,
						// filling one row of the four-column grid.
						for (int i = 0; i < images.length() && i < 3; i++) {
							JSONObject image = images.getJSONObject(i);
							String url = image.getString("url");
							if (!url.equals("") && !url.isEmpty()) {
								carPictureGridViewAdapter.addPicture(url);
							}
						}
		
						carPictureGridViewAdapter
								.addPicture("http://images.example/car_add_more.png");
						carPictureGridViewAdapter.notifyDataSetChanged();
					}
					// Brand and model lookups need getActivity() for resources, so they run only
					// while the fragment is attached. Otherwise both views keep their previous
					// text.
					if (this.isAdded()) {
						if (!brandId.equals("0")) {
							// Each entry is read as "<id> <name>", split on spaces. Only the
							// second token is shown, so "12 Alfa Romeo" would display "Alfa".
							String[] brandIds = getActivity().getResources()
									.getStringArray(R.array.auto_brand);
							int i;
							for (i = 0; i < brandIds.length; i++) {
								if (brandIds[i].split(" ")[0].equals(brandId)) {
									brandTextView.setText(brandIds[i].split(" ")[1]);
									break;
								}
							}
							// Reaching the end of the loop means no entry matched. The brand is
							// then blanked, and the model view is left untouched.
							if (i == brandIds.length) {
								brandTextView.setText("");
							} else {
								// Stays 0 when the reflective lookup fails for any reason caught
								// below. That leads to the empty model list in the next statement.
								int autoModelId = 0;
								Field field;
								// Model names of a brand live in the array resource "auto_brand_<brandId>"
								try {
									field = R.array.class.getField("auto_brand_"
											+ brandId);
									// R.array fields are static ints, so a null receiver is enough
									// to read the resource id.
									autoModelId = field.getInt(null);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								// 品牌没有车型列表时车型为空（同SelectModelActivity）
								String[] modelIds = autoModelId == 0 ? new String[0] : getActivity().getResources()
										.getStringArray(autoModelId);
								// Cleared first, so a brand with no matching model, or with no
								// model list, shows an empty model.
								modelTextView.setText("");
								for (i = 0; i < modelIds.length; i++) {
									if (modelIds[i].split(" ")[0].equals(modelId)) {
										modelTextView.setText(modelIds[i].split(" ")[1]);
										break;
									}
									modelTextView.setText("");
								}
							}
						} else {
							brandTextView.setText("");
							modelTextView.setText("");
						}
					}
		
					// Date fields treat "", the literal "null" and "0000-00-00" as unset and show
					// them blank. The mileage, number and comment fields below use "0" as their
					// unset marker instead of the zero date.
					if (dateBought.isEmpty() || dateBought.equals("null")
							|| dateBought.equals("0000-00-00")) {
						dateBought = "";
					}
					if (dateInsurance.isEmpty() || dateInsurance.equals("null")
							|| dateInsurance.equals("0000-00-00")) {
						dateInsurance = "";
					}
					if (dateAnnualInspection.isEmpty()
							|| dateAnnualInspection.equals("null")
							|| dateAnnualInspection.equals("0000-00-00")) {
						dateAnnualInspection = "";
					}
					if (dateLastMaintain.isEmpty()
							|| dateLastMaintain.equals("null")
							|| dateLastMaintain.equals("0000-00-00")) {
						dateLastMaintain = "";
					}
		
					if (mileage.isEmpty() || mileage.equals("null")
							|| mileage.equals("0")) {
						mileage = "";
					}
					if (maintainPeriod.isEmpty() || maintainPeriod.equals("null")
							|| maintainPeriod.equals("0")) {
						maintainPeriod = "";
					}
					if (mileageMaintainInterval.isEmpty()
							|| mileageMaintainInterval.equals("null")
							|| mileageMaintainInterval.equals("0")) {
						mileageMaintainInterval = "";
					}
					if (mileageLastMaintain.isEmpty()
							|| mileageLastMaintain.equals("null")
							|| mileageLastMaintain.equals("0")) {
						mileageLastMaintain = "";
					}
					if (mileageNextMaintain.isEmpty()
							|| mileageNextMaintain.equals("null")
							|| mileageNextMaintain.equals("0")) {
						mileageNextMaintain = "";
					}
					if (dateNextMaintain.isEmpty()
							|| dateNextMaintain.equals("null")
							|| dateNextMaintain.equals("0000-00-00")) {
						dateNextMaintain = "";
					}
					if (dateNextReplaceTire.isEmpty()
							|| dateNextReplaceTire.equals("null")
							|| dateNextReplaceTire.equals("0000-00-00")) {
						dateNextReplaceTire = "";
					}
					if (dateNextWheelAlignment.isEmpty()
							|| dateNextWheelAlignment.equals("null")
							|| dateNextWheelAlignment.equals("0000-00-00")) {
						dateNextWheelAlignment = "";
					}
					if (dateReplaceTire.isEmpty()
							|| dateReplaceTire.equals("null")
							|| dateReplaceTire.equals("0000-00-00")) {
						dateReplaceTire = "";
					}
		
					if (engineNumber.isEmpty() || engineNumber.equals("null")
							|| engineNumber.equals("0")) {
						engineNumber = "";
					}
		
					if (frameNumber.isEmpty() || frameNumber.equals("null")
							|| frameNumber.equals("0")) {
						frameNumber = "";
					}
					if (chassisNumber.isEmpty() || chassisNumber.equals("null")
							|| chassisNumber.equals("0")) {
						chassisNumber = "";
					}
					if (gearboxNumber.isEmpty() || gearboxNumber.equals("null")
							|| gearboxNumber.equals("0")) {
						gearboxNumber = "";
					}
					if (comment.isEmpty() || comment.equals("null")
							|| comment.equals("0")) {
						comment = "";
					}
		
					if (dateLastEnter.isEmpty() || dateLastEnter.equals("null")
							|| dateLastEnter.equals("0000-00-00")) {
						dateLastEnter = "";
					}
					if (dateWashCar.isEmpty() || dateWashCar.equals("null")
							|| dateWashCar.equals("0000-00-00")) {
						dateWashCar = "";
					}
					if (dateReplaceTire.isEmpty() || dateReplaceTire.equals("null")
							|| dateReplaceTire.equals("0000-00-00")) {
						dateReplaceTire = "";
					}
					if (dateWheelAlignment.isEmpty()
							|| dateWheelAlignment.equals("null")
							|| dateWheelAlignment.equals("0000-00-00")) {
						dateWheelAlignment = "";
					}
					if (dateMaintainEngine.isEmpty()
							|| dateMaintainEngine.equals("null")
							|| dateMaintainEngine.equals("0000-00-00")) {
						dateMaintainEngine = "";
					}
					if (dateMaintainBrake.isEmpty()
							|| dateMaintainBrake.equals("null")
							|| dateMaintainBrake.equals("0000-00-00")) {
						dateMaintainBrake = "";
					}
		
					if (dateNextMaintain.isEmpty()
							|| dateNextMaintain.equals("null")
							|| dateNextMaintain.equals("0000-00-00")) {
						dateNextMaintain = "";
					}
					if (dateNextReplaceTire.isEmpty()
							|| dateNextMaintain.equals("null")
							|| dateNextMaintain.equals("0000-00-00")) {
						dateNextReplaceTire = "";
					}
					if (dateNextWheelAlignment.isEmpty()
							|| dateNextWheelAlignment.equals("null")
							|| dateNextWheelAlignment.equals("0000-00-00")) {
						dateNextWheelAlignment = "";
					}
		
					// Unlike the blank used for dates and numbers, these four descriptive fields
					// show a fixed placeholder label when they are unset.
					if (colorName.isEmpty() || colorName.equals("null")
							|| colorName.equals("0")) {
						colorName = "未设置";
					}
		
					if (insuranceCompanyName.isEmpty()
							|| insuranceCompanyName.equals("null")
							|| insuranceCompanyName.equals("0")) {
						insuranceCompanyName = "未设置";
					}
		
					if (typeName.isEmpty() || typeName.equals("null")
							|| typeName.equals("0")) {
						typeName = "未设置";
					}
		
					if (priceGroupName.isEmpty() || priceGroupName.equals("null")
							|| priceGroupName.equals("0")) {
						priceGroupName = "未设置";
					}
		
					// All text views are written only after every getString above has succeeded. A
					// single missing key therefore leaves all of these fields showing their
					// previous values.
					colorTextView.setText(colorName);
					typeTextView.setText(typeName);
					insuranceCompanyTextView.setText(insuranceCompanyName);
					priceGroupTextView.setText(priceGroupName);
		
					mileageNextMaintainTextView.setText(mileageNextMaintain);
					dateNextMaintainTextView.setText(dateNextMaintain);
					dateNextReplaceTireTextView.setText(dateNextReplaceTire);
					dateNextWheelAlignmentTextView.setText(dateNextWheelAlignment);
		
					mileageTextView.setText(mileage);
					dateLastEnterTextView.setText(dateLastEnter);
					dateWashCarTextView.setText(dateWashCar);
					dateWheelAlignmentTextView.setText(dateWheelAlignment);
					dateMaintainEngineTextView.setText(dateMaintainEngine);
					dateMaintainBrakeTextView.setText(dateMaintainBrake);
					dateReplaceTireTextView.setText(dateReplaceTire);
		
					dateBoughtTextView.setText(dateBought);
					dateInsuranceTextView.setText(dateInsurance);
					dateLastMaintainTextView.setText(dateLastMaintain);
					dateAnnualInspectionTextView.setText(dateAnnualInspection);
					maintainPeriodTextView.setText(maintainPeriod);
					mileageLastMaintainTextView.setText(mileageLastMaintain);
					mileageMaintainIntervalTextView.setText(mileageMaintainInterval);
					engineNumberTextView.setText(engineNumber);
					frameNumberTextView.setText(frameNumber);
					chassisNumberTextView.setText(chassisNumber);
					gearboxNumberTextView.setText(gearboxNumber);
					commentTextView.setText(comment);
				}
			} else {
				Common.showError(result, getActivity());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each branch compares the clicked view with one row and starts CarRecordAddActivity with the
	 * current carId, a record key and a display name, all under request code 10. Only one branch
	 * can match, because each row is a distinct view.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mileage row sends the key update_mileage but the same display name as the
			// last-enter row. The key alone distinguishes the two records.
			if (v == mileageView) {
				Intent intent = new Intent(getActivity(),
						CarRecordAddActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("key", "update_mileage");
				intent.putExtra("name", "到店");
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// Uses the key enter_store, the record behind the last-enter date shown in this
			// fragment.
			if (v == dateLastEnterView) {
				Intent intent = new Intent(getActivity(),
						CarRecordAddActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("key", "enter_store");
				intent.putExtra("name", "到店");
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// Opens the record screen with the wash_car key.
			if (v == dateWashCarView) {
				Intent intent = new Intent(getActivity(),
						CarRecordAddActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("key", "wash_car");
				intent.putExtra("name", "洗车");
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// Opens the record screen with the wheel_alignment key.
			if (v == dateWheelAlignmentView) {
				Intent intent = new Intent(getActivity(),
						CarRecordAddActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("key", "wheel_alignment");
				intent.putExtra("name", "四轮定位");
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// Opens the record screen with the maintain_engine key.
			if (v == dateMaintainEngineView) {
				Intent intent = new Intent(getActivity(),
						CarRecordAddActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("key", "maintain_engine");
				intent.putExtra("name", "发动机保养");
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// Opens the record screen with the maintain_brake key.
			if (v == dateMaintainBrakeView) {
				Intent intent = new Intent(getActivity(),
						CarRecordAddActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("key", "maintain_brake");
				intent.putExtra("name", "制动系统保养");
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// Opens the record screen with the replace_tire key.
			if (v == dateReplaceTireView) {
				Intent intent = new Intent(getActivity(),
						CarRecordAddActivity.class);
				intent.putExtra("carId", carId);
				intent.putExtra("key", "replace_tire");
				intent.putExtra("name", "轮胎更换");
				startActivityForResult(intent, 10);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		}
	};
}
