/*
 * Lets a logged-in user change their password. When the submit button is tapped, it reads the
 * stored token and checks that both fields are filled in. It then shows a loading dialog and posts
 * a form to Urls.address. The reply arrives on an OkHttp worker thread. That thread either toasts
 * the server's error message, or toasts success and closes the screen. If no token is stored, a
 * tap does nothing at all.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.AliIconUtil;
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

public class ModifyPasswordActivity extends Activity implements OnClickListener {
	protected static final String TAG = "ModifyPasswordActivity";

	private Resources res;
	private EditText old_password;
	private EditText new_password;
	private Button submit_button;
	private boolean outTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. Calling it after the content is
		// set makes Android throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_password_activity);
		PushAgent.getInstance(this).onAppStart();
		res = getResources();
		initAliIcon();
		old_password = (EditText) findViewById(R.id.old_password);
		new_password = (EditText) findViewById(R.id.new_password);
		submit_button = (Button) findViewById(R.id.submit_button);
		// The submit button and the back area wired in initAliIcon both route to onClick. That
		// method tells them apart by view id.
		submit_button.setOnClickListener(this);

	}

	public void onResume() {
		super.onResume();
		// Starts the analytics session for this screen. The onPause call below closes it.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(this, button_back);
		View left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.submit_button:
			modifyPassword();
			break;
		}
	}

	/**
	 * The checks run in a fixed order: token, then old password, then new password. If both fields
	 * are empty, only the "enter original password" toast appears. Text is sent exactly as typed,
	 * so a field holding only spaces passes the empty check.
	 */
	private void modifyPassword() {
		final String msgToken = PreferenceUtil.getString(this, "KEY_TOKEN", "");
		if (!TextUtils.isEmpty(msgToken)) {
			String oldPwd = old_password.getText().toString();
			String newPwd = new_password.getText().toString();
			if (oldPwd.isEmpty()) {
				ToastUtil.getShortToast(this, R.string.enter_original_password);
			} else if (newPwd.isEmpty()) {
				ToastUtil.getShortToast(this, R.string.enter_new_password);
			} else {
				final LoadingDialog loadingDialog = new LoadingDialog(this);
				// Showing a dialog on an activity that is already finishing would fail, so the
				// dialog is only shown while the activity is alive.
				if (!isFinishing()) {
					loadingDialog.show();
				}

				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String requestId = HKapplication.application.getAppId();

				RequestBody formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
						.add("platDesc", android.os.Build.MODEL).add("requestId", requestId).add("msgToken", msgToken)
						.add("method", "passwordSubmit").add("origPwd", oldPwd).add("newPwd", newPwd).build();
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder().url(Urls.address).post(formBody).build();
				Call newCall = client.newCall(request);
				// enqueue returns at once, and OkHttp later runs onResponse or onFailure on its
				// own worker thread, not the main thread.
				newCall.enqueue(new Callback() {

					@Override
					public void onResponse(Call call, Response httpResponse) throws IOException {
						outTime = false;
						try {
							// Gives this worker thread a message queue. Android requires one on
							// any thread that creates a Toast or a Handler.
							Looper.prepare();
							JSONObject response = new JSONObject(httpResponse.body().string());
							String error = response.optString("error");
							// Android's optString returns "" for a missing key and "null" for a
							// JSON null. So both {} and {"error":null} take the success path.
							if (!TextUtils.isEmpty(error) && !error.equals("null")) {
								ToastUtil.getShortToast(ModifyPasswordActivity.this, error);
								if (loadingDialog.isShowing()) {
									loadingDialog.cancel();
								}
								return;
							}
							ToastUtil.getShortToast(ModifyPasswordActivity.this, R.string.modify_success);
							finish();
							// run what the toast queued, then end the loop so the call's thread returns
							Looper.myLooper().quitSafely();
							Looper.loop();
						} catch (Exception e) {
						}
						// This runs after the looper has quit, or after an exception. The error
						// path has already cancelled the dialog before its return.
						if (loadingDialog.isShowing()) {
							loadingDialog.cancel();
						}
					}

					@Override
					public void onFailure(Call call, IOException e) {
						// UI work from the failure callback is posted to the main thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (ModifyPasswordActivity.this != null) {
									ToastUtil.getShortToast(ModifyPasswordActivity.this, R.string.modify_pwd_failed);
								}
								if (loadingDialog.isShowing()) {
									loadingDialog.cancel();
								}
							}
						});
					}
				});
			}
		}
	}
}
