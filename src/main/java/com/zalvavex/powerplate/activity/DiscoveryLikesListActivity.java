/*
 * Shows the users who praised one discovery item, identified by the "id" intent extra, with a
 * follow button on each row. The list is first filled from the "parise" array in ACache, and
 * detailDiscover replaces it with the "praiseUser" array from an OkHttp POST on pull-to-refresh or
 * on a "Discovery_Persion_Update" broadcast. Both paths go through analysisData, which rebuilds
 * the shared list of HashMaps that ListAdapter renders. Tapping a row opens
 * DiscoveryPersonalActivity. Tapping its button posts addAttentionUser or removeAttentionUser,
 * redraws the row at once, and toggles isFollower for that position in the cached array.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles clicks on its own back button and is the refresh listener for
 * swipeRefreshLayout.
 */
public class DiscoveryLikesListActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "DiscoveryLikesListActivity";
    private Resources res;
    private ACache acache;
    private ListView listview;
    private ListAdapter listAdapter;
    private RefreshLayout swipeRefreshLayout;

    /**
     * One HashMap per praising user, with keys id, createDate, nickName, userImg, userSignature,
     * msgToken, isAttention and isFollower. It is changed only in analysisData and in the
     * follow-button handler, and both run on the UI thread.
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();
    private TextView no_lab;
    private ImageView no_image;
    /**
     * Every assignment in this class sets page to 1, so the check in detailDiscover always shows
     * the refresh indicator.
     */
    private int page = 1;
    /**
     * Each request overwrites this: detailDiscover reads it from the KEY_TOKENMAIN preference,
     * while the follow requests take GVariable.msgTokenMain.
     */
    String msgToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        acache = ACache.get(this);
        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_discovery_fans_list);
        //统计应用启动数据
        PushAgent.getInstance(this).onAppStart();
        // initView fills the list from the cache only. No network request is made until a refresh
        // or a broadcast arrives.
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Discovery_Persion_Update");
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the activity, not only while it is visible.
        registerReceiver(mdateReceiver, intentFilter);
    }

    /***********************************************
     * Description: 注册广播
     ***********************************************/
    private final BroadcastReceiver mdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored. page is reset before reloading so that the request shows
            // the refresh indicator.
            if ("Discovery_Persion_Update".equals(action)) {
                page = 1;
                detailDiscover();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is final and assigned at construction, so this unregisters the receiver that
        // onCreate registered.
        if (mdateReceiver != null) {
            unregisterReceiver(mdateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below, marking the start and end of each visible period for
        // Umeng analytics.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView() {
        no_lab = (TextView) this.findViewById(R.id.no_lab);
        no_image = (ImageView) this.findViewById(R.id.no_image);

        TextView left_btn = (TextView) this.findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);

        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(res.getString(R.string.who_likes));

        swipeRefreshLayout = (RefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        swipeRefreshLayout.setOnRefreshListener(this);

        listview = (ListView) this.findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);

        AdapterView.OnItemClickListener item_listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bounds-checked because the list can be rebuilt between layout and the tap.
                if (list != null && list.size() > position) {
                    HashMap map = list.get(position);
                    // analysisData stores id with optString, so a missing id becomes an empty
                    // string rather than null. This check therefore passes for every row it built.
                    if (map.get("id") != null) {
                        Intent intent = new Intent(DiscoveryLikesListActivity.this, DiscoveryPersonalActivity.class);
                        intent.putExtra("id", map.get("id").toString());
                        startActivity(intent);
                    }
                }
            }
        };
        listview.setOnItemClickListener(item_listener);

        // If this returns null, analysisData leaves the list empty.
        JSONArray jsonArray = acache.getAsJSONArray("parise");
        analysisData(jsonArray);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled. Any other view id does nothing.
        switch (v.getId()) {
            case R.id.left_btn:
                this.finish();
                break;
        }
    }

    /**
     * Posts a detailDiscover request for the item named by the "id" extra. On success it replaces
     * the list with result.praiseUser from the reply. Without that extra, nothing is sent and no
     * indicator is shown. The OkHttp callbacks run off the main thread, so every UI change is
     * posted with runOnUiThread.
     */
    private void detailDiscover() {
        String requestId = HKapplication.application.getAppId();
        String imei = HKapplication.getIMEI(this);
        msgToken = PreferenceUtil.getString(DiscoveryLikesListActivity.this, "KEY_TOKENMAIN", "");
        final String id = this.getIntent().getStringExtra("id");
        if (!TextUtils.isEmpty(id)) {
            // platDesc is the brand and model joined by one space, and deviceId comes from
            // HKapplication.getIMEI.
            RequestBody formBody = new FormBody.Builder()
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("deviceId", imei)
                    .add("platType", "Android")
                    .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                    .add("method", "detailDiscover")
                    .add("id", id)
                    .build();

            if (1 == page) {

                swipeRefreshLayout.measure(0, 0);
                swipeRefreshLayout.setRefreshing(true);

            }
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            // enqueue returns at once, and the reply is handled later in one of the two callbacks
            // below.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryLikesListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A transport failure shows a toast and stops both indicators, and it
                            // leaves the current rows in place.
                            ToastUtil.showToast(DiscoveryLikesListActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                swipeRefreshLayout.setLoading(false);
                            } catch (Exception e2) {
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response httpResponse)
                        throws IOException {
                    try {
                        // The body is read on the OkHttp worker thread. If it is not valid JSON,
                        // the exception is caught below and no UI update is posted.
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        DiscoveryLikesListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                DiscoveryLikesListActivity.this.getIntent()
                                        .getBooleanExtra("comment", false);
                                try {
                                    swipeRefreshLayout.setRefreshing(false);
                                    swipeRefreshLayout.setLoading(false);
                                } catch (Exception e) {
                                }
                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // A non-empty error that does not contain "500" ends the screen:
                                // an error such as "not found" is shown in no_lab, a toast appears
                                // and the activity finishes. An error containing "500" falls
                                // through, so a result object in the same reply is still parsed.
                                if (!TextUtils.isEmpty(error) && !error.contains("500")) {
                                    LogUtil.i(TAG, "detailDiscover/setRequestURI", error);
                                    no_lab.setVisibility(View.VISIBLE);
                                    no_lab.setText(error);
                                    ToastUtil.getShortToast(getApplicationContext(), R.string.no_content);
                                    DiscoveryLikesListActivity.this.finish();
                                } else if (result != null) {
                                    no_lab.setVisibility(View.VISIBLE);

                                    // If praiseUser is missing, optJSONArray gives null and
                                    // analysisData keeps the current rows.
                                    JSONArray praiseUser = result.optJSONArray("praiseUser");
                                    analysisData(praiseUser);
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
     * Posts a follow request for userID. By the time this runs, the click handler has already
     * redrawn the row. The reply is only logged, and the only visible effect here is a toast when
     * the call fails.
     */
    private void addAttentionUser(final String userID) {
        if (!TextUtils.isEmpty(userID)) {
            String requestId = HKapplication.application.getAppId();
            // Unlike detailDiscover, this reads deviceId straight from TelephonyManager and sends
            // Build.MODEL alone as platDesc.
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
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
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryLikesListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.getShortToast(DiscoveryLikesListActivity.this, R.string.getno);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response httpResponse) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        response.optJSONObject("result");
                        String error = response.optString("error");
                        // Only errors containing "500" are logged with the method tag. Any other
                        // reply, including other errors, is logged whole.
                        if (!TextUtils.isEmpty(error) && error.contains("500")) {
                            LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
                        } else {
                            LogUtil.i(TAG, response.toString());
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Works like addAttentionUser but with method removeAttentionUser, and a reply is logged only
     * when its error contains "500".
     */
    private void removeAttentionUser(String userID) {
        if (!TextUtils.isEmpty(userID)) {
            String requestId = HKapplication.application.getAppId();
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            msgToken = GVariable.msgTokenMain;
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
            final Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DiscoveryLikesListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.getShortToast(DiscoveryLikesListActivity.this, R.string.getno);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response httpResponse) throws IOException {

                    try {
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        response.optJSONObject("result");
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
     * Replaces the rows rather than appending: the list is cleared and rebuilt from jsonArr in
     * order, so list position i matches array index i. The click handler relies on that match when
     * it updates the cached array by position. A null array leaves the list and the adapter
     * untouched.
     */
    private void analysisData(JSONArray jsonArr) {
        swipeRefreshLayout.setRefreshing(true);
        if (jsonArr != null) {
            int jsonArrLen = jsonArr.length();
            if (list.size() > 0) {
                list.clear();
            }
            for (int i = 0; i < jsonArrLen; i++) {
                final HashMap<String, Object> map = new HashMap<>();
                // Each entry is cast to JSONObject and read with opt calls, so absent keys give
                // null values in the map instead of throwing.
                JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
                map.put("id", jsonObject.optString("id"));
                // The server's praiseDate is stored under createDate.
                map.put("createDate", jsonObject.optString("praiseDate"));
                map.put("nickName", jsonObject.opt("nickName"));
                map.put("userImg", jsonObject.opt("userImg"));
                map.put("userSignature", jsonObject.opt("userSignature"));
                map.put("msgToken", jsonObject.opt("msgToken"));
                LogUtil.i(TAG,jsonObject.opt("nickName") + "," + jsonObject.opt("isAttention") + "," + jsonObject.opt("isFollower"));
                // Stored as the raw JSON values, and getView casts them to boolean.
                map.put("isAttention", jsonObject.opt("isAttention"));
                map.put("isFollower", jsonObject.opt("isFollower"));
                list.add(map);
            }
            swipeRefreshLayout.setRefreshing(false);
            // Redraws the ListView from the rebuilt list.
            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Renders list, reusing row views that keep a ViewHolder in their tag.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            // Returns null past the end, and getView then skips binding for that row.
            if (list != null && list.size() > position) {
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. Clicks read the user id from the map instead.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its views are looked up once. A recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryLikesListActivity.this)
                        .inflate(R.layout.item_discovery_fans_list, parent, false);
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
                // head_icon
                if (map.get("userImg") != null) {
                    String imageUrl = map.get("userImg").toString();

                    // Loaded with the application context, showing the default photo while loading
                    // and on error, and with DiskCacheStrategy.ALL for the disk cache.
                    Glide.with(DiscoveryLikesListActivity.this.getApplicationContext())
                            .load(imageUrl)
                            .dontAnimate()
                            .centerCrop()
                            .error(R.mipmap.user_default_photo)
                            .placeholder(R.mipmap.user_default_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.head_icon);
                }

                // nickname
                if (map.get("nickName") != null) {
                    String nickname = map.get("nickName").toString();
                    // A name longer than 8 characters is cut to 7 plus an ellipsis, so
                    // "abcdefghij" (10) becomes "abcdefg..."; a name of exactly 8 is shown whole.
                    if(nickname!=null && nickname.length()>8){
                        holder.nickname.setText(nickname.substring(0, 7)+"...");
                    }else{
                        holder.nickname.setText(nickname);
                    }
                }
                // personalized_signature
                if (map.get("userSignature") != null) {
                    String personalized_signature = map.get("userSignature").toString();
                    holder.personalized_signature.setText(personalized_signature);
                }
                // concern_btn
                if (map.get("isFollower") != null) {
                    // A followed user gets the followed look. isAttention only changes
                    // concern_icon's text, which setConnection(true) has just set to GONE.
                    boolean isFollower = (boolean) map.get("isFollower");
                    if (isFollower) {
                        setConnection(holder, true);
                        boolean isAttention = (boolean) map.get("isAttention");
                        if (isAttention) {
                            holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                        }
                    } else {
                        setConnection(holder, false);
                    }
                }
                // initIcon is applied to concern_icon again after any of the text changes above.
                AliIconUtil.initIcon(DiscoveryLikesListActivity.this, holder.concern_icon);
                // concern_btn click
                if (map.get("id") != null) {
                    final String id = map.get("id").toString();
                    // Decides from the label, not the map: if concern_text reads R.string.concern
                    // the user is followed, and otherwise unfollowed. The button and the map
                    // change right away, before the request returns.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The holder comes from the button's tag set below, so the handler
                            // acts on the row this button belongs to.
                            ViewHolder holder = (ViewHolder) v.getTag();
                            // Read before the map is updated, so it holds the state from before
                            // this click.
                            boolean isFollower = (boolean) map.get("isFollower");

                            if (holder.concern_text.getText().toString().equals(res.getString(R.string.concern))) {
                                addAttentionUser(id);
                                setConnection(holder, true);
                                map.put("isFollower", true);
                                if (isFollower) {
                                    holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                                }
                            } else {
                                removeAttentionUser(id);
                                setConnection(holder, false);
                                map.put("isFollower", false);
                            }
                            // The cached entry at the same position has isFollower flipped rather
                            // than set, and the whole array is written back so the change is kept
                            // for the next load from cache in initView.
                            JSONArray jsonArray = acache.getAsJSONArray("parise");
                            JSONObject jsonObject = (JSONObject) jsonArray.opt(position);
                            try {
                                jsonObject.put("isFollower", !jsonObject.optBoolean("isFollower"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            acache.put("parise", jsonArray);
                        }
                    };
                    // Each bind replaces the tag and the listener, so a recycled row's button acts
                    // for its current position and map.
                    holder.concern_btn.setTag(holder);
                    holder.concern_btn.setOnClickListener(listener);
                }
            }
            return convertView;
        }

        /**
         * Cached child views of one row, stored in the row's tag and, for the click handler, in
         * the button's tag.
         */
        public class ViewHolder {
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView personalized_signature;
            public LinearLayout concern_btn;
            public TextView concern_icon;
            public TextView concern_text;

        }

        /***********************************************
         * Description: Button的选中选中效果
         ***********************************************/
        private void setConnection(final ViewHolder holder, boolean isBool) {
            if (isBool) {
                holder.concern_text.setText(res.getString(R.string.concerned));
                holder.concern_icon.setText(res.getString(R.string.al_dui));
                holder.concern_text.setTextColor(res.getColor(R.color.white));
                holder.concern_icon.setTextColor(res.getColor(R.color.white));
                AliIconUtil.initIcon(DiscoveryLikesListActivity.this, holder.concern_icon);
                holder.concern_btn
                        .setBackgroundResource(R.drawable.concerned_shape_bg);
                holder.concern_icon.setVisibility(View.GONE);
            } else {
                holder.concern_text.setText(res.getString(R.string.concern));
                holder.concern_icon.setText(res.getString(R.string.al_add));
                holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
                holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
                AliIconUtil.initIcon(DiscoveryLikesListActivity.this, holder.concern_icon);
                holder.concern_btn
                        .setBackgroundResource(R.drawable.concern_shape_bg);
                holder.concern_icon.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the same way the update broadcast does.
        page = 1;
        detailDiscover();
    }
}
