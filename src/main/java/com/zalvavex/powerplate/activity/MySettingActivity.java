/*
 * Drives the settings screen. It shows a login or logout label depending on the stored token and
 * tourist flag. It keeps two switches in sync with preferences and shows the size of the image
 * disk cache. It also clears the caches and checks the server for an app update as soon as the
 * screen is created. The update check runs asynchronously. When an update is needed, it stores the
 * download URL in httpurlDown, and tapping the update row later reads that field. Logging out
 * clears profile preferences and the local discovery tables. It then broadcasts a request to close
 * the main screen and opens the login screen.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.bumptech.glide.Glide;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.DiscoveryCollectionFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryConcernFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentTopBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentUserBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.dialog.LogoutDialog;
import com.zalvavex.powerplate.service.DownloadService;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.SwitchButton;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MySettingActivity extends Activity implements OnClickListener, OnCheckedChangeListener {
	private String TAG = "MySettingActivity";
	private TextView clickgetnew;
	private Resources resource;
	/**
	 * Stays null until checkUpdate receives needUpdate "Y". While it is null or empty, tapping the
	 * update row only shows the "already latest" toast.
	 */
	private String httpurlDown;
	private TextView setting_size;
	private Boolean outTime = true;
	private RelativeLayout my_setting_update;
	private SwitchButton setting_notifaction;
	private SwitchButton setting_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_setting);
		PushAgent.getInstance(this).onAppStart();
		resource = getResources();
		// initRelativeLayout must run before initView, because initView calls setChecked on the
		// switches that initRelativeLayout looks up.
		initFont();
		initRelativeLayout();
		TextView my_setting_quite = (TextView) findViewById(R.id.my_setting_quite);
		LinearLayout my_setting_quitere = (LinearLayout) findViewById(R.id.my_setting_quitere);
		my_setting_quitere.setOnClickListener(this);
		// If SwitchButton reports this programmatic change, onCheckedChanged writes back the value
		// just read, so the stored setting does not change.
		initView();
		String token = PreferenceUtil.getString(this, "KEY_TOKEN", "");
		// The row shows "log in" when there is no token or the user is a tourist. Otherwise it
		// shows "quit".
		if (TextUtils.isEmpty(token)) {
			my_setting_quite.setText(resource.getString(R.string.laginactivity_login));
		} else {
			boolean isTourise = PreferenceUtil.getBoolean(this, "ISTourise", false);
			if(isTourise){
				my_setting_quite.setText(resource.getString(R.string.laginactivity_login));
			}else{
				my_setting_quite.setText(resource.getString(R.string.my_quite));
			}
		}
		setting_size = (TextView) findViewById(R.id.setting_size);
		// Walks the cache folder on the main thread each time the screen is created.
		setting_size.setText(getCacheSize(this));
		checkUpdate();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		boolean notifi = PreferenceUtil.getBoolean(this, "MESSAGE_NOTIFY", false);
		setting_notifaction.setChecked(notifi);
		boolean passord = PreferenceUtil.getBoolean(this, "IS_REMEMBER_PASSWORD", false);
		setting_password.setChecked(passord);
	}

	private void initFont() {
		TextView chat_back = (TextView) findViewById(R.id.chat_back);
		TextView youjiantouone = (TextView) findViewById(R.id.youjiantouone);
		TextView youjiantoutwo = (TextView) findViewById(R.id.youjiantoutwo);
		TextView youjiantoufour = (TextView) findViewById(R.id.youjiantoufour);
		TextView youjiantoufive = (TextView) findViewById(R.id.youjiantoufive);
		AliIconUtil.initIcon(this, chat_back);
		AliIconUtil.initIcon(this, youjiantouone);
		AliIconUtil.initIcon(this, youjiantoutwo);
		AliIconUtil.initIcon(this, youjiantoufour);
		AliIconUtil.initIcon(this, youjiantoufive);
		View left = findViewById(R.id.left);
		clickgetnew = (TextView) findViewById(R.id.clickgetnew);
		left.setOnClickListener(this);
	}

	private void initRelativeLayout() {
		setting_notifaction = (SwitchButton) findViewById(R.id.setting_notifaction);
		setting_password = (SwitchButton) findViewById(R.id.setting_password);
		RelativeLayout my_setting_modifypassword = (RelativeLayout) findViewById(R.id.my_setting_modifypassword);
		RelativeLayout my_setting_aboutus = (RelativeLayout) findViewById(R.id.my_setting_aboutus);
		my_setting_update = (RelativeLayout) findViewById(R.id.my_setting_update);
		RelativeLayout my_setting_clear = (RelativeLayout) findViewById(R.id.my_setting_clear);
		my_setting_clear.setOnClickListener(this);
		my_setting_update.setOnClickListener(this);
		setting_notifaction.setOnCheckedChangeListener(this);
		setting_password.setOnCheckedChangeListener(this);
		my_setting_modifypassword.setOnClickListener(this);
		my_setting_aboutus.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.my_setting_clear:
			// Clears the app's ACache, then Glide's disk and memory caches. The label is then set
			// straight to the smallest bucket. The disk clear runs on a separate thread, so
			// measuring again here could still count files that are about to be removed.
			ACache acache = ACache.get(this);
			acache.clear();
			clearImageDiskCache(this);
			clearImageMemoryCache(this);
			setting_size.setText("<1KB");
			Toast.makeText(MySettingActivity.this, R.string.clearsuccess, Toast.LENGTH_SHORT).show();
			break;
		case R.id.my_setting_update:
			try {
				// There are three outcomes: no update URL gives the "latest" toast; a URL while
				// GVariable.isDowning is set gives the "updating" toast; otherwise the download
				// starts.
				if (!TextUtils.isEmpty(httpurlDown)) {
					if (!GVariable.isDowning) {
						download(httpurlDown);
						Toast.makeText(MySettingActivity.this, R.string.updatelastdown, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MySettingActivity.this, R.string.updateing, Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(MySettingActivity.this, R.string.updatelast, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.my_setting_modifypassword:
			// Password change opens only for phone-registered accounts that have a non-empty
			// in-memory GVariable.msgToken. Other accounts get a long toast instead.
			boolean isPhone = PreferenceUtil.getBoolean(this, "ISPHONE", false);
			if (isPhone) {
				if (TextUtils.isEmpty(GVariable.msgToken)) {
					ToastUtil.getShortToast(this, R.string.please_login_in_mine);
				} else {
					Intent intent = new Intent(this, ModifyPasswordActivity.class);
					startActivity(intent);
				}
			} else {
				ToastUtil.getLongToast(this, R.string.thread_regist);
			}
			break;
		case R.id.my_setting_aboutus:
			Intent intent = new Intent(this, ContactUsActivity.class);
			startActivity(intent);
			break;
		case R.id.my_setting_quitere:
			// A tourist is offered a login dialog. Anyone else gets the logout confirmation.
			final boolean isTourise = PreferenceUtil.getBoolean(this, "ISTourise", false);
			if (isTourise) {
				ComNoLoginDialog noLogin = new ComNoLoginDialog(MySettingActivity.this,
						new ComNoLoginDialog.DelectListener() {

							@Override
							public void deleted() {
								Intent intentLogin = new Intent(MySettingActivity.this, LoginActivity.class);
								startActivity(intentLogin);
								finish();
							}
						});
				if (!MySettingActivity.this.isFinishing()) {
					noLogin.show();
				}
			} else {
				LogoutDialog logoutDialog = new LogoutDialog(MySettingActivity.this, new LogoutDialog.LogoutListener() {

					@Override
					public void logout() {
						// Logout blanks each stored profile and counter key and resets the
						// login-related booleans to false.
						PreferenceUtil.setString(MySettingActivity.this, "KEY_TOKEN",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "KEY_TOKENMAIN",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "USERIMAG",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "NICKNAME",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "ID",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "user_age",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "city",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "SEX",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "user_height",
								"");
						PreferenceUtil.setBoolean(MySettingActivity.this, "user", false);
						PreferenceUtil.setString(MySettingActivity.this, "user_single",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "user_weight",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "user_waist",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "user_hipline",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "discoverCount",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "attentionCount",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "followerCount",
								"");
						PreferenceUtil.setString(MySettingActivity.this, "target_weight",
								"");
						PreferenceUtil.setBoolean(MySettingActivity.this, "ISTourise", false);
						// Resets the in-memory token so it matches the blanked KEY_TOKEN
						// preference.
						GVariable.msgToken = "";
						// Removes every row of the locally stored discovery lists, so no data from
						// the previous user remains.
						new Delete().from(DiscoveryCollectionFragmentBean.class).execute();
						new Delete().from(DiscoveryConcernFragmentBean.class).execute();
						new Delete().from(DiscoveryRecommendationFragmentBean.class).execute();
						new Delete().from(DiscoveryRecommendationFragmentTopBean.class).execute();
						new Delete().from(DiscoveryRecommendationFragmentUserBean.class).execute();
						PreferenceUtil.setInt(MySettingActivity.this, "DISCOVER_ONE", 1);//清空的发现页从第一页加载
						PreferenceUtil.setInt(MySettingActivity.this, "DISCOVER_TWO", 1);
						PreferenceUtil.setInt(MySettingActivity.this, "DISCOVER_THREE", 1);
						sendBroadcast(new Intent(GVariable.MAIN_FINISH_ACTION));//退出登录的主页随之关闭
						Intent intentLogin = new Intent(MySettingActivity.this, LoginActivity.class);
						startActivity(intentLogin);
						finish();
					}
				});
				if (!MySettingActivity.this.isFinishing()) {
					logoutDialog.show();
				}
			}
			break;
		}
	}

	/**
	 * Glide's clearDiskCache must not run on the main thread. From the main thread the work moves
	 * to a new thread; from any other thread it runs directly. Errors inside the new thread are
	 * dropped.
	 */
	public void clearImageDiskCache(final Context context) {
		try {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(new Runnable() {
					public void run() {
						try {
							Glide.get(MySettingActivity.this).clearDiskCache();
						} catch (Exception e) {
						}
					}
				}).start();
			} else {
				Glide.get(context).clearDiskCache();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Glide's clearMemory must run on the main thread. Called from any other thread, this method
	 * does nothing.
	 */
	public void clearImageMemoryCache(Context context) {
		try {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				Glide.get(context).clearMemory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Measures Glide's internal disk cache folder. If anything throws, it returns "" and the label
	 * is left blank.
	 */
	public String getCacheSize(Context context) {
		String cacheSize = "";
		try {
			cacheSize = getFormatSize(getFolderSize(new File(context.getCacheDir() + "/image_manager_disk_cache")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cacheSize;
	}

	/**
	 * Divides by 1024 until the value drops below 1 at the next unit, then rounds half-up to two
	 * places. For example, 500 bytes gives "<1KB", 1536 bytes gives "1.50KB", and 3145728 bytes
	 * gives "3.00MB".
	 */
	private static String getFormatSize(double size) {
		double kiloByte = size / 1024;
		String sizeText;
		if (kiloByte < 1) {
			sizeText = "<1KB";
		} else {
			double megaByte = kiloByte / 1024;
			if (megaByte < 1) {
				BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
				sizeText = result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
			} else {
				double gigaByte = megaByte / 1024;
				if (gigaByte < 1) {
					BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
					sizeText = result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
				} else {
					double teraBytes = gigaByte / 1024;
					if (teraBytes < 1) {
						BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
						sizeText = result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
					} else {
						BigDecimal result4 = new BigDecimal(teraBytes);
						sizeText = result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
					}
				}
			}
		}
		return sizeText;
	}

	/**
	 * Adds up file lengths recursively. If the folder is missing, listFiles returns null. The loop
	 * then throws, the exception is caught, and the result is 0, which getFormatSize shows as
	 * "<1KB".
	 */
	private long getFolderSize(File file) throws Exception {
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (File aFileList : fileList) {
				if (aFileList.isDirectory()) {
					size = size + getFolderSize(aFileList);
				} else {
					size = size + aFileList.length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_notifaction:
			PreferenceUtil.setBoolean(MySettingActivity.this, "MESSAGE_NOTIFY", isChecked);
			break;
		case R.id.setting_password:
			PreferenceUtil.setBoolean(MySettingActivity.this, "IS_REMEMBER_PASSWORD", isChecked);
			break;
		}
	}

	/**
	 * Returns 0 if the package lookup fails. That 0 is then sent as appVersion.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Posts a "start" request carrying the installed versionCode and device details. The reply's
	 * result.versionCheck object decides whether an update is offered.
	 */
	private void checkUpdate() {
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			getPackageManager().getPackageInfo(getPackageName(), 0);
			FormBody formBody = new FormBody.Builder().add("requestId", requestId)
					.add("platDesc", android.os.Build.VERSION.RELEASE).add("deviceId", tm.getDeviceId())
					.add("method", "start").add("appVersion", getVersion() + "").add("deviceModel", android.os.Build.MODEL)
					.add("platType", "A").build();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(Urls.address).post(formBody).build();
			Call newCall = client.newCall(request);
			newCall.enqueue(new Callback() {

				@Override
				public void onResponse(Call call, Response httpResponse) throws IOException {
					try {
						final JSONObject response = new JSONObject(httpResponse.body().string());
						// The reply is parsed on the OkHttp thread, and the view changes are
						// posted to the main thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								outTime = false;
								LogUtil.i(TAG, "checkUpdate/onSuccess" + response.toString());

								JSONObject result = response.optJSONObject("result");
								if (result != null) {
									JSONObject versionCheck = result.optJSONObject("versionCheck");
									if (versionCheck != null) {
										String needUpdate = versionCheck.optString("needUpdate");
										String allowSkip = versionCheck.optString("allowSkip");
										versionCheck.optString("verDesc");
										String httpurl = versionCheck.optString("downloadUrl");
										// needUpdate "Y" with allowSkip "N" downloads at once.
										// needUpdate "Y" with any other allowSkip value only shows
										// the badge and stores the URL for the update row. Any
										// other needUpdate value hides the badge.
										if ((needUpdate != null) && needUpdate.equals("Y")) {
											// a mandatory update starts downloading right away
											if ((allowSkip != null) && allowSkip.equals("N")) {
												try {
													download(httpurl);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											clickgetnew.setVisibility(View.VISIBLE);
											httpurlDown = httpurl;
											Toast.makeText(MySettingActivity.this, R.string.updatelastuser,
													Toast.LENGTH_SHORT).show();
										} else {
											clickgetnew.setVisibility(View.GONE);
										}
									}
								}
							}
						});
					} catch (Exception e) {
					}
				}

				// On failure, httpurlDown keeps its previous value. If no update was found before,
				// tapping update shows the "latest" toast.
				@Override
				public void onFailure(Call call, IOException e) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On API 9 and above, the URL is handed to DownloadService as the "url" extra. On older
	 * versions, the URL is opened with a VIEW intent instead.
	 */
	private void download(String dl) throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Intent intent = new Intent(MySettingActivity.this, DownloadService.class);
			intent.putExtra("url", dl);
			startService(intent);
		} else {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(dl));
			startActivity(intent);
		}
	}
}
