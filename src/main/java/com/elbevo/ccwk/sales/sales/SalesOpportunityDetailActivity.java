/*
 * Shows one sales opportunity in a two-page ViewFlipper: an editable detail form and a paged list
 * of follow-up records for that opportunity. Both pages are built in onCreate, and building the
 * form starts the first GET. Every GET and POST response goes to decodeJsonData, which picks its
 * branch by which top-level key the JSON contains ("opportunity", "car" or "user_activities"), or
 * treats a bare success as the result of the last save or delete. The updateSalesOpportunityFlag
 * field records which page is showing. It decides what the header button does and how a bare
 * success is read. Child screens all start with request code 10, so their results are told apart
 * by result code in onActivityResult.
 */
package com.elbevo.ccwk.sales.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elbevo.ccwk.sales.CommentActivity;
import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.car.SelectCarActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.tool.Config;
import com.elbevo.ccwk.tool.ToUpperCase;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the scroll listener of the follow-up list, so it can load the next page when the
 * list comes to rest on the footer.
 */
public class SalesOpportunityDetailActivity extends Activity implements
		OnScrollListener {
	/**
	 * Child 0 is the detail form and child 1 is the follow-up list, in the order onCreate adds
	 * them; showNext and showPrevious depend on that order.
	 */
	private ViewFlipper salesOpportunityDetailViewFlipper;

	private ImageButton updateSalesOpportunityImageButton, backImageButton;
	private TextView titleTextView, opportunityTextView, productTextView,
			ownerNameTextView, createrNameTextView, dateAddedTextView,
			dateModifiedTextView, dateEndTextView, commentTextView, basicTextView,
			activityTextView, licenseTextView;
	private EditText moneyEditText, nameEditText, mobileEditText;
    private Button selectCarButton;
	private View commentLayoutView, dateEndLayoutView, opportunityLayoutView, productLayoutView, deleteView;
	private ProgressBar salesOpportunityDetailProgressBar;
	private SharedPreferences sharedPreferences;
	private ArrayAdapter<String> sourceIdAdapter, stageIdAdapter;
	private Spinner sourceIdSpinner, stageIdSpinner;
	private ListView userActivityListView;
	private List<HashMap<String, Object>> userActivityList;
	private UserActivityListViewAdapter userActivityListViewAdapter;
	private View loadMoreView;
	private TextView loadMoreTextView;
	/**
	 * carId, stageId and sourceId start as empty strings, so the save checks can call isEmpty on
	 * them before any data has loaded; url is reused for whichever request was built last.
	 */
	private String accessToken, storeId, carId = "", comment, stageId = "",
                    sourceId = "", opportunityId = "", url = "";
    /**
     * True while the detail form is showing and false on the follow-up page; it switches together
     * with the flipper in the tab handlers.
     */
    private boolean updateSalesOpportunityFlag = true;
	/**
	 * visibleLastIndex and visibleItemCount come from onScroll; more is the server's "more" flag,
	 * which gates scroll paging; page is the 1-based page sent with limit=10.
	 */
	private int visibleLastIndex = 0, visibleItemCount, more = 1, page = 1;
	/**
	 * isFirstSearchUserActivity lets only the very first empty list response show the no-records
	 * footer; userActivityFlag makes the first open of the follow-up tab load page 1 exactly once.
	 */
	private boolean isFirstSearchUserActivity = true, userActivityFlag = true;
	private Animation deleteAnimation;
	/**
	 * deletePosition, together with deleteView, is stored when a delete is confirmed and read
	 * later, when the asynchronous delete response arrives.
	 */
	private int deletePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.sales_opportunity_detail);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("销售机会详情");

		Intent intent = getIntent();
		// Every request URL and POST in this class carries this id.
		opportunityId = intent.getStringExtra("opportunityId");

		salesOpportunityDetailViewFlipper = (ViewFlipper) findViewById(R.id.sales_opportunity_detail_viewflipper);
		sharedPreferences = super.getSharedPreferences("ccwk",
                Activity.MODE_PRIVATE);
		updateSalesOpportunityImageButton = (ImageButton) findViewById(R.id.update_sales_opportunity_ibtn);
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		basicTextView = (TextView) findViewById(R.id.basic_tv);
		activityTextView = (TextView) findViewById(R.id.activity_tv);

		deleteAnimation = AnimationUtils.loadAnimation(SalesOpportunityDetailActivity.this, R.anim.out_to_left);

		updateSalesOpportunityImageButton.setOnClickListener(onClickListener);
		backImageButton.setOnClickListener(onClickListener);
		basicTextView.setOnClickListener(onClickListener);
		activityTextView.setOnClickListener(onClickListener);

		salesOpportunityDetailProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// addBasicView reads storeId and accessToken and sends the first request, so it must run
		// before any later request is built.
		salesOpportunityDetailViewFlipper
		.addView(addBasicView(R.layout.sales_opportunity_detail_basic_information));
		salesOpportunityDetailViewFlipper
		.addView(addActivityView(R.layout.user_activity));

	}

	/*
	 * 处理各选择、编辑页面的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All child activities are started with request code 10, so only the result code tells the
		// cases apart.
		switch (resultCode) {
		case 1000:
			String isUpdate = data.getExtras().getString("isUpdate");
			if (isUpdate.equals("yes")) {
				// Resetting to page 1 and clearing the adapter reloads the list from the start
				// instead of appending duplicates.
				page = 1;
				salesOpportunityDetailProgressBar.setVisibility(View.VISIBLE);
				userActivityListViewAdapter.cleanList();
				url = "https://api.example/v1_1_1/index.php?route=car/opportunity/get_user_activities&store_id="
						+ storeId + "&opportunity_id=" + opportunityId + "&access_token="
						+ accessToken + "&page=" + page + "&limit=10";
                getHttpData(url);
			}
			break;
		case 1003:
			Bundle bundle = data.getExtras();
			String opportunity = bundle.getString("opportunity");
			String product = bundle.getString("product");
			opportunityTextView.setText(opportunity);
			productTextView.setText(product);
			break;
		case 1001:
			Bundle bundleSelectCar = data.getExtras();
			carId = bundleSelectCar.getString("carId");
			licenseTextView.setText(bundleSelectCar.getString("license"));
			// A missing value arrives as the literal string "null", so it is checked as text and
			// not as a Java null.
			if (bundleSelectCar.getString("name").equals("null"))
				nameEditText.setText(bundleSelectCar.getString(""));
			else
				nameEditText.setText(bundleSelectCar.getString("name"));
			if (bundleSelectCar.getString("mobile").equals("null"))
				mobileEditText.setText(bundleSelectCar.getString(""));
			else
				mobileEditText.setText(bundleSelectCar.getString("mobile"));
			break;
		case 1002:
			comment = data.getExtras().getString("comment");
			// Only a preview is shown: a 20-character comment shows its first 15 characters plus
			// "...". The full text stays in the comment field for saving.
			if (comment.length() > 15)
				commentTextView.setText(comment.substring(0, 15) + "...");
			else
				commentTextView.setText(comment);
			break;
		default:
			break;

		}
	}


	/*
	 * 获取销售机会基本信息
	 */
	public View addBasicView(int id) {
		// Looks up every form view and wires its listeners. It then reads the stored credentials
		// and requests the opportunity, whose response fills these views.
		View view = LayoutInflater.from(this).inflate(id, null);

		licenseTextView = (TextView) view.findViewById(R.id.car_license_tv);
		licenseTextView.setTransformationMethod(new ToUpperCase());
		nameEditText = (EditText) view.findViewById(R.id.name_et);
		mobileEditText = (EditText) view.findViewById(R.id.mobile_et);
		opportunityTextView = (TextView) view.findViewById(R.id.opportunity_tv);
		productTextView = (TextView) view.findViewById(R.id.product_tv);
		ownerNameTextView = (TextView) view.findViewById(R.id.owner_name_tv);
		createrNameTextView = (TextView) view.findViewById(R.id.creater_name_tv);
		dateAddedTextView = (TextView) view.findViewById(R.id.date_added_tv);
		dateModifiedTextView = (TextView) view
				.findViewById(R.id.date_modified_tv);
		dateEndTextView = (TextView) view.findViewById(R.id.date_end_tv);
		moneyEditText = (EditText) view.findViewById(R.id.money_et);
		commentTextView = (TextView) view.findViewById(R.id.comment_tv);
		dateEndLayoutView = view.findViewById(R.id.date_end_layout);
		commentLayoutView = view.findViewById(R.id.comment_layout);
		opportunityLayoutView = view.findViewById(R.id.opportunity_layout);
		productLayoutView = view.findViewById(R.id.product_layout);
        selectCarButton = (Button)view.findViewById(R.id.select_car_btn);

		commentLayoutView.setOnClickListener(onClickListener);
		dateEndLayoutView.setOnClickListener(onClickListener);
		selectCarButton.setOnClickListener(onClickListener);
		opportunityLayoutView.setOnClickListener(onClickListener);
		productLayoutView.setOnClickListener(onClickListener);

		stageIdSpinner = (Spinner) view
		.findViewById(R.id.stage_id_spinner);
		stageIdSpinner.setPrompt("请选择销售阶段");
		stageIdAdapter = new ArrayAdapter<String>(SalesOpportunityDetailActivity.this,
				android.R.layout.simple_spinner_item, Config.STAGE_ID);
		stageIdAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stageIdSpinner.setAdapter(stageIdAdapter);
		stageIdSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// With simple_spinner_item the row view is a TextView, so it can be restyled when
				// an item is chosen.
				TextView stageIdTextView = (TextView) view;
				stageIdTextView.setTextColor(getResources().getColor(
						R.color.spinner_color));
				stageIdTextView.setTextSize(14);
				// Spinner positions are 0-based and stage ids 1-based: position 0 gives "1",
				// position 3 gives "4". decodeJsonData subtracts 1 to go back.
				stageId = String.valueOf(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		sourceIdSpinner = (Spinner)view.findViewById(R.id.source_id_spinner);
		sourceIdSpinner.setPrompt("请选择机会来源");
		sourceIdAdapter = new ArrayAdapter<String>(SalesOpportunityDetailActivity.this,
				android.R.layout.simple_spinner_item, Config.SOURCE_ID);
		sourceIdAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sourceIdSpinner.setAdapter(sourceIdAdapter);
		sourceIdSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Positions 0 to 5 give source ids 1 to 6, and position 6 gives 6 + 94 = 100.
				// decodeJsonData undoes this with -94 for 100 and -1 otherwise.
				TextView sourceIdTextView = (TextView) view;
				sourceIdTextView.setTextColor(getResources().getColor(
						R.color.spinner_color));
				sourceIdTextView.setTextSize(14);
				// 第7项对应来源编号100
				if(position==6)
					sourceId = String.valueOf(position + 94);
				else
					sourceId = String.valueOf(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		/*
		 * 初始化数据
		 */
		storeId = sharedPreferences.getString("storeId", "");
		// The store id and token read here are reused by every later URL and POST, and both
		// default to "" if nothing is stored.
		accessToken = sharedPreferences.getString("accessToken", "");
		url = "https://api.example/v1_1_1/index.php?route=car/opportunity/get_opportunity&store_id="
				+ storeId + "&access_token=" + accessToken
				+ "&opportunity_id=" + opportunityId;
		// The response reaches the "opportunity" branch of decodeJsonData, which fills the views
		// found above and then requests the car.
		getHttpData(url);

		return view;
	}

	/*
	 * 初始化跟进记录列表
	 */
	public View addActivityView(int id) {
		// Builds the follow-up list page with a load-more footer and long-press delete. Records
		// are fetched only the first time the tab is opened.
		LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(id, null);

		userActivityListView = (ListView) view.findViewById(R.id.user_activity_list);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreTextView = (TextView) loadMoreView.findViewById(R.id.load_more_tv);
		// The footer is added before setAdapter below, since older Android versions allow
		// addFooterView only before an adapter is set.
		userActivityListView.addFooterView(loadMoreView);
		userActivityList = new ArrayList<HashMap<String, Object>>();
		userActivityListViewAdapter = new UserActivityListViewAdapter(this,
				userActivityList);
		// onScroll and onScrollStateChanged of this activity drive paging on this list.
		userActivityListView.setOnScrollListener(this);
		loadMoreTextView.setOnClickListener(onClickListener);

		/*
		 * 长按删除跟进记录
		 */
		userActivityListView
		.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0,
					final View view, final int position, long arg3) {
				View alertDialogView = getLayoutInflater().inflate(
						R.layout.hint_dialog, null);
				// The dialog's window is given the custom layout only after show(), when the
				// window has been set up.
				final Dialog okDeletedUserActivityDialog = new AlertDialog.Builder(
						SalesOpportunityDetailActivity.this).create();
				okDeletedUserActivityDialog.show();
				okDeletedUserActivityDialog.getWindow().setContentView(
						alertDialogView);

				Button okButton = (Button) alertDialogView
						.findViewById(R.id.ok_btn);
				Button cancelButton = (Button) alertDialogView
						.findViewById(R.id.cancel_btn);
				TextView dialogTitleTextView = (TextView) alertDialogView
						.findViewById(R.id.dialog_title_tv);
				dialogTitleTextView.setText("确定删除跟进记录吗?");

				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The response is handled later in decodeJsonData, which needs the row
						// view for the slide-out animation and the position to remove.
						deleteView = view;
						deletePosition = position;
						okDeletedUserActivityDialog.dismiss();
						// Long-click positions match the adapter's list, since the only extra view
						// is a footer, which comes after all records.
						String userActivityId = (String) userActivityList
						.get(position).get("userActivityId");
						String[] name = { "store_id", "access_token",
								"opportunity_id", "user_activity_id" };
						String[] value = { storeId, accessToken, opportunityId,
								userActivityId };
						postHttpData("https://api.example/v1_1_1/index.php?route=car/opportunity/delete_user_activity",
								name, value);
					}
				});
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						okDeletedUserActivityDialog.dismiss();
					}
				});
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

		userActivityListView.setAdapter(userActivityListViewAdapter);

		return view;
	}

	/*
	 * 分页,加载更多
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// This is the list position of the last visible row, footer included; with rows 0 to 9
		// visible it is 9.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount excludes the footer, so lastIndex is the footer's list position. With 10
		// records the footer is at 10, and a scroll that stops with position 10 visible asks for
		// the next page.
		int itemsLastIndex = userActivityListViewAdapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			// more comes from the last list response, and 0 stops further scroll-triggered pages.
			if (more == 1) {
				page++;
				salesOpportunityDetailProgressBar.setVisibility(View.VISIBLE);
				url = "https://api.example/v1_1_1/index.php?route=car/opportunity/get_user_activities&store_id="
						+ storeId + "&opportunity_id=" + opportunityId + "&access_token="
						+ accessToken + "&page=" + page + "&limit=10";
                getHttpData(url);
			}
		}
	}

	/**
	 * One listener serves every clickable view and tells them apart by identity, so each branch
	 * below is a separate if.
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 编辑机会
			if (v==opportunityLayoutView) {
                // Both the category row and the product row open the same picker, whose result
                // (code 1003) sets both texts at once.
                Intent intent = new Intent(SalesOpportunityDetailActivity.this,
                        SelectOpportunityActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
			}

			// 编辑产品
			if (v==productLayoutView) {
				Intent intent = new Intent(SalesOpportunityDetailActivity.this,
						SelectOpportunityActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
			}

			// 进入到基本信息页面
			if (v==basicTextView &&!updateSalesOpportunityFlag) {
				salesOpportunityDetailViewFlipper.showPrevious();
				updateSalesOpportunityImageButton.setImageResource(R.drawable.save);
				updateSalesOpportunityFlag = true;
				// Animations set after the flip take effect on the next flip, not on this one.
				salesOpportunityDetailViewFlipper.setInAnimation(
                        SalesOpportunityDetailActivity.this,
						R.anim.push_right_in);
				salesOpportunityDetailViewFlipper.setOutAnimation(
                        SalesOpportunityDetailActivity.this,
						R.anim.push_right_out);
				basicTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_button_color));
				basicTextView.setTextColor(getResources().getColor(
						R.color.tab_text_color));
				activityTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_text_color));
				activityTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));
			}

			// 进入活动跟进列表
			if (v==activityTextView && updateSalesOpportunityFlag) {
				salesOpportunityDetailViewFlipper.showNext();
				// On the follow-up page the header button changes from saving to adding a record.
				updateSalesOpportunityImageButton.setImageResource(R.drawable.add);
				updateSalesOpportunityFlag = false;
				salesOpportunityDetailViewFlipper.setInAnimation(
                        SalesOpportunityDetailActivity.this,
                        R.anim.push_left_in);
				salesOpportunityDetailViewFlipper.setOutAnimation(
                        SalesOpportunityDetailActivity.this,
                        R.anim.push_left_out);
				activityTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_button_color));
				activityTextView.setTextColor(getResources().getColor(
						R.color.tab_text_color));
				basicTextView.setBackgroundColor(getResources().getColor(
						R.color.tab_text_color));
				basicTextView.setTextColor(getResources().getColor(
						R.color.tab_button_color));
				// Only the first switch to this tab fetches page 1; later switches keep the list
				// as loaded.
				if (userActivityFlag) {
					salesOpportunityDetailProgressBar.setVisibility(View.VISIBLE);
					userActivityFlag = false;
					page = 1;
					url = "https://api.example/v1_1_1/index.php?route=car/opportunity/get_user_activities&store_id="
							+ storeId + "&opportunity_id=" + opportunityId
							+ "&access_token=" + accessToken
							+ "&page=" + page + "&limit=10";
                    getHttpData(url);
				}
			}

			// 加载更多
			if(v==loadMoreTextView){
				loadMoreTextView.setText("正在加载");
				// Same request as scroll paging, but without checking more; the footer is disabled
				// once more is 0.
				page++;
				url = "https://api.example/v1_1_1/index.php?route=car/opportunity/get_user_activities&store_id="
						+ storeId + "&opportunity_id="
						+ opportunityId + "&access_token="
						+ accessToken + "&page=" + page + "&limit=10";
                getHttpData(url);
				loadMoreTextView.setText("加载更多");
				salesOpportunityDetailProgressBar.setVisibility(View.VISIBLE);
			}

			// 保存编辑的新机会
			if (v==updateSalesOpportunityImageButton) {
				// Hides the soft keyboard from whichever view has focus before saving or leaving,
				// and skips this when nothing has focus.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				View currentFocus = getCurrentFocus();
				if (currentFocus != null)
					imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
	                        InputMethodManager.HIDE_NOT_ALWAYS);
				if (updateSalesOpportunityFlag) {
					// The server sends an unset car as "0" or "null", so those count as not
					// selected, as does the initial "".
					if (carId.isEmpty()||carId.equals("0")||carId.equals("null")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "车牌号未选择",
								Toast.LENGTH_SHORT).show();
						return;
					}

					String name = nameEditText.getText().toString();
					if (name.isEmpty() || name.equals("")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "姓名不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}

					String category = opportunityTextView.getText().toString();
					if (category.isEmpty() || category.equals("")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "机会类别不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}

					String product = productTextView.getText().toString();
					if (product.isEmpty() || product.equals("")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "销售产品不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}

					String money = moneyEditText.getText().toString();
					if (money.isEmpty() || money.equals("")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "销售金额不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// stageId and sourceId are filled only by the spinner listeners, so they stay
					// empty until a spinner reports a selection.
					if (stageId.isEmpty() || stageId.equals("")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "销售阶段未选择",
								Toast.LENGTH_SHORT).show();
						return;
					}

					if (sourceId.isEmpty() || sourceId.equals("")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "机会来源未选择",
								Toast.LENGTH_SHORT).show();
						return;
					}

					String dateEnd = dateEndTextView.getText().toString();
					if (dateEnd.isEmpty() || dateEnd.equals("")) {
						Toast.makeText(SalesOpportunityDetailActivity.this, "结单时间不能为空",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Checks run in a fixed order and stop at the first failure with a toast, so
					// only one message shows per tap.
					salesOpportunityDetailProgressBar.setVisibility(View.VISIBLE);
					String mobile = mobileEditText.getText().toString().trim();
					// names and values are parallel arrays: the value at each index is posted
					// under the name at the same index.
					String[] names = { "store_id", "access_token",
							"opportunity_id", "name", "mobile","car_id",
							"category", "product", "money",
							"stage_id", "source_id", "date_end","comment" };
					String[] values = { storeId, accessToken,opportunityId,
							name, mobile,carId, category, product, money,
							stageId, sourceId, dateEnd,comment};
					postHttpData("https://api.example/v1_1_1/index.php?route=car/opportunity/update",
							names, values);
				} else {
					// On the follow-up page the button opens the add screen for this opportunity;
					// its result comes back through onActivityResult.
					Intent intent = new Intent(
                            SalesOpportunityDetailActivity.this,
							UserActivityAddActivity.class);
					intent.putExtra("flag", "salesOpportunity");
					intent.putExtra("opportunityId", opportunityId);
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}

			// 返回
			if (v==backImageButton) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}

			// 选择车辆
			if (v==selectCarButton) {
				Intent intent = new Intent(SalesOpportunityDetailActivity.this,
						SelectCarActivity.class);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// 编辑或查看备注
			if (v==commentLayoutView) {
				Intent intent = new Intent(SalesOpportunityDetailActivity.this,
						CommentActivity.class);
				// Passes the full comment, not the truncated preview shown in the row.
				intent.putExtra("comment", comment);
				startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			// 设置结单时间
			if (v==dateEndLayoutView) {
				final DatePicker datePicker = new DatePicker(
						SalesOpportunityDetailActivity.this);
				AlertDialog.Builder dateDialog = new AlertDialog.Builder(
						SalesOpportunityDetailActivity.this);
				dateDialog.setTitle("请选择最迟处理时间");
				dateDialog.setView(datePicker);

				dateDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// getMonth is 0-based, so month + 1 is displayed, and months 0 to
								// 8 (January to September) get a leading zero.
								int year = datePicker.getYear();
								int month = datePicker.getMonth();
								int dayOfMonth = datePicker.getDayOfMonth();
								// Exactly one of the four branches matches, by whether month and
								// day need zero padding: month 2 with day 5 gives year-03-05, and
								// month 10 with day 12 gives year-11-12.
								if (month < 9 && dayOfMonth >= 10)
									dateEndTextView.setText(year + "-0"
											+ (month + 1) + "-" + dayOfMonth);
								if (month >= 9 && dayOfMonth >= 10)
									dateEndTextView.setText(year + "-"
											+ (month + 1) + "-" + dayOfMonth);
								if (month >= 9 && dayOfMonth < 10)
									dateEndTextView.setText(year + "-"
											+ (month + 1) + "-0" + dayOfMonth);
								if (month < 9 && dayOfMonth < 10)
									dateEndTextView.setText(year + "-0"
											+ (month + 1) + "-0" + dayOfMonth);
							}
						}).create();
				dateDialog.setCancelable(true);
				dateDialog.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
				dateDialog.show();
			}
		}
	};

	/*
	 * 提交数据（修改销售机会、删除跟进记录）
	 */
	public void postHttpData(String url, String[] name, String[] value) {
		// Sends the name/value pairs as a POST on an async task. The JSON reply goes to
		// decodeJsonData unless the task reports "cancel".
		AsyncPostData asyncTask = new AsyncPostData(this, url, name, value,
                new AsynCompleteListener<String>() {
			@Override
			public void taskCompleted(String result) {
				if (!result.equals("cancel")) {
					decodeJsonData(result);
				}
			}
		});
		asyncTask.execute();
	}

	/*
	 * 获取销售机会基本信息，活动列表
	 */
	public void getHttpData(String url) {
		// Async GET whose reply goes through the same decodeJsonData path, skipped when the task
		// reports "cancel".
		AsyncGetData asyncTask = new AsyncGetData(this, url,
				new AsynCompleteListener<String>() {

					@Override
					public void taskCompleted(String result) {
						if (!result.equals("cancel")) {
							decodeJsonData(result);
						}
					}
				});
		asyncTask.execute();
	}

	/*
	 * 解析返回的JSON数据
	 */
	public void decodeJsonData(String result) {
		// Branches on the response's keys, not on which request was sent. A success with none of
		// the known keys is read as the reply to a save or delete, chosen by
		// updateSalesOpportunityFlag.
		try {
			JSONObject jsonObject = new JSONObject(result);
			int status = jsonObject.getInt("status");
			// The progress bar is hidden for any response that parses and has a status, success or
			// not.
			salesOpportunityDetailProgressBar.setVisibility(View.GONE);
			if (status == 1) {
				if (jsonObject.has("opportunity")) {
					JSONObject opportunity = jsonObject
					.getJSONObject("opportunity");

					String name = opportunity.getString("name");
					String mobile = opportunity.getString("mobile");
					String carId = opportunity.getString("car_id");
					String stageId = opportunity.getString("stage_id");
					String sourceId = opportunity.getString("source_id");
					String category = opportunity.getString("category");
					String product = opportunity.getString("product");
					String money = opportunity.getString("money");
					String dateEnd = opportunity.getString("date_end");
					String ownerName = opportunity.getString("owner_name");
					String createrName = opportunity.getString("creater_name");
					String dateAdded = opportunity.getString("date_added");
					String dateModified = opportunity.getString("date_modified");
					comment = opportunity.getString("comment");
					// The local carId shadows the field, so the field is set explicitly; the save
					// check and the car request both need it.
					this.carId =carId;

					// Chained request: its reply has a "car" key and fills only the licence text.
					url = "https://api.example/v1_1_1/index.php?route=member/car/get_car&store_id="
							+ storeId + "&car_id=" + carId + "&access_token="
							+ accessToken;
                    getHttpData(url);

					// A comment of "null" becomes "" here, and the same 15-character preview rule
					// as in onActivityResult applies.
					if (comment.equals("null"))
						comment = "";
					if (comment.length() > 15)
						commentTextView.setText(comment.substring(0, 15)
								+ "...");
					else
						commentTextView.setText(comment);

					// "null", "-" and zero dates are treated as no value and shown as blank.
					if (ownerName.isEmpty() || ownerName.equals("null")
							|| ownerName.equals("-"))
						ownerName = "";
					if (createrName.isEmpty() || createrName.equals("null")
							|| createrName.equals("-"))
						createrName = "";
					if (dateEnd.isEmpty() || dateEnd.equals("null")
							|| dateEnd.equals("0000-00-00"))
						dateEnd = "";
					if (dateAdded.isEmpty() || dateAdded.equals("null")
							|| dateAdded.equals("0000-00-00 00:00:00"))
						dateAdded = "";
					if (dateModified.isEmpty() || dateModified.equals("null")
							|| dateModified.equals("0000-00-00 00:00:00"))
						dateModified = "";

					nameEditText.setText(name);
					mobileEditText.setText(mobile);
					moneyEditText.setText(money);
					dateEndTextView.setText(dateEnd);
					opportunityTextView.setText(category);
					productTextView.setText(product);
					// Puts the cursor at the end of each prefilled field.
					nameEditText.setSelection(nameEditText.length());
					mobileEditText.setSelection(mobileEditText.length());
					moneyEditText.setSelection(moneyEditText.length());
					ownerNameTextView.setText(ownerName);
					createrNameTextView.setText(createrName);
					dateAddedTextView.setText(dateAdded);
					dateModifiedTextView.setText(dateModified);

					// Stage "3" selects position 2. "0", "" and "null" leave the spinner where it
					// is.
					if (!stageId.equals("0") && !stageId.isEmpty() && !stageId.equals("null"))
						stageIdSpinner.setSelection(Integer.parseInt(stageId) - 1,
								true);
					// Source 100 selects position 100 - 94 = 6; any other id n selects n - 1, so
					// "2" selects position 1.
					if (!sourceId.equals("0") && !sourceId.isEmpty() && !sourceId.equals("null")){
						if(Integer.parseInt(sourceId)==100)
							sourceIdSpinner.setSelection(Integer.parseInt(sourceId) - 94,
									true);
						else
							sourceIdSpinner.setSelection(Integer.parseInt(sourceId) - 1,
									true);
					}
				}else if (jsonObject.has("car")) {
					JSONObject car = jsonObject.getJSONObject("car");
					String license = car.getString("license");
					licenseTextView.setText(license);
				}else if (jsonObject.has("user_activities")) {
					JSONArray userActivities = jsonObject
					.getJSONArray("user_activities");
					// Only an empty first response shows the disabled no-records footer. An empty
					// later page goes to the else branch, which then only updates more and the
					// footer.
					if (userActivities.length() < 1 && isFirstSearchUserActivity) {
						loadMoreTextView.setVisibility(View.VISIBLE);
						loadMoreTextView.setText("无跟进记录");
						loadMoreTextView.setEnabled(false);
						userActivityListViewAdapter.notifyDataSetChanged();
						userActivityListView.setSelection(visibleLastIndex
								- visibleItemCount + 1);
					} else {
						isFirstSearchUserActivity = false;
						for (int i = 0; i < userActivities.length(); i++) {
							JSONObject obj = userActivities.getJSONObject(i);
							String userActivityId = obj
							.getString("user_activity_id");
							String content = obj.getString("content");
							String type = obj.getString("type");
							String userName = obj.getString("username");
							String dateAdded = obj.getString("date_added");
							// Keeps the text before the first space, the date part of a date-time
							// value.
							String date = dateAdded.split(" ")[0];

							if (content.equals("null") || content.isEmpty())
								content = "无";
							if (type.equals("null") || type.isEmpty())
								type = "无";
							if (userName.equals("null") || userName.isEmpty())
								userName = "无";

							userActivityListViewAdapter.addItem(userActivityId,
									type,content, userName, date);
							userActivityListViewAdapter.notifyDataSetChanged();
							// Re-selects the first row that was visible, so appending a page keeps
							// the visible rows in place.
							userActivityListView.setSelection(visibleLastIndex
									- visibleItemCount + 1);
						}
						// "more" is read only on this path, so after a page is added it decides
						// both scroll paging and whether the footer stays enabled.
						more = jsonObject.getInt("more");
						loadMoreTextView.setVisibility(View.VISIBLE);
						if (more == 0) {
							loadMoreTextView.setText("已加载完");
							loadMoreTextView.setEnabled(false);
						} else {
							loadMoreTextView.setText("继续加载");
							loadMoreTextView.setEnabled(true);
						}
					}
				} else {
					// A bare success while the form is showing means the update POST succeeded.
					// Result 1000 tells the calling screen, and this screen closes.
					if (updateSalesOpportunityFlag) {
						Toast.makeText(SalesOpportunityDetailActivity.this,
								"修改销售机会成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						setResult(1000, intent);
						finish();
						overridePendingTransition(R.anim.in_from_left,
								R.anim.out_to_right);
					} else {
						Toast.makeText(SalesOpportunityDetailActivity.this,
								"删除跟进记录成功", Toast.LENGTH_SHORT).show();
						// While the follow-up page is showing, a bare success means the delete
						// succeeded; the stored row slides out before it is removed.
						deleteView.startAnimation(deleteAnimation);
						deleteAnimation
						.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The item is removed only when the animation ends, so the row is
								// not recycled for other data while it is animating.
								userActivityListViewAdapter
								.deleteItem(deletePosition);
								userActivityListViewAdapter
								.notifyDataSetChanged();
							}
						});
					}
				}
			} else {
				salesOpportunityDetailProgressBar.setVisibility(View.GONE);
				// Common.showError handles a non-1 status using the application context.
				Common.showError(jsonObject, getApplicationContext());
			}
		} catch (JSONException e) {
			// A malformed response is only logged, so the progress bar stays visible if parsing
			// fails before status is read.
			e.printStackTrace();
		}
	}

	// 返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the reverse of the opening transition and returns no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		// Returns false for every key, back included.
		return false;
	}
	
	
 	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause, so the MobclickAgent calls must stay
		// paired across the lifecycle.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
 	
 	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPageEnd("SplashScreen");  
	    MobclickAgent.onPause(this);  
	}

}
