/*
 * Shows the people who liked the current user's discovery posts, loaded page by page from the
 * server. onCreate inflates the layout and calls initView, which wires the views and makes the
 * first request through listPraiseDiscoverUser; a pull-to-refresh calls onRefresh, which resets
 * page to 1 and requests again. The OkHttp callback parses the JSON and moves to the UI thread,
 * where analysisData flattens each "praises" element into a HashMap in list, and ListAdapter draws
 * list. The first page's raw array is cached in ACache. Tapping a row opens the liked post, and
 * tapping an avatar opens that user's profile.
 */
package com.zalvavex.powerplate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.TimeUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
 * 谁赞过我
 */
@SuppressLint("SimpleDateFormat")
public class DiscoveryNotiLikesListActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "DiscoveryNotiLikesListActivity";
    private ListView listview;
    private ListAdapter listAdapter;
    private Resources res;
    /**
     * Rows shared by analysisData, ListAdapter and the click listeners: keys imgPath (only when
     * the post has a picture), id, createDate, nickName, userImg, userid and msgToken. It is only
     * changed inside runOnUiThread, so reads and writes all happen on the main thread.
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();
    private RefreshLayout swipeRefreshLayout;
    String msgToken;
    /**
     * Sent as the "page" form field. When it is 1, the spinner is shown, analysisData replaces the
     * rows instead of appending, and the result is cached.
     */
    private int page = 1; // 页数
    private TextView no_lab;
    /**
     * Holds the first page's "praises" array under the key "listPraiseDiscoverUser".
     */
    private ACache acache;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        res = getResources();
        acache = ACache.get(this);

        // Must run before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_fans_list);
        PushAgent.getInstance(this).onAppStart();
        // Last, because initView looks up views in the layout set above and starts the network
        // load.
        initView();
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
        no_lab = (TextView) findViewById(R.id.no_lab);

        // 顶部标题
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(res.getString(R.string.who_likes));
        // 顶部左边的按钮
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);

        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // 设置item主题颜色，参数为Color类型
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        swipeRefreshLayout.setOnRefreshListener(this);

        listview = (ListView) findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);
        AdapterView.OnItemClickListener item_listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A position beyond the current rows is ignored, so a click cannot index past the
                // end of list.
                if (list != null && list.size() > position) {
                    HashMap map = list.get(position);
                    if (map.get("id") != null) {
                        String contentId = map.get("id").toString();
                        // 打开动态详情
                        Intent intent = new Intent(DiscoveryNotiLikesListActivity.this, DiscoveryDynamicInfoActivity.class);
                        // The post's article id from analysisData, which the detail screen reads
                        // as the "id" extra.
                        intent.putExtra("id", contentId);//详情的contentId
                        startActivity(intent);
                    }
                }
            }
        };
        listview.setOnItemClickListener(item_listener);
        listPraiseDiscoverUser();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes analysisData clear the old rows, so a refresh replaces the list
        // rather than appending duplicates.
        page = 1;
        listPraiseDiscoverUser();
    }

    // 列表加载时获取列表的内容
    private void listPraiseDiscoverUser() {
        String requestId = HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        msgToken = PreferenceUtil.getString(this, "KEY_TOKENMAIN", "");//登陆的token值
        String imei = HKapplication.getIMEI(this);
        this.getIntent().getStringExtra("msgToken");

        // The "method" field picks the server operation, and page is sent as text, e.g. 1 becomes
        // "1".
        final RequestBody formBody = new FormBody.Builder()
                .add("deviceId", tm.getDeviceId())//获取终端唯一返回码
                .add("platType", "A")
                .add("platDesc", Build.MODEL)
                .add("requestId", requestId)
                .add("msgToken", msgToken)
                .add("deviceId", imei)
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "listPraiseDiscoverUser")
                .add("page", String.valueOf(page))
                .build();


        //第一次加载才设置该属性
        if (1 == page) {
            // Measuring gives the layout a size, so the refresh indicator can appear even when
            // this runs from onCreate before the first layout pass.
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
        }
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        // enqueue runs the call off the main thread. Both callbacks run on an OkHttp worker
        // thread, so every view change is posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure the user only sees a toast, and the rows already in
                        // list stay as they were.
                        ToastUtil.showToast(DiscoveryNotiLikesListActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                        if (1 == page) {
                            acache.getAsJSONArray("listPraiseDiscoverUser");
                        }
                        // Any exception from stopping the indicator is swallowed, so it cannot
                        // crash the failure path.
                        try {
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    // The body is read and parsed on the worker thread. Only the finished
                    // JSONObject is handed to the UI thread, and a parse error skips the posted
                    // update entirely.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Stopped before the result is inspected, so every branch below,
                                // including the error branch, ends the spinner.
                                swipeRefreshLayout.setRefreshing(false);
                            } catch (Exception e) {
                            }

                            // 获得result值
                            JSONObject jsonObject = response.optJSONObject("result");
                            // 获得错误信息
                            String error = response.optString("error");
                            // 判断错误信息是否为空且包含500
                            if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                LogUtil.i(TAG, "listPraiseDiscoverUser/setRequestURI", error);
                                no_lab.setVisibility(View.VISIBLE);
                                no_lab.setText(error);
                            } else if (jsonObject != null) {
                                // 获得result

                                JSONArray jsonArr = jsonObject.optJSONArray("praises");
                                if (jsonArr != null) {
                                    // Parsed before caching, so the list is filled even if page is
                                    // not 1.
                                    analysisData(jsonArr);
                                    if (1 == page) {
                                        no_lab.setVisibility(View.GONE);
                                        // Only page 1 is cached, under the same key that the
                                        // failure path looks up.
                                        acache.put("listPraiseDiscoverUser", jsonArr);
                                    }
                                }
                                //当第一次加载并且没有数据的情况下
                                if (1 == page && (jsonArr == null || jsonArr.length() == 0)) {
                                    no_lab.setVisibility(View.VISIBLE);
                                    no_lab.setText(res.getString(R.string.no_one_praise));
                                }
                            }

                        }
                    });
                } catch (Exception e) {

                }
            }
        });
    }

    // 解析数据
    private void analysisData(JSONArray jsonArr) {
        // Expects each element to hold both an "article" and an "appUserInfoResult" object,
        // because their fields are read without a null check.
        int jsonArrLen = jsonArr.length();
        // Page 1 replaces the old rows, while later pages append, e.g. two rows plus a page-2
        // reply of three gives five.
        if (page == 1 && list.size() > 0) {
            list.clear();
        }
        for (int i = 0; i < jsonArrLen; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
            LogUtil.i(TAG, jsonObject.toString());
            JSONObject article = jsonObject.optJSONObject("article");
            JSONObject appUserInfoResult = jsonObject.optJSONObject("appUserInfoResult");
            JSONArray contentPictures = article.optJSONArray("contentPictures");
            // Only the first picture of the post is kept as the thumbnail. With none, no imgPath
            // key is stored and getView skips the thumbnail load.
            if (contentPictures != null && contentPictures.length() > 0) {
                map.put("imgPath", ((JSONObject) contentPictures.opt(0)).optString("imgPath"));
            }
            map.put("id", article.optString("id"));
            map.put("createDate", article.optString("createDate"));
            // The user fields are stored with opt, so they keep their JSON types and can be null.
            // getView calls toString on them only after a null check.
            map.put("nickName", appUserInfoResult.opt("nickName"));
            map.put("userImg", appUserInfoResult.opt("userImg"));
            map.put("userid", appUserInfoResult.opt("id"));
            map.put("msgToken", appUserInfoResult.opt("msgToken"));
            LogUtil.i(TAG, "jsonArrLen" + appUserInfoResult.opt("nickName"));
            list.add(map);
        }
        // Notified once after the whole batch, so the ListView redraws a single time per response.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the activity's list directly, so it always reflects the latest result of analysisData.
     */
    private class ListAdapter extends BaseAdapter {

        public int getCount() {
            return list.size();
        }

        /**
         * Returns null instead of throwing for an out-of-range position, and getView then leaves
         * the row unbound.
         */
        public HashMap getItem(int position) {
            HashMap map = null;
            if (list != null && list.size() > position) {
                map = list.get(position);
            }
            return map;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Holder pattern: the children are looked up once per inflated row and kept in the
            // view's tag. Recycled rows reuse them without calling findViewById again.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(DiscoveryNotiLikesListActivity.this).inflate(R.layout.item_discovery_noti_likeslist, parent, false);
                viewHolder.head_icon = (RoundImageView) view.findViewById(R.id.head_icon);
                viewHolder.nickname = (TextView) view.findViewById(R.id.nickname);
                viewHolder.time = (TextView) view.findViewById(R.id.time);
                viewHolder.picture_image = (ImageView) view.findViewById(R.id.picture_image);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final HashMap map = getItem(position);
            if (map != null) {
                if (map.get("imgPath") != null) {
                    String imgPath = map.get("imgPath").toString();
                    // Loading through the application context ties the Glide request to the app's
                    // lifecycle rather than this activity's. The same default photo serves as both
                    // placeholder and error image.
                    Glide.with(DiscoveryNotiLikesListActivity.this.getApplicationContext())
                            .load(imgPath)
                            .dontAnimate()
                            .centerCrop()
                            .error(R.mipmap.user_default_photo)
                            .placeholder(R.mipmap.user_default_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(viewHolder.picture_image);
                }
                if (map.get("userImg") != null) {
                    String userImg = map.get("userImg").toString();
                    Glide.with(DiscoveryNotiLikesListActivity.this.getApplicationContext())
                            .load(userImg)
                            .dontAnimate()
                            .centerCrop()
                            .error(R.mipmap.user_default_photo)
                            .placeholder(R.mipmap.user_default_photo)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(viewHolder.head_icon);
                }
                // A new listener is set on every bind. It looks up list at click time, so it uses
                // whatever row is at that position when tapped.
                viewHolder.head_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (list != null && list.size() > position) {
                            HashMap map = list.get(position);
                            if (map.get("userid") != null) {
                                String userid = map.get("userid").toString();

                                Intent intent = new Intent(DiscoveryNotiLikesListActivity.this, DiscoveryPersonalActivity.class);
                                intent.putExtra("id", userid);
                                DiscoveryNotiLikesListActivity.this.startActivity(intent);
                            }
                        }
                    }
                });
                if (map.get("nickName") != null) {
                    String nickName = map.get("nickName").toString();
                    viewHolder.nickname.setText(nickName);
                }
                if (map.get("createDate") != null) {
                    // createDate is parsed by TimeUtil and shown as month/day followed by 24-hour
                    // hours:minutes.
                    java.util.Date date = TimeUtil.stringToDate(map.get("createDate").toString());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
                    viewHolder.time.setText(dateFormat.format(date));
                }
            }
            return view;
        }

        public class ViewHolder {
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView time;
            public ImageView picture_image;
        }
    }
}
