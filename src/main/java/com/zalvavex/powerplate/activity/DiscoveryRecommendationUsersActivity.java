/*
 * Shows a list of recommended users read from the local cache and lets the user follow or unfollow
 * each one. onCreate sets up the window and calls initView, which wires the adapter and row clicks
 * and then calls initData to fill the shared list of maps from the cached JSON array. The adapter
 * binds each map to a recycled row. The follow button's handler flips the map's isFollower flag,
 * redraws the button through setConnection and posts an addAttentionUser or removeAttentionUser
 * form request asynchronously. Network failures show a toast on the UI thread, and a reply is only
 * logged when its error text contains 500.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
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

public class DiscoveryRecommendationUsersActivity extends Activity implements View.OnClickListener {
	private final String TAG = "DiscoveryRecommendationUsersActivity";
	private ACache acache;
	private TextView no_lab;
	private Resources res;
	private ListView listview;
	private ListAdapter listAdapter;
	/**
	 * Shared by initData, the adapter and the row click listener; each map holds id, msgToken,
	 * nickName, userImg and userSignature as strings and isAttention and isFollower as Boolean
	 * values.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();
	boolean outTime;
	/**
	 * Overwritten from GVariable.msgTokenMain before each follow or unfollow request.
	 */
	String msgToken;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = this.getResources();
		acache = ACache.get(this);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_more_recommendation_users);
		PushAgent.getInstance(this).onAppStart();
		// initView ends by calling initData, so the cached list is already shown when onCreate
		// returns.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent can measure the time this screen is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		no_lab = (TextView) findViewById(R.id.no_lab);
		TextView left_btn = (TextView)findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		// Opens the personal page for the tapped user and passes the id as a string extra.
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a position outside the list. Because initData stores optString
				// results, msgToken is never null for cached rows, so every row in range
				// navigates.
				if(list != null && list.size() > position){
					HashMap map = list.get(position);
					if(map.get("msgToken") != null){
						Intent intent = new Intent(DiscoveryRecommendationUsersActivity.this,DiscoveryPersonalActivity.class);
						intent.putExtra("id", map.get("id").toString());
						startActivity(intent);
					}
				}
			}
		};
		listview.setOnItemClickListener(itemListener);
		initData();
	}
	
	private void initData(){
		// A missing or empty cache entry leaves the list empty and skips the adapter refresh.
		JSONArray recommendUsers = acache.getAsJSONArray("recommendUsers");
		if(recommendUsers != null && recommendUsers.length() > 0){
			int recommendUsersLen = recommendUsers.length();
			for (int i = 0; i < recommendUsersLen; i++) {
				HashMap map = new HashMap();
				// Each element is cast to JSONObject, so the cached array is expected to contain
				// only objects.
				JSONObject jsonObject = (JSONObject) recommendUsers.opt(i);
				// optString yields an empty string and optBoolean yields false for missing keys,
				// so no value in the map is null.
				map.put("id", jsonObject.optString("id"));
				map.put("msgToken", jsonObject.optString("msgToken"));
				map.put("isAttention", jsonObject.optBoolean("isAttention"));
				map.put("isFollower", jsonObject.optBoolean("isFollower"));
				map.put("nickName", jsonObject.optString("nickName"));
				map.put("userImg", jsonObject.optString("userImg"));
				map.put("userSignature", jsonObject.optString("userSignature"));
				list.add(map);
			}
			// Notifies once after the loop instead of once per row.
			listAdapter.notifyDataSetChanged();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		}
	}

	private class ListAdapter extends BaseAdapter {
		public int getCount() {
			// Returns the live list size, so the list must only be changed on the UI thread before
			// a notify.
			return list.size();
		}

		/**
		 * Returns null for a position past the end, and getView checks for that.
		 */
		public HashMap getItem(int position) {
			HashMap map = null;
			if(list != null && list.size() > position){
				map = list.get(position);
			}
			return map;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row's ViewHolder from its tag and rebinds every field, because a
		 * recycled row still shows the previous user.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DiscoveryRecommendationUsersActivity.this).inflate(R.layout.item_discovery_fans_list, parent, false);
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
			// Declared final so the button listener below can read it and update its isFollower
			// flag.
			final HashMap map = getItem(position);
			if(map != null){
				if(map.get("userImg") != null){
					String userImg = map.get("userImg").toString();
					// Loads the avatar with the application context and shows the default photo
					// while loading and on error.
					Glide.with(getApplicationContext()).load(userImg).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.head_icon);
				}
				if(map.get("nickName") != null){
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}
				if(map.get("userSignature") != null){
					String userSignature = map.get("userSignature").toString();
					holder.personalized_signature.setText(userSignature);
				}
				AliIconUtil.initIcon(DiscoveryRecommendationUsersActivity.this, holder.concern_icon);
				// Example: isFollower true and isAttention true gives the followed style with the
				// al_lianjie icon. isFollower false gives the follow style with the al_add icon,
				// whatever isAttention holds.
				if(map.get("isFollower") != null){
					boolean isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
					if(isFollower){
						setConnection(holder,true);
						// The cast works because initData always stores isAttention as a Boolean.
						boolean isAttention = (Boolean)map.get("isAttention");
						if(isAttention)holder.concern_icon.setText(res.getString(R.string.al_lianjie));
					}else{
						setConnection(holder,false);
					}
				}
				
				// A new listener is attached on every bind so that a recycled button acts on this
				// row's id and map.
				if(map.get("id") != null){
					final String id = map.get("id").toString();
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder holder = (ViewHolder)v.getTag();
							// The button's visible label is the state being read: if it shows the
							// concern string the click follows, otherwise it unfollows.
							// setConnection must therefore keep the label in step.
							if(holder.concern_text.getText().toString().equals(res.getString(R.string.concern))){
								addAttentionUser(id);
								// The map is changed at once, without waiting for the server, so a
								// row that scrolls away and back redraws in its new state.
								map.put("isFollower", true);
								setConnection(holder,true);
								boolean isAttention = (Boolean)map.get("isAttention");
								if(isAttention)holder.concern_icon.setText(res.getString(R.string.al_lianjie));
							}else{
								removeAttentionUser(id);
								map.put("isFollower", false);
								setConnection(holder,false);
							}
						}
					};
					// The holder is stored on the button so the listener can read it back from the
					// clicked view.
					holder.concern_btn.setTag(holder);
					holder.concern_btn.setOnClickListener(listener);
				}
			}
			return convertView;
		}

		public class ViewHolder {
			public RoundImageView head_icon;
			public TextView nickname;
			public TextView personalized_signature;
			public LinearLayout concern_btn;
			public TextView concern_icon;
			public TextView concern_text;
		}
		
		/**
		 * true draws the followed style (white text and icon, concerned background); false draws
		 * the follow style with the add icon.
		 */
		private void setConnection(ViewHolder holder,boolean isBool){
			if(isBool){
				holder.concern_text.setText(res.getString(R.string.concerned));
				holder.concern_icon.setText(res.getString(R.string.al_dui));
				holder.concern_text.setTextColor(res.getColor(R.color.white));
				holder.concern_icon.setTextColor(res.getColor(R.color.white));
				AliIconUtil.initIcon(DiscoveryRecommendationUsersActivity.this, holder.concern_icon);
				holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
			}else{
				holder.concern_text.setText(res.getString(R.string.concern));
				holder.concern_icon.setText(res.getString(R.string.al_add));
				holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
				holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
				AliIconUtil.initIcon(DiscoveryRecommendationUsersActivity.this, holder.concern_icon);
				holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
			}
		}
	}
	
	/**
	 * 添加关注
	 * @param 
	 * 	id 用户ID
	 */
	private void addAttentionUser(final String id){
		// An empty id sends no request at all.
		if(!TextUtils.isEmpty(id)){
			// getDeviceId needs the phone-state permission on Android.
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);// 取得相关系统服务
			final String requestId = HKapplication.application.getAppId();
			msgToken = GVariable.msgTokenMain;
        	// The form carries platType twice, first as "A" and then as "Android"; FormBody keeps
        	// both pairs in that order.
        	RequestBody formBody = new FormBody.Builder()
                .add("deviceId", tm.getDeviceId())
                .add("platType","A")
    			.add("platDesc", Build.MODEL)
                .add("requestId",requestId)
                .add("msgToken", msgToken)
                .add("platType", "Android")
                .add("method", "addAttentionUser")
                .add("id",id)
                .build();
        	OkHttpClient client = new OkHttpClient();
        	Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        	// enqueue runs the call on OkHttp's background thread, so UI work in the callbacks has
        	// to go through runOnUiThread.
        	client.newCall(request).enqueue(new Callback() {
        		@Override
        		public void onFailure(Call call, IOException e) {
        			runOnUiThread(new Runnable() {
        				@Override
        				public void run() {
        					// The toast reports the failure, but the button and the map keep the
        					// state the click already set.
        					ToastUtil.getShortToast(DiscoveryRecommendationUsersActivity.this, R.string.getno);
        				}
        			});
        		}
    			@Override
				public void onResponse(Call call, Response response) throws IOException {
        			outTime = false;
        			try{
        				// Any read or JSON parse error is caught and dropped without notice.
        				String getMsg = response.body().string();
        				JSONObject jsonObj = new JSONObject(getMsg);
    				    jsonObj.optJSONObject("result");
    					String error = jsonObj.optString("error");
    					// Only an error string that contains 500 is logged; other error strings
    					// are ignored.
    					if(!TextUtils.isEmpty(error) && error.contains("500")){
    						LogUtil.i(TAG,"addAttentionUser/setRequestURI",error);
    					}
        			}catch(Exception e){}
        		}
        	});
		}
	}
	
	/**
	 * 取消关注
	 * @param 
	 * 	id 用户ID
	 */
	private void removeAttentionUser(final String id){
		// Same request flow as addAttentionUser; only the method field and the log tag differ.
		if(!TextUtils.isEmpty(id)){
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);// 取得相关系统服务
			final String requestId = HKapplication.application.getAppId();
			msgToken = GVariable.msgTokenMain;
        	RequestBody formBody = new FormBody.Builder()
                .add("deviceId", tm.getDeviceId())
                .add("platType","A")
    			.add("platDesc", Build.MODEL)
                .add("requestId",requestId)
                .add("msgToken", msgToken)
                .add("platType", "Android")
                .add("method", "removeAttentionUser")
                .add("id",id)
                .build();
        	OkHttpClient client = new OkHttpClient();
        	Request request = new Request.Builder().url(Urls.address).post(formBody).build();
        	// Failures again only show a toast, and the unfollowed state already shown on the
        	// button stays as it is.
        	client.newCall(request).enqueue(new Callback() {
        		@Override
        		public void onFailure(Call call, IOException e) {
        			runOnUiThread(new Runnable() {
        				@Override
        				public void run() {
        					ToastUtil.getShortToast(DiscoveryRecommendationUsersActivity.this, R.string.getno);
        				}
        			});
        		}
    			@Override
				public void onResponse(Call call, Response response) throws IOException {
        			outTime = false;
        			try{
        				String getMsg = response.body().string();
        				JSONObject jsonObj = new JSONObject(getMsg);
    				    jsonObj.optJSONObject("result");
    					String error = jsonObj.optString("error");
    					// As in addAttentionUser, only an error string that contains 500 reaches
    					// the log.
    					if(!TextUtils.isEmpty(error) && error.contains("500")){
    						LogUtil.i(TAG,"removeAttentionUser/setRequestURI",error);
    					}
        			}catch(Exception e){}
        		}
        	});
		}
	}
	
}
