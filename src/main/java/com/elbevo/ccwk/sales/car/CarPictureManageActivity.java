/*
 * Shows one car's pictures in a four-column grid: a tap opens the gallery at that picture, a long
 * press asks before deleting, and the add button picks an image to compress and upload. Every
 * server reply, GET or POST, goes to decodeJsonData, which chooses by the keys present. An images
 * reply refreshes the grid and imageIds, an uptoken reply starts the upload, and any other success
 * means an add or delete finished, so isChanged is set and the list is fetched again. Adding thus
 * runs compress, get token, upload file, post add_image, refetch. back() returns 1001 if isChanged
 * is set, else 1000.
 */
package com.elbevo.ccwk.sales.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.R;
import com.elbevo.ccwk.sales.qiniu.IO;
import com.elbevo.ccwk.sales.qiniu.JSONObjectRet;
import com.elbevo.ccwk.sales.qiniu.PutExtra;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆图片：点击图片看大图，长按删除，右上角从相册添加（压缩后上传到七牛，再保存到车辆）。
 * 返回1001（图片有变化）或1000
 */
public class CarPictureManageActivity extends Activity {

	private TextView titleTextView;
	private ImageButton backImageButton;
	private ImageButton addPictureImageButton;
	private ProgressBar progressBar;
	private GridView carPictureGridView;
	private TextView noPictureTextView;
	private PictureGridViewAdapter carPictureGridViewAdapter;
	private List<HashMap<String, Object>> carPictureList;
	/**
	 * Server image_id for each grid cell at the same index, so a long-pressed position maps to the
	 * id to delete.
	 */
	private List<String> imageIds;

	private SharedPreferences sharedPreferences;
	private String storeId;
	private String accessToken;
	private String carId;
	/**
	 * Compressed copy of the picked image, written in onActivityResult and read later by upload()
	 * when the token reply arrives.
	 */
	private String tempFilePath = "";
	private boolean isChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.car_picture_manage);

		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText("车辆图片");
		backImageButton = (ImageButton) findViewById(R.id.back_ibtn);
		addPictureImageButton = (ImageButton) findViewById(R.id.add_picture_ibtn);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		noPictureTextView = (TextView) findViewById(R.id.no_picture_tv);
		backImageButton.setOnClickListener(onClickListener);
		addPictureImageButton.setOnClickListener(onClickListener);

		// Screen width minus 40 px, split into four equal columns; e.g. 720 px gives 680 / 4 = 170
		// px. The adapter gets the same size, so each cell matches its column.
		int width = getWindowManager().getDefaultDisplay().getWidth() - 40;
		carPictureList = new ArrayList<HashMap<String, Object>>();
		imageIds = new ArrayList<String>();
		carPictureGridView = (GridView) findViewById(R.id.car_picture_gridview);
		carPictureGridView.setColumnWidth(width / 4);
		carPictureGridViewAdapter = new PictureGridViewAdapter(this, carPictureList, width / 4);
		carPictureGridView.setAdapter(carPictureGridViewAdapter);
		// 点击看大图
		carPictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sends every picture URL and the tapped index, so the gallery can page through
				// all pictures starting at the tapped one.
				String[] pictureUrl = new String[carPictureList.size()];
				for (int i = 0; i < pictureUrl.length; i++) {
					pictureUrl[i] = (String) carPictureList.get(i).get("url");
				}
				Intent intent = new Intent(CarPictureManageActivity.this, GalleryPictureActivity.class);
				intent.putExtra("pictureUrl", pictureUrl);
				intent.putExtra("position", position);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		// 长按删除
		carPictureGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				View layout = getLayoutInflater().inflate(R.layout.hint_dialog, null);
				final Dialog deleteDialog = new AlertDialog.Builder(CarPictureManageActivity.this).create();
				// show() comes first because the dialog sets up its own layout when first shown,
				// which would replace a content view set before.
				deleteDialog.show();
				deleteDialog.getWindow().setContentView(layout);
				((TextView) layout.findViewById(R.id.dialog_title_tv)).setText("确定删除这张图片吗?");
				((Button) layout.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteDialog.dismiss();
					}
				});
				((Button) layout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteDialog.dismiss();
						progressBar.setVisibility(View.VISIBLE);
						// imageIds.get(position) relies on imageIds staying aligned with the grid.
						// The delete reply goes to decodeJsonData, whose success branch sets
						// isChanged and refetches; the spinner stays until the new list arrives.
						postHttpData("https://app.example/v1_1_1/index.php?route=common/image/delete_image",
								new String[] { "store_id", "access_token", "image_id" },
								new String[] { storeId, accessToken, imageIds.get(position) });
					}
				});
				// Returning true consumes the long press, so the tap handler does not also open
				// the gallery.
				return true;
			}
		});

		sharedPreferences = getSharedPreferences("ccwk", Context.MODE_PRIVATE);
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		carId = getIntent().getStringExtra("carId");
		getImages();
	}

	// 取车辆的全部图片
	private void getImages() {
		// Fetches up to 100 pictures in a single page; ref_type_id=2 is the same value upload()
		// posts, so this reads back what the screen adds.
		getHttpData("https://app.example/v1_1_1/index.php?route=common/image/get_images&store_id=" + storeId
				+ "&ref_type_id=2&ref_id=" + carId + "&access_token=" + accessToken + "&page=1&limit=100");
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == backImageButton) {
				back();
			}
			if (v == addPictureImageButton) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		}
	};

	// 选择图片完成时：压缩，取上传token
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
			tempFilePath = CarAddActivity.compressImage(this, CarAddActivity.uriToImagePath(this, data.getData()));
			// An empty path from compression ends the flow with no message; otherwise the token
			// reply reaches decodeJsonData's uptoken branch, which calls upload().
			if (!tempFilePath.equals("")) {
				progressBar.setVisibility(View.VISIBLE);
				getHttpData("https://app.example/v1_1_1/index.php?route=common/image/get_uptoken&store_id=" + storeId
						+ "&access_token=" + accessToken + "&bucket=ccwk11");
			}
		}
	}

	// 上传到七牛，成功后保存到车辆
	private void upload(String uptoken) {
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
		// The object key joins a prefix, the store id, a yyyyMMddHHmmss time and a random UUID, so
		// two uploads in the same second still get different keys.
		final String imageName = "car-" + storeId + "-" + date + UUID.randomUUID().toString();
		IO.putFile(this, uptoken, imageName, Uri.parse(tempFilePath), new PutExtra(), new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject resp) {
				// 图片在七牛的位置，和行驶证照片的写法一样
				String picture = "{\"b\":\"ccwk11\",\"k\":\"" + imageName + "\",\"t\":1}";
				// The image JSON names the bucket used for the token request and the new object
				// key. The add_image reply reaches decodeJsonData's last branch.
				postHttpData("https://app.example/v1_1_1/index.php?route=common/image/add_image",
						new String[] { "store_id", "access_token", "ref_type_id", "ref_id", "image" },
						new String[] { storeId, accessToken, "2", carId, picture });
			}

			@Override
			public void onFailure(Exception ex) {
				// On success the spinner stays on through add_image and the refetch; only this
				// failure path hides it here.
				progressBar.setVisibility(View.GONE);
				Toast.makeText(CarPictureManageActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void getHttpData(String url) {
		new AsyncGetData(this, url, new AsynCompleteListener<String>() {
			public void taskCompleted(String result) {
				// A "cancel" result is dropped without touching the UI, so a spinner shown for
				// that request stays visible.
				if (!result.equals("cancel")) {
					decodeJsonData(result);
				}
			}
		}).execute();
	}

	public void postHttpData(String url, String[] names, String[] values) {
		new AsyncPostData(this, url, names, values, new AsynCompleteListener<String>() {
			public void taskCompleted(String result) {
				if (!result.equals("cancel")) {
					decodeJsonData(result);
				}
			}
		}).execute();
	}

	public void decodeJsonData(String json) {
		try {
			JSONObject result = new JSONObject(json);
			if (result.getInt("status") == 1) {
				// Keys are tested in this order, so a reply with images is always handled as a
				// list, whatever else it carries.
				if (result.has("images")) {
					progressBar.setVisibility(View.GONE);
					// Adapter and imageIds are cleared and refilled together to keep their indices
					// paired.
					carPictureGridViewAdapter.removeAll();
					imageIds.clear();
					JSONArray images = result.getJSONArray("images");
					for (int i = 0; i < images.length(); i++) {
						carPictureGridViewAdapter.addPicture(images.getJSONObject(i).getString("url"));
						imageIds.add(images.getJSONObject(i).getString("image_id"));
					}
					carPictureGridViewAdapter.notifyDataSetChanged();
					// The empty hint shows only when the server returns zero images.
					noPictureTextView.setVisibility(images.length() == 0 ? View.VISIBLE : View.GONE);
				} else if (result.has("uptoken")) {
					upload(result.getString("uptoken"));
				} else {
					// 添加或删除成功，重新取图片
					isChanged = true;
					getImages();
				}
			} else {
				// Any status other than 1 hides the spinner and shows the server's error.
				progressBar.setVisibility(View.GONE);
				Common.showError(result, getApplicationContext());
			}
		} catch (JSONException e) {
			// A reply that is not valid JSON is only logged, leaving the spinner as it was.
			e.printStackTrace();
		}
	}

	// 返回时告诉车辆详情刷新图片
	private void back() {
		// 1001 tells the caller the pictures changed; 1000 tells it nothing did.
		setResult(isChanged ? 1001 : 1000);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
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
