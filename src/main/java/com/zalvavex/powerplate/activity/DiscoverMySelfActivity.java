/*
 * Shows one user's posts as a pull-to-refresh list that loads more pages at the bottom. Each load
 * posts a listOtherUserInfo form with the current page to Urls.address. The reply is handled on
 * the UI thread: it fills the shared list and also the user's nickname and avatar, which every row
 * and the detail screen reuse. Refresh resets page to 1 and replaces the list, while load-more
 * raises page and appends; a failed or empty page steps page back. Tapping a row opens the detail
 * screen for a result, and a deletion reported back removes that row locally.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.TimeUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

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
 * 某个用户（extra "id"）的动态列表；fromMine 为 true 时是我自己的，详情页里可以删除
 */
public class DiscoverMySelfActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    private final String TAG = "DiscoverMySelfActivity";
    private ImageView no_image;
    private TextView no_lab;
    private TextView title;
    private RefreshLayout swipeRefreshLayout;
    private ListAdapter listAdapter;
    /**
     * Rows parsed from the server, one map per post, with keys id, txt, createDate, commentCounts,
     * ups and isPraise, plus imgPath, width and height when the post has a picture. The adapter,
     * the click handler and onActivityResult all share this list.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * The user whose posts are listed, taken from the "id" extra and sent as the request's id
     * field.
     */
    private String id;
    private boolean fromMine;
    /**
     * Page last requested, starting at 1. onLoad moves it up, and it moves back down when that
     * page fails or comes back empty.
     */
    private int page = 1;
    /**
     * Taken from the latest reply; shown on every row and passed to the detail screen.
     */
    private String nickName, userImg;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_fans_list);
        id = getIntent().getStringExtra("id");
        fromMine = getIntent().getBooleanExtra("fromMine", false);
        initView();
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

    private void initView() {
        no_image = (ImageView) findViewById(R.id.no_image);
        no_lab = (TextView) findViewById(R.id.no_lab);
        no_lab.setText(R.string.no_dynamic);
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title);
        // For someone else's posts, analysisData sets the title later from the nickname.
        if (fromMine) {
            title.setText(R.string.my_dynamic);
        }

        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);

        ListView listview = (ListView) findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // Ignores any tapped position that has no data row, which would otherwise make
                // list.get throw.
                if (list.size() > position) {
                    skipDynamicInfo(list.get(position), position);
                }
            }
        });
        // The first page is requested as soon as the views exist.
        listOtherUserInfo();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_btn) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Restarting at page 1 makes analysisData clear the list before it adds the reply's rows.
        page = 1;
        listOtherUserInfo();
    }

    @Override
    public void onLoad() {
        // Raised before the request is sent. onFailure or an empty reply undoes it, so if page 3
        // fails, page returns to 2 and the next load asks for 3 again.
        page++;
        listOtherUserInfo();
    }

    /**
     * 跳转动态详情，删除后在 onActivityResult 里从列表去掉
     */
    private void skipDynamicInfo(HashMap<String, Object> map, int position) {
        Intent intent = new Intent(this, DiscoveryDynamicInfoActivity.class);
        intent.putExtra("id", map.get("id").toString());
        intent.putExtra("fromMine", fromMine);
        // Lets the returned result identify which row to drop.
        intent.putExtra("position", position);
        // Optional fields are copied only when present, so a post without a picture sends no
        // imgPath, width or height extras; all values go as strings.
        for (String key : new String[]{"txt", "imgPath", "createDate", "width", "height"}) {
            if (map.get(key) != null) {
                intent.putExtra(key, map.get(key).toString());
            }
        }
        intent.putExtra("appUserInfoResult_nickName", nickName);
        intent.putExtra("appUserInfoResult_userImg", userImg);
        // The request code is not checked in onActivityResult; only the returned extras decide
        // what happens.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result intent, or one without the DELETED flag, leaves the list unchanged.
        if (data != null && data.getBooleanExtra("DELETED", false)) {
            int position = data.getIntExtra("position", -1);
            // The bounds check covers the -1 default and a list that was refreshed and got shorter
            // while the detail screen was open.
            if (position >= 0 && position < list.size()) {
                list.remove(position);
                showList();
            }
        }
    }

    private void listOtherUserInfo() {
        // Shared request fields (install id, stored token, device id, platform, brand and model)
        // plus the method name, the user id and the page.
        RequestBody formBody = new FormBody.Builder()
                .add("requestId", HKapplication.application.getAppId())
                .add("msgToken", PreferenceUtil.getString(this, "KEY_TOKENMAIN", ""))
                .add("deviceId", HKapplication.getIMEI(this))
                .add("platType", "Android")
                .add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
                .add("method", "listOtherUserInfo")
                .add("id", id)
                .add("page", String.valueOf(page))
                .build();
        // The layout is measured first so the refresh indicator can show even when this runs from
        // onCreate, before the first layout pass. Later pages show no spinner here.
        if (page == 1) {
            swipeRefreshLayout.measure(0, 0);
            swipeRefreshLayout.setRefreshing(true);
        }

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        // Callbacks arrive on an OkHttp background thread, so every view change is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setLoading(false);
                        // Undoes the increment from onLoad so the same page is asked for next
                        // time; page 1 stays at 1.
                        if (page > 1) page--;
                        ToastUtil.showToast(DiscoverMySelfActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    // The body is read and parsed here on the background thread; only the parsed
                    // object is handed to the UI thread.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.setLoading(false);
                            JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");
                            // An error text containing 500 is only logged. Otherwise any result
                            // object is parsed, and a reply with neither changes nothing.
                            if (!TextUtils.isEmpty(error) && error.contains("500")) {
                                LogUtil.i(TAG, "listOtherUserInfo/setRequestURI", error);
                            } else if (result != null) {
                                analysisData(result);
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }

    private void analysisData(JSONObject result) {
        // Nickname and avatar are refreshed from every page, not just the first.
        nickName = result.optString("nickName");
        userImg = result.optString("userImg");
        if (!fromMine) {
            title.setText(nickName + res.getString(R.string.my_people_dynamic));
        }
        JSONArray listArticle = result.optJSONArray("listArticle");
        // A first page replaces the list. A later page that is missing or empty steps page back so
        // the next load asks for the same page again: on page 4, an empty array sets page to 3.
        if (page == 1) {
            list.clear();
        } else if (listArticle == null || listArticle.length() == 0) {
            page--; // 没有更多了
        }
        // A null array adds nothing, because the loop condition checks it on each pass.
        for (int i = 0; listArticle != null && i < listArticle.length(); i++) {
            JSONObject jObject = listArticle.optJSONObject(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", jObject.optString("id"));
            map.put("txt", jObject.optString("txt"));
            map.put("createDate", jObject.optString("createDate"));
            map.put("commentCounts", jObject.optString("commentCounts"));
            map.put("ups", jObject.optString("ups"));
            // Stored as a Boolean, unlike the string fields, because getView casts it to choose
            // the like icon.
            map.put("isPraise", jObject.optBoolean("isPraise"));
            JSONArray contentPictures = jObject.optJSONArray("contentPictures");
            // Only the first picture of a post is kept for the list row and passed to the detail
            // screen.
            if (contentPictures != null && contentPictures.length() > 0) {
                JSONObject picture = contentPictures.optJSONObject(0);
                map.put("imgPath", picture.optString("imgPath"));
                map.put("width", picture.optString("width"));
                map.put("height", picture.optString("height"));
            }
            list.add(map);
        }
        showList();
    }

    private void showList() {
        // The empty-state image and label show only when there are no rows, including after the
        // last one is deleted.
        int empty = list.isEmpty() ? View.VISIBLE : View.GONE;
        no_image.setVisibility(empty);
        no_lab.setVisibility(empty);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Reads rows straight from the activity's list, so calling notifyDataSetChanged in showList is
     * all that is needed after the list changes.
     */
    private class ListAdapter extends BaseAdapter {
        private class ViewHolder {
            RoundImageView head_icon;
            TextView nickname, time, content, likes_num, reply_num;
            ImageView content_image, like_icon;
        }

        public int getCount() {
            return list.size();
        }

        public HashMap<String, Object> getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated once per recycled row, and their lookups are cached in a
            // ViewHolder stored as the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoverMySelfActivity.this).inflate(R.layout.item_discovery_concern, parent, false);
                holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.likes_num = (TextView) convertView.findViewById(R.id.likes_num);
                holder.reply_num = (TextView) convertView.findViewById(R.id.reply_num);
                holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> map = getItem(position);
            // Every row shows the listed user's avatar and nickname rather than per-post data.
            Glide.with(getApplicationContext()).load(userImg).dontAnimate().centerCrop()
                    .error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.head_icon);
            holder.nickname.setText(nickName);
            holder.time.setText(TimeUtil.compareTime(map.get("createDate").toString(), res));
            String txt = map.get("txt").toString();
            // A JSON null comes back from optString as the text "null", which is shown as empty.
            holder.content.setText("null".equals(txt) ? "" : txt);
            holder.likes_num.setText(map.get("ups").toString());
            holder.reply_num.setText(map.get("commentCounts").toString());
            holder.like_icon.setImageResource((Boolean) map.get("isPraise") ? R.mipmap.like_pressed_icon : R.mipmap.like_icon);
            // Visibility is set in both branches because a recycled row may still show a previous
            // post's picture.
            if (map.get("imgPath") != null) {
                holder.content_image.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext()).load(map.get("imgPath").toString()).dontAnimate().centerCrop()
                        .error(R.mipmap.head_bg).placeholder(R.mipmap.head_bg)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.content_image);
            } else {
                holder.content_image.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
