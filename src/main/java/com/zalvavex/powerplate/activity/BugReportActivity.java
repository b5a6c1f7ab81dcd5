/*
 * Shows an error report passed in the "error" intent extra and lets the user send it to the server
 * or quit. Both choices end the process, except when the upload fails or the server returns an
 * error. Sending posts the report along with device details and the app version code, and it runs
 * only when a session token is already held in GVariable.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BugReportActivity extends Activity implements OnClickListener {
	protected static final String TAG = "BugReportActivity";
	private String errorInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bug_report_activity);
		PushAgent.getInstance(this).onAppStart();

		// If the extra is missing, this is null and the text view shows the explanation followed
		// by "null".
		errorInfo = getIntent().getStringExtra("error");

		TextView btn_submit = (TextView) findViewById(R.id.btn_submit);
		TextView btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		TextView text_bug = (TextView) findViewById(R.id.text_bug);
		String sorry = this.getResources().getString(R.string.bug_explain);
		text_bug.setText(sorry + "\n" + errorInfo);
		btn_submit.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel does not go back to another screen. It finishes the activity, tells the analytics
		// agent that the process is ending, and then terminates the process.
		case R.id.btn_cancle:
			this.finish();
			MobclickAgent.onKillProcess(this);
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		case R.id.btn_submit:
			submitBug();
			break;
		}
	}

	/**
	 * Reads this package's versionCode. If the package cannot be found, it logs the stack trace
	 * and returns 0.
	 */
	private int getVersion() {
		int version = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;

	}

	/**
	 * Unlike AnalysisMotionActivity, this method does not reload the token from preferences, so
	 * with an empty GVariable.msgToken a tap on submit does nothing.
	 */
	private void submitBug() {
		String requestId = HKapplication.application.getAppId();
		if (!TextUtils.isEmpty(GVariable.msgToken)) {
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			RequestBody formBody = new FormBody.Builder()
					.add("requestId",requestId)
					.add("deviceId", tm.getDeviceId()).add("platType", "A")
					.add("platDesc", Build.MODEL)
					.add("appVersion", String.valueOf(getVersion()))
					.add("msgToken", GVariable.msgToken)
					.add("method", "recordError")
					.add("error", errorInfo).build();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(Urls.address)
					.post(formBody).build();
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					try {
						final JSONObject response1 = new JSONObject(response
								.body().string());
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								JSONObject result = response1
										.optJSONObject("result");
								if (result != null) {
									String error = response1
											.optString("error");
									// Only a result object together with an empty error counts as
									// success. The app then confirms with a toast and ends the
									// process just as cancel does.
									if (TextUtils.isEmpty(error)) {
										Toast.makeText(
												BugReportActivity.this,
												BugReportActivity.this
														.getResources()
														.getString(
																R.string.upload_success),
												Toast.LENGTH_LONG).show();
										BugReportActivity.this.finish();
										MobclickAgent
												.onKillProcess(BugReportActivity.this);
										System.exit(0);
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
									} else {
										// A server error leaves the activity open, so the user can
										// try submitting again or cancel.
										Toast.makeText(BugReportActivity.this,
												error, Toast.LENGTH_LONG)
												.show();
									}
								}
							}

						});
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(Call call, IOException e) {
					// A network failure shows a toast and keeps the activity open for another try.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (BugReportActivity.this != null) {
								ToastUtil.getShortToast(
										BugReportActivity.this,
										R.string.getno);
							}
						}
					});
				}
			});

		}
	}
}
