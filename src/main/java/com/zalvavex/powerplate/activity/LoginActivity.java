/*
 * Runs a phone-number login screen. The user requests an SMS code, types it in, and the activity
 * posts a register call to the backend; the screen also offers guest login and third-party
 * platform login. queryVerifycode stores the server's code and the number it went to, and Login
 * checks both against the fields before posting. Third-party results go from the
 * PlatformActionListener through handler to ThreadLoginMode, which posts the platform profile
 * instead. Both post paths, on success, save the admin entry's token and profile to preferences
 * and GVariable, broadcast refresh actions, then open ModifyMemberInfoActivity on first
 * registration or MainActivity otherwise. OkHttp callbacks run off the UI thread, so every view
 * change goes through runOnUiThread or a Handler.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.ThreadLogin;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.CryptManager;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button and as the text watcher for both input fields, so
 * the button colours follow what is typed.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		TextWatcher {

	private EditText login_telephone;
	/**
	 * Holds the SMS verification code. Login compares its text with mVerifycode and saves it under
	 * USER_PASSWORD, and onTextChanged expects it to be four digits long.
	 */
	private EditText login_password;

	private Button login_btn;

	private TextView forgetpass_text;
	private TextView register_text;
	private TextView login_skip;

	private ImageView qq_login_button;
	private ImageView weixin_login_button;
	private ImageView sina_login_button;
	private ImageView login_password_state;

	private Context mContext;

	/**
	 * True while the code field shows plain text; login_password_state flips it on each tap.
	 */
	private boolean mIsShow;
	/**
	 * Code taken from the sendSms response. It stays null until the first successful response, and
	 * Login refuses to post while it is null.
	 */
	private String mVerifycode;
	/**
	 * Number the current code was sent to; Login rejects a typed number that differs from it.
	 */
	private String mVerifyMobile;

	private Resources res;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MyReceiver receiver;
	protected static final String TAG = "LoginActivity";

	private TextView send_v;
	/**
	 * A new executor is created for each code request; it ticks once a second into handlerTime and
	 * is shut down when the countdown reaches zero.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Seconds left before the code can be requested again, starting at 60.
	 */
	private int timeSpan;

	private boolean outTime;
	private boolean outTimeThree;

	/**
	 * Each platform handler is created only when its button is clicked, so it is null for untried
	 * platforms; handler and ThreadLoginMode check for null before using it.
	 */
	private LoginHandler qqHandler;

	private LoginHandler wxHandler;

	private LoginHandler xlHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		PushAgent.getInstance(this).onAppStart();

		res = getResources();

		// The application context, which outlives this activity, is what the SDK start and stop
		// calls and the LoginHandler toasts receive.
		mContext = getApplicationContext();

		login_telephone = (EditText) findViewById(R.id.login_telephone);
		// Both fields take digits only, matching the length checks for 11-digit numbers and
		// 4-digit codes.
		login_telephone.setInputType(InputType.TYPE_CLASS_NUMBER);

		login_password = (EditText) findViewById(R.id.login_password);
		login_password.setInputType(InputType.TYPE_CLASS_NUMBER);

		login_btn = (Button) findViewById(R.id.login_btn);

		forgetpass_text = (TextView) findViewById(R.id.forgetpass_text);
		register_text = (TextView) findViewById(R.id.register_text);
		login_skip = (TextView) findViewById(R.id.login_skip);

		qq_login_button = (ImageView) findViewById(R.id.qq_login_button);
		weixin_login_button = (ImageView) findViewById(R.id.weixin_login_button);
		sina_login_button = (ImageView) findViewById(R.id.sina_login_button);
		login_password_state = (ImageView) findViewById(R.id.login_password_state);

		send_v = (TextView) findViewById(R.id.send_v);
		send_v.setOnClickListener(this);

		login_btn.setOnClickListener(this);
		forgetpass_text.setOnClickListener(this);
		register_text.setOnClickListener(this);
		qq_login_button.setOnClickListener(this);
		weixin_login_button.setOnClickListener(this);
		sina_login_button.setOnClickListener(this);
		login_skip.setOnClickListener(this);
		login_password_state.setOnClickListener(this);

		// Both fields report to the same onTextChanged, which recomputes the colours from both
		// lengths whichever field changed.
		login_password.addTextChangedListener(this);
		login_telephone.addTextChangedListener(this);

		// The platform SDK is started here and stopped in onDestroy; the three platform branches
		// of onClick depend on it being started.
		ShareSDK.initSDK(mContext);
		PushAgent.getInstance(this).onAppStart();

		initFont();
		initView();

		// Any broadcast of this action closes the screen through MyReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalvavex.powerplate.UPDATE_ACTION.LoginActivity");
		receiver = new MyReceiver();
		registerReceiver(receiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics session covers exactly the time the screen
		// is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(mContext);
		LogUtil.i(TAG, "onDestroy");
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void initFont() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		// Applies the icon font to the back glyph; the surrounding left view closes the screen
		// through onClick.
		AliIconUtil.initIcon(mContext, button_back);

		View left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also broadcasts main_finish_action before finishing. Returning true consumes the
		// key, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent("main_finish_action");
			sendBroadcast(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		// Fills the fields from the values Login saved; the empty defaults leave both fields blank
		// on first use.
		String account = PreferenceUtil.getString(this, "USER_ACCOUNT", "");
		String password = PreferenceUtil.getString(this, "USER_PASSWORD", "");

		login_telephone.setText(account);

		// Restore the saved password only when remembering is enabled
		boolean remPassword = PreferenceUtil.getBoolean(this,
				"IS_REMEMBER_PASSWORD", false);
		if (remPassword) {
			login_password.setText(password);
		}
	}

	@Override
	public void onClick(View v) {

		// Only the three platform branches hand this dialog to a LoginHandler; the other branches
		// never show it.
		final LoadingDialog loginDialog = new LoadingDialog(this,
				res.getString(R.string.loagining));

		switch (v.getId()) {
		case R.id.left:

			finish();

			break;
		case R.id.login_password_state:

			// When the text is shown, it goes back to masked, and otherwise it is revealed. For
			// example, the first tap, with mIsShow false, reveals the code and sets mIsShow to
			// true.
			if (mIsShow) {
				login_password_state.setImageResource(R.mipmap.close_eye);
				login_password
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			} else {
				login_password_state.setImageResource(R.mipmap.login_open);
				login_password
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());

			}
			mIsShow = mIsShow ? false : true;

			break;
		case R.id.send_v:

			// Eleven digits is the same length that onTextChanged and handlerTime use to colour
			// send_v as active.
			if (login_telephone.getText().length() == 11) {
				queryVerifycode();
			} else {
				ToastUtil.getShortToast(this,
						res.getString(R.string.laginactivity_logintelinfo));
			}

			break;
		case R.id.login_btn: {
			// A false argument means a phone login with the typed number and code. The skip link
			// passes true, for a guest login that sends the app id as username.
			Login(false);
		}
			break;
		case R.id.login_skip:
			Login(true);
			break;
		case R.id.forgetpass_text:
			Intent intent = new Intent(this, RetrievePasswordActivity.class);
			startActivity(intent);

			break;
		case R.id.register_text:

			Intent intent3 = new Intent(this, RegisterActivity.class);
			// Request code 0 is matched in onActivityResult, which copies the registered mobile
			// and password back into the fields.
			startActivityForResult(intent3, 0);

			break;
		case R.id.weixin_login_button:
			// Shows the dialog now (what 1) and posts a timeout (what 3) for 12 seconds later,
			// which closes the dialog if no result has arrived; handler removes the pending
			// timeout once an outcome comes. removeAccount and removeCookieOnAuthorize drop any
			// stored authorisation before showUser asks for the current user's profile, whose
			// outcome reaches the platform listener.
			wxHandler = new LoginHandler(mContext, loginDialog);
			wxHandler.sendEmptyMessage(1);
			wxHandler.sendEmptyMessageDelayed(3, 12000);
			Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
			weixin.setPlatformActionListener(platform);
			weixin.removeAccount(true);
			ShareSDK.removeCookieOnAuthorize(true);
			weixin.showUser(null);

			break;
		case R.id.qq_login_button:

			LogUtil.i(TAG, "QQ");
			// Same sequence as the WeChat branch, with its own handler and the same listener.
			qqHandler = new LoginHandler(mContext, loginDialog);
			qqHandler.sendEmptyMessage(1);
			qqHandler.sendEmptyMessageDelayed(3, 12000);

			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			qq.setPlatformActionListener(platform);
			qq.removeAccount(true);
			ShareSDK.removeCookieOnAuthorize(true);
			qq.showUser(null);

			break;
		case R.id.sina_login_button:
			// Same sequence as the WeChat branch, for Sina Weibo.
			xlHandler = new LoginHandler(mContext, loginDialog);
			xlHandler.sendEmptyMessage(1);
			xlHandler.sendEmptyMessageDelayed(3, 12000);

			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.setPlatformActionListener(platform);
			weibo.removeAccount(true);
			ShareSDK.removeCookieOnAuthorize(true);
			weibo.showUser(null);
			break;
		}
	}

	/**
	 * Shows (1) or hides (2, 3 on timeout, 4 with an error toast) the
	 * third-party login dialog.
	 */
	class LoginHandler extends Handler {

		/**
		 * Application context used only for the error toast in case 4.
		 */
		private Context mContext;

		private LoadingDialog mLoginDialog;

		public LoginHandler(Context context, LoadingDialog mLoginDialog) {
			this.mContext = context;
			this.mLoginDialog = mLoginDialog;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// The dialog is not shown once the activity is finishing, and not shown twice if
				// it is already up.
				if (!LoginActivity.this.isFinishing()
						&& !mLoginDialog.isShowing()) {
					mLoginDialog.show();
					LogUtil.i(TAG, "\u663e\u793a");
				}

				break;
			case 2:
				// Cases 2, 3 and 4 cancel only a showing dialog, so a hide that arrives after the
				// timeout has already closed it does nothing.
				if (mLoginDialog.isShowing()) {
					mLoginDialog.cancel();
					LogUtil.i(TAG, "\u6d88\u5931");
				}

				break;
			case 3:
				if (mLoginDialog.isShowing()) {
					mLoginDialog.cancel();
					LogUtil.i(TAG, "\u6d88\u5931");
				}
				break;
			case 4:
				if (mLoginDialog.isShowing()) {
					mLoginDialog.cancel();
					LogUtil.i(TAG, "\u6d88\u5931");
				}
				ToastUtil.getLongToast(mContext, R.string.getinfoerror);
				break;

			default:
				break;
			}
		};
	}

	/**
	 * Platform outcomes are not acted on here; they are forwarded to handler as messages. What 0
	 * stands for error or cancel, and what 1 carries a ThreadLogin with the profile.
	 */
	private PlatformActionListener platform = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			LogUtil.i(TAG, "onError" + platform.getName() + "," + action);
			Message msg = handler.obtainMessage();
			msg.what = 0;
			handler.sendMessage(msg);
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			LogUtil.i(TAG, "onComplete");
			ThreadLogin threadlogin = new ThreadLogin();
			String plamame = null;
			// Maps the platform name to the backend's platForm value; for example, a QQ platform
			// yields "QQ" and also sets the sex from its gender. A name matching none of the three
			// leaves plamame null.
			if (platform.getName().contains("SinaWeibo")) {
				plamame = "SINA";
			}
			if (platform.getName().contains("QQ")) {
				plamame = "QQ";
				// A gender containing "m" selects the first constant and anything else the second.
				// For WeChat, an empty gender also falls to the second constant.
				if (platform.getDb().getUserGender().contains("m")) {
					threadlogin.setSex("\u7537");
				} else {
					threadlogin.setSex("\u5973");
				}
			}
			if (platform.getName().contains("Wechat")) {
				plamame = "WEIXIN";
				if (!TextUtils.isEmpty(platform.getDb().getUserGender())) {
					if (platform.getDb().getUserGender().contains("m")) {
						threadlogin.setSex("\u7537");
					} else {
						threadlogin.setSex("\u5973");
					}
				} else {
					threadlogin.setSex("\u5973");
				}
			}

			if (TextUtils.isEmpty(plamame)) {
				// No message is sent in this case, so the dialog is closed only by the pending
				// 12-second timeout.
				ToastUtil.getShortToast(LoginActivity.this, R.string.threaderror);
			} else {
				threadlogin.setPlatformName(plamame);
				// The platform user id becomes the username field in ThreadLoginMode's request.
				threadlogin.setId(platform.getDb().getUserId());
				threadlogin.setName(platform.getDb().getUserName());
				threadlogin.setAvter(platform.getDb().getUserIcon());

				Message msg = handler.obtainMessage();
				msg.obj = threadlogin;
				msg.what = 1;
				handler.sendMessage(msg);
			}

		}

		@Override
		public void onCancel(Platform platform, int action) {
			LogUtil.i(TAG, "onCancel" + ":" + action);
			Message msg = handler.obtainMessage();
			msg.what = 0;
			handler.sendMessage(msg);
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			// Each field is overwritten only when its extra is non-empty, so a missing extra keeps
			// what the user had typed.
			if (data != null) {
				String mobile = data.getStringExtra("mobile");
				if (!TextUtils.isEmpty(mobile)) {
					login_telephone.setText(mobile);
				}
				
				String password = data.getStringExtra("password");
				if (!TextUtils.isEmpty(password)) {
					login_password.setText(password);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * What 0 hides the dialog of every LoginHandler created so far and cancels its pending
	 * timeout. What 1 starts backend registration with the platform profile.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {

				if (qqHandler != null) {
					qqHandler.sendEmptyMessage(2);
					qqHandler.removeMessages(3);
				}
				if (wxHandler != null) {
					wxHandler.sendEmptyMessage(2);
					wxHandler.removeMessages(3);
				}
				if (xlHandler != null) {
					xlHandler.sendEmptyMessage(2);
					xlHandler.removeMessages(3);
				}

			} else if (msg.what == 1) {
				ThreadLogin threadLogin = (ThreadLogin) msg.obj;
				LoginActivity.this.ThreadLoginMode(threadLogin);
			}
		};
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Reacts only to ACTION_DOWN, and always passes the event on to super, so the tap still
		// reaches the views.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {

				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			// Compares the touch point with the field's bounds in window coordinates, using strict
			// inequalities. For example, for a field with left 40 and width 200, x=100 is inside
			// and keeps the keyboard, while x=300 hides it.
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// Touch inside the focused EditText keeps the keyboard open
				return false;
			} else {
				return true;
			}
		}
		// Focus is not on an EditText
		return false;
	}

	/**
	 * Hides the soft keyboard.
	 * 
	 * @param token
	 */
	private void hideKeyboard(IBinder token) {
		// A null token, as for a detached view, skips the call.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Phone login validates the fields, checks the code and saves the account; guest login only
	 * changes the dialog text. Both then post method=register with platForm SMS, with the mobile
	 * or, for guests, the app id as username.
	 */
	private void Login(boolean isSkip) {
		String mobile = null;
		String info = res.getString(R.string.loagining);

		LogUtil.i(TAG, "Login");
		if (!isSkip) {
			mobile = login_telephone.getText().toString();
			String code = login_password.getText().toString();
			// The checks run in order: empty number, empty code, then no code requested yet. Each
			// shows its own toast and returns before any network call.
			if (mobile.isEmpty()) {
				ToastUtil.getShortToast(this,
						R.string.login_prompt_mobile_hint);
				return;
			} else if (code.isEmpty()) {
				ToastUtil.getShortToast(this, R.string.login_password_hint);
				return;
			} else if (mVerifycode == null) {
				ToastUtil.getShortToast(this, R.string.login_ver_hint);
				return;
			}

			LogUtil.i(TAG, "verify code check");
			
			if (!TextUtils.isEmpty(mVerifycode))
			{
				// The code must match, and the number must still be the one the code was sent to.
				// For example, a code sent to number A followed by typing number B is rejected
				// even when the code matches.
				if (!mVerifycode.equals(code) || !mobile.equals(mVerifyMobile))
				{
					// Entered code does not match the one sent by SMS to this number
					ToastUtil.getShortToast(this, R.string.login_ver_hint);
					return;
				}
			}

			// Saved before the request, so initView refills the number even if the request later
			// fails.
			PreferenceUtil.setString(this, "USER_ACCOUNT", mobile);

			PreferenceUtil.setString(this, "USER_PASSWORD", code);
		} else {
			info = res.getString(R.string.loding);
		}

		final LoadingDialog loginDialog = new LoadingDialog(this, info);
		if (!LoginActivity.this.isFinishing()) {
			loginDialog.show();
		}
		outTime = true;

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String requestId = HKapplication.application.getAppId();
		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL).add("requestId", requestId)
				.add("method", "register").add("platForm", "SMS");
		if (isSkip) {
			formBody.add("username", requestId);
		} else {
			formBody.add("mobile", mobile);
		}

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody.build()).build();
		// enqueue returns at once; OkHttp calls back on a background thread, which is why each UI
		// step below is wrapped in runOnUiThread.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				LoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (LoginActivity.this != null) {
							ToastUtil.getShortToast(LoginActivity.this,
									R.string.networkerror);
						}
						// Any exception from dismissing is printed and swallowed, so the
						// network-error toast stays the only visible effect.
						try {
							if (loginDialog.isShowing()) {
								loginDialog.dismiss();
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				outTime = false;
				try {
					// The body is read here on the background thread. Text that is not JSON throws
					// and lands in the empty catch, so no UI step runs.
					final JSONObject res = new JSONObject(response.body()
							.string());

					LoginActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (loginDialog.isShowing()) {
								loginDialog.dismiss();
							}

							JSONObject result = res.optJSONObject("result");

							if (result != null) {

								String error = res.optString("error");

								// optString turns a JSON null into the text "null"; here any error
								// text containing "null" counts as no error.
								if (!TextUtils.isEmpty(error)
										&& !error.contains("null")) {
									ToastUtil.getShortToast(LoginActivity.this,
											error);
									return;
								}

								JSONArray arrays = result
										.optJSONArray("appUserInfoResults");

								LogUtil.i(TAG, "appUserInfoResults"
										+ (arrays == null ? 0 : arrays.length()));

								// When the user list is missing or empty, nothing happens after
								// the dialog is hidden.
								if (arrays != null && arrays.length() > 0) {

									LogUtil.i(TAG, "1");

									// ISTourise records the session type: false after a phone
									// login, true after a guest login, each with its own toast.
									if (!isSkip) {

										ToastUtil
												.getShortToast(mContext,
														R.string.loginsuccess);

										PreferenceUtil.setBoolean(mContext,
												"ISTourise", false);
									} else {
										ToastUtil
												.getShortToast(mContext,
														R.string.registeractivity_complete);

										PreferenceUtil.setBoolean(mContext,
												"ISTourise", true);
									}

									LogUtil.i(TAG, "2");
									ThreadLogin threadLogin = null;

									// Only the admin entry of the account is used
									for (int i = 0; i < arrays.length(); i++) {
										// The loop stops at the first entry marked admin. If there
										// is none, threadLogin stays null and no token or profile
										// is saved.
										JSONObject object = (JSONObject) arrays.opt(i);
										boolean isAdmin = object.optBoolean("isAdmin");

										if (!isAdmin) {
											continue;
										}

                                        // The same token goes to both GVariable fields and to both
                                        // the KEY_TOKENMAIN and KEY_TOKEN preferences.
                                        final String msgToken = object.optString("msgToken");
										PreferenceUtil.setString (
												LoginActivity.this,
												"KEY_TOKENMAIN",
												msgToken);

										GVariable.msgTokenMain = msgToken;
										GVariable.msgToken = msgToken;

										LogUtil.i(
										                TAG,
                                                        "GVariable.msgTokenMain updated");
                                        LogUtil.i(TAG,"GVariable.msgToken updated");

										PreferenceUtil.setString(
												LoginActivity.this,"KEY_TOKEN",
												object.optString("msgToken"));
										
										PreferenceUtil.setString(
												LoginActivity.this,"USERIMAG",
												object.optString("userImg"));
										
										PreferenceUtil.setString(
												LoginActivity.this,"NICKNAME",
												object.optString("nickName"));
										
										PreferenceUtil.setString(
												LoginActivity.this,"ID",
												object.optString("id"));

										
										threadLogin = new ThreadLogin();
										threadLogin.setAvter(object
												.optString("userImg"));
										threadLogin.setName(object
												.optString("nickName"));
										threadLogin.setSex(object
												.optString("gender"));
										threadLogin.setAge(object
												.optString("age"));
										threadLogin.setBirthday(object
												.optString("birthday"));

										break;
									}

									LogUtil.i(TAG, "3");

									// isFirstRegister is read only for phone login; a guest always
									// goes straight to MainActivity.
									boolean isFirstRegister = result
											.optBoolean("isFirstRegister");

									// These five refresh actions are broadcast after every
									// successful login of either type.
									Intent intent = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryCollectionFragment");
									sendBroadcast(intent);

									Intent intent1 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryConcernFragment");
									sendBroadcast(intent1);

									Intent intent2 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryRecommendationFragment");
									sendBroadcast(intent2);

									Intent intent5 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.AddMember_MainActivity");
									sendBroadcast(intent5);

									Intent intent6 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment");
									sendBroadcast(intent6);

									// ISPHONE is true for both phone and guest sessions;
									// ThreadLoginMode sets it to false.
									PreferenceUtil.setBoolean(LoginActivity.this, "ISPHONE", true);
									
									if (!isSkip)
									{
										if (isFirstRegister) {
											// First registration opens ModifyMemberInfoActivity
											// with the admin profile and leaves this screen open;
											// only the MainActivity path finishes it.
											Intent intent3 = new Intent(
												LoginActivity.this,
												ModifyMemberInfoActivity.class);
											intent3.putExtra("threadLogin",
												threadLogin);
											startActivity(intent3);
										} else {
											Intent intent4 = new Intent(
												LoginActivity.this,
												MainActivity.class);
											intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//登录前留下的旧主页随之关闭
											startActivity(intent4);
											finish();
										}
									}
									else
									{
										Intent intent4 = new Intent(
												LoginActivity.this,
												MainActivity.class);
										intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//登录前留下的旧主页随之关闭
										startActivity(intent4);
										finish();
									}

								}

							}
						}

					});
				} catch (Exception e) {

				}
			}
		});

	}

	/**
	 * Posts the platform's user id, name and avatar, plus the gender when set, as a register call.
	 * On failure or on any parsed response, it first hides every LoginHandler dialog and cancels
	 * its timeout. Success then follows the same save, broadcast and navigation steps as Login.
	 */
	public void ThreadLoginMode(final ThreadLogin threadLogin) {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String requestId = HKapplication.application.getAppId();

		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL).add("requestId", requestId)
				.add("method", "register")
				.add("username", threadLogin.getId())

				.add("nickName", threadLogin.getName())
				.add("userImg", threadLogin.getAvter());

		// The gender field is left out when no sex was set, as with Sina Weibo, for which
		// onComplete never sets one.
		if (!TextUtils.isEmpty(threadLogin.getSex())) {
			formBody.add("gender", threadLogin.getSex());

		}
		// platForm carries the SINA, QQ or WEIXIN value mapped in onComplete.
		formBody.add("platForm", threadLogin.getPlatformName());

		outTimeThree = true;

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody.build()).build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				LoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						outTimeThree = false;
						if (LoginActivity.this != null) {
							ToastUtil.getShortToast(LoginActivity.this,
									R.string.networkerrorlogin);
						}
						if (qqHandler != null) {
							qqHandler.sendEmptyMessage(2);
							qqHandler.removeMessages(3);
						}
						if (wxHandler != null) {
							wxHandler.sendEmptyMessage(2);
							wxHandler.removeMessages(3);
						}
						if (xlHandler != null) {
							xlHandler.sendEmptyMessage(2);
							xlHandler.removeMessages(3);
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				outTime = false;
				try {
					final JSONObject res = new JSONObject(response.body()
							.string());

					LoginActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The dialogs are hidden before the error is checked, so they close
							// even when the backend reports an error.
							if (qqHandler != null) {
								qqHandler.sendEmptyMessage(2);
								qqHandler.removeMessages(3);
							}
							if (wxHandler != null) {
								wxHandler.sendEmptyMessage(2);
								wxHandler.removeMessages(3);
							}
							if (xlHandler != null) {
								xlHandler.sendEmptyMessage(2);
								xlHandler.removeMessages(3);
							}

							outTimeThree = false;
							LogUtil.i( TAG,  "ThreadLoginMode/onSuccess");
							if (LoginActivity.this != null) {

								JSONObject result = res.optJSONObject("result");
								String error = res.optString("error");

								// Unlike Login, which treats any text containing "null" as no
								// error, this check matches the exact text "null".
								if (!TextUtils.isEmpty(error)
										&& !error.equals("null")) {
									ToastUtil.getShortToast(LoginActivity.this,
											error);
									return;
								}

								JSONArray arrays = result
										.optJSONArray("appUserInfoResults");

								if (arrays != null && arrays.length() > 0) {
									ToastUtil.getShortToast(LoginActivity.this,
											R.string.loginsuccess);

									ThreadLogin threadLogin = null;

									// Only the admin entry of the account is used
									for (int i = 0; i < arrays.length(); i++) {
										JSONObject object = (JSONObject) arrays.opt(i);
										boolean isAdmin = object.optBoolean("isAdmin");

										if (!isAdmin) {
											continue;
										}

										final String msgToken = object.optString("msgToken");
										PreferenceUtil.setString (
												LoginActivity.this,
												"KEY_TOKENMAIN",
												msgToken);

										GVariable.msgTokenMain = msgToken;
										GVariable.msgToken = msgToken;

										LogUtil.i(
												TAG,
												"GVariable.msgTokenMain updated");
										LogUtil.i(TAG,"GVariable.msgToken updated");

										PreferenceUtil.setString(
												LoginActivity.this,"KEY_TOKEN",
												object.optString("msgToken"));

										PreferenceUtil.setString(
												LoginActivity.this,"USERIMAG",
												object.optString("userImg"));

										PreferenceUtil.setString(
												LoginActivity.this,"NICKNAME",
												object.optString("nickName"));

										PreferenceUtil.setString(
												LoginActivity.this,"ID",
												object.optString("id"));

										LogUtil.i(TAG,  "msgToken saved");

										threadLogin = new ThreadLogin();
										threadLogin.setAvter(object
												.optString("userImg"));
										threadLogin.setName(object
												.optString("nickName"));
										threadLogin.setSex(object
												.optString("gender"));
										threadLogin.setAge(object
												.optString("age"));
										threadLogin.setBirthday(object
												.optString("birthday"));

										break;
									}

									// Third-party login is never a guest session
									PreferenceUtil.setBoolean(LoginActivity.this, "ISTourise", false);

									boolean isFirstRegister = result.optBoolean("isFirstRegister");

									Intent intent = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryCollectionFragment");
									sendBroadcast(intent);

									Intent intent1 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryConcernFragment");
									sendBroadcast(intent1);

									Intent intent2 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryRecommendationFragment");
									sendBroadcast(intent2);

									Intent intent5 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.AddMember_MainActivity");
									sendBroadcast(intent5);

									Intent intent6 = new Intent(
											"com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment");
									sendBroadcast(intent6);

									// ISPHONE false marks the session as a third-party login.
									PreferenceUtil.setBoolean(LoginActivity.this, "ISPHONE", false);

									// First registration opens ModifyMemberInfoActivity without
									// finishing this screen, as in Login.
									if (isFirstRegister) {
										Intent intent3 = new Intent(
												LoginActivity.this,
												ModifyMemberInfoActivity.class);
										intent3.putExtra("threadLogin",
												threadLogin);
										startActivity(intent3);
									} else {
										Intent intent4 = new Intent(
												LoginActivity.this,
												MainActivity.class);
										intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//登录前留下的旧主页随之关闭
										startActivity(intent4);
										finish();
									}

								}

							}
						}

					});
				} catch (Exception e) {

				}

			}
		});

	}

	/**
	 * Required by TextWatcher; all the work happens in onTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// The login button turns red only at exactly an 11-digit number and a 4-digit code; for
		// example, 11 and 3 digits leave it grey. send_v gets the theme colour only when the
		// number has 11 digits and its label still contains the send text, so during a countdown,
		// such as "37s", it stays grey.
		int telephoneLenght = login_telephone.getText().length();
		int PasswordLength = login_password.getText().length();

		String send = send_v.getText().toString();

		if (PasswordLength == 4 && telephoneLenght == 11) {
			login_btn.setBackgroundResource(R.drawable.login_btn_red);
		} else {
			login_btn.setBackgroundResource(R.drawable.login_btn_gary);
		}

		if (telephoneLenght == 11) {
			if (!TextUtils.isEmpty(send)) {
				if (send.contains(res.getString(R.string.sendvir))) {
					send_v.setTextColor(res.getColor(R.color.themeColor));
				} else {
					send_v.setTextColor(res.getColor(R.color.login_hint_gary));
				}

			} else {
				send_v.setTextColor(res.getColor(R.color.login_hint_gary));
			}
		} else {
			send_v.setTextColor(res.getColor(R.color.login_hint_gary));
		}
	}

	/**
	 * Required by TextWatcher; nothing happens after the text changes.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Requests an SMS verification code and starts the resend countdown.
	 */
	private void queryVerifycode() {
		String strTelephone = login_telephone.getText().toString();

		if (strTelephone == null || strTelephone.isEmpty()) {
			ToastUtil
					.getLongToast(this, R.string.laginactivity_logintel);
			return;
		}
		// The countdown starts before the request is sent, so send_v is disabled even if the
		// request fails; a failure only shows a toast while the countdown keeps running.
		timeSpan = 60;
		send_v.setEnabled(false);

		scheduledExecutorService = Executors
				.newSingleThreadScheduledExecutor();

		// Initial delay and period are both one second. Starting from 60, the label reads 59s
		// after the first tick and the countdown reaches zero after 60 ticks.
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Each tick is posted to handlerTime so the view updates run on the main thread,
				// not the executor's thread.
				handlerTime.obtainMessage().sendToTarget();
			}
		}, 1, 1, TimeUnit.SECONDS);

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String requestId = HKapplication.application.getAppId();
		FormBody.Builder builder = new FormBody.Builder();
		builder.add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL).add("requestId", requestId)
				.add("method", "sendSms").add("mobile", strTelephone)
				.add("sign", new CryptManager().encrypt(tm.getDeviceId() + "#" + strTelephone));

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(builder.build()).build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				LoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.getShortToast(LoginActivity.this,
								R.string.getno);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				outTime = false;
				try {
					String result = response.body().string();
					LogUtil.i(TAG, "sendSms response received");
					final JSONObject res = new JSONObject(result);

					LoginActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							JSONObject result = res.optJSONObject("result");
							String error = res.optString("error");
							if (!TextUtils.isEmpty(error)
									&& !error.equals("null")) {
								ToastUtil.getLongToast(LoginActivity.this,
										error);
								return;

							} else {
								// The info value is kept as the expected code, together with the
								// number it was requested for, and Login compares both with the
								// fields.
								String info = result.optString("info");
								mVerifycode = info;
								mVerifyMobile = strTelephone;
							}
						}
					});

				} catch (Exception e) {
				}
			}
		});

	}

	private Handler handlerTime = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread once per tick. At zero it stops the executor, enables send_v
			// and restores its label, colouring it by the same 11-digit rule as onTextChanged.
			timeSpan--;

			if (timeSpan == 0) {
				// Countdown finished: stop the timer and allow resending
				if (scheduledExecutorService != null) {
					scheduledExecutorService.shutdown();
				}
				send_v.setEnabled(true);
				send_v.setText(LoginActivity.this.getResources().getString(
						R.string.sendvir));

				String strTelephone = login_telephone.getText().toString();
				if (!TextUtils.isEmpty(strTelephone)
						&& strTelephone.length() == 11) {
					send_v.setTextColor(LoginActivity.this.getResources()
							.getColor(R.color.themeColor));
				} else {
					send_v.setTextColor(LoginActivity.this.getResources()
							.getColor(R.color.login_hint_gary));
				}

			} else {
				// Intermediate ticks show the remaining seconds in grey, for example 42 shows as
				// "42s".
				send_v.setText(timeSpan + "s");
				send_v.setTextColor(LoginActivity.this.getResources().getColor(
						R.color.login_hint_gary));
			}
		}
	};

	/**
	 * Closes this screen when the login update action is broadcast.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i(TAG, "MyReceiver");
			// Finishes the screen on any receipt, whatever extras the intent carries.
			LoginActivity.this.finish();
		}
	}

}
