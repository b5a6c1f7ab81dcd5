/*
 * Shows a paged list of users fetched from the server and lets the viewer follow or unfollow each
 * one from its row. listFollower posts a "listFollower" form request with the current page, then
 * parses the reply on OkHttp's worker thread and hands the "appUserInfoResults" array to
 * analysisData on the main thread. analysisData fills the shared list that ListAdapter renders. A
 * successful first page is cached in ACache and shown again if a later first-page request fails.
 * Pull-to-refresh and a local broadcast both trigger a reload. Each row's button posts
 * addAttentionUser or removeAttentionUser and redraws the row at once, without waiting for the
 * reply.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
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

public class DiscoveryNotiFansListActivity extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
	private final String TAG = "DiscoveryNotiFansListActivity";
    private TextView no_lab;
    private ListView listview;
    /**
     * Set to GVariable.msgTokenMain before every request; listFollower may still send a different
     * token taken from the intent.
     */
    String msgToken;
    /**
     * One map per user with keys id, msgToken, nickName, userImg, isFollower, isAttention and
     * userSignature. ListAdapter reads it directly, and it is only changed on the main thread by
     * analysisData and by the row button handler.
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();
    private RefreshLayout swipeRefreshLayout;
    private ACache acache;
    /**
     * 1-based page sent as "page". While it is 1, listFollower shows the spinner, analysisData
     * replaces the list instead of appending, success writes the cache and failure reads it.
     */
    private int page = 1;
    private ListAdapter listAdapter;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        // The cache keeps the last first page under the key "listFollower" so it can be shown
        // offline.
        acache = com.zalvavex.powerplate.unit.ACache.get(this);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_fans_list);
        //推送代码
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        // initView also starts the first list request, so the views must already be inflated here.
        initView();

        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("DiscoveryNotiFansListActivity_UPDATE_ACTION");
		// Any broadcast with this action reloads the list; it must be unregistered in onDestroy.
		registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Override
   	public void onResume() {
   		super.onResume();
   		// Analytics sessions are opened here and closed in onPause; the two calls must stay
   		// paired.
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
        // Pairs with the registerReceiver in onCreate; without it the receiver outlives the
        // activity and keeps it alive.
        unregisterReceiver(myBroadcastReceiver);
    }
    private void initView() {
        no_lab = (TextView) findViewById(R.id.no_lab);
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);

        listview = (ListView) findViewById(R.id.listview);
        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);

         // Tints the pull-to-refresh spinner with the theme color; refreshes arrive in onRefresh.
         swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
         swipeRefreshLayout.setOnRefreshListener(this);
         listAdapter = new ListAdapter();
         listview.setAdapter(listAdapter);

         AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // Guards against a tap on a position the list no longer holds, e.g. just after a
                 // refresh cleared it.
                 if(list==null||list.size()<=position)return;
                 HashMap map = list.get(position);
                 if(map.get("id")!=null){
                	 LogUtil.i(TAG, "idid="+map.get("id").toString());
                	 String userid = map.get("id")!=null?map.get("id").toString():null;
                     Intent intent = new Intent(DiscoveryNotiFansListActivity.this,DiscoveryPersonalActivity.class);
                     // The opened profile screen receives the user's id as a string extra under
                     // "id".
                     intent.putExtra("id",userid);
                     startActivity(intent);
                 }
             }
         };
         listview.setOnItemClickListener(itemListener);

        listFollower();//获取列表数据
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                // The back button simply closes this screen.
                finish();
                break;
        }
    }

    /**
     * Asks the server to follow the user with this id; an empty or null id sends nothing. The row
     * is already redrawn by the click handler before this reply arrives.
     */
    private void addAttentionUser(String id){
        if(!TextUtils.isEmpty(id)){
            // The device id, phone model and app id go with every request, in the same fields as
            // listFollower.
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            msgToken = GVariable.msgTokenMain;
            String requestId = HKapplication.application.getAppId();
            RequestBody formBody = new FormBody.Builder()
                    .add("deviceId",tm.getDeviceId())
                    .add("platType","A")
                    .add("platDesc", Build.MODEL)
                    .add("requestId",requestId)
                    .add("msgToken", msgToken)
                    .add("platType", "Android")
                    .add("method","addAttentionUser")
                    .add("id", id)
                    .build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();

            // enqueue runs the call off the main thread and its callbacks arrive on a worker
            // thread, so the failure toast is posted back with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.getShortToast(DiscoveryNotiFansListActivity.this,R.string.getno);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response1) throws IOException {
                    try {
                        // The body is read and parsed here on the worker thread; any parse error
                        // is swallowed by the empty catch.
                        final JSONObject response = new JSONObject(response1.body().string());
                        final JSONObject result = response.optJSONObject("result");
                        String error = response.optString("error");//错误信息
                        if(!TextUtils.isEmpty(error) && error.contains("500")){
                            error.contains("500");
                        }

                    } catch (Exception e) {

                    }
                }
            });
        }
    }
    /**
     * Mirror of addAttentionUser with method "removeAttentionUser"; it unfollows the user with
     * this id.
     */
    private void removeAttentionUser(String id){
        if(!TextUtils.isEmpty(id)){
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String requestId = HKapplication.application.getAppId();
            msgToken = GVariable.msgTokenMain;
            RequestBody formBody = new FormBody.Builder()
                    .add("deviceId",tm.getDeviceId())
                    .add("platType","A")
                    .add("platDesc", Build.MODEL)
                    .add("requestId",requestId)
                    .add("msgToken", msgToken)
                    .add("platType", "Android")
                    .add("method","removeAttentionUser")
                    .add("id", id)
                    .build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Urls.address)
                    .post(formBody)
                    .build();
            // On network failure only a toast is shown; the row keeps the state the click handler
            // already set.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.getShortToast(DiscoveryNotiFansListActivity.this,R.string.getno);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response1) throws IOException {
                    try {
                        final JSONObject response = new JSONObject(response1.body().string());
                        final JSONObject result = response.optJSONObject("result");
                        String error = response.optString("error");//错误信息
                        if(!TextUtils.isEmpty(error) && error.contains("500")){
                            error.contains("500");
                        }

                    } catch (Exception e) {

                    }
                }
            });
        }
    }
    @Override
    public void onRefresh() {//下拉刷新
    	 page=1;
       listFollower();
    }
    /**
     * Builds and posts the list request for the current page and updates the list, the empty label
     * and the spinners from the reply.
     */
    private void listFollower(){
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        String requestId = HKapplication.application.getAppId();

        RequestBody formBody = null;
        // A non-empty "msgToken" extra is sent in place of the user's own token, so the list is
        // loaded for that token. Otherwise GVariable.msgTokenMain is sent.
        String toToken = getIntent().getStringExtra("msgToken");// 他人的token
        if(toToken==null|| TextUtils.isEmpty(toToken)){
            msgToken = GVariable.msgTokenMain;
            formBody = new FormBody.Builder()
                    .add("deviceId",tm.getDeviceId())
                    .add("platType","A")
                    .add("platDesc", Build.MODEL)
                    .add("msgToken", msgToken)
                    .add("requestId",requestId)
                    .add("platType", "Android")
                    .add("method","listFollower")//接口方法listFollower
                    .add("page",String.valueOf(page))
                    .build();
        }else{
            msgToken = GVariable.msgTokenMain;
            formBody = new FormBody.Builder()
                    .add("deviceId",tm.getDeviceId())
                    .add("platType","A")
                    .add("platDesc", Build.MODEL)
                    .add("msgToken", toToken)
                    .add("requestId",requestId)
                    .add("platType", "Android")
                    .add("method","listFollower")//接口方法listFollower
                    .add("page",String.valueOf(page))
                    .build();
        }

         if(1 ==page){
            // Measuring before setRefreshing(true) lets the spinner draw even on the first load
            // from onCreate, before the layout has been measured.
            swipeRefreshLayout.measure(0,0);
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

                // Runs on the main thread because it touches views and the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getShortToast(DiscoveryNotiFansListActivity.this,R.string.getno);
                        JSONArray jsonArr;
                        // The cache is used only for the first page; a failed later page just
                        // keeps the rows already shown.
                        if(1 ==page){//只在初始的操作下读取缓存
                            jsonArr = acache.getAsJSONArray("listFollower");
                            // An empty or missing cache leaves the list as it is.
                            if(jsonArr!=null && jsonArr.length()>0){
                                analysisData(jsonArr);
                            }
                        }

                        // Errors from stopping the spinner are ignored, so the failure path always
                        // finishes.
                        try{
                            swipeRefreshLayout.setRefreshing(false);
                        }catch(Exception e){
                        }

                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response1) throws IOException {
                try {
                    // The response body can be read only once, so it is parsed once here and the
                    // resulting object is captured by the UI runnable.
                    final JSONObject response = new JSONObject(response1.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Both the pull-down spinner and RefreshLayout's loading state are
                                // reset, whichever one started this request.
                                swipeRefreshLayout.setRefreshing(false);
                                swipeRefreshLayout.setLoading(false);
                            }catch(Exception e){
                            }

                            final JSONObject result = response.optJSONObject("result");
                            String error = response.optString("error");//错误信息
                            // A server error containing "500" is logged and its text replaces the
                            // list's empty label; the list is left untouched.
                            if(!TextUtils.isEmpty(error) && error.contains("500")){
                            	LogUtil.i(TAG, "listFollower/setRequestURI",error);
                                no_lab.setVisibility(View.VISIBLE);
                                no_lab.setText(error);
                            }else{
                                // A reply without "result" changes nothing but the spinners.
                                if(result!=null){
                                    JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
                                    LogUtil.i(TAG, "jsonArr=" + result.toString());
                                    analysisData(jsonArr);
                                    // Only the first page is cached, so the offline fallback
                                    // always starts from the top.
                                    if(page==1 && jsonArr != null){
                                        acache.put("listFollower",jsonArr);
                                    }
                                    // A missing or empty array shows the "no fans" text; otherwise
                                    // the label is hidden.
                                    if(jsonArr == null||jsonArr.length()==0){
                                        no_lab.setVisibility(View.VISIBLE);
                                        no_lab.setText(res.getString(R.string.no_fans));
                                    }else{
                                        no_lab.setVisibility(View.GONE);
                                    }
                                }

                            }
                        }
                    });


                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Turns a JSON array of users into list maps and refreshes the adapter. A null array counts as
     * length 0, so on page 1 it still clears the list. Example: on page 1 with 3 old rows and a
     * 2-item array, the list ends with 2 rows; on a later page it would end with 5.
     */
    private void analysisData(JSONArray jsonArr){
        int jsonArrLength = jsonArr == null ? 0 : jsonArr.length();
        if(page==1 &&list.size()>0){
            list.clear();//清除原来的长数据，加载新数据
        }
        for(int i = 0;i<jsonArrLength;i++){
            // Each element is assumed to be a JSON object; optString and optBoolean give "" and
            // false for missing fields.
            JSONObject jsonObject = (JSONObject)jsonArr.opt(i);
            HashMap<String,Object> map = new HashMap<String, Object>();
            map.put("id", jsonObject.optString("id"));
            map.put("msgToken", jsonObject.optString("msgToken"));
            map.put("nickName", jsonObject.optString("nickName"));
            map.put("userImg", jsonObject.optString("userImg"));//用户头像
            map.put("isFollower", jsonObject.optBoolean("isFollower"));//是否关注我
            map.put("isAttention", jsonObject.optBoolean("isAttention"));//是否关注该用户
            map.put("userSignature", jsonObject.optString("userSignature"));//健身宣言
            
            LogUtil.i(TAG, "id="+jsonObject.optString("id"));
            list.add(map);
           
        }
        // Must be called on the main thread, since the ListView reads list directly through the
        // adapter.
        listAdapter.notifyDataSetChanged();
    }
    /**
     * Renders list rows and holds each row's follow toggle.
     */
    private class ListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap getItem(int position) {
            HashMap map = null;
            if(list!=null && list.size()>position){
                map = list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; nothing here needs stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryNotiFansListActivity.this).inflate(R.layout.item_discovery_fans_list,parent,false);

                holder.head_icon = (RoundImageView)convertView.findViewById(R.id.head_icon);//头像
                holder.nickname = (TextView)convertView.findViewById(R.id.nickname);//昵称
                holder.personalized_signature = (TextView)convertView.findViewById(R.id.personalized_signature);//个性签名
                holder.concern_btn = (LinearLayout)convertView.findViewById(R.id.concern_btn);//关注
                holder.concern_icon = (TextView)convertView.findViewById(R.id.concern_icon);
                holder.concern_text = (TextView)convertView.findViewById(R.id.concern_text);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // Rows built by analysisData always hold non-null values, because optString and
            // optBoolean never return null, so each field below is rebound on every recycle.
            final HashMap map = getItem(position);
            if(map!=null){
                if(map.get("userImg")!=null){
                    String img = map.get("userImg").toString();
                    // Glide shows the default photo while loading and on error, and caches both
                    // the original and the resized image on disk.
                    Glide.with(getApplicationContext()).load(img)
                    .dontAnimate()
                     .centerCrop()
                     .error(R.mipmap.user_default_photo)
                    .placeholder(R.mipmap.user_default_photo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.head_icon);
                }
                if(map.get("nickName")!=null){
                    String nameStr = map.get("nickName").toString();
                    holder.nickname.setText(nameStr);
                }
                if(map.get("userSignature")!=null){
                    String signatureStr = map.get("userSignature").toString();
                    holder.personalized_signature.setText(signatureStr);
                }
                AliIconUtil.initIcon(DiscoveryNotiFansListActivity.this,holder.concern_icon);
                // isFollower drives the button state on every bind; the click handler writes it
                // back into the map so a recycled row redraws in the new state.
                if(map.get("isFollower")!=null){
                    boolean isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
                    if(isFollower){
                        setConnection(holder,true);
                        // Cast straight to Boolean, which relies on analysisData having stored the
                        // value with optBoolean.
                        boolean isAttention = (Boolean) map.get("isAttention");
                        if(isAttention){
                            holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                        }
                    }else{
                        setConnection(holder,false);
                    }
                }
                if(map.get("id")!=null){
                     final  String id = map.get("id").toString();
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The holder comes from the button's tag, set below, so the click acts
                            // on the row the button belongs to now.
                            ViewHolder holder = (ViewHolder) v.getTag();
                            // The state is read from the button's current text: "concern" means
                            // not yet followed, so this click follows; any other text unfollows.
                            if(holder.concern_text.getText().toString().equals(res.getString(R.string.concern))){
                                //添加关注
                                addAttentionUser(id);
                                setConnection(holder,true);
                                // Written back so the row shows the new state after it is scrolled
                                // away and rebound.
                                map.put("isFollower", true);
                                boolean isAttention = (Boolean) map.get("isAttention");
                                if(isAttention){
                                    holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                                }

                            }else{
                                //取消关注
                                removeAttentionUser(id);
                                setConnection(holder,false);
                                map.put("isFollower", false);
                            }
                        }
                    };
                    // Tagging the button with its holder is what lets the shared click listener
                    // find the row's views.
                    holder.concern_btn.setTag(holder);
                    holder.concern_btn.setOnClickListener(clickListener);
                }
            }
            return convertView;
        }

        /**
         * Switches a row's button between followed (true) and not followed (false): text, colors,
         * background and whether the icon is visible. In the followed state the icon view is
         * hidden.
         */
        private void  setConnection(ViewHolder holder,boolean isBool){
            if(isBool){
                holder.concern_text.setText(res.getString(R.string.concerned));
                holder.concern_icon.setText(res.getString(R.string.al_dui));
                holder.concern_text.setTextColor(res.getColor(R.color.white));
                holder.concern_icon.setTextColor(res.getColor(R.color.white));
                holder.concern_icon.setVisibility(View.GONE);
                AliIconUtil.initIcon(DiscoveryNotiFansListActivity.this,holder.concern_icon);
                holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
            }else{
                holder.concern_text.setText(res.getString(R.string.concern));
                holder.concern_icon.setText(res.getString(R.string.al_add));
                holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
                holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
                AliIconUtil.initIcon(DiscoveryNotiFansListActivity.this,holder.concern_icon);
                holder.concern_icon.setVisibility(View.VISIBLE);
                holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
            }


        }

        /**
         * Caches one row's child views so that binding needs no lookups.
         */
        public class ViewHolder{
            public RoundImageView head_icon;//头像
            public TextView nickname;//昵称
            public TextView personalized_signature;//个性签名
            public LinearLayout concern_btn;//关注
            public TextView concern_icon;
            public TextView concern_text;

        }
    }
    
    /**
     * Reloads the list for the current page whenever another screen sends the update broadcast.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checks the action again, although the filter registered in onCreate admits only this
			// one action.
			if (!TextUtils.isEmpty(action) && "DiscoveryNotiFansListActivity_UPDATE_ACTION".equals(action)) {
				listFollower();
			}
		}
	};
}
