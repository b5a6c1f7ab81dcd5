/*
 * Shows a paged list of a user's followers and lets the viewer follow or unfollow each one from
 * its row. The launching intent picks the mode. With isAdmin set, listFollower fetches the
 * viewer's own followers using the intent's msgToken. Otherwise listOtherFollower fetches the
 * followers of the intent's id using the token saved in preferences. Responses are read on the
 * network thread and applied on the UI thread, where analysisData rebuilds the shared list for the
 * adapter; page-1 results are cached and replayed when the network fails. Follow-button taps
 * change the row at once and send addAttentionUser or removeAttentionUser in the background.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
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
 * 我的粉丝列表
 */
public class DiscoveryFansListActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Tag passed to LogUtil when a request returns a server error.
     */
    private final String TAG = "DiscoveryFansListActivity";

    private ImageView no_image; // 数据为空时使用的图片
    private TextView no_lab; // 数据为空时使用的提示文字
    /**
     * Pull-to-refresh container; its spinner is switched on by the page-1 fetches and off by every
     * callback that reaches the UI thread.
     */
    private RefreshLayout swipeRefreshLayout;
    private ListView listview;
    private ListAdapter listAdapter;
    /**
     * Rows shown by the adapter, one map per follower. Only analysisData replaces it, and every
     * call to analysisData runs inside runOnUiThread, so the adapter never sees it change off the
     * main thread.
     */
    private ArrayList<HashMap> list = new ArrayList<>();

    /**
     * Whose followers listOtherFollower asks for; it is also part of that mode's cache key.
     */
    private String id; //用户id
    /**
     * Chooses both the endpoint (listFollower vs listOtherFollower) and which token the follow and
     * unfollow calls send.
     */
    private boolean isAdmin; //boolean是否是管理员，true管理/false其他人
    /**
     * One-based page number sent with each list request. It is 1 on the first load and after every
     * pull-to-refresh, which is when the spinner is shown and the result is cached.
     */
    private int page = 1;
    private Resources res;
    private ACache acache;
    /**
     * Token handed in by the caller; the admin-mode requests send it, while other requests read
     * KEY_TOKENMAIN from preferences instead.
     */
    String msgToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content. msgToken is read
        // before initView because initView may already start listFollower, which sends it.
        super.onCreate(savedInstanceState);
        res = this.getResources();
        acache = ACache.get(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_fans_list);
        msgToken = this.getIntent().getStringExtra("msgToken");
        PushAgent.getInstance(this).onAppStart();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics agent can record when this screen is in the
        // foreground.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Binds the views and the adapter, then starts the first load. id and isAdmin are read from
     * the intent here, just before the fetch that needs them.
     */
    private void initView() {
        no_image = (ImageView) findViewById(R.id.no_image);
        no_lab = (TextView) findViewById(R.id.no_lab);

        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);

        // 添加设置刷新进度条的样式和刷新监听器
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The spinner takes the app's theme colour; onRefresh is called when the user pulls down.
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        swipeRefreshLayout.setOnRefreshListener(this);

        listview = (ListView) findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click on a position the list no longer holds, for example after
                // a refresh has replaced it.
                if (list != null && list.size() > position) {
                    HashMap map = list.get(position);
                    // Rows built by analysisData always hold a String here, because optString
                    // yields an empty string rather than null for a missing key. In practice every
                    // parsed row opens the profile page, keyed by the row's "id".
                    if (map.get("msgToken") != null) {
                        //进入其他人个人信息页面
                        Intent intent = new Intent(DiscoveryFansListActivity.this, DiscoveryPersonalActivity.class);
                        intent.putExtra("id",map.get("id").toString());
                        startActivity(intent);

                    }
                }
            }
        };
        listview.setOnItemClickListener(itemListener);

        id= getIntent().getStringExtra("id");
        isAdmin=getIntent().getBooleanExtra("isAdmin",false);
        // Initial load: the viewer's own followers in admin mode, otherwise the followers of the
        // user given by id.
        if(isAdmin){
            listFollower();
        }else {
            listOtherFollower();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The top-left text view is the only view registered with this listener.
            case R.id.left_btn: // 左上角关闭按钮
                finish();
                break;
        }
    }

    //添加关注
    private void addAttentionUser(String userID) {
        // Nothing is sent for an empty id. The call is also dropped when no main token is stored,
        // even in admin mode, where that token is not used in the form.
        if (TextUtils.isEmpty(userID)) return;
        String requestId=HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); //取得相关系统服务
        String msgTokenMain= PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        if(TextUtils.isEmpty(msgTokenMain))return;
        RequestBody formBody=null;
        // Admin mode authenticates with the intent's msgToken, other modes with the stored main
        // token; the rest of the form is the same in both branches.
        if(isAdmin){
            formBody= new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("platType", "A")
                    .add("platDesc", android.os.Build.MODEL)
                    .add("requestId", requestId)
                    .add("msgToken",msgToken)
                    .add("platType", "Android")
                    .add("method", "addAttentionUser")
                    .add("id",  userID)
                    .build();
        }else {
            formBody = new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("platType", "A")
                    .add("platDesc", android.os.Build.MODEL)
                    .add("requestId", requestId)
                    .add("msgToken",msgTokenMain)
                    .add("platType", "Android")
                    .add("method", "addAttentionUser")
                    .add("id",  userID)
                    .build();
        }
         
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            // Only a transport failure shows the toast. The row was already switched to "followed"
            // by the click handler, and that is not undone here.
            public void onFailure(Call call, IOException e) { //网络无连接
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getShortToast(DiscoveryFansListActivity.this, R.string.getno);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    // The body is read on the network thread. Only an error containing "500" is
                    // acted on, and only by logging it; a parse failure is swallowed.
                    JSONObject response = new JSONObject(httpResponse.body().string());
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

    //移除关注
    private void removeAttentionUser(String userID) {
        // Same guards as addAttentionUser: an empty id or a missing stored main token means no
        // request is sent.
        if (TextUtils.isEmpty(userID)) return;
        String requestId=HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); //取得相关系统服务
        String msgTokenMain= PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        if(TextUtils.isEmpty(msgTokenMain))return;
        RequestBody formBody=null;
        // Token choice mirrors addAttentionUser: the intent token in admin mode, the stored main
        // token otherwise.
        if(isAdmin){
            formBody= new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("platType", "A")
                    .add("platDesc", android.os.Build.MODEL)
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("platType", "Android")
                    .add("method", "removeAttentionUser")
                    .add("id",  userID)
                    .build();
        }else {
            formBody = new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("platType", "A")
                    .add("platDesc", android.os.Build.MODEL)
                    .add("requestId", requestId)
                    .add("msgToken", msgTokenMain)
                    .add("platType", "Android")
                    .add("method", "removeAttentionUser")
                    .add("id",  userID)
                    .build();
        }
        
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            // A network failure shows the toast; the row the click handler already switched back
            // to "follow" is left as it is.
            public void onFailure(Call call, IOException e) { //网络无连接
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getShortToast(DiscoveryFansListActivity.this, R.string.getno);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    JSONObject response = new JSONObject(httpResponse.body().string());
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // A pull always goes back to the first page, so the spinner runs and the response replaces
        // the list and its cache.
        page = 1;
        if(isAdmin){
            listFollower();
        }else {
            listOtherFollower();
        }
    }

    //我的粉丝
    private void listFollower() {
        // Fetches the viewer's own followers with the intent token. Unlike listOtherFollower, it
        // does not depend on a stored main token.
        String requestId= HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); //取得相关系统服务
        RequestBody formBody = new FormBody.Builder()
                .add("deviceId", tm.getDeviceId())
                .add("platType", "A")
                .add("platDesc", android.os.Build.MODEL)
                .add("requestId", requestId)
                .add("msgToken",msgToken)
                .add("platType", "Android")
                .add("method", "listFollower")
                .add("page", String.valueOf(page))
                .build();
        // On page 1 the spinner is shown. Measuring first gives the layout a size, so the
        // indicator can be drawn even if refreshing is set before the first layout pass.
        if (1 == page) {
            swipeRefreshLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            swipeRefreshLayout.setRefreshing(true);
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Urls.address)
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { //网络无连接
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getShortToast(DiscoveryFansListActivity.this, R.string.getno);
                        // Offline fallback for the first page only: the last cached page-1 array
                        // is shown if it is non-empty, otherwise the list is left unchanged.
                        if (1 == page) {
                            JSONArray jsonArr = acache.getAsJSONArray("listFollower");
                            if (jsonArr != null && jsonArr.length() > 0) {
                                analysisData(jsonArr);
                            }
                        }
                        // The spinner is stopped on every failure, after the cache replay.
                        try { swipeRefreshLayout.setRefreshing(false); }catch (Exception ex){}
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {

                    // The body must be read here on the network thread; only the parsed object is
                    // handed to the UI thread, because the views may only be touched there.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {  swipeRefreshLayout.setRefreshing(false);  } catch (Exception ex){}

                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            // Any error mentioning "500" is shown as the text of the empty-state
                            // label and stops processing.
                            if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                LogUtil.i(TAG, "listFollower/setRequestURI", error);
                                no_lab.setVisibility(View.VISIBLE);
                                no_image.setVisibility(View.VISIBLE);
                                no_lab.setText(error);
                            } else {
                                // With no error and no "result" object, nothing changes apart from
                                // the spinner being stopped.
                                if (result != null) {
                                    JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
                                    if (jsonArr != null) {
                                        analysisData(jsonArr);
                                    }
                                    // The page-1 array is cached even when it is null or empty. A
                                    // later offline replay then finds nothing with length > 0 and
                                    // shows nothing.
                                    if (page == 1) {
                                        acache.put("listFollower", jsonArr);
                                    }
                                    // Example: an empty array hides nothing, so the placeholder
                                    // image and the no_fans text appear; three entries hide both.
                                    if (jsonArr != null && jsonArr.length() != 0) {
                                        no_lab.setVisibility(View.GONE);
                                        no_image.setVisibility(View.GONE);
                                    } else{
                                        no_lab.setVisibility(View.VISIBLE);
                                        no_image.setVisibility(View.VISIBLE);
                                        no_lab.setText(res.getString(R.string.no_fans));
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

    //他人的粉丝  获取关注者列表
    private void listOtherFollower() {
        // Fetches the followers of id. With no stored main token it returns before the spinner is
        // started, so the screen simply stays empty.
        String requestId= HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); //取得相关系统服务
        String msgTokenMain= PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");
        if(TextUtils.isEmpty(msgTokenMain))return;
        RequestBody formBody = new FormBody.Builder()
                .add("deviceId", tm.getDeviceId())
                .add("platType", "A")
                .add("platDesc", android.os.Build.MODEL)
                .add("requestId", requestId)
                .add("msgToken",msgTokenMain)
                .add("platType", "Android")
                .add("method", "listOtherFollower")
                .add("id",  id)
                .add("page", String.valueOf(page))
                .build();
        // Same spinner handling as listFollower: the layout is measured first so the indicator can
        // appear before the first layout pass.
        if (1 == page) {
            swipeRefreshLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            swipeRefreshLayout.setRefreshing(true);
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Urls.address)
                .post(formBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { //网络无连接
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getShortToast(DiscoveryFansListActivity.this, R.string.getno);
                        // The cache key includes the user id, so each viewed user has their own
                        // offline copy. For example, id "42" reads "listOtherFollower42".
                        if (1 == page) {
                            JSONArray jsonArr = acache.getAsJSONArray("listOtherFollower" + id);
                            if (jsonArr != null && jsonArr.length() > 0) {
                                analysisData(jsonArr);
                            }
                        }
                        try { swipeRefreshLayout.setRefreshing(false); }catch (Exception ex){}
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {

                    // Parsed on the network thread; everything that touches views runs in the
                    // posted runnable.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {  swipeRefreshLayout.setRefreshing(false); } catch (Exception ex){}

                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            // Same error path as listFollower; the log label is shared by both.
                            if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                LogUtil.i(TAG, "listFollower/setRequestURI", error);
                                no_lab.setVisibility(View.VISIBLE);
                                no_image.setVisibility(View.VISIBLE);
                                no_lab.setText(error);
                            } else {
                                if (result != null) {
                                    JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
                                    if (jsonArr != null) {
                                        analysisData(jsonArr);
                                    }
                                    // Cached under the same per-user key that the failure path
                                    // reads back.
                                    if (page == 1) {
                                        acache.put("listOtherFollower" + id, jsonArr);
                                    }
                                    if (jsonArr != null && jsonArr.length() != 0) {
                                        no_lab.setVisibility(View.GONE);
                                        no_image.setVisibility(View.GONE);
                                    } else{
                                        no_lab.setVisibility(View.VISIBLE);
                                        no_image.setVisibility(View.VISIBLE);
                                        no_lab.setText(res.getString(R.string.no_fans));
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
     * 解析数据，将数据添加到数据集合
     * @param jsonArr
     */
    private void analysisData(JSONArray jsonArr) {
        // The list is cleared before filling, so each call replaces the rows instead of appending.
        // Example: a 3-element array always leaves exactly 3 rows, whatever was shown before.
        if (list.size() > 0) {
            list.clear();
        }
        int jsonArrLength = jsonArr.length();
        for (int i = 0; i < jsonArrLength; i++) {
            // Each element is assumed to be a JSONObject; the cast is not checked.
            JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Missing string fields become empty strings through optString, so the null checks in
            // getView and in the click handler always pass for these keys.
            map.put("id", jsonObject.optString("id"));
            map.put("msgToken",jsonObject.optString("msgToken"));
            map.put("nickName",jsonObject.optString("nickName"));
            map.put("userImg",jsonObject.optString("userImg"));
            // Kept as a string; getView turns it into a boolean with Boolean.parseBoolean, where
            // "true" in any letter case gives true and "" or anything else gives false.
            map.put("isFollower",jsonObject.optString("isFollower"));//是否是追随者，是否关注了此人
            //判断是否互相关注
            map.put("isAttention",jsonObject.optBoolean("isAttention"));
            map.put("userSignature",jsonObject.optString("userSignature"));
            list.add(map);
        }
        // Tells the ListView to redraw from the updated list; this runs on the UI thread like the
        // rest of the method.
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Adapter over the activity's list; each row shows the avatar, the name, the signature and a
     * follow toggle.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap getItem(int position) {
            // Positions past the end give null, and getView then skips binding for that row.
            HashMap map = null;
            if (list != null && list.size() > position) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable identity of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view. Recycled rows reuse their
            // holder from the tag, so every field set below must be set again for each position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryFansListActivity.this).inflate(R.layout.item_discovery_fans_list,parent,false);
                holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.personalized_signature = (TextView) convertView.findViewById(R.id.personalized_signature);
                holder.concern_btn = (LinearLayout) convertView.findViewById(R.id.concern_btn);
                holder.concern_icon = (TextView) convertView.findViewById(R.id.concern_icon);
                holder.concern_text = (TextView) convertView.findViewById(R.id.concern_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            final HashMap map = getItem(position);
            if (map != null) {
                if (map.get("userImg") != null) {  //头像
                    String userImg = map.get("userImg").toString();
                    // The default photo shows while loading and on failure. An empty userImg
                    // string still reaches Glide, which then falls back to the error image.
                    Glide.with(getApplicationContext()).load(userImg).dontAnimate().centerCrop()
                            .error(R.mipmap.user_default_photo)
                            .placeholder(R.mipmap.user_default_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.head_icon);
                }
                if (map.get("nickName") != null) {  //昵称
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if (map.get("userSignature") != null) {  //个性签名
                    String userSignature = map.get("userSignature").toString();
                    holder.personalized_signature.setText(userSignature);
                }

                AliIconUtil.initIcon(DiscoveryFansListActivity.this, holder.concern_icon);
                // The button state is rebuilt from the map on every bind, so a recycled row never
                // keeps another follower's state.
                if (map.get("isFollower") != null) {  //是否是追随者，是否关注了此人
                    boolean isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
                    if (isFollower){
                        //我关注了他 显示已关注
                        setConnection(holder,true);
                        //判断是否互相关注
                        boolean isAttention = (boolean) map.get("isAttention");
                        if (isAttention){
                            holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                        }
                    }else {
                        //我未关注   显示为关注
                        setConnection(holder,false);
                    }

                }
                if (map.get("id") != null) {
                    // The listener is replaced on every bind, so a recycled row acts on the id and
                    // map of its current position, not of the follower it showed earlier.
                    final String id = map.get("id").toString();
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            // The holder is taken from the button's tag (set below) because the
                            // outer holder variable is not final and cannot be captured by this
                            // listener.
                            ViewHolder holder = (ViewHolder) v.getTag();
                            // The current label decides the action: a row showing the "concern"
                            // label is followed, any other label is unfollowed.
                            if( holder.concern_text.getText().toString().equals(res.getString(R.string.concern))){
                                //点击后  改为已关注
                                addAttentionUser(id);
                                setConnection(holder,true);
                                // The string written here matches the format that analysisData
                                // stores and getView parses, so the change survives scrolling. The
                                // server call above runs in the background and is not awaited.
                                map.put("isFollower", "true");
                                //判断是否互相关注
                                boolean isAttention = (boolean) map.get("isAttention");
                                if (isAttention ){
                                    holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                                }


                            }else {
                                removeAttentionUser(id);
                                // 点击后  改为关注
                                setConnection(holder,false);
                                // Written back so a re-bind shows "follow" again without a fresh
                                // fetch.
                                map.put("isFollower", "false");

                            }

                        }
                    };
                    // The tag lets the listener reach the holder without capturing it.
                    holder.concern_btn.setTag(holder);
                    holder.concern_btn.setOnClickListener(listener);
                }
            }
            return convertView;
        }

        /**
         * Draws one of two button states. true means followed: the "concerned" label, white text,
         * the icon hidden and the followed background. false means not followed: the "concern"
         * label, the add glyph visible, the theme-coloured text and the plain background. The
         * "concern" label is what the click handler checks to choose follow or unfollow.
         */
        private void setConnection(ViewHolder holder,boolean isBool){
            //isBool 为 true 显示已关注
            if (isBool){
                holder.concern_text.setText(res.getString(R.string.concerned));
                holder.concern_icon.setText(res.getString(R.string.al_dui));
                holder.concern_text.setTextColor(res.getColor(R.color.white));
                holder.concern_icon.setTextColor(res.getColor(R.color.white));
                AliIconUtil.initIcon(DiscoveryFansListActivity.this, holder.concern_icon);
                holder.concern_icon.setVisibility(View.GONE);
                holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
            }else {
                holder.concern_text.setText(res.getString(R.string.concern));
                holder.concern_icon.setText(res.getString(R.string.al_add));
                holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
                holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
                AliIconUtil.initIcon(DiscoveryFansListActivity.this, holder.concern_icon);
                holder.concern_icon.setVisibility(View.VISIBLE);
                holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
            }
        }

        /**
         * Cached child views of one row, stored as the row's tag and as the follow button's tag.
         */
        public class ViewHolder {
            public RoundImageView head_icon; //头像
            public TextView nickname;//昵称
            public TextView personalized_signature;//个性签名
            public LinearLayout concern_btn;//关注按钮
            public TextView concern_text;//关注textview
            public TextView concern_icon;//关注icon
        }
    }

}
