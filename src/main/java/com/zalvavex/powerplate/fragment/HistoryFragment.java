/*
 * Shows the user's exercise history as a scrollable chart, a header for the selected entry and a
 * Y-axis label column, and switches between time and calorie views. Records come page by page from
 * a POST request with method listRecord. Responses are parsed on OkHttp's worker thread and
 * applied to the views on the UI thread, either replacing itemList or appending to it. Becoming
 * visible, picking a period button or returning from the calendar resets paging and reloads, while
 * the chart asks for further pages as it scrolls and reports which bar is selected. The Y-axis
 * labels are rebuilt from itemList whenever the data or the time/calorie mode changes, and
 * becoming visible also starts a separate unread-message check whose count is broadcast.
 */
package com.zalvavex.powerplate.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.CalendarActivity;
import com.zalvavex.powerplate.bean.HistoryItemData;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.MyChartsView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class HistoryFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private View view;
	private TextView history_time, history_date, history_co;//顶部数据
	private View leftTime, rightCaloric;
	private TextView fragment_history_minute, fragment_history_one, fragment_history_two, fragment_history_three, fragment_history_four, fragment_history_five, fragment_history_six;
	private MyChartsView mychart;
	private String TAG = "HistoryFragment";
	private Resources resources;
	private RadioButton chart_day_rb, chart_week_rb, chart_year_rb;
	private DisplayMetrics metrics;
	private ImageView history_image_left, history_image_right;
	/**
	 * Records shown in the chart. Fresh loads replace them and later pages are appended, and both
	 * the header and the Y-axis labels read from this list.
	 */
	private ArrayList<HistoryItemData> itemList = new ArrayList<>();
	/**
	 * One-based page number sent to the server. Scrolling the chart increments it and a failed
	 * request rolls it back.
	 */
	private int page = 1;
	private boolean outTime;
	/**
	 * Period type sent as "type", one of "day", "month" or "year"; the week button maps to
	 * "month". It starts as "day" to match the button checked in onCreateView.
	 */
	private String date = "day";
	private int index = 0;//0 is time, 1 is calorie
	private LinearLayout mychart_left;
	private View mychartView;
	/**
	 * Specific date returned by the calendar screen. It is sent as "date" only when non-empty and
	 * is cleared whenever the period changes.
	 */
	private String dateDetail;
	/**
	 * Position of the record shown in the header. It is kept across appended pages and reset to 0
	 * whenever the data set is replaced.
	 */
	private int indexSelected = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		index = 0;
		resources = getActivity().getResources();
		view = inflater.inflate(R.layout.fragment_menu_history, container, false);
		//日历详细记录选择
		View analysis_icon_btn = view.findViewById(R.id.analysis_icon_btn);
		//顶部数据
		history_time = (TextView) view.findViewById(R.id.history_time);
		history_date = (TextView) view.findViewById(R.id.history_date);
		history_co = (TextView) view.findViewById(R.id.history_co);

		//切换视图
		leftTime = view.findViewById(R.id.left);
		rightCaloric = view.findViewById(R.id.right);
		history_image_left = (ImageView) view.findViewById(R.id.history_image_left);
		history_image_right = (ImageView) view.findViewById(R.id.history_image_right);
		//表格选择
		RadioGroup chart_radiogroup = (RadioGroup) view.findViewById(R.id.chart_radiogroup);
		chart_day_rb = (RadioButton) view.findViewById(R.id.chart_day_rb);
		chart_week_rb = (RadioButton) view.findViewById(R.id.chart_week_rb);
		chart_year_rb = (RadioButton) view.findViewById(R.id.chart_year_rb);

		mychart = (MyChartsView) view.findViewById(R.id.mychart);
		//左侧数据
		fragment_history_minute = (TextView) view.findViewById(R.id.fragment_history_minute);
		fragment_history_one = (TextView) view.findViewById(R.id.fragment_history_one);
		fragment_history_two = (TextView) view.findViewById(R.id.fragment_history_two);
		fragment_history_three = (TextView) view.findViewById(R.id.fragment_history_three);
		fragment_history_four = (TextView) view.findViewById(R.id.fragment_history_four);
		fragment_history_five = (TextView) view.findViewById(R.id.fragment_history_five);
		fragment_history_six = (TextView) view.findViewById(R.id.fragment_history_six);
		mychart_left = (LinearLayout) view.findViewById(R.id.mychart_left);
		mychartView = view.findViewById(R.id.mychartView);


		// The screen width in pixels is used as the chart width at setup and on every reset.
		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The day button is checked before the listener is attached, so onCheckedChanged does not
		// run for this initial selection.
		chart_radiogroup.check(R.id.chart_day_rb);
		chart_radiogroup.setOnCheckedChangeListener(this);
		leftTime.setOnClickListener(this);
		analysis_icon_btn.setOnClickListener(this);
		rightCaloric.setOnClickListener(this);
		View mLayoutResult = mychart_left;
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		mLayoutResult.measure(w, h);
		float f = mychart_left.getMeasuredHeight();
		LogUtil.i(TAG, "h=" + h);
		// The real height is only known after layout, so the chart is set up in a one-shot
		// pre-draw listener. The listener removes itself first; then, if the label column has a
		// non-zero height, it sizes the chart to the screen width and that height so the bars line
		// up with the labels.
		ViewTreeObserver vto = mychart_left.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mychart_left.getViewTreeObserver().removeOnPreDrawListener(this);
				int height = mychart_left.getMeasuredHeight();
				if (height == 0) return true;
				mychart.initSources(metrics.widthPixels, height, new MyChartsView.ScrollNumber() {
					@Override
					public void setMoreData() {
						// Reaching the end of the chart requests the next page. Passing isClear
						// false appends the new records to itemList, and the loading dialog is
						// shown.
						page++;
						getLineData(false, true);
					}

					@Override
					public void getIndex(int index) {
						// Selecting a bar copies that record into the header; indices beyond the
						// loaded records are ignored.
						if (index < itemList.size()) {
							indexSelected = index;
							history_date.setText(itemList.get(index).getDate());
							history_time.setText(itemList.get(index).getTime());
							history_co.setText(itemList.get(index).getCalorie());
						}
					}
				});
				return true;
			}
		});

		// The chart background stays hidden until a response containing records arrives.
		mychartView.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HistoryFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HistoryFragment");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// index must change before initLeftView, so that the labels are rebuilt from
			// getMaxTime here and from getMaxCalorie in the right case.
			case R.id.left:
				index = 0;
				initLeftView();
				mychart.setTimeOrCalorie(true);
				history_image_left.setImageResource(R.mipmap.history_time);
				history_image_right.setImageResource(R.mipmap.history_co_un);
				mychartView.setBackgroundResource(R.color.history_left);
				break;
			case R.id.analysis_icon_btn://日历记录选择
				// The calendar screen returns its choice through onActivityResult as the "INDEX"
				// extra.
				Intent intent = new Intent(getActivity(), CalendarActivity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.right:
				index = 1;
				initLeftView();
				mychart.setTimeOrCalorie(false);
				history_image_left.setImageResource(R.mipmap.history_time_un);
				history_image_right.setImageResource(R.mipmap.history_co);
				mychartView.setBackgroundResource(R.color.history_right);
				break;
		}
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page becomes visible, the view resets to page 1 in time mode with the day
		// period. This uses mychart and metrics, so it relies on onCreateView having already run.
		if (isVisibleToUser) {
			page = 1;
			index = 0;
			mychart.setWidth(metrics.widthPixels);//reset width
			mychartView.setBackgroundResource(R.color.history_left);
			initLeftView();
			mychart.setTimeOrCalorie(true);//show time
			history_image_left.setImageResource(R.mipmap.history_time);
			history_image_right.setImageResource(R.mipmap.history_co_un);
			// performClick triggers onCheckedChanged only if another period was checked, and in
			// that case reshView also starts a load. The call below then loads page 1 without the
			// dialog and replaces itemList.
			chart_day_rb.performClick();
			getLineData(true, false);

			//检查留言新消息
			checkFeedbook();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned intent is treated as a calendar choice, whatever the request and result
		// codes. The chart is cleared, and page 1 for that date is loaded with the list replaced
		// and the dialog shown.
		if (data != null) {
			//日历选择
			mychart.clear();
			mychart.setWidth(metrics.widthPixels);
			dateDetail = data.getStringExtra("INDEX");
			indexSelected = 0;
			page = 1;
			getLineData(true, true);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each case skips the reload when its period is already active, so tapping the current
		// button again keeps the loaded data.
		switch (checkedId) {
			case R.id.chart_day_rb:
				if (!date.equals("day")) {
					mychart.clear();
					mychart.setWidth(metrics.widthPixels);
					indexSelected = 0;
					reshView("day", chart_day_rb);
				}
				break;
			case R.id.chart_week_rb:
				if (!date.equals("month")) {
					mychart.clear();
					mychart.setWidth(metrics.widthPixels);
					indexSelected = 0;
					reshView("month", chart_week_rb);
				}
				break;
			case R.id.chart_year_rb:
				if (!date.equals("year")) {
					mychart.clear();
					mychart.setWidth(metrics.widthPixels);
					indexSelected = 0;
					reshView("year", chart_year_rb);
				}
				break;
		}
	}

	private void reshView(String str, RadioButton resouce) {
		// Clears the list and paging state, drops any calendar date, and reloads with the dialog.
		// The button colors are updated only while the fragment is attached.
		itemList.clear();
		page = 1;
		date = str;
		dateDetail = "";
		getLineData(true, true);
		if (getActivity() != null) {
			chart_day_rb.setTextColor(getActivity().getResources().getColor(R.color.white));
			chart_week_rb.setTextColor(getActivity().getResources().getColor(R.color.white));
			chart_year_rb.setTextColor(getActivity().getResources().getColor(R.color.white));
			resouce.setTextColor(getActivity().getResources().getColor(R.color.themeBgColor));
		}

	}


	/**
	 * isClear makes arriving records replace itemList (fresh loads) instead of being appended
	 * (paging). isshow controls whether the loading dialog appears.
	 */
	private void getLineData(final boolean isClear, boolean isshow) {
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("deviceId", tm.getDeviceId());
		formBody.add("platType", "A");
		formBody.add("platDesc", android.os.Build.MODEL);
		formBody.add("requestId", requestId);
		formBody.add("method", "listRecord");

		// The token is taken from GVariable here, while checkFeedbook reads the stored KEY_TOKEN
		// preference.
		formBody.add("msgToken", GVariable.msgToken);
		formBody.add("page", String.valueOf(page));
		formBody.add("type", String.valueOf(date));
		if (!TextUtils.isEmpty(dateDetail))
			formBody.add("date", dateDetail);
		final LoadingDialog loading = new LoadingDialog(getActivity());
		// The dialog appears only when requested and while the activity is not finishing.
		if (!HistoryFragment.this.getActivity().isFinishing()) {
			if (isshow)
				loading.show();
		}
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(Urls.address)
				.post(formBody.build())
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response httpResponse)
					throws IOException {
				outTime = false;
				try {
					// This callback runs on OkHttp's worker thread, so parsing happens here and
					// every view update is posted to the UI thread. If the fragment has been
					// detached, nothing is posted.
					final JSONObject response = new JSONObject(httpResponse.body().string());
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loading.isShowing())
									loading.dismiss();
								LogUtil.i(TAG, response.toString());
								JSONObject result = response.optJSONObject("result");
								// A missing result object puts the rankerror string in the date
								// field. Otherwise an error text is shown as a toast unless it is
								// empty or contains "null", and only then are the records read.
								if (result == null) {
									history_date.setText(R.string.rankerror);
								} else {
									String error = response.optString("error");
									if (!TextUtils.isEmpty(error) && !error.contains("null") && getActivity() != null) {
										ToastUtil.getShortToast(getActivity(), error);
									} else {
										JSONArray array = result.optJSONArray("playRecords");
										if (array != null) {
											// An empty page 1 means the period has no records: the
											// labels fall back to a maximum of 50, the header
											// shows zeros, and the chart is emptied and hidden. An
											// empty later page changes nothing, so paging simply
											// stops growing.
											if (array.length() == 0) {
												if (page == 1) {
													initLeftView();
													history_date.setText(dateDetail);
													history_time.setText("0");
													history_co.setText("0");
													itemList.clear();
													mychart.setData(itemList, date);
													mychartView.setVisibility(View.GONE);
												}
											} else {
												if (isClear)
													itemList.clear();
												for (int i = 0; i < array.length(); i++) {
													JSONObject userBean = (JSONObject) array.opt(i);
													HistoryItemData databean = new HistoryItemData();
													//卡路里值过长时显示为999999
													if (userBean.optString("calorie").length() > 7) {
														databean.setCalorie("999999");
													} else {
														databean.setCalorie(userBean.optString("calorie"));
													}
													databean.setTime(userBean.optString("time"));
													databean.setDate(userBean.optString("date"));
													LogUtil.i(TAG, "history_date=" + userBean.optString("date"));
													itemList.add(databean);
												}
												// The header keeps showing indexSelected after an
												// append. setData is only called when that index
												// exists in the list.
												if (itemList.size() > indexSelected) {
													history_date.setText(itemList.get(indexSelected).getDate());//日期
													history_time.setText(itemList.get(indexSelected).getTime());
													history_co.setText(itemList.get(indexSelected).getCalorie());
													mychart.setData(itemList, date);
												}
												mychart.setVisibility(View.VISIBLE);
												mychart_left.setVisibility(View.VISIBLE);
												mychartView.setVisibility(View.VISIBLE);
												// The labels are rebuilt after the list changes so
												// that the axis maximum covers the new records.
												initLeftView();
											}
										}
									}
								}
							}
						});
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Rolling back the page number lets the next scroll request retry the
							// same page instead of skipping it.
							if (page > 1)
								page = page - 1;//a failed first page stays 1, the next page is 2
							if (loading.isShowing()) {
								loading.dismiss();
							}
						}
					});
			}
		});
	}

	private void initLeftView() {//Y-axis labels
		// Produces six labels from the top: the rounded maximum, then its fifths down to 0. With a
		// maximum of 150 they read 150, 120, 90, 60, 30, 0. Because the maximum is always a
		// multiple of 50, max / 5 divides exactly.
		int max;
		if (index == 0) {
			max = getMaxTime();
			fragment_history_minute.setText(resources.getString(R.string.minute));
		} else {
			max = getMaxCalorie();
			fragment_history_minute.setText(resources.getString(R.string.kcal));
		}

		fragment_history_one.setText(String.valueOf(max));
		fragment_history_two.setText(String.valueOf(max / 5 * 4));
		fragment_history_three.setText(String.valueOf(max / 5 * 3));
		fragment_history_four.setText(String.valueOf(max / 5 * 2));
		fragment_history_five.setText(String.valueOf(max / 5 * 1));
		fragment_history_six.setText(String.valueOf(max / 5 * 0));
	}

	/**
	 * Finds the largest calorie value in itemList and rounds it up to the next multiple of 50
	 * strictly above it: 0 gives 50, 120 gives 150, and 150 gives 200. Empty values are skipped,
	 * and every other value must parse as an int.
	 */
	private int getMaxCalorie() {
		int maxCalorie = 0;
		for (int i = 0; i < itemList.size(); i++) {
			String value = itemList.get(i).getCalorie();
			if (!TextUtils.isEmpty(value))
				if (maxCalorie < Integer.parseInt(value))
					maxCalorie = Integer.parseInt(value);
		}
		LogUtil.i(TAG, "maxCalorie=" + maxCalorie);
		for (int i = 1; i < 100000; i++) {
			if (maxCalorie < 50 * i)
				return 50 * i;
		}
		return 50;
	}

	/**
	 * Applies the same rounding to the time values, giving the maximum for the time-mode axis.
	 */
	private int getMaxTime() {
		int maxTime = 0;
		for (int i = 0; i < itemList.size(); i++) {
			String value = itemList.get(i).getTime();
			if (!TextUtils.isEmpty(value))
				if (maxTime < Integer.parseInt(value))
					maxTime = Integer.parseInt(value);
		}
		for (int i = 1; i < 100000; i++) {
			if (maxTime < 50 * i)
				return 50 * i;
		}
		return 50;
	}

	/**
	 * Asks the server for the unread guestbook count. When a number comes back, it is broadcast
	 * with action LOGINACTIVITY_UPDATE_POINT_ACTION under the "number" extra; request failures and
	 * parse errors produce nothing.
	 */
	private void checkFeedbook() {
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String platType = "A";
		String platDesc = android.os.Build.MODEL;

		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId)
				.add("platType", platType)
				.add("platDesc", platDesc)
				.add("deviceId", tm.getDeviceId())
				.add("method", "guestbookRemind")
				.add("msgToken", PreferenceUtil.getString(getActivity(), "KEY_TOKEN", ""))
				.build();
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(Urls.address)
				.post(formBody)
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response httpResponse)
					throws IOException {
				outTime = false;
				try {
					final JSONObject response = new JSONObject(httpResponse.body().string());
					JSONObject result = response.optJSONObject("result");
					if (result != null) {
						String guestBookNum = result.optString("guestBookNum");
						if (!TextUtils.isEmpty(guestBookNum)) {
							int num = Integer.parseInt(guestBookNum);

							Intent intent = new Intent("LOGINACTIVITY_UPDATE_POINT_ACTION");
							intent.putExtra("number", num);
							getActivity().sendBroadcast(intent);
						}
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
			}
		});
	}
}
