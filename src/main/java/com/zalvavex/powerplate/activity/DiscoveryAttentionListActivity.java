/*
 * Shows a list of users that someone follows, either for the signed-in user (isAdmin) or for
 * another user named by the "id" extra, and lets the viewer follow or unfollow each row. Loading
 * posts a form to Urls.address through OkHttp and takes the "appUserInfoResults" array from the
 * reply. The array is cached in ACache, parsed by analysisData into the shared list of HashMaps,
 * and drawn by ListAdapter. If a request fails, the last cached array is shown instead. A
 * swipe-down or this activity's own update broadcast reloads the list, and each follow button
 * sends addAttentionUser or removeAttentionUser in the background.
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
import android.widget.AbsListView;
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
 *
 * 关注页面
 * 
 */
public class DiscoveryAttentionListActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Log tag passed to LogUtil in the response handlers and the adapter.
	 */
	private final String TAG = DiscoveryAttentionListActivity.class.getSimpleName();
	private TextView no_lab;// 没数据提示文字
	private ImageView no_image;
	private ListView listview;// 数据列表
	private ListAdapter listAdapter;
	/**
	 * Rows shared by analysisData, which rebuilds it, and ListAdapter, which reads it; each map
	 * holds id, msgToken, nickName, userImg, userSignature, isFollower as the string "true" or
	 * "false", and isAttention as a Boolean. Writes happen only on the UI thread, in runOnUiThread
	 * blocks and click handlers.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();

	private Resources res;
	private ACache acache;
	private RefreshLayout swipeRefreshLayout;
	/**
	 * Token from the launching intent; it is sent only when isAdmin is true, and the other mode
	 * reads KEY_TOKENMAIN from preferences instead.
	 */
	String msgToken;
	/**
	 * Picks the mode for loading and for follow requests: own list with msgToken, or another
	 * user's list with the stored main token.
	 */
	boolean isAdmin;
	/**
	 * The user whose list is shown in the other-user mode; it is sent as "id" and also forms that
	 * mode's cache key.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// res and acache are set before initView because initView reads colors from res and starts
		// the first load, whose failure path reads acache.
		super.onCreate(savedInstanceState);
		res = getResources();
		this.acache = ACache.get(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_attition_list);
		initView();
		// 接受添加数据后更新界面
			IntentFilter intentFilter = new IntentFilter();
			// The action is the prefix plus the simple class name, giving
			// "com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryAttentionListActivity"; the receiver
			// compares against the same string, so any sender must build it exactly this way.
			intentFilter.addAction("com.zalvavex.powerplate.UPDATE_ACTION" + "."
					+ DiscoveryAttentionListActivity.class.getSimpleName());
			registerReceiver(broadcastReceiver, intentFilter);

		// umeng友盟数据统计
		PushAgent.getInstance(this).onAppStart();
	}

	/*
	 * [页面统计]
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Page statistics need onResume and onPause reported in pairs.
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
		// The receiver is a field set when the activity is built, so it is registered in onCreate
		// and removed here once.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can safely start a
	 * reload that touches views.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String mAction = intent.getAction();
				if (("com.zalvavex.powerplate.UPDATE_ACTION" + "." + DiscoveryAttentionListActivity.class
						.getSimpleName()).equals(mAction)) {
					// Reloads whichever list the current mode selects, the same as a swipe-down.
					onRefresh();
				}
		}
	};

	private void initView() {
		no_lab = (TextView) findViewById(R.id.no_lab);
		no_image = (ImageView) findViewById(R.id.no_image);
		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);
		// 下拉刷新
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		// Needs res, which onCreate sets before calling initView.
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
		swipeRefreshLayout.setOnRefreshListener(this);
		listview = (ListView) findViewById(R.id.listview);
		listAdapter = new ListAdapter();
		// The adapter is attached while list is still empty, so the list shows no rows until
		// analysisData fills it and calls notifyDataSetChanged.
		listview.setAdapter(listAdapter);

		// ListView滑动监听，优化ListView加载图片
		// Fling状态下暂停加载图片，其他状态下恢复加载
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Glide requests are paused only during a fling and resumed when the list goes
				// idle or the finger drags it, so fast scrolls do not start avatar loads for rows
				// that pass by.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				       LogUtil.i("ListView" , " 整个滚动事件结束，只触发一次          3");
					Glide.with(getApplicationContext()).resumeRequests();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					LogUtil.i("ListView" , "手指触屏拉动准备滚动，只触发一次     1");
					Glide.with(getApplicationContext()).resumeRequests();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					LogUtil.i("ListView" , "持续滚动开始，只触发一次               2");
					Glide.with(getApplicationContext()).pauseRequests();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a click position that is past the current rows, for example after
				// a reload shrank the list.
				if (list != null && list.size() > position) {
					HashMap map = list.get(position);

					// analysisData stores msgToken with optString, which gives "" rather than null
					// for a missing key, so this check passes for every parsed row and the row's
					// id opens DiscoveryPersonalActivity.
					if (map.get("msgToken") != null) {
						Intent intent = new Intent(DiscoveryAttentionListActivity.this, DiscoveryPersonalActivity.class);
						intent.putExtra("id", map.get("id").toString());
						DiscoveryAttentionListActivity.this.startActivity(intent);
					}
				}
			}
		};
		listview.setOnItemClickListener(itemListener);

		// The extras are read before the first load below, because both load methods depend on
		// msgToken, id and isAdmin.
		msgToken = getIntent().getStringExtra("msgToken");
		id = getIntent().getStringExtra("id");
		isAdmin = getIntent().getBooleanExtra("isAdmin", false);
		if (isAdmin) {
			listFollower();
		} else {
			listOtherFollower();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back button on the title bar closes the page.
		case R.id.left_btn://左退出
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 添加关注
	 * 
	 * @param userID
	 */
	private void addAttentionUser(String userID) {
		// Without a target id no request is sent.
		if (TextUtils.isEmpty(userID)) {
			return;
		}
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) DiscoveryAttentionListActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);
		RequestBody formBody;
		// In own-list mode the intent's msgToken is used; otherwise the stored main token is used,
		// and if that is empty the method returns without sending, while the caller has already
		// switched the button.
		if (isAdmin) {
			formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
					.add("platDesc", Build.MODEL).add("requestId", requestId).add("msgToken", msgToken)
					.add("platType", "Android").add("method", "addAttentionUser").add("id", userID).build();
		} else {
			String msgTokenMain = PreferenceUtil.getString(DiscoveryAttentionListActivity.this, "KEY_TOKENMAIN", "");
			if (TextUtils.isEmpty(msgTokenMain)) {
				return;
			}
			formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
					.add("platDesc", Build.MODEL).add("requestId", requestId).add("msgToken", msgTokenMain)
					.add("platType", "Android").add("method", "addAttentionUser").add("id", userID).build();
		}

		// A new client is built for each call; the request runs off the main thread through
		// enqueue.
		final OkHttpClient client = new OkHttpClient();
		Request httpRequest = new Request.Builder().url(Urls.address).post(formBody).build();
		client.newCall(httpRequest).enqueue(new Callback() {
			// OkHttp calls back on a background thread, so the toast is posted to the UI thread.
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.getShortToast(DiscoveryAttentionListActivity.this, R.string.getno);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				// A reply whose error contains "500" is only logged. Any other reply broadcasts
				// the AddDiscover_MineFragment update, which is a different action from this
				// activity's own, so this list is not reloaded. Parse errors are swallowed, and
				// the button keeps the state set in the click handler.
				try {
					final JSONObject response = new JSONObject(httpResponse.body().string());
					final JSONObject result = response.optJSONObject("result");
					final String error = response.optString("error");
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
					} else {
						Intent intent = new Intent("com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment");
						sendBroadcast(intent);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 删除关注
	 *
	 * @param userID
	 */
	private void removeAttentionUser(String userID) {
		// Mirrors addAttentionUser with the same token choice and broadcast, and sends method
		// "removeAttentionUser".
		if (TextUtils.isEmpty(userID)) {
			return;
		}
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) DiscoveryAttentionListActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);
		RequestBody formBody;
		if (isAdmin) {
			formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
					.add("platDesc", Build.MODEL).add("requestId", requestId).add("msgToken", msgToken)
					.add("platType", "Android").add("method", "removeAttentionUser").add("id", userID).build();
		} else {
			String msgTokenMain = PreferenceUtil.getString(DiscoveryAttentionListActivity.this, "KEY_TOKENMAIN", "");
			if (TextUtils.isEmpty(msgTokenMain)) {
				return;
			}
			formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
					.add("platDesc", Build.MODEL).add("requestId", requestId).add("msgToken", msgTokenMain)
					.add("platType", "Android").add("method", "removeAttentionUser").add("id", userID).build();
		}

		final OkHttpClient client = new OkHttpClient();
		Request httpRequest = new Request.Builder().url(Urls.address).post(formBody).build();
		client.newCall(httpRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.getShortToast(DiscoveryAttentionListActivity.this, R.string.getno);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				try {
					final JSONObject response = new JSONObject(httpResponse.body().string());
					final JSONObject result = response.optJSONObject("result");
					final String error = response.optString("error");
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
					} else {
						Intent intent = new Intent("com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment");
						sendBroadcast(intent);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Called by the swipe layout and by the broadcast receiver; it picks the loader by mode.
		if (isAdmin) {
			listFollower();
		} else {
			listOtherFollower();
		}
	}

	/**
	 * 获取关注列表
	 */
	private void listFollower() {
		// Requests the signed-in user's list with method "listAttentionUser" and the intent's
		// msgToken, without an id.
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) DiscoveryAttentionListActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);
		RequestBody formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL).add("requestId", requestId).add("msgToken", msgToken)
				.add("platType", "Android").add("method", "listAttentionUser").build();

		// The layout is measured first so that the spinner can show even when this runs from
		// onCreate, before the first layout pass.
		swipeRefreshLayout.measure(0, 0);
		this.swipeRefreshLayout.setRefreshing(true);
		final OkHttpClient client = new OkHttpClient();
		Request httpRequest = new Request.Builder().url(Urls.address).post(formBody).build();
		client.newCall(httpRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.getShortToast(DiscoveryAttentionListActivity.this, R.string.getno);
						// On network failure the array cached under "listAttentionUser" is shown
						// again; if there is no cache or it is empty, the current rows stay as
						// they are.
						JSONArray jsonArr = acache.getAsJSONArray("listAttentionUser");
						if (jsonArr != null && jsonArr.length() > 0) {
							analysisData(jsonArr);
						}
						// The spinner is stopped on both the failure path and the success path;
						// setLoading belongs to RefreshLayout, and exceptions from these calls are
						// ignored.
						try {
							swipeRefreshLayout.setRefreshing(false);
							swipeRefreshLayout.setLoading(false);
						} catch (Exception ignored) {
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				try {
					// The body is read and parsed on the callback thread, and all view changes are
					// posted to the UI thread.
					final JSONObject response = new JSONObject(httpResponse.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								swipeRefreshLayout.setRefreshing(false);
								swipeRefreshLayout.setLoading(false);
							} catch (Exception ignored) {}
							final JSONObject result = response.optJSONObject("result");
							final String error = response.optString("error");
							// A "500" error shows its text in the empty-state label and leaves the
							// current rows unchanged.
							if (!TextUtils.isEmpty(error) && error.contains("500")) {
								LogUtil.i(TAG, "listFollower/setRequestURI", error);
								no_lab.setVisibility(View.VISIBLE);
								no_image.setVisibility(View.VISIBLE);
								no_lab.setText(error);
							} else if (result != null) {
								JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
								// The array is cached before it is parsed, so the next failed load
								// shows this latest reply.
								acache.put("listAttentionUser", jsonArr);
								analysisData(jsonArr);
								// An empty or missing array shows the no_attention message and
								// hides the list; otherwise the list is shown and the empty state
								// is hidden.
								if (jsonArr == null || jsonArr.length() == 0) {
									no_lab.setVisibility(View.VISIBLE);
									no_image.setVisibility(View.VISIBLE);
									no_lab.setText(res.getString(R.string.no_attention));
									listview.setVisibility(View.GONE);
								} else {
									no_lab.setVisibility(View.GONE);
									no_image.setVisibility(View.GONE);
									listview.setVisibility(View.VISIBLE);
								}
							}
						}
					});
				} catch (Exception ignored) {
				}
			}
		});
	}

	/**
	 * 获取别人关注列表
	 */
	private void listOtherFollower() {
		// Requests another user's list with method "listOtherAttentionUser" plus id. An empty
		// stored main token returns early, before the spinner starts.
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) DiscoveryAttentionListActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String msgTokenMain = PreferenceUtil.getString(DiscoveryAttentionListActivity.this, "KEY_TOKENMAIN", "");
		if (TextUtils.isEmpty(msgTokenMain)) {
			return;
		}
		RequestBody formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL).add("requestId", requestId).add("msgToken", msgTokenMain)
				.add("platType", "Android").add("method", "listOtherAttentionUser").add("id", id).build();

		swipeRefreshLayout.measure(0, 0);
		this.swipeRefreshLayout.setRefreshing(true);
		final OkHttpClient client = new OkHttpClient();
		Request httpRequest = new Request.Builder().url(Urls.address).post(formBody).build();
		client.newCall(httpRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.getShortToast(DiscoveryAttentionListActivity.this, R.string.getno);
						// The cache key includes the user id, so an id of "42" reads
						// "listOtherAttentionUser42" and each user's list is cached on its own.
						JSONArray jsonArr = acache.getAsJSONArray("listOtherAttentionUser" + id);
						if (jsonArr != null && jsonArr.length() > 0) {
							analysisData(jsonArr);
						}
						try {
							swipeRefreshLayout.setRefreshing(false);
							swipeRefreshLayout.setLoading(false);
						} catch (Exception ignored) {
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
							try {
								swipeRefreshLayout.setRefreshing(false);
								swipeRefreshLayout.setLoading(false);
							} catch (Exception ignored) {}
							final JSONObject result = response.optJSONObject("result");
							final String error = response.optString("error");
							if (!TextUtils.isEmpty(error) && error.contains("500")) {
								// Uses the same log label as listFollower, so log lines from the
								// two loaders look alike.
								LogUtil.i(TAG, "listFollower/setRequestURI", error);
								no_lab.setVisibility(View.VISIBLE);
								no_image.setVisibility(View.VISIBLE);
								no_lab.setText(error);
							} else if (result != null) {
								JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
								// Written under the same per-id key that the failure path reads.
								acache.put("listOtherAttentionUser" + id, jsonArr);
								analysisData(jsonArr);
								if (jsonArr == null || jsonArr.length() == 0) {
									no_lab.setVisibility(View.VISIBLE);
									no_image.setVisibility(View.VISIBLE);
									no_lab.setText(res.getString(R.string.no_attention));
									listview.setVisibility(View.GONE);
								} else {
									no_lab.setVisibility(View.GONE);
									no_image.setVisibility(View.GONE);
									listview.setVisibility(View.VISIBLE);
								}
							}
						}
					});
				} catch (Exception ignored) {
				}
			}
		});
	}

	private void analysisData(JSONArray jsonArr) {
		// Replaces the list rather than adding to it: old rows are cleared, each array element is
		// turned into a map, and the adapter is notified once at the end.
		int jsonArrLength = jsonArr.length();
		if (list.size() > 0) {
			list.clear();
		}
		for (int i = 0; i < jsonArrLength; i++) {
			JSONObject jsonOBJ = (JSONObject) jsonArr.opt(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", jsonOBJ.optString("id"));
			map.put("msgToken", jsonOBJ.optString("msgToken"));
			map.put("nickName", jsonOBJ.optString("nickName"));
			map.put("userImg", jsonOBJ.optString("userImg"));
			// Kept as a string; getView parses it with Boolean.parseBoolean, so a missing value
			// ("") counts as not followed.
			map.put("isFollower", jsonOBJ.optString("isFollower"));
			// Stored as a Boolean, with false when the key is missing, because the click handler
			// casts it straight to Boolean.
			map.put("isAttention", jsonOBJ.optBoolean("isAttention"));
			map.put("userSignature", jsonOBJ.optString("userSignature"));
			list.add(map);
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the activity's list directly, so each change to it must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			// Returns null for a position past the end, and getView then leaves the row as it was
			// bound before.
			HashMap map = null;
			if (list != null && list.size() > position) {
				map = list.get(position);
			}
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the view tag, so inflation and findViewById
			// run only for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(DiscoveryAttentionListActivity.this);
				convertView = inflater.inflate(R.layout.item_discovery_fans_list, parent, false);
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
				// The values come from optString, so they are never null for parsed rows; Glide
				// shows the default photo while loading and when the load fails.
				if (map.get("userImg") != null) {
					String userImg = map.get("userImg").toString();
					Glide.with(getApplicationContext()).load(userImg).dontAnimate().centerCrop()
							.error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo)
							.diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.head_icon);
				}
				if (map.get("nickName") != null) {
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}
				if (map.get("userSignature") != null) {
					String userSignature = map.get("userSignature").toString();
					holder.personalized_signature.setText(userSignature);
				}
				AliIconUtil.initIcon(DiscoveryAttentionListActivity.this, holder.concern_icon);
				// "true" in any letter case marks the row as followed; any other value, ""
				// included, shows the follow style.
				if (map.get("isFollower") != null) {
					boolean isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
					LogUtil.i(TAG, "isFollower=" + isFollower);
					if (isFollower) {
						setConnection(holder, true);
					} else {
						setConnection(holder, false);
					}
				}
				if (map.get("id") != null) {
					// The id and map are captured for this binding. Because row views are reused,
					// a new listener replaces the old one each time getView runs.
					final String id = map.get("id").toString();
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							ViewHolder holder = (ViewHolder) v.getTag();
							// The current state is read from the shown button text, not from the
							// map. The button switches at once, before the server replies, and the
							// map is updated too, so a row bound again after scrolling keeps the
							// new state.
							if (holder.concern_text.getText().toString().equals(res.getString(R.string.concerned))) {
								removeAttentionUser(id);
								setConnection(holder, false);
								map.put("isFollower", "false");
							} else {
								addAttentionUser(id);
								setConnection(holder, true);
								map.put("isFollower", "true");
								// The cast needs the Boolean that analysisData stored under
								// isAttention.
								boolean isAttention = (Boolean) map.get("isAttention");
								if (isAttention) {
									holder.concern_icon.setText(res.getString(R.string.al_lianjie));
								}
							}
						}
					};
					// The holder is stored on the button so that onClick gets the holder of the
					// row that was tapped from its view.
					holder.concern_btn.setTag(holder);
					holder.concern_btn.setOnClickListener(listener);
				}
			}
			return convertView;
		}

		/**
		 * 设置关注按钮样式
		 */
		private void setConnection(final ViewHolder holder, boolean isBool) {
			// true gives the followed style: "concerned" text, white colors, the icon hidden and
			// the concerned background. false gives the follow style, with the add icon visible.
			// initIcon is called again after the icon text changes.
			if (isBool) {
				holder.concern_text.setText(res.getString(R.string.concerned));
				holder.concern_icon.setText(res.getString(R.string.al_dui));
				holder.concern_text.setTextColor(res.getColor(R.color.white));
				holder.concern_icon.setTextColor(res.getColor(R.color.white));
				AliIconUtil.initIcon(DiscoveryAttentionListActivity.this, holder.concern_icon);
				holder.concern_icon.setVisibility(View.GONE);
				holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
			} else {
				holder.concern_text.setText(res.getString(R.string.concern));
				holder.concern_icon.setText(res.getString(R.string.al_add));
				holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
				holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
				AliIconUtil.initIcon(DiscoveryAttentionListActivity.this, holder.concern_icon);
				holder.concern_icon.setVisibility(View.VISIBLE);
				holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
			}
		}

		/**
		 * Caches the child views of one row layout.
		 */
		public class ViewHolder {
			public RoundImageView head_icon; // 头像
			public TextView nickname; // 名字
			public TextView personalized_signature;// 个性签名
			public LinearLayout concern_btn; // 关注
			public TextView concern_icon; // 关注图标
			public TextView concern_text; // 关注文字
		}
	}
}
