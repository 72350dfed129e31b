/*
 * Hosts the settings menu: most rows open a sub-screen, one checks for an app update, and one logs
 * out. The store credentials, device token and user id are read once from the "ccwk" preferences
 * in onCreate and reused by every request. The update path runs getHttpData, then
 * decodeGetJsonData, a confirm dialog, and downApp on a worker thread. downComplete then posts to
 * handler, whose handleMessage calls updateApp on the main thread to check and install the
 * downloaded package. Logout clears local state, closes the chat connection, reports the device
 * status to the server, and opens the login screen when the reply arrives.
 */
package com.elbevo.ccwk.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevo.ccwk.sales.chat.ChatService;
import com.elbevo.ccwk.sales.push.NotificationActivity;
import com.elbevo.ccwk.tool.Common;
import com.elbevo.ccwk.util.AsynCompleteListener;
import com.elbevo.ccwk.util.AsyncGetData;
import com.elbevo.ccwk.util.AsyncPostData;
import com.umeng.analytics.MobclickAgent;

import io.socket.SocketIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
	private String storeId, accessToken, deviceToken, userId;
	private TextView titleTextView;
	private ImageButton backImageButton;
	private Button logoutButton;
	/**
	 * Each row view is matched by reference in onClickListener to decide which action a click
	 * takes.
	 */
	private View changePasswordView, feedbackView, updateSoftView, aboutCcwkView, systemMessageView, pnSettingView;
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences;
	/**
	 * Shared editor field, reassigned before each batch of writes.
	 */
	private SharedPreferences.Editor edit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.settings);
		
		titleTextView = (TextView)findViewById(R.id.title_tv);
		titleTextView.setText("设置中心");
		
		logoutButton = (Button)findViewById(R.id.logout_bt);
		backImageButton = (ImageButton)findViewById(R.id.back_ibtn);
		
		changePasswordView = findViewById(R.id.change_password_layout);
		feedbackView = findViewById(R.id.feedback_layout);
		updateSoftView = findViewById(R.id.update_soft_layout);
		aboutCcwkView = findViewById(R.id.about_ccwk_layout);
		systemMessageView = findViewById(R.id.system_message_layout);
		pnSettingView = findViewById(R.id.pn_setting_layout);
		
		backImageButton.setOnClickListener(onClickListener);
		changePasswordView.setOnClickListener(onClickListener);
		feedbackView.setOnClickListener(onClickListener);
		updateSoftView.setOnClickListener(onClickListener);
		aboutCcwkView.setOnClickListener(onClickListener);
		logoutButton.setOnClickListener(onClickListener);
		systemMessageView.setOnClickListener(onClickListener);
		pnSettingView.setOnClickListener(onClickListener);
		
		sharedPreferences = super.getSharedPreferences("ccwk", Context.MODE_PRIVATE);  
		storeId = sharedPreferences.getString("storeId", "");
		accessToken = sharedPreferences.getString("accessToken", "");
		deviceToken = sharedPreferences.getString("deviceToken", "");
		userId = sharedPreferences.getString("userId", "");
		
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Views are compared by reference. Each sub-screen opens with request code 10 and a
			// right-to-left slide.
			if (v == systemMessageView) {
				Intent intent = new Intent(SettingsActivity.this, NotificationActivity.class);
				SettingsActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			if (v == changePasswordView) {
				Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
				SettingsActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			if (v == feedbackView) {
				Intent intent = new Intent(SettingsActivity.this, FeedBackActivity.class);
				SettingsActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			if (v == aboutCcwkView) {
				Intent intent = new Intent(SettingsActivity.this, AboutCcwkActivity.class);
				SettingsActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			if (v == pnSettingView) {
				Intent intent = new Intent(SettingsActivity.this, PnSettingActivity.class);
				SettingsActivity.this.startActivityForResult(intent, 10);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
			
			if (v == updateSoftView) {
				// Sends a fixed old_version of 1.4.0 together with the credentials; the status in
				// the reply decides whether the update dialog appears.
				String url = "https://api.sales.example/v1_1_1/index.php?route=common/update&store_id=" + storeId + "&access_token="
						+ accessToken + "&old_version=1.4.0&platform=android";
				getHttpData(url);
			}

			if(v == logoutButton){
				// The device token is saved to a local before clear() wipes every key, then
				// written back so it survives logout. This local shadows the field of the same
				// name, which still holds the value read in onCreate.
				String deviceToken = sharedPreferences.getString("deviceToken", "");
				edit = sharedPreferences.edit();
				edit.clear();
				edit.commit();
				
				edit = sharedPreferences.edit();
				edit.putString("deviceToken", deviceToken);
				edit.commit();
				
				// The socket is disconnected, and the application's reference cleared, only when
				// the network flag is set and the socket exists and is connected.
				SalesApplication sa = (SalesApplication)getApplication();
				SocketIO socket = sa.getSocket();
				//打开网络
				if (sa.isNetState() && socket != null) {
					//判断连接是否打开
					if(socket.isConnected()) {
						//关闭连接
						socket.disconnect();
						sa.setSocket(null);
					}
				}		
				// ChatService is stopped whatever the socket state was.
				Intent service = new Intent(SettingsActivity.this, ChatService.class);
				stopService(service);
				
				String[] names = {"store_id", "access_token", "device_type", "device_token", "status"};
				// Status "2" is sent along with the token kept above.
				String[] values = {storeId, accessToken, "android", deviceToken, "2"};
				postHttpData("https://api.sales.example/v1_1_1/index.php?route=device/device/update_status", names, values);
			}
			
			if (v == backImageButton) {
				Intent back = new Intent();
		        // Returns result code 1000 to the caller, the same code onKeyDown uses for the
		        // back key.
		        setResult(1000, back);
		        finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	};

	public void postHttpData(String httpUrl, String[] names, String[] values) {
		AsyncPostData apd = new AsyncPostData(SettingsActivity.this, httpUrl, names, values, new AsynCompleteListener<String>() {
			@Override
			public void taskCompleted(String response) {
				if (!response.equals("cancel")) {
					// On logout this runs after clear(), so the key is written into otherwise
					// emptied preferences. storeId, userId and deviceToken are the fields loaded
					// in onCreate, so the key names the identity that just logged out; for
					// example, store 5, user 7 and token abc give isRegisterDevice_5_7_abc.
					edit  = sharedPreferences.edit();
					edit.putString("isRegisterDevice_" + storeId + "_" + userId + "_" + deviceToken, "2");
					edit.commit();
		    		
		    		// The login screen opens for any reply other than "cancel", whatever its
		    		// content.
		    		Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
		    		SettingsActivity.this.startActivity(intent);
					SettingsActivity.this.finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});
		apd.execute();
	}
	
	public void getHttpData(String httpUrl) {
		AsyncGetData ags = new AsyncGetData(SettingsActivity.this, httpUrl, new AsynCompleteListener<String>() {
			@Override
			public void taskCompleted(String response) {
				if (!response.equals("cancel")) {
					decodeGetJsonData(response);
				}
			}
		});
		ags.execute();
	}
	
	public void decodeGetJsonData(String response) {
		try {
			// Declared final so the OK listener can read update_url from the same object later.
			final JSONObject result = new JSONObject(response);
			int status = result.getInt("status");

			if (status == 1) {
				LayoutInflater inflaterDl = getLayoutInflater();
				View layout = inflaterDl.inflate(R.layout.update_hint_dialog,
						null);
				final Dialog isUpdateDialog = new AlertDialog.Builder(
						SettingsActivity.this).create();
				// The custom layout is installed on the window after show(), so it replaces the
				// dialog's default content.
				isUpdateDialog.show();
				isUpdateDialog.getWindow().setContentView(layout);

				TextView dialog_title_tv = (TextView) layout
						.findViewById(R.id.dialog_title_tv);
				dialog_title_tv.setText("软件升级");
				TextView dialog_content_tv = (TextView) layout
						.findViewById(R.id.dialog_content_tv);
				dialog_content_tv.setText("发现新版本,建议立即更新使用.");

				Button cancel_btn = (Button) layout
						.findViewById(R.id.cancel_btn);
				cancel_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isUpdateDialog.dismiss();
					}
				});
				Button ok_btn = (Button) layout.findViewById(R.id.ok_btn);
				ok_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String update_url = null;
						try {
							update_url = result.getString("update_url");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A new ProgressDialog is built for each download. downApp shows it, and
						// both the failure path and handler cancel this same field.
						progressDialog = new ProgressDialog(SettingsActivity.this);
				        progressDialog.setTitle("正在下载新版本应用");
				        progressDialog.setMessage("请稍后。。。");
				        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						downApp(update_url);
						isUpdateDialog.dismiss();
					}
				});
			} else {
				Common.showError(result, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 下载新版本应用
     * */
    public void downApp(final String uri) {
        // Shown on the calling thread before the worker starts, because the worker reaches views
        // only through runOnUiThread or handler.
        progressDialog.show();
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(uri);
                HttpResponse response;

                try {
                    // 声明网络下载对象
                    InputStream is = null;
                    // 声明文件输出流
                    FileOutputStream fos = null;
                    // 执行下载过程
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                    if (is != null) {
                        // 在手机SD卡上创建一个文件
                        File file = new File(Environment.getExternalStorageDirectory(), "车车销售.apk");
                        fos = new FileOutputStream(file);
                        // Chunks of up to 1024 bytes are copied, and only the ch bytes actually
                        // read are written, so a final 300-byte read writes 300 bytes, not 1024.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        // 下载数据
                        while ((ch = is.read(buf)) != -1) {
                            fos.write(buf, 0, ch);
                        }
                        is.close();
                    }
                    // 写入到文件
                    fos.flush();
                    if (fos != null) {
                        fos.close();
                    }
                    // 下载完成，自动更新
                    downComplete();

                } catch (Exception e) {
                    // 输出异常信息
                    e.printStackTrace();
                    // 下载失败，关闭下载界面并提示
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Any exception in the download ends up here. The dialog and toast are
                            // posted to the UI thread because this code runs on the worker.
                            progressDialog.cancel();
                            Toast.makeText(SettingsActivity.this, "新版本下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }
    
    public void updateApp() {
        File apk = new File(Environment.getExternalStorageDirectory(), "车车销售.apk");
        // A package that fails the signature and package-name check is deleted and nothing is
        // installed, with no message shown.
        if (!isSignedLikeThisApp(apk)) {
            apk.delete();
            return;
        }
        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive that cannot be parsed, one with no signatures, or one whose package
        // name differs from this app's.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same length and each Signature equal in order, so an extra
            // or reordered signature fails the match.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Created as an activity field on the main thread, so handleMessage runs there and can cancel
     * the dialog and start the installer. It ignores the message contents.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 下载完成后，关闭下载界面
            progressDialog.cancel();
            // 下载完成后，安转最新版本
            updateApp();
        }
    };
    
    /**
     * 下载完成的处理
     * */
    public void downComplete() {
        //发送消息告知下载完成事件
        new Thread() {
            public void run() {
                // Any thread may send to the handler. The message carries no data; its arrival
                // alone signals that the download finished.
                Message m = handler.obtainMessage();
                handler.sendMessage(m);
            }
        }.start();
    }
	
	// 捕获返回键按钮点击事件  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent back = new Intent();
            // Same result code 1000 as the back button in onClickListener.
            setResult(1000, back);
            finish();
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        // Returns false for every key, including back after finishing.
        return false;  
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Page name "SplashScreen" is started here and ended with the same name in onPause.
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
