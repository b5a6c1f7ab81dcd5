/*
 * Runs a two-step password reset: the first panel takes a phone number and an SMS code, and the
 * second takes a new password. Requesting a code starts a 60-second countdown and posts a
 * "sendSms" form to Urls.address. A scheduled executor posts one message per second to
 * TimeHandler, which updates the button on the main thread. The code from the response's
 * result.info is kept in mVerifycode, and both "next" and submit compare the typed code against it
 * locally. Submit then checks that the password has 6 to 11 characters, posts "forgotPassword" and
 * finishes on success. OkHttp callbacks arrive on a background thread and switch back with
 * runOnUiThread before touching views.
 */
package com.zalvavex.powerplate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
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

import org.json.JSONObject;

/**
 * 忘记密码界面
 */
public class RetrievePasswordActivity extends Activity implements View.OnClickListener, TextWatcher {
    /**
     * True while the password is shown as plain text; it holds the state from before a tap and is
     * flipped at the end of each toggle.
     */
    private Boolean mIsShow = false;// 区分切换密码显示模式
    private EditText retrieve_password;
    private ImageView retieve_password_state;
    /**
     * Stays empty until a sendSms response comes back with no error, then holds result.info; both
     * the "next" and submit checks reject every typed code while it is empty.
     */
    private String mVerifycode = "";// 验证码
    /**
     * A new executor is created on each code request, and TimeHandler shuts it down when the
     * countdown reaches zero.
     */
    private ScheduledExecutorService scheduledExecutorService;    //计时线程处理者
    /**
     * Seconds left on the countdown; set to 60 per request and lowered by one per tick.
     */
    private int timeSpan;//倒计时
    private Button get_verifycode_btn;
    private EditText retrieve_phone, retrieve_verifycode;
    private Button retrieve_btn, retrieve_next;//下一步按钮
    /**
     * retieve_one holds the phone and code inputs, and retieve_two holds the new-password input.
     */
    private RelativeLayout retieve_one, retieve_two;//控制页面显示
    private boolean outTime = false;
    /**
     * Set true just before the forgotPassword request, and set false again in both its failure and
     * response handlers.
     */
    private boolean outTimefind = false;
    private Resources resources;
    protected static final String TAG = "RetrievePasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.retieve_password_activity);
        //友盟集成
        PushAgent.getInstance(this).onAppStart();
        // Runs after setContentView because it looks up views in the inflated layout.
        initAliIcon();
        resources = getResources();
        retieve_password_state = (ImageView) findViewById(R.id.retieve_password_state);
        retieve_one = (RelativeLayout) findViewById(R.id.retieve_one);
        retieve_two = (RelativeLayout) findViewById(R.id.retieve_two);
        retrieve_next = (Button) findViewById(R.id.retrieve_next);
        retrieve_phone = (EditText) findViewById(R.id.retrieve_phone);
        retrieve_password = (EditText) findViewById(R.id.retrieve_password);
        retrieve_verifycode = (EditText) findViewById(R.id.retrieve_verifycode);
        get_verifycode_btn = (Button) findViewById(R.id.get_verifycode_btn);
        retrieve_btn = (Button) findViewById(R.id.retrieve_btn);
        //状态切换监听
        retieve_password_state.setOnClickListener(this);
        get_verifycode_btn.setOnClickListener(this);
        retrieve_btn.setOnClickListener(this);
        retrieve_next.setOnClickListener(this);
        //验证码输入框
        retrieve_verifycode.addTextChangedListener(this);
        //设置登陆按钮的颜色
        retrieve_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // More than 5 means at least 6 characters, the same lower bound retrievePassword
                // enforces; this only changes the colour, and the real validation happens on
                // submit.
                if (s.length() > 5) {
                    retrieve_btn.setBackgroundResource(R.drawable.login_btn_red);
                } else {
                    retrieve_btn.setBackgroundResource(R.drawable.login_btn_gary);
                }
            }
        });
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


    /**
     * 初始化iconfont
     */
    private void initAliIcon() {
        TextView button_back = (TextView) findViewById(R.id.button_back);
        AliIconUtil.initIcon(this, button_back);
        View left = findViewById(R.id.left);
        left.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; each button's rules live in its own case.
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.get_verifycode_btn:
                String phoneVer = retrieve_phone.getText().toString();
                // An empty number and a number of the wrong length get different toasts; for
                // example, a 10-digit number fails the exactly-11 check.
                if (phoneVer.isEmpty()) {
                    ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
                } else if (phoneVer != null && phoneVer.length() != 11) {
                    ToastUtil.getShortToast(this, R.string.retieve_phone_num);
                } else {
                    queryVerifycode();
                }
                break;
            case R.id.retieve_password_state:
                // Masked text switches to plain text with the open-eye icon, and plain text
                // switches back to masked with the closed-eye icon.
                if (mIsShow) {
                    retieve_password_state.setImageResource(R.mipmap.close_eye);
                    retrieve_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    retieve_password_state.setImageResource(R.mipmap.login_open);
                    retrieve_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                mIsShow = !mIsShow;
                LogUtil.i(TAG, "retrieve_password=OVER");
                break;
            case R.id.retrieve_next:
                String phone = retrieve_phone.getText().toString();
                String verifycode = retrieve_verifycode.getText().toString();
                if (phone.isEmpty()) {
                    ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
                } else if (phone != null && phone.length() != 11) {
                    ToastUtil.getShortToast(this, R.string.retieve_phone_num);
                } else if (verifycode.isEmpty()) {
                    ToastUtil.getShortToast(this, R.string.getVagain);
                } else if (verifycode.length() != 4) {
                    ToastUtil.getShortToast(this, R.string.getVagainerror);
                } else if (TextUtils.isEmpty(mVerifycode) || !mVerifycode.equals(verifycode)) {
                    ToastUtil.getShortToast(this, R.string.getVagainerror);
                } else {
                    // Advances to the password panel only after every check above has passed.
                    retieve_one.setVisibility(View.INVISIBLE);
                    retieve_two.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.retrieve_btn:
                retrievePassword();
                break;
            default:
                break;
        }
    }

    /**
     * 请求验证码
     */
    private void queryVerifycode() {
        String phone = retrieve_phone.getText().toString();
        if (phone == null || phone.isEmpty()) {
            ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
            return;
        }
        // The countdown and the disabled button start before the request is sent, so they keep
        // running even when the request fails; TimeHandler re-enables the button at zero.
        timeSpan = 60;
        get_verifycode_btn.setEnabled(false);
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The task runs on the executor thread and touches no views; it only posts an empty
        // message to TimeHandler. With a 1 s initial delay and a 1 s period, the first tick shows
        // "59s".
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                TimeHandler.obtainMessage().sendToTarget();
            }

        }, 1L, 1L, TimeUnit.SECONDS);//倒计时一秒走一次
        String requestId = HKapplication.application.getAppId();
        // getDeviceId requires the phone-state permission at runtime.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // The "method" field selects the server action, and requestId comes from the application's
        // app id.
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
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a toast is shown on failure; the countdown keeps running and
                        // mVerifycode is unchanged.
                        ToastUtil.getShortToast(RetrievePasswordActivity.this, R.string.getVerror);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                outTime = false;
                try {
                    // The body is read and parsed on the worker thread; a read or parse failure
                    // lands in the catch and returns, with no toast and mVerifycode unchanged.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            // With org.json, optString returns "" for a missing key and "null" for
                            // a JSON null, so both count as "no error".
                            if (TextUtils.isEmpty(error) || error.equals("null")) {
                                String info = result.optString("info");
                                // Kept only for the local comparison in onClick and
                                // retrievePassword.
                                mVerifycode = info;
                            } else {
                                ToastUtil.getShortToast(RetrievePasswordActivity.this, error);
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });

    }

    /**
     * 忘记密码检索密码
     */
    private void retrievePassword() {
        // These repeat the "next" checks, so submitting from the second panel still needs a
        // matching code.
        final String phone = retrieve_phone.getText().toString();
        String verifycode = retrieve_verifycode.getText().toString();
        if (phone.isEmpty()) {
            ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
        } else if (phone != null && phone.length() != 11) {
            ToastUtil.getShortToast(this, R.string.retieve_phone_num);
        } else if (verifycode.isEmpty()) {
            ToastUtil.getShortToast(this, R.string.getVagain);
        } else if (verifycode.length() != 4) {
            ToastUtil.getShortToast(this, R.string.getVagainerror);
        } else if (TextUtils.isEmpty(mVerifycode) || !mVerifycode.equals(verifycode)) {
            ToastUtil.getShortToast(this, R.string.getVagainerror);
        } else {
            final String password = retrieve_password.getText().toString();
            if (password.isEmpty()) {
                ToastUtil.getShortToast(this, R.string.retieve_newpassword);
            } else if (password.length() < 6 | password.length() > 11) {
                ToastUtil.getShortToast(this, R.string.laginactivity_loginpassword);
            } else {
                // The dialog is shown only while the activity is not finishing, so every later
                // cancel is guarded by isShowing.
                final LoadingDialog loadingDialog = new LoadingDialog(this);
                if (!(RetrievePasswordActivity.this.isFinishing())) {
                    loadingDialog.show();
                }
                outTimefind = true;

                String requestId = HKapplication.application.getAppId();
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                // Besides the new password, the typed code is also sent, so the server receives it
                // too.
                RequestBody formBody = new FormBody.Builder()
                        .add("deviceId", tm.getDeviceId())
                        .add("platType", "A")
                        .add("platDesc", Build.MODEL)
                        .add("requestId", requestId)
                        .add("method", "forgotPassword")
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
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, so the flag, toast and dialog are all
                                // changed on the main thread.
                                outTimefind = false;
                                if (!(RetrievePasswordActivity.this == null)) {
                                    ToastUtil.getShortToast(RetrievePasswordActivity.this, R.string.finderror);
                                }
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.cancel();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response httpResponse) throws IOException {
                        outTime = false;
                        try {
                            final JSONObject response = new JSONObject(httpResponse.body().string());

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is dismissed before the result is read, whether
                                    // or not the reset succeeded.
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.cancel();
                                    }
                                    outTimefind = false;
                                    LogUtil.i(TAG, "retrievePassword/onSuccess" + response.toString());
                                    JSONObject result = response.optJSONObject("result");
                                    String error = response.optString("error");
                                    // optString never returns null, so this branch is taken only
                                    // when error is a JSON null or the literal text "null";
                                    // anything else, including "", goes to the failure toast.
                                    if (error == null || error.equals("null")) {
                                        String info = result.optString("info");
                                        if (!(RetrievePasswordActivity.this == null)) {
                                            // The server's info message is shown and the screen
                                            // closes; on the error branch the user stays on the
                                            // form.
                                            ToastUtil.getShortToast(RetrievePasswordActivity.this, info);
                                            finish();
                                        }
                                    } else {
                                        //失败
                                        if (!(RetrievePasswordActivity.this == null)) {
                                            ToastUtil.getShortToast(RetrievePasswordActivity.this, error);
                                        }
                                    }
                                }
                            });

                        } catch (Exception e) {
                            return;
                        }
                    }
                });
            }
        }
    }

    //计时线程更新UI
    private Handler TimeHandler = new Handler() {
        @SuppressLint("ResourceAsColor")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Decrement comes first: from 60 the first tick shows "59s", and the 60th tick reaches
            // 0 and restores the button.
            timeSpan--;
            if (timeSpan == 0) {
                // Shutting down stops the executor from scheduling further ticks once the
                // countdown is over.
                if (scheduledExecutorService != null)
                    scheduledExecutorService.shutdown();//取消线程
                get_verifycode_btn.setEnabled(true);
                //重新获取按钮
                get_verifycode_btn.setTextColor(resources.getColor(R.color.retievev_ver));
                // Restores the button's original label and colour so a new code can be requested.
                get_verifycode_btn.setText("获取验证码");
                scheduledExecutorService.shutdown();
            } else {
                get_verifycode_btn.setTextColor(resources.getColor(R.color.login_hint_gary));
                get_verifycode_btn.setText(timeSpan + "s");
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Exactly 4 characters turns the button red, which matches the length-4 check in onClick;
        // any other length turns it grey.
        if (s.length() == 4) {
            retrieve_next.setBackgroundResource(R.drawable.login_btn_red);
        } else {
            retrieve_next.setBackgroundResource(R.drawable.login_btn_gary);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 点击空白部分隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected, and the event is always passed on to super, so the tapped
        // view still gets the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 根据EditText所在坐标和用户点击的坐标相对比
    // 来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            int[] is = {0, 0};
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    // 获取InputMethodManager，隐藏软键盘
    private void hideKeyboard(IBinder token) {
        // The window token is null when the view is not attached to a window.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was opened with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
