/*
 * Shows a paged list of comments the signed-in user has received, fetched by posting form fields
 * to Urls.address with OkHttp. Pull-to-refresh sets page to 1 and pull-up load raises it; both
 * call listComment. Its callback parses the JSON off the UI thread, then on the UI thread passes
 * the "comments" array to analysisData, which fills the shared list of HashMaps and notifies the
 * adapter. Page 1 replaces the list and later pages append to it. Tapping a row opens the
 * commented content, and long-pressing offers a delete that, once it succeeds, reloads from page 1
 * through onRefresh.
 */
package com.zalvavex.powerplate.activity;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.dialog.ListViewAlertDialog;
import com.zalvavex.powerplate.dialog.LoadingDialog;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * 用户收到的评论消息
 */
public class DiscoveryNotiCommentListActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    /**
     * Log tag passed to LogUtil when the server reports an error.
     */
    private final String TAG = "DiscoveryNotiCommentListActivity";
    private ListView listview;
    private TextView no_lab;
    /**
     * Reads the outer list field directly, so it must be notified after every change to list.
     */
    private ListAdapter listAdapter;

    //下拉布局
    private RefreshLayout swipeRefreshLayout;

    /**
     * Rows shown by the adapter, one map per comment, with indexes matching list view positions.
     * Only analysisData writes it, on the UI thread; the adapter and both click listeners read it.
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();

    private Resources res;
    /**
     * One-based page index sent as the "page" field. onLoad raises it, onRefresh resets it, a
     * failed request rolls it back when above 1, and analysisData reads it to decide whether to
     * clear the list first.
     */
    private int page = 1;
    private ACache acache;

    /**
     * Screen density truncated to an int, so a density of 2.75 is stored as 2.
     */
    private int density;
    /**
     * Copied from GVariable.msgTokenMain before each request; when it is empty, listComment sends
     * nothing.
     */
    String  msgToken;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        density = (int) res.getDisplayMetrics().density;
        acache = ACache.get(DiscoveryNotiCommentListActivity.this);
        // 隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature on the line above has to come before setContentView, which is why
        // the title is hidden first.
        setContentView(R.layout.activity_discovery_noti_comments_list);
        PushAgent.getInstance(this).onAppStart();

        // Besides binding views, initView starts the first page load.
        initView();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics agent sees each visible period of
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Binds views by id, so it must run after setContentView. It wires the refresh and load
     * callbacks to this activity and sets the row click handlers. It then requests page 1,
     * dropping any exception from that call.
     */
    private void initView() {
        no_lab = (TextView) findViewById(R.id.no_lab);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(res.getString(R.string.comment));
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(DiscoveryNotiCommentListActivity.this,left_btn);
        left_btn.setOnClickListener(this);
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);

        listview = (ListView) findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click position that is no longer inside list, for example after
                // a refresh has shrunk it.
                if (list == null || list.size() <= position) return;
                HashMap map = list.get(position);

                // analysisData stores contentId with optString, which yields an empty string for a
                // missing key, so this check passes for every parsed row.
                if (map.get("contentId") != null) {
                    String contentId = map.get("contentId").toString();
                    Intent intent = new Intent(DiscoveryNotiCommentListActivity.this, DiscoveryDynamicInfoActivity.class);
                    intent.putExtra("id", contentId);
                    startActivity(intent);
                }

            }
        };

        listview.setOnItemClickListener(itemListener);

        AdapterView.OnItemLongClickListener itemLongListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Returning true marks the long press as consumed, so onItemClick does not
                    // also fire for the same touch.
                    if (list == null || list.size() <= position) return true;
                    // The id was stored with its raw JSON type, hence toString. A row without an
                    // id makes get return null, and the resulting exception is caught below, so no
                    // dialog appears.
                    final String idDel = list.get(position).get("id").toString();

                    ArrayList<String> optionsList = new ArrayList<String>();
                    optionsList.add(res.getString(R.string.delete));
                    // The dialog offers a single option, delete, so the listener ignores the index
                    // it receives and always deletes this row.
                    ListViewAlertDialog.AlertListener deleteAlertListener = new ListViewAlertDialog.AlertListener() {
                        @Override
                        public void alert(int i) {
                            deleteComment(idDel);
                        }
                    };
                    ListViewAlertDialog alertDialog = new ListViewAlertDialog(DiscoveryNotiCommentListActivity.this, deleteAlertListener, res.getString(R.string.options), optionsList);
                    // Shows the dialog only while the activity is not finishing, so it is never
                    // attached to a window that is closing.
                    if (!isFinishing()) alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return true;
            }
        };

        listview.setOnItemLongClickListener(itemLongListener);

        try {
            listComment();
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the form with device id, model, app id, token, method name and the current page, and
     * posts it asynchronously. When msgToken is empty, nothing is sent and the refresh spinner is
     * not started.
     */
    private void listComment() {
        String requestId = HKapplication.application.getAppId();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        msgToken = GVariable.msgTokenMain;

        if (!TextUtils.isEmpty(msgToken)) {
            RequestBody formBody;

            formBody = new FormBody.Builder()
                    .add("deviceId", tm.getDeviceId())
                    .add("platType", "A")
                    .add("platDesc", Build.MODEL)
                    .add("requestId", requestId)
                    .add("msgToken", msgToken)
                    .add("platType", "Android")
                    .add("method", "listComment")
                    .add("page", String.valueOf(page))
                    .build();

            // Only a first-page load shows the pull-down spinner, because later pages use the
            // load-more indicator. The layout is measured first so the spinner can be displayed
            // even when this runs during onCreate, before layout has happened.
            if (1 == page) {
                swipeRefreshLayout.measure(0, 0);
                swipeRefreshLayout.setRefreshing(true);
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Urls.address).post(formBody).build();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp calls back on a worker thread, so all view and field updates are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Undoes the increment from onLoad. For example, if onLoad moved page
                            // from 2 to 3 and the request fails, page returns to 2, so the next
                            // pull-up asks for page 3 again.
                            if (page > 1) {
                                page--;// 下次上拉再取这一页
                            }
                            ToastUtil.getShortToast(DiscoveryNotiCommentListActivity.this, R.string.getno);
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                swipeRefreshLayout.setLoading(false);
                            } catch (Exception e) {

                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response httpResponse) throws IOException {
                    try {
                        // The body is read and parsed on the worker thread. If it is not valid
                        // JSON, the exception is caught below and the UI runnable is never posted.
                        final JSONObject response = new JSONObject(httpResponse.body().string());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Both indicators are stopped before the payload is inspected,
                                    // whichever branch follows.
                                    swipeRefreshLayout.setRefreshing(false);
                                    swipeRefreshLayout.setLoading(false);
                                } catch (Exception e) {

                                }

                                JSONObject result = response.optJSONObject("result");
                                String error = response.optString("error");
                                // Only an error text containing "500" is shown in no_lab. Any
                                // other non-empty error falls through to the result check.
                                if (!TextUtils.isEmpty(error) && error.contains("500")) { //报错信息
                                    LogUtil.i(TAG, "listComment/setRequestURI", error);
                                    no_lab.setVisibility(View.VISIBLE);
                                    no_lab.setText(error);
                                } else if (result != null) {
                                    JSONArray jsonArr = result.optJSONArray("comments");

                                    // A missing comments array leaves list untouched. On page 1 it
                                    // still reaches the empty-state branch below.
                                    if (jsonArr != null) {
                                        analysisData(jsonArr);
                                        if (1 == page) {
                                            no_lab.setVisibility(View.GONE);
                                        }
                                    }

                                    // The empty-state message is shown only for page 1. An empty
                                    // later page just means there is nothing more, and the rows
                                    // already loaded stay.
                                    if (1 == page && (jsonArr == null || jsonArr.length() == 0)) {
                                        no_lab.setVisibility(View.VISIBLE);
                                        no_lab.setText(res.getString(R.string.no_comments_yet));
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
     * Shows a loading dialog and posts method deleteComment with the row's id. On success it does
     * not remove the row locally; it reloads from page 1, so the list again matches the server.
     */
    private void deleteComment(String id) {
        final LoadingDialog dialog = new LoadingDialog(DiscoveryNotiCommentListActivity.this, res.getString(R.string.xlistview_header_hint_loading));
        if (!isFinishing()) dialog.show();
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
                .add("method", "deleteComment")
                .add("id", id)
                .build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the dialog is closed from the UI thread after the toast.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil.getShortToast(DiscoveryNotiCommentListActivity.this, R.string.getno);
                        if (dialog.isShowing()) dialog.cancel();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response httpResponse) throws IOException {
                try {
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The result object is not used here; only the error text decides
                            // between showing the error and reloading.
                            response.optJSONObject("result");
                            String error = response.optString("error");
                            if (!TextUtils.isEmpty(error) && error.contains("500")) { //报错信息
                                LogUtil.i(TAG, "deleteComment/setRequestURI", error);
                                no_lab.setVisibility(View.VISIBLE);
                                no_lab.setText(error);
                                return;
                            } else {
                                // Resets page to 1 and refetches, and analysisData then clears and
                                // refills list.
                                onRefresh();
                            }
                        }
                    });
                } catch (Exception e) {
                }
                // Reached whether or not the body parsed, so the loading dialog is also closed
                // when the response is not JSON.
                if (dialog.isShowing()) dialog.cancel();
            }
        });
    }

    /**
     * Converts each comment object into a flat map for the adapter. Page 1 clears list first;
     * other pages append. For example, page 1 with 10 comments leaves 10 rows, and page 2 with 10
     * more gives 20. Called from the UI runnable, so the adapter is notified on the UI thread.
     */
    private void analysisData(JSONArray jsonArray) { //解析数据
        int jsonArrayLen = jsonArray.length();
        if (page == 1 && list.size() > 0) list.clear();
        for (int i = 0; i < jsonArrayLen; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            JSONObject jsonObject = (JSONObject) jsonArray.opt(i);

            JSONArray contentPictures = jsonObject.optJSONArray("contentPictures");
            // Only the first picture's imgPath is kept as the row thumbnail. With no pictures, the
            // key is absent and the adapter skips loading an image.
            if (contentPictures != null && contentPictures.length() > 0) {
                map.put("imgPath", ((JSONObject) contentPictures.opt(0)).optString("imgPath"));
            }
            map.put("contentId", jsonObject.optString("contentId"));
            map.put("msgToken", jsonObject.optString("msgToken"));
            map.put("createDate", jsonObject.optString("createDate"));
            map.put("nickName", jsonObject.optString("nickName"));
            map.put("userId", jsonObject.optString("userId"));
            map.put("userImg", jsonObject.optString("userImg"));
            map.put("txt", jsonObject.optString("txt"));
            // Kept with opt rather than optString, so the value keeps its JSON type; the
            // long-press handler converts it with toString.
            map.put("id", jsonObject.opt("id"));
            map.put("createDate", jsonObject.optString("createDate"));
            map.put("width", jsonObject.optString("width"));
            map.put("height", jsonObject.optString("height"));

            list.add(map);
        }
        // Without this notify, the list view would keep showing the old row count after list has
        // changed.
        listAdapter.notifyDataSetChanged();
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        // Pull-to-refresh and a successful delete both restart from the first page, which makes
        // analysisData replace the list.
        page = 1;
        try {
            listComment();
        } catch (Exception e) {

        }

    }

    @Override
    public void onLoad() {
        // Incremented before the request. If the request fails, onFailure decrements it again.
        page++;
        try {
            listComment();
        } catch (Exception e) {

        }
    }

    /**
     * Adapter over the outer list field. Rows are recycled, with a ViewHolder cached in each row's
     * tag.
     */
    private class ListAdapter extends BaseAdapter {
        public int getCount() {
            return list.size();
        }

        public HashMap getItem(int position) {
            // Returns null past the end of list. getView then leaves the recycled row's views as
            // they were.
            if (list == null || list.size() <= position) return null;
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a new row and caches its child views only when there is no recycled view to
            // reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryNotiCommentListActivity.this).inflate(R.layout.item_discovery_noti_commentslist, parent, false);
                holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.comment_lab = (TextView) convertView.findViewById(R.id.comment_lab);
                holder.picture_image = (ImageView) convertView.findViewById(R.id.picture_image);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            final HashMap map = getItem(position);

            if (map != null) {

                // Values stored with optString are never null, only possibly empty, so for parsed
                // rows these null checks always pass.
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
                    // The avatar click listener is attached only inside the userImg branch. It
                    // opens the commenter's page, passing userId as "id".
                    if (map.get("msgToken") != null) {
                        map.get("msgToken").toString();

                        //查看用户动态
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(DiscoveryNotiCommentListActivity.this, DiscoveryPersonalActivity.class);
                                intent.putExtra("id", map.get("userId").toString());
                                startActivity(intent);
                            }
                        };

                        holder.head_icon.setOnClickListener(listener);
                    }
                }
                // The key exists only when the comment had at least one picture (see
                // analysisData).
                if (map.get("imgPath") != null) {
                    String imgPath = map.get("imgPath").toString();

                    Glide.with(getApplicationContext())
                            .load(imgPath)
                            .dontAnimate()
                            .centerCrop()
                            .error(R.mipmap.head_bg)
                            .placeholder(R.mipmap.head_bg)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.picture_image);
                }

                if (map.get("nickName") != null) {
                    String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }

                if (map.get("createDate") != null) {
                    String createDate = map.get("createDate").toString();
                    // Parses the server's full date-time and shows it without the year, as
                    // month/day and time. If parsing fails, date stays null and the time text is
                    // not changed.
                    SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = null;
                    try {
                        date = dfs.parse(createDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm:ss");
                    if (date != null) {
                        holder.time.setText(formatter.format(date));
                    }
                }
                if (map.get("txt") != null) {
                    String txt = map.get("txt").toString();
                    // Prefixes the comment text with the comment_on_you string resource.
                    holder.comment_lab.setText(res.getString(R.string.comment_on_you) + txt);
                }

            }

            return convertView;
        }

        /**
         * Holds the child views looked up once per inflated row, so getView does not call
         * findViewById again for a recycled row.
         */
        public class ViewHolder {
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView time;
            public TextView comment_lab;
            public ImageView picture_image;
        }
    }


}
