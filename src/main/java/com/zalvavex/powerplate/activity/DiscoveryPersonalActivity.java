/*
 * Shows another user's profile screen and lets the viewer act on it. One POST with method
 * listOtherUserInfo loads the profile; analysisData then fills the header, the info rows, the
 * shared list and imageList, and a thumbnail grid of up to five pictures. Each network call builds
 * a form body with a method name, a request id, a device id and a token, and enqueues it with
 * OkHttp to Urls.address. Callbacks that touch views first hop to the UI thread with
 * runOnUiThread. msgToken and isFollower are written by the load and follow callbacks and read by
 * the click handlers, so what a click does depends on which response came last. An UPDATE
 * broadcast closes the screen, follow changes broadcast to other screens, and pull-to-refresh
 * repeats the load.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.dialog.ReportDialog;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.BitmapUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.StringUtil;
import com.zalvavex.powerplate.unit.TimeUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.BlurView;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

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
 * The activity is its own click listener for the header buttons and the three profile rows, and
 * its own refresh listener for the pull-down layout, so all of these land in onClick and onRefresh
 * below.
 */
public class DiscoveryPersonalActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "DiscoveryPersonalActivity";
    /**
     * Action string matched by updateReceiver; sending any broadcast with this action closes every
     * open instance of this screen.
     */
    public static final String UPDATE = "com.zalvavex.powerplate.activity.DiscoveryPersonalActivity";
    private RefreshLayout swipeRefreshLayout;
    private ImageView fragment_my_photo;
    private TextView title;
    private TextView fragment_my_name;
    private ImageView fragment_my_info;
    private GridView photo_gridview;
    private TextView my_age;
    private TextView my_city;
    private TextView my_gender;
    private TextView my_height;
    private TextView my_weight;
    private TextView my_single;
    /**
     * One map per article, built by analysisData with keys such as id, txt, createDate,
     * isCollection, ups, isPraise, userImg, nickName and, when the article has pictures, imgPath,
     * width and height; ListAdapter reads these keys.
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();
    private BlurView my_top_bg;
    private GridAdapter gridAdapter;
    /**
     * The imgPath of every picture of every article, in article order; the grid shows only the
     * first five, while the pager gets the whole list.
     */
    private ArrayList<String> imageList = new ArrayList<String>();
    /**
     * Compared in analysisData with the loaded profile id to choose the title, and read by the
     * no-argument follow methods.
     */
    private String userID;
    /**
     * Boxed flag that stays null until the first successful load; the follow button's listener is
     * set only after analysisData assigns it, so the listener never unboxes null.
     */
    private Boolean isFollower;
    private Resources res;
    private RelativeLayout title_layout;
    private TextView report;
    private View right_btn;
    /**
     * Total praise count from the profile, shifted by one on each like toggle in ListAdapter.
     */
    private int praiseCount;
    /**
     * Id of the profile being viewed, taken from the launching intent's "id" extra; sent to
     * listOtherUserInfo and setReport and passed on to the list screens.
     */
    private String userid;//别人
    /**
     * Set from the loaded result and required by the connection and fans rows; the follow and
     * unfollow methods overwrite it with GVariable.msgTokenMain.
     */
    private String msgToken;
    /**
     * Measured width of the grid in pixels, refreshed on every pre-draw pass and used to size each
     * thumbnail as one fifth of it; it is 0 until the first pass.
     */
    private int screenWidth;
    private ACache acache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept in a field so the network callbacks can build messages without calling getResources
        // again.
        res = getResources();
        acache = ACache.get(this);
        // Only a hint to the runtime; the collector may ignore it.
        System.gc();
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_personal);
        // Reports the app start to the Umeng push service so it can deliver messages.
        PushAgent.getInstance(this).onAppStart();
        //注册接收广播
        IntentFilter filter = new IntentFilter(
                UPDATE);
        // Registered here and unregistered in onDestroy; without the matching unregister Android
        // reports a leaked receiver.
        registerReceiver(updateReceiver, filter);
        // Read before initView, because initView starts the load that sends this id.
        userid = getIntent().getStringExtra("id");

        initView();
    }

    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics library can time how long the page is
        // visible.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        // Closes the analytics session opened in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //销毁广播
        if (updateReceiver != null) {
            // Unregister must run once per register; a second call for the same receiver would
            // throw IllegalArgumentException.
            unregisterReceiver(updateReceiver);
        }
    }

    /**
     * 收到广播后关闭页面
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads no extras; the broadcast action alone is enough to close the screen.
            finish();

        }
    };

    /**
     * Binds the views, wires the listeners, sets up the grid adapter and the width measurement,
     * and starts the first load last, because the response callback writes into the fields bound
     * here.
     */
    private void initView() {
        title_layout = (RelativeLayout) findViewById(R.id.title_layout);

        //初始化刷新控件
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        //设置刷新时,旋转View的颜色变化
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        //设置下拉刷新的监听
        swipeRefreshLayout.setOnRefreshListener(this);

        //初始化头部控件
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(DiscoveryPersonalActivity.this, left_btn);
        left_btn.setOnClickListener(this);

        TextView youjiantouone = (TextView) findViewById(R.id.youjiantouone);
        TextView youjiantoutwo = (TextView) findViewById(R.id.youjiantoutwo);
        TextView youjiantouthree = (TextView) findViewById(R.id.youjiantouthree);
        // right_btn and report are hidden later if the loaded profile turns out to be the viewer's
        // own.
        right_btn = findViewById(R.id.right_btn);
        report = (TextView) findViewById(R.id.report);

        AliIconUtil.initIcon(DiscoveryPersonalActivity.this, youjiantouone);
        AliIconUtil.initIcon(DiscoveryPersonalActivity.this, youjiantoutwo);
        AliIconUtil.initIcon(DiscoveryPersonalActivity.this, youjiantouthree);

        RelativeLayout persion_dynamic = (RelativeLayout) findViewById(R.id.persion_dynamic);
        RelativeLayout persion_connection = (RelativeLayout) findViewById(R.id.persion_connection);
        RelativeLayout persion_fans = (RelativeLayout) findViewById(R.id.persion_fans);

        persion_dynamic.setOnClickListener(this);
        persion_connection.setOnClickListener(this);
        persion_fans.setOnClickListener(this);
        right_btn.setOnClickListener(this);
        photo_gridview = (GridView) findViewById(R.id.photo_gridview);
        my_age = (TextView) findViewById(R.id.my_age);
        my_city = (TextView) findViewById(R.id.my_city);
        my_gender = (TextView) findViewById(R.id.my_gender);
        my_height = (TextView) findViewById(R.id.my_height);
        my_weight = (TextView) findViewById(R.id.my_weight);
        my_single = (TextView) findViewById(R.id.my_single);
        title = (TextView) findViewById(R.id.title);
        fragment_my_photo = (ImageView) findViewById(R.id.fragment_my_photo);
        my_top_bg = (BlurView) findViewById(R.id.my_top_bg);
        fragment_my_name = (TextView) findViewById(R.id.fragment_my_name);
        fragment_my_info = (ImageView) findViewById(R.id.fragment_my_info);
        // Starts with the not-followed icon; analysisData switches it once isFollower is known.
        fragment_my_info.setImageResource(R.mipmap.persion_uncontent);
        // The adapter reads imageList directly, and that list is empty here, so the grid stays
        // blank until analysisData fills the list and notifies the adapter.
        gridAdapter = new DiscoveryPersonalActivity.GridAdapter();
        photo_gridview.setAdapter(gridAdapter);

        AdapterView.OnItemClickListener gridItemListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // At most five, because GridAdapter caps its count at five.
                int sgcount = parent.getCount();
                ArrayList<HashMap<String, Object>> imgLocList = new ArrayList<HashMap<String, Object>>();
                // Records the on-screen bounds of each cell so the pager can place its images
                // relative to the thumbnails. Child index i lines up with adapter position i as
                // long as every cell is on screen, which holds for a grid of five or fewer.
                for (int i = 0; i < sgcount; i++) {
                    HashMap<String, Object> locMap = new HashMap<String, Object>();
                    int[] location = new int[2];
                    View childView = parent.getChildAt(i);
                    // Fills location with the cell's left and top in screen pixels.
                    childView.getLocationOnScreen(location);
                    locMap.put("locationX", location[0]);
                    locMap.put("locationY", location[1]);
                    locMap.put("width", childView.getWidth());
                    locMap.put("height", childView.getHeight());
                    imgLocList.add(locMap);
                }
                Intent intent = new Intent(DiscoveryPersonalActivity.this, ImagePagerActivity.class);
                // Passes the whole imageList, not only the five shown, so the pager can page past
                // the fifth thumbnail.
                intent.putExtra("image_urls", imageList);
                // The tapped cell's position, which is also its index in imageList because the
                // grid shows the list's first entries.
                intent.putExtra("image_index", position);
                if (imgLocList != null) {
                    intent.putExtra("imgLocList", imgLocList);
                }
                startActivity(intent);
                // Zero animation ids turn off the default window transition for this change of
                // screen.
                overridePendingTransition(0, 0);
            }
        };
        photo_gridview.setOnItemClickListener(gridItemListener);
        ViewTreeObserver vto = photo_gridview.getViewTreeObserver();
        // Runs before every frame the grid draws, so screenWidth tracks the grid's current width;
        // for example, 1080 px gives thumbnails of 216 px.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                screenWidth = photo_gridview.getMeasuredWidth();
                // Returning true lets the frame draw; false would cancel it.
                return true;
            }
        });
        // First load of profile and articles; pull-to-refresh calls the same method again.
        listOtherUserInfo();


    }

    public void onClick(View v) {
        // Ids without a case fall through and do nothing.
        switch (v.getId()) {
            case R.id.left_btn: {
                finish();
                break;
            }
            case R.id.right_btn: {//举报
                // The dialog calls report() when the viewer confirms, and that sends the report
                // request.
                ReportDialog.ReportListener reportListener = new ReportDialog.ReportListener() {
                    @Override
                    public void report() {
                        setReport();
                    }
                };
                ReportDialog reportDialog = new ReportDialog(this, reportListener);
                // Skips showing the dialog if the activity is already closing, since a dialog
                // cannot be attached to a window that is going away.
                if (!DiscoveryPersonalActivity.this.isFinishing()) {
                    reportDialog.show();
                }
                break;
            }
            case R.id.concern_btn: {
                // concern() has an empty body, so this case has no effect.
                concern();
                break;
            }
            case R.id.persion_dynamic: {
                // Opens the articles screen for this profile only when userid is known; fromMine
                // false marks it as someone else's profile.
                Intent intent = new Intent(this, DiscoverMySelfActivity.class);
                if (!TextUtils.isEmpty(userid)) {
                    intent.putExtra("id", userid);
                    intent.putExtra("fromMine", false);
                    startActivity(intent);
                }
                break;
            }
            case R.id.persion_connection: {//人脉
                Intent intent = new Intent(this, DiscoveryAttentionListActivity.class);
                // msgToken comes from the loaded profile, so before the load finishes, or when the
                // result lacked it, a toast appears instead of the list.
                if (TextUtils.isEmpty(msgToken)) {
                    ToastUtil.getShortToast(this, R.string.no_control);
                } else {
                    intent.putExtra("msgToken", msgToken);
                    intent.putExtra("id", userid);
                    // isAdmin false, because the viewer is looking at another user's connections.
                    intent.putExtra("isAdmin", false);
                    startActivity(intent);
                }
                break;
            }
            case R.id.persion_fans: {//粉丝
                Intent intent = new Intent(this, DiscoveryFansListActivity.class);
                // Same rule as the connection row: the fans list needs msgToken from the loaded
                // profile.
                if (TextUtils.isEmpty(msgToken)) {
                    ToastUtil.getShortToast(this, R.string.no_control);
                } else {
                    intent.putExtra("msgToken", msgToken);
                    intent.putExtra("id", userid);
                    intent.putExtra("isAdmin", false);
                    startActivity(intent);
                }
                break;
            }
            case R.id.attention_lab_click: {
                LogUtil.i(TAG, "attention_lab_click");
                break;
            }
            case R.id.fans_lab_click: {
                // Opens the fans list without the id and isAdmin extras that the fans row sends.
                checkFans();
                break;
            }
        }
    }

    private void checkFans() {//粉丝

        // Passes only msgToken, which holds the loaded profile's token or, after a follow change,
        // the main token.
        Intent intent = new Intent(this, DiscoveryFansListActivity.class);
        intent.putExtra("msgToken", msgToken);
        startActivity(intent);
    }

    private void concern() {//关注
    }

    /**
     * Sends a report about the viewed user with method myguestbook and fixed content and type
     * values, showing a loading dialog until the server answers.
     */
    private void setReport() {
        // Uses the "KEY_TOKEN" preference; when it is empty the method returns without a request
        // and without a message.
        String msgToken = PreferenceUtil.getString(this, "KEY_TOKEN", "");

        if (!TextUtils.isEmpty(msgToken)) {
            // getDeviceId needs the READ_PHONE_STATE permission at runtime.
            TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            String requestId = HKapplication.application.getAppId();
            RequestBody formBody = new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("language", "zh")
                    .add("requestId", requestId)
                    .add("method", "myguestbook")
                    .add("msgToken", msgToken)
                    .add("platType", "A")
                    .add("platDesc", Build.MODEL)
                    .add("content", "2")
                    .add("type", "2")
                    .add("userid", userid)
                    .build();

            // Shown only if the activity is still alive; each callback checks isShowing before
            // dismissing, so a dialog that was never shown is left alone.
            final LoadingDialog ladingDialog = new LoadingDialog(this);
            if (!this.isFinishing()) {
                ladingDialog.show();
            }

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();

            // enqueue runs the call on an OkHttp worker thread, so view work in these callbacks
            // goes through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (DiscoveryPersonalActivity.this != null) {
                                // A network failure shows the upload-failed message and closes the
                                // loading dialog.
                                ToastUtil.getShortToast(DiscoveryPersonalActivity.this, res.getString(R.string.fail_to_upload));
                            }
                            if (ladingDialog.isShowing()) {
                                ladingDialog.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        // The body can be read only once. Parsing happens on the worker thread,
                        // and only the finished object goes to the UI runnable.
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ladingDialog.isShowing()) {
                                    ladingDialog.dismiss();
                                }
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // A non-empty error is shown as is unless it contains "null";
                                // optString returns "null" for a JSON null, so an error field of
                                // null counts as success and shows the report-success toast.
                                if (!TextUtils.isEmpty(error) && !error.contains("null")) {
                                    if (DiscoveryPersonalActivity.this != null) {
                                        ToastUtil.getShortToast(DiscoveryPersonalActivity.this, error);
                                    }
                                } else {
                                    if (DiscoveryPersonalActivity.this != null) {
                                        ToastUtil.getShortToast(DiscoveryPersonalActivity.this, res.getString(R.string.reportsuccess));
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

    /**
     * 添加关注
     */
    private void addAttentionUser() {
        if (TextUtils.isEmpty(userID)) {
            ToastUtil.getShortToast(this, R.string.no_control);
        } else {
            String requestId = HKapplication.application.getAppId();
            String imei = HKapplication.getIMEI(this);
            String mymsgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", mymsgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "addAttentionUser")
                    .add("id", userID)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(DiscoveryPersonalActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        JSONObject result = response.optJSONObject("result");
                        String error = response.optString("error");
                        if (!TextUtils.isEmpty(error) && error.contains("500")) {
                            LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * 取消关注
     */
    private void removeAttentionUser() {
        if (TextUtils.isEmpty(userID)) {
            ToastUtil.getShortToast(this, R.string.no_control);
        } else {
            String requestId = HKapplication.application.getAppId();
            String imei = HKapplication.getIMEI(this);
            String mymsgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", mymsgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "removeAttentionUser")
                    .add("id", userID)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(DiscoveryPersonalActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        JSONObject result = response.optJSONObject("result");
                        String error = response.optString("error");
                        if (!TextUtils.isEmpty(error) && error.contains("500")) {
                            LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }


    /**
     * 跳转动态详情
     */
    private void SkipDynamicInfo(HashMap map, String id_, boolean comment) {
        // Opens the article detail screen using fields from one list map. txt, nickName, userImg
        // and createDate are read with toString, so those keys must be present, while imgPath,
        // width and height are cast and may be missing. Empty values are not put on the intent.
        Intent intent = new Intent(DiscoveryPersonalActivity.this, DiscoveryDynamicInfoActivity.class);
        intent.putExtra("id", id_);

        // analysisData stores these three text keys through optString, so in maps it builds they
        // are never null.
        String txt = map.get("txt").toString();
        String imgPath = (String) map.get("imgPath");
        String appUserInfoResult_nickName = map.get("nickName").toString();
        String appUserInfoResult_userImg = map.get("userImg").toString();
        String width = (String) map.get("width");
        String height = (String) map.get("height");
        String createDate = map.get("createDate").toString();

        if (!TextUtils.isEmpty(txt)) {
            intent.putExtra("txt", txt);
        }
        if (!TextUtils.isEmpty(imgPath)) {
            intent.putExtra("imgPath", imgPath);
        }
        if (!TextUtils.isEmpty(appUserInfoResult_nickName)) {
            intent.putExtra("appUserInfoResult_nickName", appUserInfoResult_nickName);
        }
        if (!TextUtils.isEmpty(appUserInfoResult_userImg)) {
            intent.putExtra("appUserInfoResult_userImg", appUserInfoResult_userImg);
        }
        if (!TextUtils.isEmpty(createDate)) {
            intent.putExtra("createDate", createDate);
        }
        if (!TextUtils.isEmpty(width)) {
            intent.putExtra("width", width);
        }
        if (!TextUtils.isEmpty(height)) {
            intent.putExtra("height", height);
        }
        // Always sent; the reply button passes true.
        intent.putExtra("comment", comment);
        startActivity(intent);

    }

    /**
     * 点赞操作
     */
    private void praiseDiscover(String id, final View view) {
        // Sends a praise request for one article and, when the server reports no error containing
        // "500", plays a short rise-and-hide animation on the given view; an empty id sends
        // nothing.
        if (!TextUtils.isEmpty(id)) {
            String requestId = HKapplication.application.getAppId();
            String imei = HKapplication.getIMEI(this);
            String mymsgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", mymsgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "praiseDiscover")
                    .add("id", id)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(DiscoveryPersonalActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        // Parsed off the UI thread; the animation work below runs on the UI
                        // thread.
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // Only errors containing "500" are logged; any other answer,
                                // including a different error text, plays the animation.
                                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                    LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
                                } else {
                                    // The view is made visible first so the animation has
                                    // something to show.
                                    view.setVisibility(View.VISIBLE);
                                    // Moves the view from its place to 200 px above it.
                                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -200);
                                    // One second per run.
                                    animation.setDuration(1000);
                                    animation.setRepeatMode(Animation.INFINITE);
                                    Animation.AnimationListener animListener = new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // Hides the view again at the end, so it appears only
                                            // while the animation plays.
                                            if (view.getVisibility() == View.VISIBLE) {
                                                view.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    };
                                    animation.setAnimationListener(animListener);
                                    // Starting an animation on a view replaces any animation it
                                    // was already running.
                                    view.startAnimation(animation);
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Caches the grid cell's ImageView so a recycled cell does not need another findViewById.
     */
    private class ViewHolder {
        public ImageView image;
    }

    /**
     * Feeds the photo grid from imageList, showing at most the first five pictures as square cells
     * one fifth of the grid's width.
     */
    private class GridAdapter extends BaseAdapter {

        public int getCount() {
            // Caps the cell count at five: 7 pictures give 5 cells, 3 give 3, and an empty list
            // gives none.
            return imageList.size() <= 5 ? imageList.size() : 5;
        }

        public String getItem(int position) {
            String imageUrl = null;
            // Returns null for a position past the end instead of throwing, and getView skips
            // loading for null.
            if (imageList != null && imageList.size() > position) {
                imageUrl = imageList.get(position);
            }
            return imageUrl;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A null convertView means a new cell: inflate it and keep its holder in the tag.
            // Otherwise reuse the holder stored in the tag earlier.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryPersonalActivity.this).inflate(R.layout.item_discovery_person_image_grid, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = ((DiscoveryPersonalActivity.ViewHolder) convertView.getTag());
            }
            String imageUrl = getItem(position);
            LinearLayout.LayoutParams para;
            para = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
            // Integer division: a 1080 px grid gives 216 px cells, and a 1083 px grid also gives
            // 216 px.
            para.width = screenWidth / 5;
            // The float division is truncated back to int, so the height always equals the width
            // computed just above.
            para.height = (int) (screenWidth / (float) 5);
            LogUtil.i(TAG, "para.weight=" + para.weight + ",para.height=" + para.height);
            // The layout params must be set again for the new size to take effect.
            holder.image.setLayoutParams(para);
            if (imageUrl != null) {
                // Uses the application context so Glide's requests are not tied to this activity's
                // lifecycle; the placeholder shows while loading and on error.
                Glide.with(getApplicationContext())
                        .load(imageUrl)
                        .dontAnimate()
                        .centerCrop()
                        .error(R.mipmap.head_bg)
                        .placeholder(R.mipmap.head_bg)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.image);
            }
            return convertView;
        }
    }

    /**
     * Adapter for the article list held in list. Each row shows author, time, text, first picture,
     * like and comment counts, a collect toggle and a like toggle, with clicks going to the
     * collection, praise and detail methods.
     */
    private class ListAdapter extends BaseAdapter {
        /**
         * Holds every view a row binds so recycled rows skip the lookups.
         */
        public class ViewHolder {
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView time;
            public ImageView content_image;
            public ImageView collect_box;
            public TextView content;
            public LinearLayout like_click;
            public TextView likes_num;
            public LinearLayout share_click;
            public LinearLayout reply_click;
            public TextView reply_num;
            public ImageView like_icon_image;
            public ImageView like_icon;
            public ImageView comments_icon;
            public ImageView discovery_share_icon;
        }

        public int getCount() {
            // One row per map in list, with no cap, unlike the grid.
            return list.size();
        }

        public HashMap getItem(int position) {
            HashMap map = null;
            // Positions past the end give null, and getView then binds nothing.
            if (list != null && list.size() > position) {
                map = list.get(position);
            }
            return map;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated into parent without attaching; the list attaches the row itself.
                convertView = LayoutInflater.from(DiscoveryPersonalActivity.this).inflate(R.layout.item_discovery_concern, parent, false);
                holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
                holder.collect_box = (ImageView) convertView.findViewById(R.id.collect_box);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.like_click = (LinearLayout) convertView.findViewById(R.id.like_click);
                holder.likes_num = (TextView) convertView.findViewById(R.id.likes_num);
                holder.share_click = (LinearLayout) convertView.findViewById(R.id.share_click);
                holder.reply_click = (LinearLayout) convertView.findViewById(R.id.reply_click);
                holder.reply_num = (TextView) convertView.findViewById(R.id.reply_num);
                holder.like_icon_image = (ImageView) convertView.findViewById(R.id.like_icon_image);
                holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
                holder.comments_icon = (ImageView) convertView.findViewById(R.id.comments_icon);
                holder.discovery_share_icon = (ImageView) convertView.findViewById(R.id.discovery_share_icon);
                convertView.setTag(holder);
            } else {
                holder = ((ListAdapter.ViewHolder) convertView.getTag());
            }

            final HashMap map = getItem(position);
            if (map != null) {
                // Views are set only when a key is present, so a recycled row keeps the previous
                // row's values for missing keys.
                if (map.get("imgPath") != null) {
                    final String imgPath = map.get("imgPath").toString();
                    Glide.with(getApplicationContext())
                            .load(imgPath)
                            .dontAnimate()
                            .centerCrop()
                            .error(R.mipmap.user_default_photo)
                            .placeholder(R.mipmap.user_default_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.content_image);
                    // Opens the full-size image, passing the thumbnail's screen bounds so the
                    // viewer can position itself from them.
                    View.OnClickListener imageClickListener = new View.OnClickListener() {

                        public void onClick(View v) {//图片跳转
                            Intent intent = new Intent(DiscoveryPersonalActivity.this, ShowImageActivity.class);
                            intent.putExtra("url", imgPath);
                            int[] location = new int[2];
                            v.getLocationOnScreen(location);
                            intent.putExtra("locationX", location[0]);
                            intent.putExtra("locationY", location[1]);
                            intent.putExtra("width", v.getWidth());
                            intent.putExtra("height", v.getHeight());
                            startActivity(intent);
                            // Turns off the default transition, as for the grid.
                            overridePendingTransition(0, 0);
                        }
                    };
                    holder.content_image.setOnClickListener(imageClickListener);
                }
                if (map.get("userImg") != null) {
                    String userImg = map.get("userImg").toString();
                    Glide.with(getApplicationContext())
                            .load(userImg)
                            .dontAnimate()
                            .centerCrop()
                            .error(R.mipmap.user_default_photo)
                            .placeholder(R.mipmap.user_default_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.head_icon);
                }
                if (map.get("nickName") != null) {
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if (map.get("createDate") != null) {
                    String createDate = map.get("createDate").toString();
                    // compareTime turns the stored date string into a display string using
                    // resources.
                    holder.time.setText(TimeUtil.compareTime(createDate, res));
                }
                // optString writes the text "null" for JSON nulls, so that literal is skipped as
                // well as a missing key.
                if (map.get("txt") != null && !"null".equals(map.get("txt"))) {
                    String txt = map.get("txt").toString();
                    holder.content.setText(txt);
                }
                //点赞数
                if (map.get("ups") != null && !"null".equals(map.get("ups"))) {
                    String ups = map.get("ups").toString();
                    holder.likes_num.setText(ups);
                }
                //是否点过赞
                if (map.get("isPraise") != null && !"null".equals(map.get("isPraise"))) {
                    // The cast works because analysisData stores isPraise as a Boolean through
                    // optBoolean, not as a string.
                    boolean isPraise = (boolean) map.get("isPraise");
                    LogUtil.i(TAG, "获取得到的：" + isPraise);
                    if (isPraise) {
                        // The tag keeps the current liked state, which likeListener reads and
                        // flips on each tap.
                        holder.like_icon.setTag(true);
                        holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
                    } else {
                        holder.like_icon.setTag(false);
                        holder.like_icon.setImageResource(R.mipmap.like_icon);
                    }
                }
                if (map.get("commentCounts") != null && !"null".equals(map.get("commentCounts"))) {
                    String commentCounts = map.get("commentCounts").toString();
                    holder.reply_num.setText(commentCounts);
                }
                if (map.get("isCollection") != null) {
                    // isCollection is stored as a string; parseBoolean gives true only for "true",
                    // ignoring case, and false for anything else, including "null".
                    boolean isCollection = Boolean.parseBoolean(map.get("isCollection").toString());
                    if (isCollection) {
                        holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(DiscoveryPersonalActivity.this, R.mipmap.collected_icon));
                    } else {
                        holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(DiscoveryPersonalActivity.this, R.mipmap.uncollect_icon));
                    }
                    // The tag holds the current collected state for checkListener to flip.
                    holder.collect_box.setTag(isCollection);
                }
                if (map.get("id") != null) {
                    final String id = map.get("id").toString();
                    View.OnClickListener checkListener = new View.OnClickListener() {

                        public void onClick(View v) {
                            // Reads the state stored at binding time, flips it, and saves it back
                            // before calling the server, so the icon changes at once whatever the
                            // response.
                            boolean isCollection = (boolean) v.getTag();
                            if (isCollection) {
                                isCollection = false;
                            } else {
                                isCollection = true;
                            }
                            v.setTag(isCollection);
                            ImageView img = (ImageView) v;
                            if (isCollection) {
                                addDiscoverCollection(id);
                                img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryPersonalActivity.this, R.mipmap.collected_icon));
                            } else {
                                removeDiscoverCollection(id);
                                img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryPersonalActivity.this, R.mipmap.uncollect_icon));
                            }
                        }
                    };
                    holder.collect_box.setOnClickListener(checkListener);
                }
                final ImageView like_icon = holder.like_icon;
                if (map.get("id") != null) {
                    final String id_ = map.get("id").toString();
                    View.OnClickListener likeListener = new View.OnClickListener() {

                        public void onClick(View v) {
                            // v is the like_click layout; its tag is the floating like image set a
                            // few lines below, which praiseDiscover animates.
                            ImageView like_icon_image = (ImageView) v.getTag();
                            // Expects the count TextView to be the layout's second child; the row
                            // layout must keep that order.
                            TextView likes_num = (TextView) ((LinearLayout) v).getChildAt(1);
                            int nums = 0;
                            // Non-numeric text counts as 0; for example "12" becomes 13 on a like
                            // and 11 on an unlike.
                            if (StringUtil.isNumeric(likes_num.getText().toString())) {
                                nums = Integer.parseInt(likes_num.getText().toString());
                            }
                            // The tag set when the row was bound tells whether this tap likes or
                            // unlikes.
                            boolean liked = (boolean) like_icon.getTag();
                            LogUtil.i(TAG, "判断" + liked);
                            if (liked) {
                                like_icon.setImageResource(R.mipmap.like_icon);
                                like_icon.setTag(false);
                                nums--;
                                praiseCount--;
                            } else {
                                like_icon.setImageResource(R.mipmap.like_pressed_icon);
                                like_icon.setTag(true);
                                nums++;
                                praiseCount++;
                            }

                            // The request goes out after the local toggle. The server answer only
                            // decides whether the animation plays, and the count shown is not
                            // changed back.
                            praiseDiscover(id_, like_icon_image);
                            // Shows the adjusted count right away.
                            likes_num.setText(String.valueOf(nums));
                        }
                    };
                    // The floating image rides on the click target's tag so the listener can find
                    // it from v alone.
                    holder.like_click.setTag(holder.like_icon_image);
                    holder.like_click.setOnClickListener(likeListener);
                    //回复
                    View.OnClickListener commentListener = new View.OnClickListener() {

                        public void onClick(View v) {
                            // Opens the detail screen for this article, with comment set to true.
                            SkipDynamicInfo(map, id_, true);
                        }
                    };
                    holder.reply_click.setOnClickListener(commentListener);
                }
            }

            return convertView;
        }
    }

    /**
     * 添加收藏
     */
    private void addDiscoverCollection(String id) {
        // Marks an article as collected on the server using the main token. A network failure
        // shows a toast; a server error containing "500" is only logged, and the optimistic icon
        // change made by the caller stays.
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        String mymsgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", mymsgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "addDiscoverCollection")
                .add("id", id)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Urls.address)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(DiscoveryPersonalActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    // The response needs no UI change here, so it is handled on the worker thread
                    // without runOnUiThread.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {
                        LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", error);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 取消收藏
     */
    private void removeDiscoverCollection(String id) {
        // Mirror of addDiscoverCollection with method removeDiscoverCollection; failures behave
        // the same way.
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        String mymsgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", mymsgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "removeDiscoverCollection")
                .add("id", id)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Urls.address)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(DiscoveryPersonalActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    // Handled on the worker thread; only errors containing "500" are logged.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {
                        LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI", error);
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Page number sent with listOtherUserInfo; while it is 1, the load shows the refresh spinner.
     */
    private int page = 1;

    /**
     * Loads the viewed user's profile and articles in one request, then shows or hides the report
     * buttons and passes the result to analysisData on the UI thread.
     */
    private void listOtherUserInfo() {
        //要发送的内容
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", GVariable.msgTokenMain)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "listOtherUserInfo")
                .add("id", userid)
                .add("page", String.valueOf(page))
                .build();

        // On the first page the spinner is forced on before the request; measure gives the layout
        // a size first so the spinner can show even before a layout pass.
        if (1 == page) {
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
        }

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Urls.address)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows a toast and stops the spinner, leaving the old
                        // data in place.
                        ToastUtil.showToast(DiscoveryPersonalActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        try {
                            // Any error from stopping the spinner is ignored so the toast path
                            // finishes.
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {

                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The spinner is stopped before the result is checked, so it also
                                // stops on server errors.
                                swipeRefreshLayout.setRefreshing(false);
                            } catch (Exception e) {

                            }

                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            // Only an error containing "500" stops processing; any other non-empty
                            // error text still falls through and uses the result if there is one.
                            if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                LogUtil.i(TAG, "listOtherUserInfo/setRequestURI", error);
                            } else {
                                if (result != null) {
                                    // Saved for the connection and fans rows; optString gives ""
                                    // when the key is missing, which makes those rows show the
                                    // no-permission toast.
                                    msgToken = result.optString("msgToken");
                                    String id = result.optString("id");
                                    String idMain = PreferenceUtil.getString(DiscoveryPersonalActivity.this, "ID", "");
                                    LogUtil.i(TAG, "id=" + id + ",idMain" + idMain);
                                    // Compares the loaded id with the viewer's stored "ID"; for
                                    // example, both "42" hides the report controls so users cannot
                                    // report themselves, while a missing preference ("") always
                                    // shows them.
                                    if (!TextUtils.isEmpty(idMain) && idMain.equals(id)) {
                                        report.setVisibility(View.INVISIBLE);
                                        right_btn.setVisibility(View.INVISIBLE);
                                    } else {
                                        report.setVisibility(View.VISIBLE);
                                        right_btn.setVisibility(View.VISIBLE);
                                    }
                                    // Runs after msgToken is set, because analysisData copies
                                    // msgToken into every article map.
                                    analysisData(result);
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
     * Fills the header, the info rows and the two article lists from one result object, wires the
     * follow toggle, and posts a grid refresh. It runs on the UI thread, called from the load
     * callback.
     */
    private void analysisData(final JSONObject jsonObject) {
        if (null != jsonObject) {
            final String nickName;
            if (null != jsonObject.optString("nickName")) {
                nickName = jsonObject.optString("nickName");
                // Title is the nickname plus a suffix for another user's articles, or the plain
                // own-articles title when the loaded id equals userID.
                if (!jsonObject.optString("id").equals(userID)) {
                    title.setText(nickName + res.getString(R.string.my_people_dynamic));
                } else {
                    title.setText(res.getString(R.string.my_dynamic));
                }
                fragment_my_name.setText(nickName);
            } else {
                nickName = null;
            }
            final String userImg;
            if (null != jsonObject.optString("userImg")) {
                userImg = jsonObject.optString("userImg");
                // One download fills both the round avatar and the blurred top background. The
                // tap-to-enlarge listener is attached only after the image arrives, so before then
                // a tap on the avatar does nothing.
                ViewTarget viewTarget = new ViewTarget<ImageView, GlideDrawable>(fragment_my_photo) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        fragment_my_photo.setImageDrawable(resource.getCurrent());
                        my_top_bg.setImageDrawable(resource.getCurrent());

                        View.OnClickListener imageClickListener = new View.OnClickListener() {
                            public void onClick(View v) {
                                if (null != jsonObject.optString("userImg")) {
                                    Intent intent = new Intent(DiscoveryPersonalActivity.this, ShowImageActivity.class);
                                    // Reads userImg from the JSON again when tapped, so it shows
                                    // the same URL that was loaded.
                                    intent.putExtra("url", jsonObject.optString("userImg"));
                                    int[] location = new int[2];
                                    v.getLocationOnScreen(location);
                                    intent.putExtra("locationX", location[0]);
                                    intent.putExtra("locationY", location[1]);
                                    intent.putExtra("width", v.getWidth());
                                    intent.putExtra("height", v.getHeight());
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                }
                            }
                        };
                        fragment_my_photo.setOnClickListener(imageClickListener);


                    }
                };
                // The error and placeholder images go to the target's placeholder callbacks, not
                // to onResourceReady, so the background is set only for a real image.
                Glide.with(getApplicationContext())
                        .load(userImg)
                        .dontAnimate()
                        .centerCrop()
                        .error(R.mipmap.user_default_photo)
                        .placeholder(R.mipmap.user_default_photo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewTarget);
            } else {
                userImg = null;
            }
            // setValue skips nulls, but optString never returns null, so a missing field writes an
            // empty string and clears the row.
            setValue(my_age, jsonObject.optString("age"));
            setValue(my_city, jsonObject.optString("comeFrom"));
            setValue(my_gender, jsonObject.optString("gender"));
            setValue(my_height, jsonObject.optString("height"));
            setValue(my_weight, jsonObject.optString("weight"));
            setValue(my_single, jsonObject.optString("userSignature"));
            JSONArray listArticle = jsonObject.optJSONArray("listArticle");
            if (listArticle != null) {
                int listArticleLen = listArticle.length();
                // Both lists are cleared only when listArticle is present, so a response without
                // it keeps the previous articles and thumbnails.
                list.clear();
                imageList.clear();
                for (int i = 0; i < listArticleLen; i++) {//动态列表
                    //主数据
                    JSONObject jObject = (JSONObject) listArticle.opt(i);
                    JSONObject jObjectInfo = jObject.optJSONObject("appUserInfoResult");//用户信息
                    JSONArray contentPicturesJ = jObject.optJSONArray("contentPictures");

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("id", jObject.optString("id"));
                    map.put("txt", jObject.optString("txt"));
                    map.put("createDate", jObject.optString("createDate"));
                    map.put("isCollection", jObject.optString("isCollection"));
                    map.put("commentCounts", jObject.optString("commentCounts"));
                    map.put("ups", jObject.optString("ups"));
                    map.put("isPraise", jObject.optBoolean("isPraise"));
                    // Every article belongs to this profile, so each map gets the same avatar,
                    // nickname and token.
                    map.put("userImg", userImg);
                    map.put("nickName", nickName);
                    map.put("msgToken", msgToken);
                    // Only the first picture's path, size and high-resolution path go into the
                    // map, for the list row and the detail screen.
                    if (contentPicturesJ != null && contentPicturesJ.length() > 0) {
                        JSONObject jObjectJ = (JSONObject) contentPicturesJ.opt(0);
                        map.put("imgPath", jObjectJ.optString("imgPath"));
                        map.put("highImgPath", jObjectJ.optString("highImgPath"));
                        map.put("width", jObjectJ.optString("width"));
                        map.put("height", jObjectJ.optString("height"));

                        int contentPicturesJLen = contentPicturesJ.length();
                        // Every picture's path is added to imageList; for example, articles with 3
                        // and 2 pictures give 5 entries and fill the grid.
                        for (int j = 0; j < contentPicturesJLen; j++) {
                            JSONObject jObjectJj = (JSONObject) contentPicturesJ.opt(j);
                            imageList.add(jObjectJj.optString("imgPath"));
                        }
                    }
                    list.add(map);
                }
            }

            String flag = null;
            if (null != jsonObject.optString("isFollower")) {
                flag = jsonObject.optString("isFollower");
                boolean isAdd = Boolean.parseBoolean(flag);
            }


            // Defaults to false when missing; org.json also accepts the string "true" as true.
            isFollower = jsonObject.optBoolean("isFollower", false);
            if (isFollower) {
                fragment_my_info.setImageResource(R.mipmap.persion_content);
            } else {
                fragment_my_info.setImageResource(R.mipmap.persion_uncontent);
            }
            final String id = jsonObject.optString("id");
            // The listener reads isFollower when tapped, not when set, so after a successful
            // follow or unfollow the next tap does the opposite action.
            fragment_my_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFollower) {
                        removeAttentionUser(id);
                    } else {
                        addAttentionUser(id);
                    }
                }
            });
            // Updated only for numeric values; otherwise the previous count stays.
            if (null != jsonObject.optString("praiseCount") && StringUtil.isNumeric(jsonObject.optString("praiseCount"))) {
                praiseCount = jsonObject.optInt("praiseCount");
            }
            //刷新图片网格
            Handler handler1 = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (gridAdapter != null) {
                        // Redraws the grid from the refilled imageList.
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            };
            handler1.post(runnable);

        }
    }

    private void setValue(TextView textView, String value) {
        // Skips only null; an empty string is still written and clears the view.
        if (null != value) {
            textView.setText(value);
        }
    }

    private void addAttentionUser(final String userID) {
        // Follows the given user, showing a loading dialog, and on success marks the button as
        // followed and broadcasts the change. An empty id only shows the no-permission toast.
        if (TextUtils.isEmpty(userID)) {
            ToastUtil.getShortToast(this, R.string.no_control);
        } else {
            String requestId = HKapplication.application.getAppId();
            // getDeviceId needs the READ_PHONE_STATE permission.
            TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            // Overwrites the shared msgToken with the main token; the connection and fans rows
            // then send this value until the profile is loaded again.
            msgToken = GVariable.msgTokenMain;
            RequestBody formBody = new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("platType", "A")
                    .add("platDesc", Build.MODEL)
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("platType", "Android")
                    .add("method", "addAttentionUser")
                    .add("id", userID)
                    .build();
            final LoadingDialog dialog = new LoadingDialog(this, res.getString(R.string.xlistview_header_hint_loading));

            // Not shown if the activity is closing; the callbacks dismiss it only if it is
            // showing.
            if (!DiscoveryPersonalActivity.this.isFinishing()) {
                dialog.show();
            }

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Network failure: a toast, the dialog closes, and the follow state is
                            // unchanged.
                            ToastUtil.getShortToast(DiscoveryPersonalActivity.this, R.string.getno);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // An error containing "500" is only logged and leaves the state as
                                // it was; any other answer counts as success.
                                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                    LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
                                } else {
                                    fragment_my_info.setImageResource(R.mipmap.persion_content);
                                    // Updated together with the icon so the next tap on the follow
                                    // button unfollows.
                                    isFollower = true;
                                    //发关注广播
                                    Intent intent = new Intent("com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryAttentionListActivity");
                                    // Three broadcasts let the following list, the articles
                                    // screens and the fan notification list reload after the
                                    // change.
                                    sendBroadcast(intent);
                                    //发动态改变广播
                                    Intent intent_dynamic = new Intent("Discovery_Persion_Update");
                                    sendBroadcast(intent_dynamic);
                                    //发粉丝通知广播
                                    Intent intent_noti = new Intent("DiscoveryNotiFansListActivity_UPDATE_ACTION");
                                    sendBroadcast(intent_noti);
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
        }

    }

    private void removeAttentionUser(final String userID) {
        // Unfollows the given user; the same as addAttentionUser except the method name, the icon
        // and the flag it sets, and here the dialog is shown before the body is built.
        if (TextUtils.isEmpty(userID)) {
            ToastUtil.getShortToast(this, R.string.no_control);
        } else {
            String requestId = HKapplication.application.getAppId();
            TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            // Overwrites the shared msgToken, as the follow path does.
            msgToken = GVariable.msgTokenMain;
            final LoadingDialog dialog = new LoadingDialog(this, res.getString(R.string.xlistview_header_hint_loading));
            if (!this.isFinishing()) {
                dialog.show();
            }
            RequestBody formBody = new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("platType", "A")
                    .add("platDesc", Build.MODEL)
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("platType", "Android")
                    .add("method", "removeAttentionUser")
                    .add("id", userID)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On network failure the flag and icon keep the followed state.
                            ToastUtil.getShortToast(DiscoveryPersonalActivity.this, R.string.getno);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        DiscoveryPersonalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // Only errors containing "500" keep the follow state; other
                                // answers switch to not-followed.
                                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                    LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
                                } else {
                                    fragment_my_info.setImageResource(R.mipmap.persion_uncontent);
                                    // Set back to false so the next tap follows again.
                                    isFollower = false;
                                    // Same three broadcasts as the follow path, so other screens
                                    // drop this user from their lists.
                                    Intent intent = new Intent("com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryAttentionListActivity");
                                    sendBroadcast(intent);
                                    //发动态改变广播
                                    Intent intent_dynamic = new Intent("Discovery_Persion_Update");
                                    sendBroadcast(intent_dynamic);
                                    //发粉丝通知广播
                                    Intent intent_noti = new Intent("DiscoveryNotiFansListActivity_UPDATE_ACTION");
                                    sendBroadcast(intent_noti);
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Pull-down repeats the full load; analysisData then replaces the articles and thumbnails
        // if the response carries listArticle.
        listOtherUserInfo();
    }
}
