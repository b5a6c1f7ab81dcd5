/*
 * Shows a paged exercise ranking for a chosen period (day, week, month or all-time). Each period
 * is drawn first from the ACache entry "Rank"+date and then from a POST to Urls.address with
 * method listRank. Switching period resets the page to 1, cancels any pending call, redraws from
 * the cache and requests again. Pull-to-refresh asks for page 1 and load-more asks for the next
 * page. analysisData parses every result on the UI thread: it replaces the list on page 1 and
 * appends on later pages, and only page-1 results are written back to the cache. Tapping a row
 * opens DiscoveryPersonalActivity with that row's user id.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.adapter.RankListAdapter;
import com.zalvavex.powerplate.bean.RankData;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 
 * 运动排行榜
 * 
 *
 */
public class RankingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, AdapterView.OnItemClickListener {
	private String TAG = RankingActivity.class.getSimpleName();

	private ListView rank_list;
	private TextView rank_myrank;
	private TextView rank_time;
	private TextView rank_value;
	private RadioButton rank_day;
	private RadioButton rank_week;
	private RadioButton rank_month;
	private RadioButton rank_sum;
	private RankListAdapter rankAdapter;
	private RefreshLayout refreshLayout;

	private ACache acache;

	/**
	 * Backing list shared with rankAdapter; after each change to it, notifyDataSetChanged is
	 * called so the ListView stays in step.
	 */
	private ArrayList<RankData> rankArrayList = new ArrayList<RankData>();
	/**
	 * Period sent as the "type" field and appended to the cache key; an empty string means
	 * all-time, which sends no type and uses the key "Rank".
	 */
	private String date = "day";
	/**
	 * One-based page number; onLoad raises it before requesting, and a failed request lowers it
	 * again.
	 */
	private int page = 1;
	/**
	 * Last enqueued request, kept so that switching period can cancel it.
	 */
	private Call call;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ranking);
		PushAgent.getInstance(RankingActivity.this).onAppStart();
		acache = ACache.get(this);
		refreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.btn_analysis_color));
		refreshLayout.setOnLoadListener(this);
		refreshLayout.setOnRefreshListener(this);
		rank_list = (ListView) findViewById(R.id.rank_list);
		RoundImageView rank_head = (RoundImageView) findViewById(R.id.rank_head);
		TextView rank_name = (TextView) findViewById(R.id.rank_name);
		rank_myrank = (TextView) findViewById(R.id.rank_myrank);
		rank_time = (TextView) findViewById(R.id.rank_time);
		TextView healthinfo_button_back = (TextView) findViewById(R.id.healthinfo_button_back);
		RadioGroup rank_radiogroup = (RadioGroup) findViewById(R.id.rank_radiogroup);
		rank_value = (TextView) findViewById(R.id.rank_value);
		rank_day = (RadioButton) findViewById(R.id.rank_day);
		rank_week = (RadioButton) findViewById(R.id.rank_week);
		rank_month = (RadioButton) findViewById(R.id.rank_month);
		rank_sum = (RadioButton) findViewById(R.id.rank_sum);
		View back_btn = findViewById(R.id.back_btn);

		// The listener must be set before performClick below, or checking the day button would not
		// reach onCheckedChanged.
		rank_radiogroup.setOnCheckedChangeListener(this);
		rankAdapter = new RankListAdapter(RankingActivity.this, rankArrayList);
		rank_list.setAdapter(rankAdapter);
		rank_list.setOnItemClickListener(this);
		// When the day button is not already checked, this runs onCheckedChanged, which clears the
		// list, sets date to "day" and starts loading.
		rank_day.performClick();

		String userImage = PreferenceUtil.getString(this, "USERIMAG", "");
		AliIconUtil.initIcon(RankingActivity.this, healthinfo_button_back);
		back_btn.setOnClickListener(this);

		if (!TextUtils.isEmpty(userImage)) {
			Glide.with(getApplicationContext()).load(userImage).dontAnimate().centerCrop()
					.error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo)
					.diskCacheStrategy(DiskCacheStrategy.ALL).into(rank_head);
		}
		String nickname = PreferenceUtil.getString(this, "NICKNAME", "");
		if (!TextUtils.isEmpty(nickname)) {
			rank_name.setText(nickname);
		}

		// Shows the cached day ranking at once; a null from an empty cache is ignored by
		// analysisData.
		JSONObject result = acache.getAsJSONObject("Rankday");
		analysisData(result);
		// Exceptions while building the request are swallowed, so the screen still opens with
		// whatever the cache gave.
		try {
			getData();
		} catch (Exception e) {
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(RankingActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(RankingActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Every button is reset to white, then the switch below turns only the checked one black.
		rank_day.setTextColor(Color.WHITE);
		rank_week.setTextColor(Color.WHITE);
		rank_month.setTextColor(Color.WHITE);
		rank_sum.setTextColor(Color.WHITE);
		// Page and list are reset before the new period loads, so rows from two periods are never
		// mixed.
		page = 1;
		if (rankArrayList.size() > 0) {
			rankArrayList.clear();
		}
		rankAdapter.notifyDataSetChanged();
		switch (checkedId) {
		case R.id.rank_day:
			rank_day.setTextColor(Color.BLACK);
			date = "day";
			break;
		case R.id.rank_week:
			rank_week.setTextColor(Color.BLACK);
			date = "week";
			break;
		case R.id.rank_month:
			rank_month.setTextColor(Color.BLACK);
			date = "month";
			break;
		case R.id.rank_sum:
			rank_sum.setTextColor(Color.BLACK);
			date = "";
			break;

		default:
			break;
		}
		// no request has been made yet when there is no token
		if (call != null) {
			// Cancelling keeps a late response for the old period from reaching the list of the
			// new one.
			call.cancel();
		}
		// Cache key example: "Rankweek" for the week button, or just "Rank" for all-time.
		JSONObject result = acache.getAsJSONObject("Rank" + date);
		analysisData(result);
		try {
			getData();
		} catch (Exception e) {
		}
		// Scrolls back to the top for the new period.
		rank_list.setSelection(0);

	}

	// 获取网络数据
	private void getData() {
		// The token is read from preferences into the shared GVariable only when it is empty; if
		// it is still empty, no request is sent.
		if (TextUtils.isEmpty(GVariable.msgToken)) {
			GVariable.msgToken = PreferenceUtil.getString(this, "KEY_TOKEN", "");
		}
		if (!TextUtils.isEmpty(GVariable.msgToken)) {
			String requestId = HKapplication.application.getAppId();
			TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			FormBody.Builder formBody = new FormBody.Builder();
			formBody.add("deviceId", tm.getDeviceId());
			formBody.add("platType", "A");
			formBody.add("platDesc", Build.MODEL);
			formBody.add("requestId", requestId);
			formBody.add("method", "listRank");
			formBody.add("page", String.valueOf(page));
			formBody.add("msgToken", GVariable.msgToken);
			if (!TextUtils.isEmpty(date)) {
				formBody.add("type", date);
			}
			// The spinner is shown only when page 1 is loading onto an empty list; if cached rows
			// are already visible, they stay without a spinner.
			if (page == 1 && rankArrayList.size() == 0) {
				refreshLayout.measure(0, 0);
				refreshLayout.setRefreshing(true);
			}
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(Urls.address).post(formBody.build()).build();
			call = client.newCall(request);
			call.enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// the next pull asks again for the page that failed
							if (page > 1) {
								page--;
							}
							if (RankingActivity.this != null) {
								ToastUtil.getShortToast(RankingActivity.this, R.string.getno);
							}
							try {
								refreshLayout.setRefreshing(false);
								refreshLayout.setLoading(false);
							} catch (Exception e) {
							}
						}
					});

				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					try {
						// The body is read here on OkHttp's background thread, and only the parsed
						// object is handed to the UI thread.
						final JSONObject jsonobject = new JSONObject(response.body().string());

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									refreshLayout.setRefreshing(false);
									refreshLayout.setLoading(false);
								} catch (Exception e) {
								}
								// A response without a "result" object changes nothing on screen.
								JSONObject result = jsonobject.optJSONObject("result");
								if (result != null) {
									String error = jsonobject.optString("error");
									// An error text containing "null" counts as no error; any
									// other non-empty error is shown as a toast and the data is
									// dropped.
									if (!TextUtils.isEmpty(error) && !error.contains("null") && RankingActivity.this != null) {
										ToastUtil.getShortToast(RankingActivity.this, error);
										return;
									} else {
										if (page == 1) {
											// Only page 1 is cached, so each period's cache holds
											// the head of its ranking, which the period switch
											// shows first.
											acache.put("Rank" + date, result);
										}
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

	}

	// 对数据进行解析
	private void analysisData(JSONObject result) {
		if (result != null) {
			JSONArray rankArray = result.optJSONArray("ranks");
			if (rankArray != null) {
				// An empty rank array shows the rankerror toast instead of changing the rows on
				// later pages.
				if (rankArray.length() == 0) {
					ToastUtil.getShortToast(RankingActivity.this, R.string.rankerror);
					// an empty first page: the rows shown (from the cache) are no longer in the ranking
					if (page == 1) {
						rankArrayList.clear();
						rankAdapter.notifyDataSetChanged();
					}
				} else {
					if (page == 1) {
						// Page 1 replaces the rows; later pages append to them.
						rankArrayList.clear();
					}
					for (int i = 0; i < rankArray.length(); i++) {
						RankData rankData = new RankData();
						JSONObject item = (JSONObject) rankArray.opt(i);
						rankData.setRank(item.optString("rank"));
						rankData.setCalorie(item.optString("calorie"));
						rankData.setTime(item.optString("time"));
						// Each item is expected to carry appUserInfoResult, and the result to
						// carry userRank.
						JSONObject userInfoResult = item.optJSONObject("appUserInfoResult");
						rankData.setNickName(userInfoResult.optString("nickName"));
						rankData.setUserImg(userInfoResult.optString("userImg"));
						rankData.setId(userInfoResult.optString("id"));
						rankArrayList.add(rankData);
					}
					JSONObject userRank = result.optJSONObject("userRank");
					rank_myrank.setText(userRank.optString("rank"));
					String time = userRank.optString("time");
					if (!TextUtils.isEmpty(time)) {
						// An empty time leaves the label as it was; otherwise the value is
						// formatted as two padded parts.
						rank_time.setText(setTimeFormat(time));
					}
					rank_value.setText(userRank.optString("calorie"));
					rankAdapter.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Splits the integer into t/60 and t%60, padding each to two digits; for example, 125 gives
	 * "02:05" and 754 gives "12:34". A first part above 99 keeps all its digits (6000 gives
	 * "100:00"), and a non-numeric string throws NumberFormatException.
	 */
	private String setTimeFormat(String time) {
		int t = Integer.parseInt(time);
		String text = "";
		if (t / 60 > 9) {
			text = String.valueOf(t / 60);
		} else {
			text = "0" + t / 60;
		}
		text += ":";
		if (t % 60 > 9) {
			text += String.valueOf(t % 60);
		} else {
			text += "0" + t % 60;
		}
		return text;
	}

	@Override
	public void onRefresh() {
		// The list is not cleared here; the old rows stay visible until the page-1 response
		// replaces them.
		page = 1;
		try {
			getData();
		} catch (Exception e) {
		}
	}

	@Override
	public void onLoad() {
		// The next page is requested; analysisData appends its rows because page is above 1.
		page++;
		try {
			getData();
		} catch (Exception e) {
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the end of the list are ignored.
		if (rankArrayList != null && rankArrayList.size() > position) {
			Intent intent = new Intent(RankingActivity.this, DiscoveryPersonalActivity.class);
			intent.putExtra("id", rankArrayList.get(position).getId());
			startActivity(intent);

		}
	}
}
