/*
 * Shows one car's records in a paged list. onCreateView builds the adapter over a local list and
 * requests page 1 with a limit of 10. onScrollStateChanged asks for the next page once scrolling
 * stops on the last row and the last reply's "more" was 1. decodeJsonData appends each reply's
 * records to the adapter, and setUpdate clears the list and starts again from page 1. Store id,
 * token and car id come from the "ccwk" preferences, and the URL is rebuilt from them and page for
 * each request.
 */
package com.elbevo.ccwk.sales.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarRecordFragment extends Fragment implements AbsListView.OnScrollListener {
	private View carRecordFragmentView;
	private ListView carRecordListView;
	private TextView noCarRecordTextView;
	private List<HashMap<String, Object>> carRecordList;
	private CarRecordListViewAdapter carRecordListViewAdapter;

	private SharedPreferences sharedPreferences;
	private String storeId;
	private String accessToken;
	private String carId;

	/**
	 * page is the last page requested; more is the server flag from the last reply that had rows
	 * or came after one, where 1 allows another page.
	 */
	private int page = 1;
	private int more = 1;

	/**
	 * Written by onScroll; read by the paging check and by setSelection when rows are appended.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount = 0;

	private String url = "";

	/**
	 * Until a reply has rows, an empty reply shows the no-records text; after that an empty page
	 * keeps the list visible and only updates more.
	 */
	private boolean isFirstSearchCarRecord = true;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		carRecordFragmentView = inflater.inflate(R.layout.car_record_fragment,
				(ViewGroup) getActivity().findViewById(
						R.id.car_detail_viewpager), false);
		carRecordListView = (ListView) carRecordFragmentView
				.findViewById(R.id.car_record_list);
		carRecordList = new ArrayList<HashMap<String, Object>>();
		carRecordListViewAdapter = new CarRecordListViewAdapter(getActivity(),
				carRecordList);
		carRecordListView.setAdapter(carRecordListViewAdapter);
		noCarRecordTextView = (TextView) carRecordFragmentView
				.findViewById(R.id.no_car_record_tv);
		carRecordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		carRecordListView.setOnScrollListener(this);

		sharedPreferences = getActivity().getSharedPreferences("ccwk",
				Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		carId = sharedPreferences.getString("carId", "");
		// 请求数据网址
		url = "https://api.example/v1_1_1/index.php?route=car/record/get_records&store_id="
				+ storeId
				+ "&filter_car_id="
				+ carId
				+ "&access_token="
				+ accessToken + "&page=" + page + "&limit=10";
		getHttpData(url);
		return carRecordFragmentView;
	}
	
	/**
	 * Refreshes from page 1; isFirstSearchCarRecord stays false once data was seen, so an empty
	 * reply now leaves an empty list instead of the no-records text.
	 */
	public void setUpdate() {
		carRecordListViewAdapter.cleanList();
		carRecordListViewAdapter.notifyDataSetChanged();
		page = 1;
		url = "https://api.example/v1_1_1/index.php?route=car/record/get_records&store_id="
				+ storeId
				+ "&filter_car_id="
				+ carId
				+ "&access_token="
				+ accessToken + "&page=" + page + "&limit=10";
		getHttpData(url);
	}

	/**
	 * 执行GET数据
	 * 
	 * @param url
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
	 * 解析JSON数据
	 * 
	 * @param data
	 */
	public void decodeJsonData(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			int status = jsonObject.getInt("status");
			if (status == 1) {
				if (jsonObject.has("records")) {
					JSONArray records = jsonObject.getJSONArray("records");
					// Example: a first reply with 0 rows shows the text, a first reply with 3 rows
					// lists them and sets the flag false for good.
					if (records.length() >= 1 || !isFirstSearchCarRecord) {
						isFirstSearchCarRecord = false;
						for (int i = 0; i < records.length(); i++) {
							JSONObject record = records
									.getJSONObject(i);
							String recordId = record.getString("record_id");
							String name = record.getString("name");
							String date = record.getString("date");
							String comment = record.getString("comment");
							carRecordListViewAdapter.addItem(recordId, name,
									date, comment);
							// Keeps the view on the row that was first visible before the append:
							// a last visible index of 9 with 8 visible rows selects row 2.
							carRecordListView.setSelection(visibleLastIndex
									- visibleItemCount + 1); // 设置选中项
						}
						carRecordListViewAdapter.notifyDataSetChanged();
						carRecordListView.setVisibility(View.VISIBLE);
						noCarRecordTextView.setVisibility(View.GONE);
						// Read only in this branch, so a first empty reply leaves more at its
						// initial 1.
						more = jsonObject.getInt("more");
					} else {
						noCarRecordTextView.setVisibility(View.VISIBLE);
						carRecordListView.setVisibility(View.GONE);
					}
				}
			} else {
				Common.showError(jsonObject, getActivity());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible 5 with 6 rows visible gives a last visible index of 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// An empty adapter gives -1.
		int itemsLastIndex = carRecordListViewAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && more == 1) {
			// The page is increased before the request, so page always names the page just asked
			// for.
			page++;
			url = "https://api.example/v1_1_1/index.php?route=car/record/get_records&store_id="
					+ storeId
					+ "&filter_car_id="
					+ carId
					+ "&access_token=" + accessToken + "&page=" + page + "&limit=10";
			getHttpData(url);
		}
	}
}
