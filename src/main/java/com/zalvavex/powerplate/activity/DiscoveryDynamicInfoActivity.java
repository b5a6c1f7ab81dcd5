/*
 * Shows one discovery post with its author, image, like avatars and comment list, and lets the
 * user like, collect, follow, share, comment, delete their own comments and, when opened from the
 * mine screen, delete the post. Every server action is an OkHttp form POST to Urls.address
 * carrying a method name, device fields and the stored token; replies are JSON objects with result
 * and error, and UI work is posted back with runOnUiThread. detailDiscover fetches the post and
 * analysisData fills the views and the fields id, userID, isPraise, txt and the counters that
 * later actions read. Like, comment and collect changes are also written into the ActiveAndroid
 * table picked by the DisCover extra, at the INDEX row, then broadcast to that tab.
 */
package com.zalvavex.powerplate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.DiscoveryCollectionFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryConcernFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentBean;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.AlertDialog;
import com.zalvavex.powerplate.dialog.LoadingDialog;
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
import com.zalvavex.powerplate.view.NoScrollListView;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 功能描述：动态详情
 */
public class DiscoveryDynamicInfoActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    private final String TAG = "DiscoveryDynamicInfoActivity";
    /**
     * 评论列表数据
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();
    /**
     * Only ever set to 1 in this class (at start, in the receiver, in onActivityResult and in
     * onRefresh). detailDiscover shows the refresh spinner when it is 1, so every load shows the
     * spinner.
     */
    private int page = 1;
    /**
     * 是否点赞
     */
    private boolean isPraise = false;
    /**
     * 是否关注
     */
    private boolean isAttention = false;
    private final int PHOTO_CLICK_ID = 10;
    private Resources res;
    /**
     * Holds the fixed value 230 set in onCreate, not a measured width; putUserPhone uses it as the
     * longest side, in dp, that the content image may take.
     */
    private int screenWidth;
    private ImageView collect_image;
    private RoundImageView head_icon;
    private TextView nickname;
    private TextView time_lab;
    private TextView content;
    private ImageView delete_btn;
    private TextView comments;
    private TextView likes;
    private RoundImageView head_icon1;
    private RoundImageView head_icon2;
    private RoundImageView head_icon3;
    private RoundImageView head_icon4;
    private RoundImageView head_icon5;
    private RoundImageView head_icon6;
    /**
     * Refresh container for the whole page; a pull calls onRefresh, and detailDiscover clears both
     * its refreshing and loading states after every reply or failure.
     */
    private RefreshLayout swipeRefreshLayout;
    private NoScrollListView listview;
    private RoundImageView comment_head_icon;
    private TextView likes_nums_lab;
    /**
     * Comment input. Its focus state decides whether send_btn or right_layout is visible, and the
     * comment extra makes mHandler give it focus and the keyboard after each load.
     */
    private EditText edit_comment;
    private TextView send_btn;
    private TextView concern_icon;
    private TextView concern_text;
    private LinearLayout concern_btn;
    /**
     * 是否从“我的界面跳转过来”
     */
    private boolean fromMine;
    private LinearLayout more_likes_btn;
    private LinearLayout share_click_btn;
    private RelativeLayout likes_click_btn;
    private LinearLayout right_layout;
    private ListAdapter listAdapter;
    /**
     * Status label under the comments: it shows the server's error text, or the no-comments
     * message, and analysisData hides it once the reply holds at least one comment.
     */
    private TextView no_lab;
    private LinearLayout position_layout;
    private TextView position_connect;
    private String tomsgToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // acache and res must be ready before initView, which reads res for colours and strings
        // and may start detailDiscover, whose reply is stored through acache in analysisData.
        acache=ACache.get(this);
        res = getResources();
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested first because window features must be requested before
        // content is added to the window.
        setContentView(R.layout.activity_discovery_dynamic_info);
        fromMine = getIntent().getBooleanExtra("fromMine", false);
        // Fixed 230 dp bound, set before initView because initView may already call putUserPhone
        // with the width and height extras.
        screenWidth = 230;
        PushAgent.getInstance(this).onAppStart();
        // Binds views, shows the preview passed in the extras and starts the first detailDiscover
        // when an id extra is present.
        initView();
        // Kept in a field, but the database helpers read the DisCover extra again themselves.
        discover = getIntent().getStringExtra("DisCover");
        // Any broadcast with this action resets the page and reloads the post; the receiver stays
        // registered until onDestroy.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DISCOVERY_PERSION_UPDATE);
        registerReceiver(mdateReceiver, intentFilter);
    }

    /**
     * 注册广播
     */
    private static final String DISCOVERY_PERSION_UPDATE="Discovery_Persion_Update";

    private final BroadcastReceiver mdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Clears the old comments before the reload; analysisData also clears the list itself
            // when the reply carries comments.
            if (DISCOVERY_PERSION_UPDATE .equals(action)){
                LogUtil.i(TAG,DISCOVERY_PERSION_UPDATE);
                page=1;
                if (list.size()>0){
                    list.clear();
                }
                detailDiscover();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        if( mdateReceiver!=null){
            unregisterReceiver(mdateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the MobclickAgent call in onPause so the analytics agent sees the start and
        // end of each visit to this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    /**
     * Floating like icon that is only visible while the praise animation in praiseDiscover runs;
     * the animation listener hides it again at the end.
     */
    private ImageView likes_click_btn_image;

    /**
     * Looks up every view, wires the listeners, starts the first load and fills the header from
     * the extras so the post shows before the server replies; analysisData later overwrites these
     * values with the server's data.
     */
    private void initView() {
        no_lab = (TextView) findViewById(R.id.no_lab);
        likes_click_btn_image = (ImageView) findViewById(R.id.likes_click_btn_image);
        delete_btn = (ImageView) findViewById(R.id.delete_btn);
        right_layout = (LinearLayout) findViewById(R.id.right_layout);
        edit_comment = (EditText) findViewById(R.id.edit_comment);
        collect_image = (ImageView) findViewById(R.id.collect_image);
        position_layout = (LinearLayout) findViewById(R.id.position_layout);
        position_connect = (TextView) findViewById(R.id.position_connect);
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Uses res, so res must already be set; onCreate assigns it before calling this method.
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        swipeRefreshLayout.setOnRefreshListener(this);
        comments = (TextView) findViewById(R.id.comments);
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        // 初始化图标字体
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);
        View right_btn = findViewById(R.id.right_btn);
        right_btn.setOnClickListener(this);
        head_icon = (RoundImageView) findViewById(R.id.head_icon);
        head_icon.setOnClickListener(this);
        nickname = (TextView) findViewById(R.id.nickname);
        time_lab = (TextView) findViewById(R.id.time_lab);
        concern_btn = (LinearLayout) findViewById(R.id.concern_btn);
        concern_btn.setOnClickListener(this);
        concern_icon = (TextView) findViewById(R.id.concern_icon);
        AliIconUtil.initIcon(this, concern_icon);
        concern_text = (TextView) findViewById(R.id.concern_text);
        content_image = (ImageView) findViewById(R.id.content_image);
        content = (TextView) findViewById(R.id.content);
        likes = (TextView) findViewById(R.id.likes);
        head_icon1 = (RoundImageView) findViewById(R.id.head_icon1);
        head_icon2 = (RoundImageView) findViewById(R.id.head_icon2);
        head_icon3 = (RoundImageView) findViewById(R.id.head_icon3);
        head_icon4 = (RoundImageView) findViewById(R.id.head_icon4);
        head_icon5 = (RoundImageView) findViewById(R.id.head_icon5);
        head_icon6 = (RoundImageView) findViewById(R.id.head_icon6);
        more_likes_btn = (LinearLayout) findViewById(R.id.more_likes_btn);
        more_likes_btn.setOnClickListener(this);
        listview = (NoScrollListView) findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(this);
//         滑动回调
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        LogUtil.i("ListView", " 整个滚动事件结束，只触发一次          3");
                        Glide.with(getApplicationContext()).resumeRequests();
                        break;
                    // 当滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        LogUtil.i("ListView", "手指触屏拉动准备滚动，只触发一次     1");
                        Glide.with(getApplicationContext()).resumeRequests();
                        break;
                    // 快速滑动时暂停加载图片
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        LogUtil.i("ListView", "持续滚动开始，只触发一次               2");
                        Glide.with(getApplicationContext()).pauseRequests();
                        break;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        comment_head_icon = (RoundImageView) findViewById(R.id.comment_head_icon);
        // Current user's avatar from preferences, shown beside the comment box; on a failed or
        // missing URL the default user photo is used.
        String userImg = PreferenceUtil.getString(this, "USERIMAG", null);
        Glide.with(getApplicationContext()).load(userImg).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(comment_head_icon);
        likes_click_btn = (RelativeLayout) findViewById(R.id.likes_click_btn);
        likes_click_btn.setOnClickListener(this);
        share_click_btn = (LinearLayout) findViewById(R.id.share_click_btn);
        share_click_btn.setOnClickListener(this);
        likes_nums_lab = (TextView) findViewById(R.id.likes_nums_lab);
        send_btn = (TextView) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        // Swaps the bottom bar: while the comment box has focus send_btn is shown and right_layout
        // hidden, and losing focus reverses it. comment() and detailDiscover call clearFocus,
        // which brings right_layout back.
        View.OnFocusChangeListener focuschange = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != null) {
                    try {
                        if (hasFocus) {
                            if (send_btn.getVisibility() == View.GONE) {
                                send_btn.setVisibility(View.VISIBLE);
                            }
                            if (right_layout.getVisibility() == View.VISIBLE) {
                                right_layout.setVisibility(View.GONE);
                            }
                        } else {
                            if (right_layout.getVisibility() == View.GONE) {
                                right_layout.setVisibility(View.VISIBLE);
                            }
                            if (send_btn.getVisibility() == View.VISIBLE) {
                                send_btn.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                    }

                }
            }
        };
        edit_comment.setOnFocusChangeListener(focuschange);
        // The collect icon's tag holds the current collected state as a Boolean, set by
        // analysisData. A click flips the icon and the tag at once, before the server replies; the
        // failure callbacks in addDiscoverCollection and removeDiscoverCollection put the old icon
        // and tag back. Before the first load the tag is null, unboxing it throws and the catch
        // leaves the click with no effect.
        View.OnClickListener checklistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    try {
                        boolean isCollection = (Boolean) v.getTag();
                        v.setTag(isCollection);
                        ImageView img = (ImageView) v;
                        if (!isCollection) {
                            // 添加收藏
                            addDiscoverCollection(img);
                            img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.collected_icon));
                        } else {
                            // 取消收藏
                            removeDiscoverCollection(img);
                            img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.uncollect_icon));
                        }
                        v.setTag(!isCollection);
                    } catch (Exception e) {
                    }

                }
            }
        };
        collect_image.setOnClickListener(checklistener);

        // Post id from the launching intent; with no id nothing is loaded here and only the extras
        // preview is shown.
        id = getIntent().getStringExtra("id");
        if (!TextUtils.isEmpty(id)) {
            detailDiscover();
        }
        // Starts without focus so the bottom bar shows right_layout rather than the send button.
        edit_comment.clearFocus();
        // Own posts: the delete button is shown and wired, while following and collecting are
        // hidden because they make no sense on one's own post.
        if (getIntent().getBooleanExtra("fromMine", false)) {
            // 如果是从“我的”界面过来，即为自己的，可以删除
            delete_btn.setVisibility(View.VISIBLE);
            concern_btn.setVisibility(View.GONE);
            collect_image.setVisibility(View.GONE);
            delete_btn.setOnClickListener(this);
        }

        // Preview from the list screen; every value here is replaced once analysisData runs.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String txt = bundle.getString("txt");
            // The text may arrive as the literal string null, which is treated the same as no
            // text.
            if (!TextUtils.isEmpty(txt) && txt.length() > 0&&!"null".equals(txt)) {
                content.setVisibility(View.VISIBLE);
                content.setText(txt.trim());
            } else {
                content.setVisibility(View.GONE);
            }
            // width and height must both be numeric strings when present, or Integer.parseInt
            // throws; when either is missing the image keeps its layout size.
            if (bundle.getString("imgPath") != null) {
                String width=bundle.getString("width");
                String height=bundle.getString("height");
                if (!TextUtils.isEmpty(width)&&!TextUtils.isEmpty(height)){
                    putUserPhone(content_image,Integer.parseInt(width),Integer.parseInt(height));
                }
                Glide.with(getApplicationContext()).load(bundle.getString("imgPath")).dontAnimate().centerCrop().error(R.mipmap.head_bg).placeholder(R.mipmap.head_bg).diskCacheStrategy(DiskCacheStrategy.ALL).into(content_image);
                // The URL is stored as the tag so analysisData can skip reloading the same image
                // when the server sends the same path.
                content_image.setTag(bundle.getString("imgPath"));
            }
            if (bundle.getString("appUserInfoResult_userImg") != null) {
                Glide.with(getApplicationContext()).load(bundle.getString("appUserInfoResult_userImg")).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon);
            }
            nickname.setText(bundle.getString("appUserInfoResult_nickName"));
            if (bundle.getString("createDate") != null) {
                time_lab.setText(TimeUtil.compareTime(bundle.getString("createDate"),res));
            }
        }
    }

    private ImageView content_image;

    @Override
    public void onClick(View v) {
        // Single click handler for the header, the bar buttons and, when fromMine is set, the
        // delete button.
        switch (v.getId()) {
            case R.id.left_btn:// 返回
                finish();
                break;
            case R.id.head_icon:
                toPersonal();
                break;
            case R.id.delete_btn:
                deleteThis();
                break;
            case R.id.concern_btn:
                // 关注
                concern();
                break;
            case R.id.send_btn:
                // 提交评论
                comment();
                break;
            case R.id.more_likes_btn:
                // 更多点赞
                Intent moreLikesIntent = new Intent(DiscoveryDynamicInfoActivity.this, DiscoveryLikesListActivity.class);
                moreLikesIntent.putExtra("id", id);
                startActivity(moreLikesIntent);
                break;
            case R.id.likes_click_btn:
                // 点赞
                praiseDiscover();
                break;
            case R.id.share_click_btn:
                // 分享
                OnekeyShare oks = new OnekeyShare();
                Window window = DiscoveryDynamicInfoActivity.this.getWindow();
                // 获取顶级视图，即看到的屏幕视图
                View view = window.getDecorView();
                // 关闭sso授权
                oks.disableSSOWhenAuthorize();
                oks.setViewToShare(view);
                oks.setTitle(res.getString(R.string.app_name));
                oks.setTitleUrl(res.getString(R.string.url));
                // txt is filled by analysisData; before the first load finishes it is still null.
                oks.setText(txt);
                // 启动分享GUI
                oks.show(DiscoveryDynamicInfoActivity.this);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before deleting the post; the listener calls deleteDiscover whatever
     * value of which it is called with.
     */
    private void deleteThis() {
        AlertDialog.AlertListener alertListener = new AlertDialog.AlertListener() {
            @Override
            public void alert(int which) {
                deleteDiscover();
            }
        };
        AlertDialog alert = new AlertDialog(this, alertListener, res.getString(R.string.are_you_sure_to_delete) + "?", res.getString(R.string.delete), 0);
        // The dialog is only shown while the activity is alive, since showing one for a finishing
        // activity can fail.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * 删除动态
     */
    private void deleteDiscover() {
        // userID is set only by analysisData, so the post can be deleted only after the details
        // have loaded once.
        if (!TextUtils.isEmpty(userID)) {
            String requestId = HKapplication.application.getAppId();
            String imei = HKapplication.getIMEI(this);
            msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "deleteDiscover")
                    .add("id", id)
                    .build();
            // Blocks the screen while the delete runs; both the failure and the reply paths cancel
            // it when it is still showing.
            final LoadingDialog loadingDialog = new LoadingDialog(this, res.getString(R.string.deleteding));
            if (!isFinishing()) {
                loadingDialog.show();
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                            if (loadingDialog.isShowing()) {
                                loadingDialog.cancel();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        // onResponse runs on OkHttp's worker thread, so the body is parsed there
                        // and all view work is moved to the UI thread. A parse failure is
                        // swallowed and leaves the loading dialog showing.
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.cancel();
                                }
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // Only an error text containing 500 counts as failure; any other
                                // reply, with or without an error text, is taken as a successful
                                // delete.
                                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                    LogUtil.i(TAG, "deleteDiscover/setRequestURI", error);
                                } else {
                                    // 删除动态成功
                                    Intent personalIntent = new Intent();
                                    personalIntent.setAction("com.zalvavex.powerplate.activity.DiscoveryPersonalActivity");
                                    DiscoveryDynamicInfoActivity.this.sendBroadcast(personalIntent);
//                                    刷新“我的”界面的数量
                                    Intent intent1 = new Intent();
                                    intent1.setAction("com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment");
                                    DiscoveryDynamicInfoActivity.this.sendBroadcast(intent1);
                                    Intent intent = new Intent();
                                    intent.putExtra("DELETED", true);
                                    // Hands the caller back its own position extra (-1 when none
                                    // was given) with DELETED set, so it can remove the row
                                    // without a reload.
                                    intent.putExtra("position", DiscoveryDynamicInfoActivity.this.getIntent().getIntExtra("position", -1));
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    // Applies the fade transition right after finish so it
                                    // replaces the default exit animation.
                                    overridePendingTransition(R.anim.splash_screen_fade, R.anim.splash_screen_hold);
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
     * Opens the author's page only once userID is known. Any return from it lands in
     * onActivityResult, which reloads this post.
     */
    private void toPersonal() {
        Intent intent = new Intent(this, DiscoveryPersonalActivity.class);
        if (!TextUtils.isEmpty(userID)) {
            intent.putExtra("id", userID);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * 是否关注用户
     */
    private void concern() {
        // The follow state is read from the button label: when it shows the concern text the user
        // is not following yet, otherwise the tap unfollows. setConnection keeps the label in step
        // after each call.
        if (concern_text.getText().toString().equals(res.getString(R.string.concern))) {
            addAttentionUser();
        } else {
            // 取消关注
            removeAttentionUser();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        page = 1;
        if (list.size() > 0) {
            list.clear();
        }
        detailDiscover();
    }

    /**
     * Post id, first from the intent, then replaced in analysisData by the id in the server's
     * article object; every post request sends it.
     */
    private String id;
    private ACache acache;
    /**
     * Re-read from preferences before every request and compared with each liker's token in
     * analysisData.
     */
    String msgToken;
    /**
     * Author's user id from the last detail reply; it gates toPersonal, deleteDiscover and both
     * follow calls, which do nothing while it is empty.
     */
    private String userID;

    /**
     * 获取动态信息
     */
    private void detailDiscover() {
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", msgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "detailDiscover")
                .add("id", id)
                .build();
        // With page always 1 the spinner is shown for every load; the layout is measured first so
        // the spinner can show even before the first layout pass.
        if (1 == page) {
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        // With the comment extra set, 500 ms after each load mHandler focuses the
                        // comment box and opens the keyboard; otherwise focus is cleared so the
                        // bar shows right_layout.
                        boolean comment = getIntent().getBooleanExtra("comment", false);
                        if (comment) {
                            mHandler.sendEmptyMessageDelayed(0, 500);
                        } else {
                            edit_comment.clearFocus();
                        }
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.setLoading(false);
                        } catch (Exception e1) {
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean comment = getIntent().getBooleanExtra("comment", false);
                            if (comment) {
                                mHandler.sendEmptyMessageDelayed(0, 500);
                            } else {
                                edit_comment.clearFocus();
                            }
                            // Stops both the refresh spinner and the loading state before handling
                            // the data, whatever the reply holds.
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                swipeRefreshLayout.setLoading(false);
                            } catch (Exception e1) {
                            }
                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            // The meaning of error is the reverse of the other calls here: an
                            // error text without 500 shows it, toasts that there is no content and
                            // closes the screen. An error containing 500, or none, falls through
                            // to the result when it is present.
                            if (!TextUtils.isEmpty(error) && !error.contains("500")) {
                                LogUtil.i(TAG, "detailDiscover/setRequestURI", error);
                                no_lab.setVisibility(View.VISIBLE);
                                no_lab.setText(error);
                                ToastUtil.getShortToast(getApplicationContext(), R.string.no_content);
                                finish();
                            } else if (result != null) {
                                // Sets the empty-comments message first; analysisData hides it
                                // when the reply has comments.
                                no_lab.setVisibility(View.VISIBLE);
                                no_lab.setText(res.getString(R.string.no_comments_yet));
                                analysisData(result);
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }

    private void comment() {
        // Blank or whitespace-only input is ignored without a request.
        if (edit_comment.getText() == null || TextUtils.isEmpty(edit_comment.getText().toString()) || edit_comment.getText().toString().trim().length() == 0) {
            return;
        }
        final String txt = edit_comment.getText().toString();
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", msgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "comment")
                .add("id", id)
                .add("txt", txt)
                .build();
        // Not cancellable by tapping outside, so the user waits for the reply or the failure, both
        // of which cancel it.
        final LoadingDialog dialog = new LoadingDialog(this, res.getString(R.string.xlistview_header_hint_loading));
        dialog.setCanceledOnTouchOutside(false);
        if (!isFinishing()) {
            dialog.show();
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            // Apart from an error containing 500, any reply is treated as a posted
                            // comment.
                            if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                LogUtil.i(TAG, "comment/setRequestURI", error);
                            } else {
                                // 添加评论成功
                                edit_comment.setText("");
                                edit_comment.clearFocus();
                                // Reloads the post so the new comment appears; the reload is
                                // asynchronous and sets commentCountsNum again from the server
                                // when it returns.
                                detailDiscover();
                                LogUtil.i(TAG, "添加评论：" + result.toString());
                                // INDEX is the post's row in the calling tab's table; -1 means the
                                // caller passed none and no local table is touched.
                                int index = getIntent().getIntExtra("INDEX", -1);
                                if (index != -1) {
                                    // Uses the count from the previous load: with 4 comments
                                    // loaded, this writes 5 into the tab's row before the reload
                                    // returns.
                                    commentCountsNum++;
                                    UpdateDataBasecommentCounts(index, commentCountsNum);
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
     * 判断从哪个tab页面跳转进来的
     */
    private String discover;
    /**
     * 执行点赞操作的标识
     */
    private boolean pressedLikes = false;

    /**
     * Writes a new comment count into the local row of the tab named by the DisCover extra and
     * then broadcasts to that tab. i is a position in the full, unordered Select of that table, so
     * it must be below its row count or get throws. Any other DisCover value, or none, changes
     * nothing.
     */
    private void UpdateDataBasecommentCounts(int i, final int commentCounts) {
//        DiscoveryRecommendationFragment,DiscoveryCollectionFragment,DiscoveryConcernFragment
        String discover = getIntent().getStringExtra("DisCover");
        if (!TextUtils.isEmpty(discover)) {
            switch (discover) {
                case "DiscoveryRecommendationFragment":
                    List<DiscoveryRecommendationFragmentBean> mlistRecommend = new Select()
                            .from(DiscoveryRecommendationFragmentBean.class)
                            .execute();
                    final DiscoveryRecommendationFragmentBean recommendationBean = mlistRecommend.get(i);
                    // The save runs inside a transaction; if save throws, setTransactionSuccessful
                    // is skipped and endTransaction rolls the write back. The broadcast below is
                    // sent either way.
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        recommendationBean.commentCounts = String.valueOf(commentCounts);
                        recommendationBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    // Each tab has its own action, so only the tab this screen was opened from is
                    // told to reload from its table.
                    Intent intent = new Intent("com.zalvavex.powerplate.DiscoveryRecommendationFragment_DATABASE_ACTION");
                    sendBroadcast(intent);

                    break;
                case "DiscoveryConcernFragment":

                    List<DiscoveryConcernFragmentBean> mlistConcern = new Select()
                            .from(DiscoveryConcernFragmentBean.class)
                            .execute();
                    DiscoveryConcernFragmentBean concernBean = mlistConcern.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        concernBean.commentCounts = String.valueOf(commentCounts);
                        concernBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    Intent intentConcern = new Intent("com.zalvavex.powerplate.DiscoveryConcernFragment_DATABASE_ACTION");
                    sendBroadcast(intentConcern);
                    break;
                case "DiscoveryCollectionFragment":
                    List<DiscoveryCollectionFragmentBean> mlistCollection = new Select()
                            .from(DiscoveryCollectionFragmentBean.class)
                            .execute();
                    DiscoveryCollectionFragmentBean collectionBean = mlistCollection.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        collectionBean.commentCounts = String.valueOf(commentCounts);
                        collectionBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    Intent intentcollection = new Intent("com.zalvavex.powerplate.DiscoveryCollectionFragment_DATABASE_ACTION");
                    sendBroadcast(intentcollection);
                    break;

            }
        }
    }

    /**
     * 评论数量
     */
    private int commentCountsNum;
    /**
     * 点赞数量
     */
    private int upsNum;

    /**
     * Same pattern as UpdateDataBasecommentCounts for the like count, also storing the current
     * isPraise. praiseDiscover flips isPraise before calling here, so the stored flag is the new
     * state.
     */
    private void UpdateDataBaseUpsCounts(int i, final int likesnum) {
        String discover = getIntent().getStringExtra("DisCover");
        if (!TextUtils.isEmpty(discover)) {
            switch (discover) {
                case "DiscoveryRecommendationFragment":
                    List<DiscoveryRecommendationFragmentBean> mlistCurren = new Select()
                            .from(DiscoveryRecommendationFragmentBean.class)
                            .execute();
                    final DiscoveryRecommendationFragmentBean recommendationBean = mlistCurren.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        recommendationBean.ups = String.valueOf(likesnum);
                        // This bean stores isPraise as text, while the concern and collection
                        // beans below take the boolean directly.
                        recommendationBean.isPraise = String.valueOf(isPraise);
                        recommendationBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    Intent intent = new Intent("com.zalvavex.powerplate.DiscoveryRecommendationFragment_DATABASE_ACTION");
                    sendBroadcast(intent);
                    final List<DiscoveryRecommendationFragmentBean> mlistCurrenT = new Select()
                            .from(DiscoveryRecommendationFragmentBean.class)
                            .execute();
                    final DiscoveryRecommendationFragmentBean recommendationBeanCurrent = mlistCurrenT.get(i);
                    break;

                case "DiscoveryConcernFragment":
                    List<DiscoveryConcernFragmentBean> mlistConcern = new Select()
                            .from(DiscoveryConcernFragmentBean.class)
                            .execute();
                    final DiscoveryConcernFragmentBean concernBean = mlistConcern.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        concernBean.ups = String.valueOf(likesnum);
                        concernBean.isPraise=isPraise;
                        concernBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    Intent intentConcern = new Intent("com.zalvavex.powerplate.DiscoveryConcernFragment_DATABASE_ACTION");
                    sendBroadcast(intentConcern);
                    break;
                case "DiscoveryCollectionFragment":
                    List<DiscoveryCollectionFragmentBean> mlistCollection = new Select()
                            .from(DiscoveryCollectionFragmentBean.class)
                            .execute();
                    final DiscoveryCollectionFragmentBean collectionBean = mlistCollection.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        collectionBean.ups = String.valueOf(likesnum);
                        collectionBean.isPraise=isPraise;
                        collectionBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    Intent intentcollection = new Intent("com.zalvavex.powerplate.DiscoveryCollectionFragment_DATABASE_ACTION");
                    sendBroadcast(intentcollection);
                    break;

            }
        }
    }

    /**
     * Tells the server the post is collected. The icon and tag were already switched by the click
     * listener; a network failure switches them back to uncollected.
     */
    private void addDiscoverCollection(final ImageView img) {
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", msgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "addDiscoverCollection")
                .add("id", id)
                .build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        // The failure path restores the uncollected icon and a false tag so the
                        // next tap tries to collect again.
                        img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.uncollect_icon));
                        img.setTag(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    // Runs on OkHttp's worker thread without moving to the UI thread, so the
                    // database update below happens off the main thread. Failures are swallowed.
                    JSONObject response = new JSONObject(httpResponse.body().string());
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    // Apart from an error containing 500 the reply counts as success, and the
                    // collected state is written into the tab's local row.
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {

                    } else {
//                        执行更新推贴的收藏操作
                        int i = getIntent().getIntExtra("INDEX", -1);
                        if (i != -1) {
                            UpdateDataBaseUpsCollection(i, String.valueOf(true));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Mirror of addDiscoverCollection: the server call that un-collects, with a failure putting
     * the collected icon and a true tag back.
     */
    private void removeDiscoverCollection(final ImageView img) {
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", msgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "removeDiscoverCollection")
                .add("id", id)
                .build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.collected_icon));
                        img.setTag(true);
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

                    } else {
//                        执行更新推贴的收藏操作
                        int i = getIntent().getIntExtra("INDEX", -1);
                        if (i != -1) {
                            UpdateDataBaseUpsCollection(i, String.valueOf(false));
                        }

                    }

                } catch (Exception e) {
                }
            }

        });
    }

    /**
     * 更新本地数据库
     */
    private void UpdateDataBaseUpsCollection(int i, final String isCollection) {
        // Only the concern and collection tabs have their collected flag updated here; from any
        // other tab the local table keeps its old value.
        String discover = getIntent().getStringExtra("DisCover");
        if (!TextUtils.isEmpty(discover)) {
            switch (discover) {
                case "DiscoveryConcernFragment":
                    List<DiscoveryConcernFragmentBean> mlistConcern = new Select()
                            .from(DiscoveryConcernFragmentBean.class)
                            .execute();
                    DiscoveryConcernFragmentBean concernBean = mlistConcern.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        concernBean.isCollection = isCollection;
                        concernBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    Intent intentConcern = new Intent("com.zalvavex.powerplate.DiscoveryConcernFragment_DATABASE_ACTION");
                    sendBroadcast(intentConcern);
                    break;
                case "DiscoveryCollectionFragment":
                    List<DiscoveryCollectionFragmentBean> mlistCollection = new Select()
                            .from(DiscoveryCollectionFragmentBean.class)
                            .execute();
                    DiscoveryCollectionFragmentBean collectionBean = mlistCollection.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        collectionBean.isCollection = isCollection;
                        collectionBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    Intent intentcollection = new Intent("com.zalvavex.powerplate.DiscoveryCollectionFragment_DATABASE_ACTION");
                    sendBroadcast(intentcollection);
                    break;

            }
        }
    }

    /**
     * Follows the post's author; the request id is userID, not the post id, and nothing is sent
     * until the details have loaded.
     */
    private void addAttentionUser() {
        if (!TextUtils.isEmpty(userID)) {
            String requestId = HKapplication.application.getAppId();
            String imei = HKapplication.getIMEI(this);
            msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "addAttentionUser")
                    .add("id", userID)
                    .build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // Apart from an error containing 500 the reply counts as success,
                                // and the button switches to the followed look.
                                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                    LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
                                } else {
                                    // 关注成功
                                    DiscoveryDynamicInfoActivity.this.setConnection(true);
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
     * Unfollows the author and, on success, switches the button back and tells the concern tab to
     * reload.
     */
    private void removeAttentionUser() {
        if (!TextUtils.isEmpty(userID)) {
            String requestId = HKapplication.application.getAppId();
            String imei = HKapplication.getIMEI(this);
            msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "removeAttentionUser")
                    .add("id", userID)
                    .build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                    LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
                                } else {

                                    // 取消关注成功
                                    DiscoveryDynamicInfoActivity.this.setConnection(false);
                                    // The Handler is created inside a UI-thread Runnable, so it
                                    // posts to the main looper; the 800 ms delay comes before the
                                    // concern tab is told to reload.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent();
                                            intent.setAction("com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryConcernFragment");
                                            sendBroadcast(intent);
                                        }
                                    }, 800);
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
     * Toggles the like on the server; the same method both likes and unlikes, and the local count
     * and flag are flipped from the current state after a success.
     */
    private void praiseDiscover() {
        if (!TextUtils.isEmpty(id)) {
            String requestId = HKapplication.application.getAppId();
            String imei = HKapplication.getIMEI(this);
            msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "praiseDiscover")
                    .add("id", id)
                    .build();
            final OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                    LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);

                                } else {
                                    // Animation offset in pixels: -200 moves the icon up for a new
                                    // like, and the unlike branch sets 200 to move it down.
                                    int toY = -200;
                                    if (likes_nums_lab.getText() != null) {
                                        // When StringUtil.isNumeric rejects the label, the method
                                        // returns here, so neither the animation nor the reload
                                        // runs.
                                        if (!StringUtil.isNumeric(likes_nums_lab.getText().toString())) {
                                            return;
                                        }
                                        int likesnum = Integer.parseInt(likes_nums_lab.getText().toString());
                                        // Example: label 7 with isPraise false gives 8 and an
                                        // upward icon; label 8 with isPraise true gives 7 and toY
                                        // 200.
                                        if (isPraise) {
                                            likesnum--;
                                            toY = 200;
                                        } else {
                                            likesnum++;
                                        }
                                        // The flip must come before UpdateDataBaseUpsCounts, which
                                        // stores isPraise as it stands. The reload below replaces
                                        // both the flag and the count with the server's values.
                                        isPraise = !isPraise;
                                        likes_nums_lab.setText(String.valueOf(likesnum));
//                                      执行更新“推贴界面”一些具体的操作
                                        int i = getIntent().getIntExtra("INDEX", -1);
                                        if (i != -1) {
                                            UpdateDataBaseUpsCounts(i, likesnum);
                                        }
                                    }

                                    likes_click_btn_image.setVisibility(View.VISIBLE);

                                    // Moves the icon from its place straight up or down by toY
                                    // pixels over one second; the listener then hides it.
                                    TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, toY);
                                    translate.setDuration(1000);
                                    translate.setRepeatMode(Animation.INFINITE);
                                    /***
                                     * 动画执行完后的监听
                                     */
                                    Animation.AnimationListener myAnimationListener = new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // 动画结束后隐藏点赞图标
                                            if (likes_click_btn_image.getVisibility() == View.VISIBLE) {
                                                likes_click_btn_image.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    };
                                    translate.setAnimationListener(myAnimationListener);
                                    likes_click_btn_image.startAnimation(translate);
                                    // Reloads so the like count, avatars and isPraise match the
                                    // server.
                                    detailDiscover();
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
     * Switches the follow button between the followed look (concerned text, white, icon hidden)
     * and the follow look (concern text and add icon). concern() reads the label set here to
     * decide the next action.
     */
    private void setConnection(boolean isConnection) {
        if (isConnection) {
            concern_text.setText(res.getString(R.string.concerned));
            concern_icon.setText(res.getString(R.string.al_dui));
            concern_text.setTextColor(res.getColor(R.color.white));
            concern_icon.setTextColor(res.getColor(R.color.white));
            AliIconUtil.initIcon(this, concern_icon);
            concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
            concern_icon.setVisibility(View.GONE);
            // isAttention only changes the hidden icon's text; the icon stays gone in this branch.
            if (isAttention) {
                concern_icon.setText(res.getString(R.string.al_lianjie));
            }
        } else {
            concern_text.setText(res.getString(R.string.concern));
            concern_icon.setText(res.getString(R.string.al_add));
            concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
            concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
            AliIconUtil.initIcon(this, concern_icon);
            concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
            concern_icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Post text from the last detail reply, used as the share text.
     */
    private String txt;

    /**
     * Created as a field while the activity is built on the main thread, so it runs there. Any
     * message focuses the comment box and toggles the soft keyboard.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            edit_comment.setFocusable(true);
            edit_comment.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    /**
     * Fills the whole page from a detail reply: follow state, like flag, text, counts, author,
     * city, collect icon, image, up to six liker avatars and the comment list. It also sets id,
     * userID, txt, isPraise, isAttention, commentCountsNum and the collect tag that other methods
     * read.
     */
    @SuppressLint("NewApi")
    private void analysisData(JSONObject result) {
        if (result != null) {
            JSONObject article = result.optJSONObject("article");
            // The likers array is stored in acache under the key parise before it is used below.
            JSONArray praiseUser = result.optJSONArray("praiseUser");
            /**
             * 将点赞的人的头像数据缓存
             */
            acache.put("parise",praiseUser);
            JSONArray commentsList = result.optJSONArray("comments");

            // The reply must contain article and its appUserInfoResult object; without them the
            // calls below throw on the UI thread.
            JSONObject appUserInfoResult = article.optJSONObject("appUserInfoResult");
            JSONArray contentPictures = article.optJSONArray("contentPictures");
            // optString returns an empty string rather than null for a missing key, so this branch
            // runs on every reply and a missing flag parses as false, which shows the follow look.
            if (appUserInfoResult.optString("isFollower") != null) {
                boolean isFollower = Boolean.parseBoolean(appUserInfoResult.optString("isFollower"));
                isAttention = appUserInfoResult.optBoolean("isAttention");
                if (isFollower) {
                    setConnection(true);
                } else {
                    setConnection(false);
                }
            }
            if (article.optString("isPraise") != null) {
                isPraise = Boolean.parseBoolean(article.optString("isPraise"));
            }
            // From here on, requests send the server's article id rather than the one from the
            // intent.
            id = article.optString("id");
            String createDate = article.optString("createDate");
            txt = article.optString("txt");
            if (!TextUtils.isEmpty(txt) && txt.length() > 0) {
                content.setVisibility(View.VISIBLE);
                content.setText(txt.trim());
            } else {
                content.setVisibility(View.GONE);
            }


            String commentCounts = article.optString("commentCounts");
            String ups = article.optString("ups");
            // commentCounts and ups must be numeric strings here, or Integer.valueOf throws and
            // the rest of the page is not filled.
            commentCountsNum = Integer.valueOf(commentCounts);
            upsNum = Integer.valueOf(ups);
            String nickName = appUserInfoResult.optString("nickName");
            String userImg = appUserInfoResult.optString("userImg");

            tomsgToken = appUserInfoResult.optString("msgToken");
            userID = appUserInfoResult.optString("id");
            /**
             * 判断自己是否收藏
             */
            boolean isCollection = Boolean.parseBoolean(article.optString("isCollection"));

            nickname.setText(nickName);
            // optString never returns null, so the location row is hidden only when the city
            // equals the unknown-position string.
            if (article.optString("city") != null && !res.getString(R.string.unknownposition).equals(article.optString("city"))) {
                position_layout.setVisibility(View.VISIBLE);
                String positionContent = article.optString("city");
                position_connect.setText(positionContent);
            } else {
                position_layout.setVisibility(View.GONE);
            }
            Glide.with(getApplicationContext()).load(userImg).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon);
            time_lab.setText(TimeUtil.compareTime(createDate,res));
            // The tag set here is what the collect click listener unboxes and flips.
            if (isCollection) {
                collect_image.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.collected_icon));
            } else {
                collect_image.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.mipmap.uncollect_icon));
            }
            collect_image.setTag(isCollection);
            // Only the first picture of the post is shown.
            if (contentPictures != null && contentPictures.length() > 0) {
                JSONObject jsonObject = (JSONObject) contentPictures.opt(0);
                final String imgPath = jsonObject.optString("imgPath");
                final String highImgPath = jsonObject.optString("highImgPath");
                // width and height must be numeric, or parseInt throws; when either is 0 the image
                // keeps its current size.
                int width=Integer.parseInt(jsonObject.optString("width"));
                int height=Integer.parseInt(jsonObject.optString("height"));
                if(width!=0&&height!=0){
                    /**
                     * 设置图片的宽高比例
                     */
                    putUserPhone(content_image,width,height);

                }
                if (!TextUtils.isEmpty(imgPath)){
                    // Skips reloading when the same URL was already shown from the intent preview,
                    // to avoid a flicker.
                    if (!imgPath.equals(content_image.getTag())){
                        Glide.with(getApplicationContext()).load(imgPath).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(content_image);
                    }
                }
                // Opens the high resolution image and passes the thumbnail's on-screen position
                // and size so the viewer can start from where the thumbnail sits.
                content_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DiscoveryDynamicInfoActivity.this,ShowImageActivity.class);
                        intent.putExtra("url", highImgPath);
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        getWindowManager();
                        intent.putExtra("locationX", location[0]);
                        intent.putExtra("locationY", location[1]);
                        intent.putExtra("width", v.getWidth());
                        intent.putExtra("height", v.getHeight());
                        DiscoveryDynamicInfoActivity.this.startActivity(intent);
                        overridePendingTransition(0, 0);

                    }
                });
            }

            // 点赞数、点赞按钮
            if (TextUtils.isEmpty(ups)) {
                ups = "0";
            }
            if ("1".equals(ups)&&isPraise) {
                ups = "1";

            }
            // The header label and the bar counter both show the server's ups value;
            // praiseDiscover later reads the bar counter as a number.
            likes.setText(new StringBuilder().append(res.getString(R.string.likes)).append(" ").append(ups));
            likes_nums_lab.setText(ups);

            // All avatar slots and the more button are hidden first, so a reply with fewer likers
            // than the last one leaves no stale avatars.
            head_icon1.setVisibility(View.GONE);
            head_icon2.setVisibility(View.GONE);
            head_icon3.setVisibility(View.GONE);
            head_icon4.setVisibility(View.GONE);
            head_icon5.setVisibility(View.GONE);
            head_icon6.setVisibility(View.GONE);
            more_likes_btn.setVisibility(View.GONE);

            if (praiseUser != null && praiseUser.length() > 0) {
                int praiseUserLen = praiseUser.length();


                // Liker i goes into avatar slot i+1. Example: with 9 likers, indices 0 to 5 fill
                // the six slots, index 6 shows the more button and the loop stops there.
                for (int i = 0; i < praiseUserLen; i++) {
                    JSONObject obj = (JSONObject) praiseUser.opt(i);
                    String userImg1 = obj.optString("userImg");
                    String usermsgToken = obj.optString("msgToken");
                    String id = obj.optString("id");
                    // Marks that the current user is among the likers when the stored token ends
                    // with this liker's token.
                    if (msgToken.endsWith(usermsgToken)) {
                        pressedLikes = true;
                    }
                    /**
                     * 点击头像进入对方的个人主页
                     */
                    View.OnClickListener click = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // All six avatars store the liker id under the same key,
                            // R.id.head_icon1, which is why one shared listener can read it from
                            // any of them.
                            String id = v.getTag(R.id.head_icon1).toString();
                            Intent intent = new Intent(DiscoveryDynamicInfoActivity.this, DiscoveryPersonalActivity.class);
                            intent.putExtra("id", id);
                            DiscoveryDynamicInfoActivity.this.startActivity(intent);
                        }
                    };
                    if (i == 0) {
                        head_icon1.setVisibility(View.VISIBLE);
                        head_icon1.setTag(R.id.head_icon1, id);
                        head_icon1.setOnClickListener(click);
                        Glide.with(getApplicationContext()).load(userImg1).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon1);
                    } else if (1 == i) {
                        head_icon2.setVisibility(View.VISIBLE);
                        head_icon2.setTag(R.id.head_icon1, id);
                        head_icon2.setOnClickListener(click);
                        Glide.with(getApplicationContext()).load(userImg1).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon2);
                    } else if (2 == i) {
                        head_icon3.setVisibility(View.VISIBLE);
                        head_icon3.setTag(R.id.head_icon1, id);
                        head_icon3.setOnClickListener(click);
                        Glide.with(getApplicationContext()).load(userImg1).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon3);
                    } else if (3 == i) {
                        head_icon4.setVisibility(View.VISIBLE);
                        head_icon4.setTag(R.id.head_icon1, id);
                        head_icon4.setOnClickListener(click);
                        Glide.with(getApplicationContext()).load(userImg1).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon4);
                    } else if (4 == i) {
                        head_icon5.setVisibility(View.VISIBLE);
                        head_icon5.setTag(R.id.head_icon1, id);
                        head_icon5.setOnClickListener(click);
                        Glide.with(getApplicationContext()).load(userImg1).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon5);
                    } else if (5 == i) {
                        head_icon6.setVisibility(View.VISIBLE);
                        head_icon6.setTag(R.id.head_icon1, id);
                        head_icon6.setOnClickListener(click);
                        Glide.with(getApplicationContext()).load(userImg1).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(head_icon6);
                    } else {
                        // A seventh liker is never drawn; the button leads to the full list
                        // instead.
                        more_likes_btn.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            // A missing comments array leaves the list and the label as they were and only updates
            // the header count.
            if (commentsList != null) {
                int commentsListLen = commentsList.length();
                // The header count becomes the number of comments returned, not the article's
                // commentCounts field.
                commentCounts = String.valueOf(commentsListLen);
                if (commentsListLen == 0) {
                    no_lab.setVisibility(View.VISIBLE);
                    no_lab.setText(res.getString(R.string.no_comments_yet));
                    list.clear();
                    listAdapter.notifyDataSetChanged();
                    comments.setText(new StringBuilder().append(res.getString(R.string.all_comments)).append(" ").append(commentCounts));
                    // Returns early after setting the header to 0, so the header update at the end
                    // is skipped on this path.
                    return;
                }
                no_lab.setVisibility(View.GONE);// 没有可加载的内容时显示本文字
                list.clear();
                for (int i = 0; i < commentsListLen; i++) {
                    JSONObject obj = (JSONObject) commentsList.opt(i);
                    HashMap map = new HashMap();
                    LogUtil.i(TAG, obj.toString());
                    map.put("txt", obj.optString("txt"));
                    map.put("id", obj.optString("id"));
                    map.put("userId", obj.optString("userId"));
                    map.put("userImg", obj.optString("userImg"));
                    map.put("nickName", obj.optString("nickName"));
                    map.put("createDate", obj.optString("createDate"));
                    map.put("userId", obj.optString("userId"));
                    map.put("replayNickName", obj.optString("replayNickName"));
                    map.put("replayUserImg", obj.optString("replayUserImg"));
                    map.put("replayUserId", obj.optString("replayUserId"));
                    list.add(map);
                }
                // Reversing shows the server's last comment first: a reply of a, b, c is listed as
                // c, b, a.
                Collections.reverse(list);
                listAdapter.notifyDataSetChanged();// 更新列表
            }

            // Reached only when commentsList is missing, or after it has been rebuilt, with
            // commentCounts then holding the article count or the list length.
            if (TextUtils.isEmpty(commentCounts)) {
                commentCounts = "0";
            }
            comments.setText(new StringBuilder().append(res.getString(R.string.all_comments)).append(" ").append(commentCounts));
        }
    }

    private void ChangeDataBase() {
        int i = getIntent().getIntExtra("INDEX", -1);
        if (i != -1) {
            switch (discover) {
                case "DiscoveryRecommendationFragment":

                    List<DiscoveryRecommendationFragmentBean> mlistCurren = new Select()
                            .from(DiscoveryRecommendationFragmentBean.class)
                            .execute();
                    final DiscoveryRecommendationFragmentBean recommendationBean = mlistCurren.get(i);
                    ActiveAndroid.beginTransaction();//开启事物
                    try {
                        recommendationBean.isPraise = String.valueOf(5);
                        recommendationBean.commentCounts = String.valueOf(5);
                        recommendationBean.save();
                        ActiveAndroid.setTransactionSuccessful();//给添加上去的内容打上标记
                    } catch (Exception e) {
                        //do nothing(不做任何事情)
                    } finally {
                        ActiveAndroid.endTransaction();//关闭事务
                    }
                    break;
                case "DiscoveryConcernFragment":
                    break;
                case "DiscoveryCollectionFragment":
                    break;
            }
        }
    }

    /**
     * 将dp转换为pix
     *
     * @param dipValue
     * @return int
     */
    private int dip2px(float dipValue) {
        // Multiplies by the screen density and adds 0.5 so the cast rounds to the nearest pixel:
        // 230 dp at density 2.0 gives 460.5 and so 460 px.
        final float scale = res.getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private void putUserPhone(View view, int ewidth, int eheight) {
        // The view's parent must be a LinearLayout, or this cast throws. The image is scaled so
        // its longest side is at most screenWidth (230) dp, keeping its ratio; smaller images keep
        // their own size in dp.
        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) view.getLayoutParams();
//        #根据图片的比例进行压缩
        if (ewidth >= eheight) {
//            判断是否扁平
            if (ewidth > screenWidth) {
                // Landscape example: 460 by 300 gives specific 2.0, so the width is 230 dp and the
                // height 150 dp.
                float specific = ewidth * 1.0f / screenWidth;
                para.width = dip2px(screenWidth);
                para.height = dip2px(eheight / specific);
            } else {
                para.width = dip2px(ewidth);
                para.height = dip2px(eheight);
            }
            view.setLayoutParams(para);
        } else {
//            判断是否竖瘦
            int heightCurrent = screenWidth;
            // Portrait example: 300 by 600 gives specific about 2.61, so the height is 230 dp and
            // the width 300 / 2.61, about 115 dp.
            if (eheight > heightCurrent) {
                float specific = eheight * 1.0f / heightCurrent;
                para.width = dip2px(ewidth / specific);
                para.height = dip2px(heightCurrent);
            } else {
                para.width = dip2px(ewidth);
                para.height = dip2px(eheight);
            }
            view.setLayoutParams(para);
        }
    }

    /**
     * 解决EditText点击另外区域 软键盘仍然显示的bug
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Checked on every touch down before normal dispatch, so the keyboard hides when the user
        // taps anywhere outside the focused input, and the tap still reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isShouldHideKeyboard(v, ev)) {

                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the tap.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     *
     * @param v
     * @param event
     * @return
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {

        // Returns true only when the focused view is an EditText and the touch lies outside its
        // window bounds. The comparisons are strict, so a touch exactly on an edge counts as
        // outside; a null or non-EditText focus returns false.
        boolean shouldHide = false;
        if (v != null && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();

            // Example: an input at left 0, top 1800, 900 wide and 120 high; a tap at y 1000 is
            // outside, so the keyboard is hidden.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                shouldHide = false;
            } else {
                shouldHide = true;
            }
        }
        return shouldHide;
    }

    /**
     * 多种隐藏软件盘方法的其中一种
     *
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        // A null token means nothing is focused in a window, so there is nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 即ListView中的适配器
     */
    private class ListAdapter extends BaseAdapter {

        /**
         * The adapter reads the activity's list directly, so notifyDataSetChanged must follow each
         * change to it.
         */
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap getItem(int position) {
            // Returns null for a position past the end instead of throwing; getView then leaves
            // the row as it was.
            HashMap map = null;
            if (list != null && list.size() > position) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the rows have no stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: the ViewHolder is stored as the view's tag on first inflation and
            // reused afterwards, so findViewById runs once per row view.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryDynamicInfoActivity.this).inflate(R.layout.item_discovery_dynamicinfo_comment, parent, false);
                holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.comment_content = (TextView) convertView.findViewById(R.id.comment_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // analysisData stores optString results, which are never null, so every field check
            // below passes for rows it built.
            HashMap map = getItem(position);
            if (map != null) {
                if (map.get("userImg") != null) {
                    String userImg = map.get("userImg").toString();
                    Glide.with(getApplicationContext()).load(userImg).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.head_icon);

                }
                if (map.get("nickName") != null) {
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if (map.get("createDate") != null) {
                    String createDate = map.get("createDate").toString();
                    holder.time.setText(TimeUtil.compareTime(createDate,res));
                }
                if (map.get("txt") != null) {
                    String txt = map.get("txt").toString();
                    holder.comment_content.setText(txt.trim());
                }
            }
            return convertView;
        }

        /**
         * Caches the four child views of one comment row.
         */
        public class ViewHolder {
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView time;
            public TextView comment_content;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Tapping a comment offers deletion only when its author id equals the stored user id;
        // taps on other people's comments do nothing.
        final int index = position;
        LogUtil.i(TAG, "" + index);
        final String idCurrent = PreferenceUtil.getString(this, "ID", "");

        if (list.size() > index) {
            if (list.get(index).get("userId").equals(idCurrent)) {
                AlertDialog.AlertListener alertListener = new AlertDialog.AlertListener() {
                    @Override
                    public void alert(int which) {
                        // Passes the comment's id and the position at the time of the tap, which
                        // deleteDiscoverItem uses to remove the row locally.
                        deleteDiscoverItem(list.get(index).get("id").toString(), index);
                    }
                };
                AlertDialog alert = new AlertDialog(this, alertListener, list.get(index).get("txt").toString(), res.getString(R.string.delete), 0);
                if (!isFinishing()) {
                    alert.show();
                }
            }

        }
        LogUtil.i(TAG, index + "1");
    }


    /**
     * Deletes one comment on the server and, on success, removes it from the list without
     * reloading. The header count and, when INDEX is given, the tab's local count are lowered too.
     */
    private void deleteDiscoverItem(String idCurrent, final int position) {
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", requestId)
                .add("msgToken", msgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "deleteComment")
                .add("id", idCurrent)
                .build();
        // The id sent is the comment's id, not the post's.
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                LogUtil.i(TAG, "deleteDiscover/setRequestURI", error);

                            } else {
                                LogUtil.i(TAG, "删除评论:" + result.toString());
                                // Removes by the position captured at tap time; the list must
                                // still hold the same rows as when the dialog opened.
                                list.remove(position);
                                listAdapter.notifyDataSetChanged();
                                // The header shows the rows left: deleting one of 5 comments shows
                                // 4.
                                comments.setText(new StringBuilder().append(res.getString(R.string.all_comments)).append(" ").append(list.size()));
                                int i = getIntent().getIntExtra("INDEX", -1);
                                if (i != -1) {
                                    // Example: commentCountsNum 5 from the last load becomes 4,
                                    // and 4 is written into the tab's row.
                                    commentCountsNum--;
                                    UpdateDataBasecommentCounts(i, commentCountsNum);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull re-runs the full detail request; there is no paging, so the whole comment list is
        // replaced.
        page=1;
        detailDiscover();
    }
}
