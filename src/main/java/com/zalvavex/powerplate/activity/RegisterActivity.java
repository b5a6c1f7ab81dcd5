/*
 * Drives a phone-number registration screen. Requesting an SMS code starts a one-second scheduled
 * task that posts to a main-thread handler, which counts down a 60-second lockout on the code
 * button; the code returned by the server is kept in a field. On register, the typed fields are
 * checked in order, and the typed code must match that kept code before a form POST with method
 * "register" is sent. Both network calls are enqueued on OkHttp worker threads and return to the
 * UI with runOnUiThread. A successful reply stores tokens and profile values in preferences and
 * globals, then finishes with phone and password in the result.
 */
package com.zalvavex.powerplate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks on the back area, the terms link, the code button, the register button and
 * the eye icon, and dispatches them all through one onClick switch.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    private final String TAG = RegisterActivity.class.getSimpleName();
    private EditText register_phone, register_password, register_verifycode;
    private Button get_verifycode_btn, register_btn;
    private Resources resources;
    /**
     * Seconds left in the code-button lockout; set to 60 when a code is requested and decremented
     * once per handler message.
     */
    private int timeSpan;
    /**
     * A new executor is created on each accepted code request; the handler shuts it down when the
     * countdown reaches zero.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private ImageView retieve_password_state;
    /**
     * False means the next eye tap shows the password in plain text; true means the next tap masks
     * it again.
     */
    private Boolean mIsShow = false;
    private boolean outTime;
    /**
     * Code text taken from the sendSms reply; it starts empty, so register rejects every attempt
     * until a reply has filled it in.
     */
    private String mVerifycode = "";
    private TextView retievev_ver;
    /**
     * True from the moment the register request is sent until its failure or response callback
     * runs on the UI thread.
     */
    private boolean outTimeRegist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register_activity);
        PushAgent.getInstance(this).onAppStart();
        initAliIcon();
        register_phone = (EditText) findViewById(R.id.register_phone);
        register_password = (EditText) findViewById(R.id.register_password);
        register_verifycode = (EditText) findViewById(R.id.register_verifycode);
        get_verifycode_btn = (Button) findViewById(R.id.get_verifycode_btn);
        register_btn = (Button) findViewById(R.id.register_btn);
        retieve_password_state = (ImageView) findViewById(R.id.retieve_password_state);
        retievev_ver = (TextView) findViewById(R.id.retievev_ver);

        get_verifycode_btn.setOnClickListener(this);
        register_btn.setOnClickListener(this);
        retieve_password_state.setOnClickListener(this);
        retievev_ver.setOnClickListener(this);
        // Cached so the countdown handler can look up button colours on every tick.
        resources = getResources();
        register_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Colour only reflects a length of at least 6, the same minimum register enforces;
                // "abcde" (5) stays grey, while "abcdef" (6) turns red. The button stays clickable
                // either way.
                if (s.length() > 5) {
                    register_btn.setBackgroundResource(R.drawable.login_btn_red);
                } else {
                    register_btn.setBackgroundResource(R.drawable.login_btn_gary);
                }
            }
        });

    }

    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below, so that Umeng analytics can time the visit to
        // this screen.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Sets the back label up through AliIconUtil and routes taps on the left area to onClick,
     * where they finish the activity.
     */
    private void initAliIcon() {
        TextView button_back = (TextView) findViewById(R.id.button_back);
        AliIconUtil.initIcon(this, button_back);
        View left = findViewById(R.id.left);
        left.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retievev_ver:    //用户协议
                Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://www.vendor-site.example/wm/44753.jhtml");
                intent.putExtra("title", getResources().getString(R.string.login_buttom));
                startActivity(intent);
                break;
            case R.id.left:      //返回键处理
                // Back also returns RESULT_OK, but with an empty intent, so the caller can only
                // tell a successful registration apart by the mobile and password extras.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
                break;

            case R.id.get_verifycode_btn:   //获取验证码
                queryVerifycode();
                break;

            case R.id.register_btn:  //注册
                register();
                break;
            case R.id.retieve_password_state:   //设置密码的可见与不可见
                if (mIsShow) {
                    retieve_password_state.setImageResource(R.mipmap.close_eye);
                    // Password transformation masks the characters; the HideReturns method below
                    // shows them as typed.
                    register_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    retieve_password_state.setImageResource(R.mipmap.login_open);
                    register_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                mIsShow = !mIsShow;
                break;
        }
    }

    private void queryVerifycode() {
        String phone = register_phone.getText().toString();
        // toString never returns null here, so only the empty check can fire.
        if (phone == null || phone.isEmpty()) {
            ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
        } else {
            // Only the length is checked, so any 11 characters pass on to the request.
            if (phone.length() != 11) {
                ToastUtil.getShortToast(this, R.string.retieve_phone_num);
            } else {
                // The countdown starts before the request is sent, so a failed request still
                // leaves the button locked for the full 60 seconds.
                timeSpan = 60;
                // Disabling the button blocks a second request, and so a second executor, until
                // the handler re-enables it.
                get_verifycode_btn.setEnabled(false);
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                // First run after 1 second, then once every second; the task runs on the executor
                // thread, so it only posts a message and leaves the views to the handler.
                scheduledExecutorService.scheduleAtFixedRate(new Runnable() { // 每秒执行一次
                    public void run() {
                        handler.obtainMessage().sendToTarget(); // 发送消息
                    }
                }, 1, 1, TimeUnit.SECONDS);
                String requestId = HKapplication.application.getAppId();
                TelephonyManager tm = (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
                // The "method" field selects the server operation; the same endpoint and device
                // fields are reused by register with method "register".
                RequestBody formBody = new FormBody.Builder()
                        .add("deviceId", tm.getDeviceId())
                        .add("platType", "A")
                        .add("platDesc", Build.MODEL)
                        .add("requestId", requestId)
                        .add("method", "sendSms")
                        .add("mobile", phone)
                        .build();
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(Urls.address)
                        .post(formBody)
                        .build();
                // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the
                // UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // Only a toast is shown; the countdown keeps running, and mVerifycode
                        // keeps any earlier value.
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.getShortToast(RegisterActivity.this, R.string.getVerror);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response httpResponse) throws IOException {
                        outTime = false;
                        try {
                            // The body is read here on the worker thread, and string() consumes
                            // it. A body that is not JSON ends in the catch below, and the screen
                            // is left unchanged.
                            final JSONObject response = new JSONObject(httpResponse.body().string());
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject result = response.optJSONObject("result");
                                    String error = response.optString("error");
                                    // Android's optString turns a JSON null into the text "null",
                                    // so that text is treated as no error, the same as an absent
                                    // or empty field.
                                    if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                                        ToastUtil.getShortToast(RegisterActivity.this, error);
                                    } else {
                                        String info = result.optString("info");
                                        // register later compares the typed code against this
                                        // value, so a second code request overwrites it.
                                        mVerifycode = info;
                                    }
                                }
                            });

                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }


    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper,
     * and handleMessage may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("ResourceAsColor")
        public void handleMessage(Message msg) {

            // Each tick lowers the count before showing it: from 60, the first message shows
            // "59s", and the 60th reaches 0 and restores the button.
            timeSpan--;
            if (timeSpan == 0) {
                if (scheduledExecutorService != null) {
                    // Stopping the executor ends the ticks; without this, the count would go
                    // negative and keep showing values like "-1s".
                    scheduledExecutorService.shutdown();
                }
                get_verifycode_btn.setEnabled(true);
                get_verifycode_btn.setTextColor(resources.getColor(R.color.retievev_ver));
                get_verifycode_btn.setText("获取验证码");
            } else {
                get_verifycode_btn.setTextColor(resources.getColor(R.color.login_hint_gary));
                get_verifycode_btn.setText(timeSpan + "s");
            }
        }
    };

    //点击EditText以外的区域时隐藏键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, so the moves and lifts of the same gesture
        // never close the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获取当前得到焦点的View
            View v = getCurrentFocus();
            // 如果不是落在EditText区域，则需要关闭键盘
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the tap meant for
        // the view beneath it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * bounds; a null or non-EditText focus returns false.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            // Window coordinates match the activity-level event coordinates. For a field at left
            // 40, top 200, 300 wide and 50 high, a touch at (100, 220) is inside, and one at (100,
            // 300) is outside.
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            int[] lInput = {0, 0};
            // The comparisons are strict, so a touch exactly on an edge, such as x = 40, counts as
            // outside and hides the keyboard.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        // A focused view that is not attached to a window gives no token, and nothing is hidden
        // then.
        if (token != null) {
            // 得到InputMethodManager的实例
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly rather than
            // implicitly.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Validates the form in a fixed order and then posts the registration; each failed check shows
     * one toast and stops there.
     */
    private void register() {
        final String phone = register_phone.getText().toString();
        final String password = register_password.getText().toString();
        final String verifycode = register_verifycode.getText().toString();
        // Empty fields are caught first, one at a time: phone, then password, then code.
        if (phone.isEmpty()) {
            ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
        } else if (password.isEmpty()) {
            ToastUtil.getShortToast(this, R.string.login_password_hint);
        } else if (verifycode.isEmpty()) {
            ToastUtil.getShortToast(this, R.string.getVagain);
        } else {
            // The server-issued code is compared before any length check. For example, a 10-digit
            // phone with a matching code gets the phone-length toast, not a code error.
            if (TextUtils.isEmpty(mVerifycode) || !mVerifycode.equals(verifycode)) {
                ToastUtil.getShortToast(this, R.string.getVagainerror);
            } else {
                if (phone != null) {
                    if (phone.length() != 11) {
                        ToastUtil.getShortToast(this, R.string.retieve_phone_num);
                    } else if (password != null) {
                        // Accepts 6 to 11 characters inclusive, so "abcdefghijk" (11) passes, and
                        // "abcdefghijkl" (12) does not.
                        if (password.length() < 6 || password.length() > 11) {
                            ToastUtil.getShortToast(this, R.string.laginactivity_loginpassword);
                        } else if (verifycode != null) {
                            // A code that equals mVerifycode yet is not 4 characters long is still
                            // rejected here.
                            if (verifycode.length() != 4) {
                                ToastUtil.getShortToast(this, R.string.getVagainerror);
                            } else {
                                final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.registering));
                                // The dialog is only shown on a live activity, because showing a
                                // dialog on a finishing activity can fail with a bad window token.
                                if (!isFinishing()) {
                                    loadingDialog.show();
                                }
                                outTimeRegist = true;
                                String requestId = HKapplication.application.getAppId();
                                TelephonyManager tm = (TelephonyManager) getSystemService(
                                        Context.TELEPHONY_SERVICE);
                                RequestBody formBody = new FormBody.Builder()
                                        .add("deviceId", tm.getDeviceId())
                                        .add("platType", "A")
                                        .add("platDesc", Build.MODEL)
                                        .add("requestId", requestId)
                                        .add("method", "register")
                                        .add("password", password)
                                        .add("mobile", phone)
                                        .add("verifycode", verifycode)
                                        .build();
                                OkHttpClient client = new OkHttpClient();
                                Request request = new Request.Builder()
                                        .url(Urls.address)
                                        .post(formBody)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, final IOException e) {
                                        // The dialog and flag are handled on the UI thread,
                                        // because the dialog's views belong to it.
                                        RegisterActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                outTimeRegist = false;
                                                // RegisterActivity.this is never null, so the error
                                                // toast is shown on every failure.
                                                if (RegisterActivity.this != null) {
                                                    ToastUtil.getShortToast(RegisterActivity.this, R.string.registerror);
                                                }
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.cancel();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, final Response httpResponse) throws IOException {
                                        outTime = false;
                                        try {
                                            // The body is read on the worker thread before the
                                            // switch to the UI thread; a parse failure lands in
                                            // the catch below with the dialog still showing.
                                            final JSONObject response = new JSONObject(httpResponse.body().string());
                                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog closes first, so it is gone whatever
                                                    // branch the reply takes below.
                                                    if (loadingDialog.isShowing()) {
                                                        loadingDialog.cancel();
                                                    }
                                                    outTimeRegist = false;
                                                    LogUtil.i(TAG, "register/onSuccess");
                                                    JSONObject result = response.optJSONObject("result");
                                                    // With no result object, nothing further happens: no
                                                    // toast, and the activity stays open.
                                                    if (result != null) {
                                                        String msgToken = result.optString("msgToken");
                                                        if (!TextUtils.isEmpty(msgToken)) {
                                                            // The top-level token is saved under KEY_TOKENMAIN
                                                            // and put in both globals; msgToken may be replaced
                                                            // below by the admin entry's token.
                                                            PreferenceUtil.setString(RegisterActivity.this, "KEY_TOKENMAIN", msgToken);
                                                            GVariable.msgTokenMain = msgToken;
                                                            GVariable.msgToken = msgToken;
                                                            LogUtil.i(TAG, "GVariable.msgTokenMain updated");
                                                            LogUtil.i(TAG, "GVariable.msgToken updated");
                                                            JSONArray resultArray = result.optJSONArray("appUserInfoResults");
                                                            // If the user list is missing or empty, the tokens
                                                            // stay saved, but no success toast is shown and the
                                                            // activity does not finish.
                                                            if (resultArray != null && resultArray.length() > 0) {
                                                                ToastUtil.getShortToast(RegisterActivity.this, R.string.registersuccess);
                                                                for (int i = 0; i < resultArray.length(); i++) {
                                                                    // Only the first entry with isAdmin true is used;
                                                                    // its token and profile fields are saved, and the
                                                                    // loop stops. With no admin entry, msgToken keeps
                                                                    // the top-level value.
                                                                    JSONObject item = (JSONObject) resultArray.opt(i);
                                                                    boolean isAdmin = item.optBoolean("isAdmin");
                                                                    if (isAdmin) {
                                                                        String msgTokenCu = item.optString("msgToken");
                                                                        GVariable.msgToken = msgTokenCu;
                                                                        PreferenceUtil.setString(RegisterActivity.this, "KEY_TOKEN", msgTokenCu);
                                                                        PreferenceUtil.setString(RegisterActivity.this, "USERIMAG", item.optString("userImg"));
                                                                        PreferenceUtil.setString(RegisterActivity.this, "NICKNAME", item.optString("nickName"));
                                                                        PreferenceUtil.setString(RegisterActivity.this, "ID", item.optString("id"));
                                                                        break;
                                                                    }
                                                                }
                                                                LogUtil.i(TAG, "register/onSuccess 跳转");
                                                                // The caller gets the phone and password back in
                                                                // this intent, which sets it apart from the empty
                                                                // intent the back button returns.
                                                                Intent intent = new Intent();
                                                                intent.putExtra("mobile", phone);
                                                                intent.putExtra("password", password);
                                                                setResult(RESULT_OK, intent);
                                                                finish();
                                                            }
                                                        } else {
                                                            // An empty msgToken is treated as a failure, and the
                                                            // server's error text is shown as it stands.
                                                            LogUtil.i(TAG, "register/onSuccess bacuo ");
                                                            ToastUtil.getShortToast(RegisterActivity.this, response.optString("error"));
                                                        }
                                                    }
                                                }
                                            });

                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

    }

}
