/*
 * Shows car brands from a string array resource in a pinyin-sorted list indexed by letter, lets
 * the user narrow it by typing, and returns the tapped brand to the caller. initViews wires the
 * screen: filledData turns each resource entry into a BrandSortModel with a catalog letter, and
 * the list is sorted with BrandPinyinComparator and handed to BrandSortAdapter. On each keystroke,
 * filterData rebuilds the list the adapter shows. The side bar jumps to the first row for a
 * letter, and an item tap returns result code 1000 with brandId and brandContent extras before
 * finishing.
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
import com.elbevo.ccwk.sortlistview.BrandPinyinComparator;
import com.elbevo.ccwk.sortlistview.BrandSortAdapter;
import com.elbevo.ccwk.sortlistview.BrandSortModel;
import com.elbevo.ccwk.sortlistview.CharacterParser;
import com.elbevo.ccwk.sortlistview.FilterEditText;
import com.elbevo.ccwk.sortlistview.SideBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("DefaultLocale") public class SelectBrandActivity extends Activity {
	
	private TextView titleTextView;
	
	private FilterEditText brandFilterEditText;
	private ImageButton backImageButton;
	private SideBar brandSideBar;
	private TextView brandDialogTextView;
	private ListView brandListView;
	private BrandSortAdapter brandSortAdapter;

	private CharacterParser brandCharacterParser;
	private List<BrandSortModel> brandList;
	private BrandPinyinComparator brandPinyinComparator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.select_brand);
		
		initViews();
	}
	
	public void initViews() {
		
		titleTextView = (TextView) findViewById(R.id.title_tv); 
		titleTextView.setText("选择品牌");
		
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				SelectBrandActivity.this.finish();
				SelectBrandActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		//实例化汉字转拼音类
		brandCharacterParser = CharacterParser.getInstance();
		brandPinyinComparator = new BrandPinyinComparator();
		
		brandSideBar = (SideBar) findViewById(R.id.brand_side_bar);
		brandDialogTextView = (TextView) findViewById(R.id.brand_dialog_tv);
		brandSideBar.setTextView(brandDialogTextView);
		
		//设置右侧触摸监听
		brandSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = brandSortAdapter.getPositionForSection(s.charAt(0));
				// -1 means no row has that letter, so the list is left where it is.
				if(position != -1){
					brandListView.setSelection(position);
				}
				
			}
		});
		
		brandListView = (ListView) findViewById(R.id.brand_list);
		brandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//这里要利用adapter.getItem(position)来获取当前position所对应的对象
				String brandId = ((BrandSortModel) brandSortAdapter.getItem(position)).getBrandId();
				String brandContent = ((BrandSortModel) brandSortAdapter.getItem(position)).getBrandName();
				
				Intent intent = new Intent();//创建Intent对象
				intent.putExtra("brandId", brandId);
				intent.putExtra("brandContent", brandContent);
			    // The caller must check for result code 1000 to read the brandId and brandContent
			    // extras.
			    setResult(1000, intent);//设置返回结果
			    finish();//关闭该Activity，结束时将Intent传回调用方
			    SelectBrandActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// brandCharacterParser and brandPinyinComparator must already be set here, because
		// filledData and the sort use them. brandList stays the full sorted list that filterData
		// filters from.
		brandList = filledData(getResources().getStringArray(R.array.auto_brand));
		Collections.sort(brandList, brandPinyinComparator);
		brandSortAdapter = new BrandSortAdapter(SelectBrandActivity.this, brandList);
		brandListView.setAdapter(brandSortAdapter);
		
		brandFilterEditText = (FilterEditText) findViewById(R.id.brand_filter_et);
		brandFilterEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on every change, including deleting back to empty, which restores
				// the full list.
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}


	@SuppressLint("DefaultLocale") public List<BrandSortModel> filledData(String[] brandStr) {
		List<BrandSortModel> brandSortList = new ArrayList<BrandSortModel>();
		
		for(int i = 0; i < brandStr.length; i++) {
			BrandSortModel brandSortModel = new BrandSortModel();
			// Each entry must hold at least two space-separated tokens. The first is used as both
			// the id and the image key, the second as the name, and any further tokens are
			// ignored.
			String[] brand = brandStr[i].split(" ");
			brandSortModel.setBrandId(brand[0]);
			brandSortModel.setBrandImage(brand[0]);
			brandSortModel.setBrandName(brand[1]);
			//汉字转换成拼音
			String pinyin = brandCharacterParser.getSpelling(brand[1]);
			// The catalog letter is the first character of the spelling in upper case. For
			// example, a spelling starting with "b" gives "B", while one starting with a digit
			// fails the A-Z test and is filed under "#". The spelling must be non-empty for
			// substring to succeed.
			String sortString = pinyin.substring(0, 1).toUpperCase();
			
			//正则表达式，判断首字母是否是英文字母
			if(sortString.matches("[A-Z]")){
				brandSortModel.setBrandCatalog(sortString.toUpperCase());
			}
			else{
				brandSortModel.setBrandCatalog("#");
			}
			
			brandSortList.add(brandSortModel);
		}
		return brandSortList;

	}
	
	/**
	 * 根据名称，过滤listview
	 * @param filterStr
	 */
	public void filterData(String filterStr){
		List<BrandSortModel> filterDataList = new ArrayList<BrandSortModel>();
		
		if(TextUtils.isEmpty(filterStr)){
			// An empty filter reuses brandList itself, so the sort below reorders the full list in
			// place.
			filterDataList = brandList;
		} else{
			filterDataList.clear();
			for(BrandSortModel sortModel : brandList){
				String name = sortModel.getBrandName();
				// A brand matches when its name contains the text anywhere or its spelling starts
				// with it, and both checks are case-sensitive.
				if( name.indexOf(filterStr) != -1 ||
					brandCharacterParser.getSpelling(name).startsWith(filterStr)){
					filterDataList.add(sortModel);
				}
			}
		}
		
		//根据a-z进行排序
		Collections.sort(filterDataList, brandPinyinComparator);
		brandSortAdapter.updateListView(filterDataList);
	}
	
	/**
	 * 物理返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key finishes with the same slide-out animation as the title back
		// button.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} 
		return false;
	}
	
	
	/**
	 * 友盟统计开始 
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The page tracking started here is ended in onPause, so the two calls stay paired across
		// each resume and pause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	/**
	 * 友盟统计暂停
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
