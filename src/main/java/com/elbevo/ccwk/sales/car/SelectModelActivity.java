/*
 * Shows the models of one car brand as an alphabetised, letter-indexed list and returns the tapped
 * model to the caller. The brand id from the starting intent picks a string-array resource by
 * name. Each entry is split into an id and a name, filed under the first letter of the name's
 * spelling, and sorted with ModelPinyinComparator. The filter field re-filters that list on every
 * text change, the side bar jumps to a letter's first row, and a tap sets result 1001 with modelId
 * and modelContent and finishes.
 */
package com.elbevo.ccwk.sales.car;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sortlistview.CharacterParser;
import com.elbevo.ccwk.sortlistview.FilterEditText;
import com.elbevo.ccwk.sortlistview.ModelPinyinComparator;
import com.elbevo.ccwk.sortlistview.ModelSortAdapter;
import com.elbevo.ccwk.sortlistview.ModelSortModel;
import com.elbevo.ccwk.sortlistview.SideBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车型活动
 * */
@SuppressLint("DefaultLocale")
public class SelectModelActivity extends Activity {
	/**
	 * The full sorted list is built once in initViews; filterData always filters from it.
	 */
	private List<ModelSortModel> modelList;
	private ModelSortAdapter modelSortAdapter;
	private CharacterParser modelCharacterParser;
	private ModelPinyinComparator modelPinyinComparator;

	private SideBar modelSideBar;
	private TextView modelDialogTextView;
	private ListView modelListView;
	private FilterEditText modelFilterEditText;

	private TextView titleTextView;
	private ImageButton backImageButton;

	private String brandId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_model);
		initViews();
	}

	private void initViews() {

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("选择车型");

		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		modelCharacterParser = CharacterParser.getInstance();

		modelPinyinComparator = new ModelPinyinComparator();

		modelSideBar = (SideBar) findViewById(R.id.model_side_bar);
		modelDialogTextView = (TextView) findViewById(R.id.model_dialog_tv);
		modelSideBar.setTextView(modelDialogTextView);

		modelSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// A position of -1 is ignored, leaving the list where it is.
				int position = modelSortAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					modelListView.setSelection(position);
				}
			}
		});

		modelListView = (ListView) findViewById(R.id.model_list);
		modelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String modelId = ((ModelSortModel) modelSortAdapter.getItem(position)).getModelId();
				String modelContent = ((ModelSortModel) modelSortAdapter.getItem(position)).getModelContent();
				Intent intent = new Intent();
				intent.putExtra("modelId", modelId);
				intent.putExtra("modelContent", modelContent);
				// Result code 1001 carries the model id and name back to the caller.
				setResult(1001, intent);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		brandId = getIntent().getStringExtra("brandId");

		int autoModelId = 0;
		try {
			// The resource is chosen by name; for example, brandId "12" gives
			// R.array.auto_brand_12. When it does not exist, autoModelId stays 0 and only the side
			// bar is hidden, with no adapter or filter watcher set.
			autoModelId = R.array.class.getField("auto_brand_" + brandId).getInt(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		if (autoModelId != 0) {
			String[] autoModel = getResources().getStringArray(autoModelId);

			modelList = filledData(autoModel);

			Collections.sort(modelList, modelPinyinComparator);
			modelSortAdapter = new ModelSortAdapter(this, modelList);
			modelListView.setAdapter(modelSortAdapter);

			modelFilterEditText = (FilterEditText) findViewById(R.id.model_filter_et);

			modelFilterEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Filtering runs on every change, so clearing the field restores the full
					// list.
					filterData(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			modelSideBar.setVisibility(View.GONE);
		}

	}

	@SuppressLint("DefaultLocale")
	public List<ModelSortModel> filledData(String[] modelStr) {
		List<ModelSortModel> modelSortList = new ArrayList<ModelSortModel>();

		for (int i = 0; i < modelStr.length; i++) {

			ModelSortModel modelSortModel = new ModelSortModel();

			// Each entry must be an id and a name separated by a space; for example, "101 A4L"
			// gives id "101" and name "A4L". Only the token after the first space is kept, and an
			// entry with no space throws.
			String model[] = modelStr[i].split(" ");
			modelSortModel.setModelId(model[0]);
			modelSortModel.setModelContent(model[1]);
			String pinyin = modelCharacterParser.getSpelling(model[1]);
			// The catalog is the upper-cased first letter of the spelling, and anything outside
			// A–Z is filed under "#"; an empty spelling would throw here.
			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				modelSortModel.setModelCatalog(sortString.toUpperCase());
			} else {
				modelSortModel.setModelCatalog("#");
			}

			modelSortList.add(modelSortModel);
		}
		return modelSortList;
	}

	public void filterData(String filterStr) {
		List<ModelSortModel> filterDataList = new ArrayList<ModelSortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// An empty filter reuses modelList itself, which the sort below reorders in place.
			filterDataList = modelList;
		} else {
			filterDataList.clear();
			for (ModelSortModel sortModel : modelList) {
				String name = sortModel.getModelContent();
				// A model matches when the filter occurs anywhere in its name or begins its
				// spelling; both tests are case-sensitive.
				if (name.indexOf(filterStr) != -1 || modelCharacterParser.getSpelling(name).startsWith(filterStr)) {
					filterDataList.add(sortModel);
				}
			}
		}

		Collections.sort(filterDataList, modelPinyinComparator);
		modelSortAdapter.updateListView(filterDataList);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the reverse slide animation; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports page start and session resume to Umeng analytics under the same fixed page name
		// used in SelectCarActivity; onPause closes the pair.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

}
