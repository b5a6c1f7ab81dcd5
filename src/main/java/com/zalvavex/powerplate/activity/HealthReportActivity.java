/*
 * Shows the signed-in user's weight and health report. onCreate binds the views, loads the cached
 * avatar and nickname, then calls getData. getData sends one OkHttp GET for the "detailWeight"
 * method. Its callback hops to the UI thread and passes the "result" object to analysisData.
 * analysisData fills ReshView's indicator rows and feeds the last five weight/BMI records to the
 * trend chart. Pull-to-refresh runs getData again, and the right header button captures the whole
 * scroll view into Bimp.bmp for the publish screen. The view fields and resources must be set in
 * onCreate before getData, because the UI-thread callback writes to them.
 */
package com.zalvavex.powerplate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.HealthReportData;
import com.zalvavex.powerplate.bean.HealthReportItem;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.network.OkHttpUtil;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.Bimp;
import com.zalvavex.powerplate.unit.DataUtil;
import com.zalvavex.powerplate.unit.HLog;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.SurfaceControl;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.CircleView;
import com.zalvavex.powerplate.view.GraphChartView2;
import com.zalvavex.powerplate.view.LRCRelativeView;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.view.RoundImageView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class HealthReportActivity extends Activity implements
		android.view.View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Tag passed to HLog; it is taken from the runtime class, so a subclass would log under its
	 * own name.
	 */
	private String TAG = getClass().getSimpleName();
	/**
	 * Assigned in onCreate before getData runs; ReshView reads it for the gender comparison and
	 * for every row label.
	 */
	private Resources resources;
	private TextView healthreport_diff, healthreport_yw, healthreport_tw,
			healthreport_height, report_bottom_bmi, report_bottom_weight;
	/**
	 * healthreport_dowm shows the direction arrow for the lost-weight value; heaithreport_sex
	 * shows the boy or girl icon chosen from the gender string.
	 */
	private ImageView healthreport_dowm, heaithreport_sex;
	private GraphChartView2 chart_weight_trend;
	private CircleView weight_Progress_Bar;
	/**
	 * Integer progress bars; ReshView casts each float value down (or scales the waist-hip ratio
	 * by 100) before setting it.
	 */
	private ProgressBar report_bmibar, report_tzlbr, report_ytbbr,
			report_bmrbr;
	/**
	 * One row per indicator (BMI, fat rate, waist-hip ratio, metabolism). Each gets a label, its
	 * measured width and a fraction in [0, 1] from ReshView.
	 */
	private LRCRelativeView eraseone, erasetwo, erasethree, erasefour;
	private ScrollView main_scrollview;
	/**
	 * Its refresh gesture calls onRefresh; getData shows its spinner while a request is in flight,
	 * and both callback paths hide it.
	 */
	private RefreshLayout swipeRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_healthreport);
		PushAgent.getInstance(this).onAppStart();
		Resources res = getResources();
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(res
				.getColor(R.color.themeColor));

		weight_Progress_Bar = (CircleView) findViewById(R.id.weight_Progress_Bar);
		// Start the circle at zero so nothing stale shows until the first response reaches
		// ReshView.
		weight_Progress_Bar.setProgress(0.0F);
		weight_Progress_Bar.setBMI("BMI 0");
		chart_weight_trend = (GraphChartView2) findViewById(R.id.chart_weight_trend);
		TextView chat_back = (TextView) findViewById(R.id.chat_back);
		View head_view_btnleft = findViewById(R.id.head_view_btnleft);
		View head_view_btnright = findViewById(R.id.head_view_btnright);
		View report_ex = findViewById(R.id.report_ex);
		View report_tx = findViewById(R.id.report_tx);
		healthreport_dowm = (ImageView) findViewById(R.id.healthreport_dowm);
			// These two views are drawn with a software layer instead of a hardware-accelerated
			// one.
			report_ex.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			report_tx.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		main_scrollview = (ScrollView) findViewById(R.id.main_scrollview);
		AliIconUtil.initIcon(this, chat_back);
		head_view_btnleft.setOnClickListener(this);
		head_view_btnright.setOnClickListener(this);
		// initView must run before getData, because the response callback writes into the views it
		// binds.
		initView();
		resources = getResources();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// First load; later loads come only from onRefresh.
		getData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls in onResume and onPause are kept as a pair so page time is
		// measured.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * Binds the remaining report views and shows the avatar URL and nickname cached in preferences
	 * under "USERIMAG" and "NICKNAME". An empty cached value gives an empty string rather than
	 * null.
	 */
	private void initView() {
		RoundImageView heaithreport_head_view = (RoundImageView) findViewById(R.id.heaithreport_head_view);
		TextView healthy_name = (TextView) findViewById(R.id.healthy_name);
		heaithreport_sex = (ImageView) findViewById(R.id.heaithreport_sex);
		eraseone = (LRCRelativeView) findViewById(R.id.eraseone);
		String image = PreferenceUtil.getString(this, "USERIMAG", "");
		String name = PreferenceUtil.getString(this, "NICKNAME", "");
		// Glide shows the default photo while loading and again when the URL is empty or fails.
		// Loading through the application context ties the request to the app's lifecycle instead
		// of this activity's.
		Glide.with(HealthReportActivity.this.getApplicationContext())
				.load(image).dontAnimate().centerCrop()
				.error(R.drawable.user_default_photo)
				.placeholder(R.drawable.user_default_photo)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(heaithreport_head_view);
		healthy_name.setText(name);
		healthreport_diff = (TextView) findViewById(R.id.healthreport_diff);
		healthreport_yw = (TextView) findViewById(R.id.healthreport_yw);
		healthreport_tw = (TextView) findViewById(R.id.healthreport_tw);
		healthreport_height = (TextView) findViewById(R.id.healthreport_height);
		report_bmibar = (ProgressBar) findViewById(R.id.report_bmibar);
		report_tzlbr = (ProgressBar) findViewById(R.id.report_tzlbr);
		report_ytbbr = (ProgressBar) findViewById(R.id.report_ytbbr);
		report_bmrbr = (ProgressBar) findViewById(R.id.report_bmrbr);
		erasetwo = (LRCRelativeView) findViewById(R.id.erasetwo);
		erasethree = (LRCRelativeView) findViewById(R.id.erasethree);
		erasefour = (LRCRelativeView) findViewById(R.id.erasefour);
		report_bottom_weight = (TextView) findViewById(R.id.report_bottom_weight);
		report_bottom_bmi = (TextView) findViewById(R.id.report_bottom_bmi);
	}

	private void getData() {
		try {
			// With no message token no request is sent and the spinner is never started; the user
			// only sees a login-invalid toast.
			if (TextUtils.isEmpty(GVariable.msgToken)) {
				HLog.showToast(this, R.string.login_invalid,
						Toast.LENGTH_LONG);
			} else {
				// Measuring with zero specs gives the layout a size, so setRefreshing(true) can
				// show the spinner even during onCreate, before the first layout pass.
				swipeRefreshLayout.measure(0, 0);
				swipeRefreshLayout.setRefreshing(true);
				String requestId = HKapplication.application.getAppId();
				String DeviceId = HKapplication.getIMEI(this);
				// A LinkedHashMap keeps insertion order, so the query string lists the parameters
				// in exactly this order.
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("requestId", requestId);
				params.put("msgToken", GVariable.msgToken);
				params.put("deviceId", DeviceId);
				params.put("method", "detailWeight");
				params.put("platType", "Android");
				params.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
				// Asks for the daily view, first page only; no later page is ever requested here.
				params.put("type", "day");
				params.put("page", "1");
				String requestUrl = OkHttpUtil.attachHttpGetParams(
						Urls.address, params);

				Request request = new Request.Builder().url(requestUrl).build();
				HLog.v(TAG, "detailWeight", "requestUrl=" + requestUrl);
				// OkHttp runs these callbacks on a background thread, which is why every view
				// change below is posted through runOnUiThread.
				Callback callback = new Callback() {

					@Override
					public void onFailure(final Request request, IOException e) {
						e.printStackTrace();
						HealthReportActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								HLog.showToast(HealthReportActivity.this,
										R.string.getinfo_failed_check_network,
										Toast.LENGTH_SHORT);
								if (swipeRefreshLayout != null) {
									try {
										swipeRefreshLayout
												.setRefreshing(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});

					}

					@Override
					public void onResponse(Response response) throws IOException {
						try {
							// The body is read and parsed on the background thread, and only the
							// parsed object is handed to the UI thread.
							final JSONObject jsonObject = new JSONObject(response.body()
									.string());
							HealthReportActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The spinner is stopped before any parsing of the payload, so
									// it goes away even if analysisData later throws.
									if (swipeRefreshLayout != null) {
										try {
											swipeRefreshLayout
													.setRefreshing(false);

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									JSONObject result = jsonObject
											.optJSONObject("result");
									String error = jsonObject.optString("error");
									// An "error" field containing "500" is only logged; the screen
									// keeps its previous values.
									if (!TextUtils.isEmpty(error)
											&& error.contains("500")) {
										HLog.i(TAG,
												"detailWeight/setRequestURI",
												error);
									} else {
										if (result != null) {
											try {
												// Any exception from a malformed payload stops the
												// update partway through; views already set keep
												// their new values and the rest keep their old ones.
												analysisData(result);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				OkHttpUtil.get(request, callback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies fields from the nested "detailWeight" and "appListWeightResult" objects into a
	 * HealthReportData as strings, then parses the numbers the views need. Missing keys become ""
	 * through optString, which fails in Float.parseFloat.
	 */
	private void analysisData(JSONObject result) {
		JSONObject detailWeight = result.optJSONObject("detailWeight");
		JSONObject appListWeightResult = result
				.optJSONObject("appListWeightResult");
		HealthReportData healthReportdata = new HealthReportData();
		healthReportdata.setTargetWeight(appListWeightResult
				.optString("targetWeight"));
		healthReportdata.setWeight(detailWeight.optString("currentWeight"));
		healthReportdata.setBmi(detailWeight.optString("bMI"));
		healthReportdata.setGender(detailWeight.optString("gender"));
		healthReportdata.setLostWeight(detailWeight.optString("lostWeight"));
		healthReportdata.setWaistline(appListWeightResult.optString("waistline"));
		healthReportdata.setHipline(appListWeightResult.optString("hipline"));
		healthReportdata.setHeight(appListWeightResult.optString("height"));
		healthReportdata.setHeight(appListWeightResult.optString("height"));
		healthReportdata.setFatRate(detailWeight.optString("fatRate"));
		healthReportdata.setwHR(detailWeight.optString("wHR"));
		healthReportdata.setMetabolism(detailWeight.optString("metabolism"));
		healthReportdata.setbMIComment(detailWeight.optString("bMIComment"));
		healthReportdata.setFatRateComment(detailWeight
				.optString("fatRateComment"));
		healthReportdata.setwHRComment(detailWeight.optString("wHRComment"));
		healthReportdata.setMetabolismComment(detailWeight
				.optString("metabolismComment"));
		float standardBmi = 0, standardMaxBmi = 0, standardMaxWeight = 0, standardMinBmi = 0, standardMinWeight = 0;
		ArrayList<HealthReportItem> weightArrayList = new ArrayList<HealthReportItem>();
		ArrayList<HealthReportItem> bmiArrayList = new ArrayList<HealthReportItem>();
		// The five reference values are parsed in one block, so the first one that fails leaves it
		// and every later one at 0. For example, if standardMaxBmi is missing, standardMaxWeight,
		// standardMinBmi and standardMinWeight also stay 0.
		try {
			standardBmi = Float.parseFloat(appListWeightResult.optString("standardBmi"));
			standardMaxBmi = Float.parseFloat(appListWeightResult.optString("standardMaxBmi"));
			standardMaxWeight = Float
					.parseFloat(appListWeightResult.optString("standardMaxWeight"));
			standardMinBmi = Float.parseFloat(appListWeightResult.optString("standardMinBmi"));
			standardMinWeight = Float
					.parseFloat(appListWeightResult.optString("standardMinWeight"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These three are parsed outside any local try. A missing or non-numeric value throws out
		// of analysisData into onResponse's catch, and neither ReshView nor the chart update runs.
		float standardWeight = Float.parseFloat(appListWeightResult.optString("standardWeight"));
		float targetBMI = Float.parseFloat(appListWeightResult.optString("targetBMI"));
		float targetWeight = Float.parseFloat(appListWeightResult.optString("targetWeight"));
		JSONArray listBMI = appListWeightResult.optJSONArray("listBMI");
		JSONArray listRecordWeight = appListWeightResult.optJSONArray("listRecordWeight");
		ReshView(healthReportdata, standardWeight, standardBmi);

		// Uses the longer of the two arrays. Past the end of the shorter one opt returns null, and
		// the resulting NullPointerException is caught per record.
		int listSzise = listBMI.length();
		if (listSzise < listRecordWeight.length()) {
			listSzise = listRecordWeight.length();
		}
		String maxWeightAxis = appListWeightResult.optString("maxWeightAxis");
		String minWeightAxis = appListWeightResult.optString("minWeightAxis");
		String maxBmiAxis = appListWeightResult.optString("maxBmiAxis");
		String minBmiAxis = appListWeightResult.optString("minBmiAxis");
		ArrayList<Float> weightList = new ArrayList<Float>();
		ArrayList<Float> bmiList = new ArrayList<Float>();
		ArrayList<String> dateList = new ArrayList<String>();
		float[] weightLine = new float[4];
		float mStandardWeight = 0, mStandardBmi = 0;
		// If rounding fails, the chart still gets 0 as its standard line values.
		try {
			mStandardWeight = DataUtil.getAccurateToFloatOne(standardWeight);
			mStandardBmi = DataUtil.getAccurateToFloatOne(standardBmi);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// All four axis bounds must parse. A bad BMI bound also skips the weight-line loop and
			// leaves weightLine as four zeros.
			float maxWeight = Float.parseFloat(maxWeightAxis);
			float minWeight = Float.parseFloat(minWeightAxis);
			float maxBmi = Float.parseFloat(maxBmiAxis);
			float minBmi = Float.parseFloat(minBmiAxis);
			// four evenly spaced weight axis lines from max down to min
			float diffWeightLineValue = (maxWeight - minWeight) / 3;
			for (int i = 0; i < 4; i++) {
				weightLine[i] = DataUtil
						.getAccurateToFloatOne(maxWeight - i * diffWeightLineValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (listSzise < 5) {

			// Fewer than five records: all of them are charted, in array order.
			for (int i = 0; i < listSzise; i++) {
				try {
					JSONObject jsonObj = (JSONObject) listBMI.opt(i);

					JSONObject jsonObj2 = (JSONObject) listRecordWeight.opt(i);
					String date = jsonObj.optString("date");
					// Drops the first five characters, so "yyyy-MM-dd" becomes "MM-dd". A shorter
					// string throws, and that record is skipped.
					date = date.substring(5, date.length());
					// All three values are parsed before any list is touched. A failure therefore
					// skips the record in weightList, bmiList and dateList together, and the three
					// stay the same length.
					float weght = Float.parseFloat(jsonObj2.optString("weight"));
					float bmi = Float.parseFloat(jsonObj.optString("bMI"));
					weightList.add(weght);
					bmiList.add(bmi);
					dateList.add(date);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// only the last five records are charted
			int startSize = listSzise - 5;
			for (int i = startSize; i < listSzise; i++) {
				try {
					JSONObject jsonObj = (JSONObject) listBMI.opt(i);
					JSONObject jsonObj2 = (JSONObject) listRecordWeight.opt(i);
					String date = jsonObj.optString("date");
					date = date.substring(5, date.length());
					float weght = Float.parseFloat(jsonObj2.optString("weight"));
					float bmi = Float.parseFloat(jsonObj.optString("bMI"));
					weightList.add(weght);
					bmiList.add(bmi);
					dateList.add(date);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (weightList != null && bmiList != null && dateList != null
				&& weightLine != null) {
			// Each series may be empty if every record failed to parse; the chart then gets only
			// the axis lines and standard values.
			chart_weight_trend.setData(weightList, bmiList, dateList,
					weightLine, mStandardWeight, mStandardBmi);
		}
	}

	/**
	 * Fills the header, the four indicator rows and the bottom reference text from the string
	 * fields. A parse failure in any field stops all later updates; for example, an empty fatRate
	 * leaves the fat, waist-hip, metabolism and bottom rows as they were.
	 */
	private void ReshView(HealthReportData healthReportData,
			float standardWeight, float standardBmi) {
		try {

			// Any gender string that does not contain the localized "man" text, including an empty
			// one, gets the girl icon.
			if (healthReportData.getGender().contains(
					resources.getString(R.string.man)))
			{
				heaithreport_sex.setImageResource(R.drawable.boy_icon);
			} else {
				heaithreport_sex.setImageResource(R.drawable.girl_icon);
			}

			weight_Progress_Bar.setProgress(Float.parseFloat(healthReportData
					.getWeight()));

			weight_Progress_Bar.setBMI("BMI " + healthReportData.getBmi());
			Float diffValue = Float.parseFloat(healthReportData.getLostWeight());
			// The sign only picks the arrow image; the text shows the magnitude, so -1.5 displays
			// as 1.5 with the ar_fd icon.
			if (diffValue >= 0) {
				healthreport_dowm.setImageResource(R.mipmap.ar_fx);
			} else {
				healthreport_dowm.setImageResource(R.mipmap.ar_fd);
			}
			healthreport_diff.setText(String.valueOf(Math.abs(diffValue)));
			healthreport_yw.setText(healthReportData.getWaistline());
			healthreport_tw.setText(healthReportData.getHipline());
			healthreport_height.setText(healthReportData.getHeight());

			float bmiPercent = Float.parseFloat(healthReportData.getBmi());

			report_bmibar.setProgress((int) (bmiPercent));
			// An UNSPECIFIED spec lets each row report its natural width, which is passed on to
			// setViewChange.
			int Mspecs = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);

			eraseone.measure(Mspecs, Mspecs);

			String resresult = String.valueOf(bmiPercent) + "("
					+ healthReportData.getbMIComment() + ")";
			eraseone.setViewChange(resresult, resources.getString(R.string.bmi),
					eraseone.getMeasuredWidth());

			// BMI is scaled against 40 and capped at 1; for example, 22.5 gives 0.5625 and 45
			// gives 1.
			eraseone.setPercent(bmiPercent / 40 > 1 ? 1
					: bmiPercent / 40);

			float tzlPercent = Float.parseFloat(healthReportData.getFatRate());

			report_tzlbr.setProgress((int) (tzlPercent));
			erasetwo.measure(Mspecs, Mspecs);

			String resresult2 = String.valueOf(tzlPercent) + "%("
					+ healthReportData.getFatRateComment() + ")";
			erasetwo.setViewChange(resresult2, resources.getString(R.string.tzl),
					erasetwo.getMeasuredWidth());
			// Fat rate is a percentage, so 25 becomes 0.25; values over 100 are capped at 1.
			erasetwo.setPercent(tzlPercent / 100 > 1 ? 1 : tzlPercent / 100);

			float ytbPercent = Float.parseFloat(healthReportData.getwHR());
			// The ratio is capped at 1 for the bar and the row fraction: 0.85 sets progress 85 and
			// fraction 0.85. The label below re-parses the raw value, so it shows an uncapped 1.2.
			ytbPercent = ytbPercent > 1 ? 1 : ytbPercent;
			report_ytbbr.setProgress((int) (ytbPercent * 100));
			erasethree.measure(Mspecs, Mspecs);
			String resresult3 = Float.parseFloat(healthReportData.getwHR()) + "("
					+ healthReportData.getwHRComment() + ")";
			erasethree.setViewChange(resresult3, resources.getString(R.string.ytb),
					erasethree.getMeasuredWidth());
			erasethree.setPercent(ytbPercent);

			float bmrPercent = Float.parseFloat(healthReportData.getMetabolism());

			report_bmrbr.setProgress((int) (bmrPercent));
			erasefour.measure(Mspecs, Mspecs);
			String resresult4 = bmrPercent + "Kcal("
					+ healthReportData.getMetabolismComment() + ")";
			erasefour.setViewChange(resresult4, resources.getString(R.string.bmr),
					erasefour.getMeasuredWidth());

			// Metabolism is scaled against 2000 kcal; 1500 gives 0.75, and anything at or above
			// 2000 gives 1.
			erasefour.setPercent(bmrPercent / 2000 > 1 ? 1 : bmrPercent / 2000);
			// The BMI reference is the fixed text "(22)"; the weight reference uses the
			// standardWeight passed in from analysisData.
			report_bottom_bmi.setText(resources
					.getString(R.string.report_bottom_three) + "(22)");
			report_bottom_weight.setText(resources
					.getString(R.string.report_bottom_four)
					+ "("
					+ String.valueOf(standardWeight) + ")");

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits on "-" and rejoins the second and third parts, so "yyyy-MM-dd" becomes "MM-dd". A
	 * string with fewer than two dashes throws ArrayIndexOutOfBoundsException.
	 */
	private String ClissfiyLable(String date) {
		String[] spdates = date.split("-");
		return spdates[1] + "-" + spdates[2];
	}

	/**
	 * Seeds with the first item and keeps the largest value. An empty or null list returns 0; the
	 * null case comes from the caught exception.
	 */
	private float CompareWeightMax(ArrayList<HealthReportItem> weightArrayList) {
		float maxValue = 0;
		try {
			for (int i = 0; i < weightArrayList.size(); i++) {
				if (i == 0) {
					maxValue = weightArrayList.get(i).getValue();
				}
				if (maxValue < weightArrayList.get(i).getValue()) {
					maxValue = weightArrayList.get(i).getValue();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maxValue;
	}

	/**
	 * Same scan as CompareWeightMax applied to BMI items: largest value, or 0 when the list is
	 * empty or null.
	 */
	private float CompareBmiMax(ArrayList<HealthReportItem> bmiArrayList) {
		float maxValue = 0;
		try {
			for (int i = 0; i < bmiArrayList.size(); i++) {
				if (i == 0) {
					maxValue = bmiArrayList.get(i).getValue();
				}
				if (maxValue < bmiArrayList.get(i).getValue()) {
					maxValue = bmiArrayList.get(i).getValue();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maxValue;
	}

	/**
	 * Seeds with the first item and keeps the smallest value, so all-positive data never falls
	 * back to the initial 0. An empty or null list still returns 0.
	 */
	private float CompareWeightMin(ArrayList<HealthReportItem> weightArrayList) {
		float minValue = 0;
		try {
			for (int i = 0; i < weightArrayList.size(); i++) {

				if (i == 0) {
					minValue = weightArrayList.get(i).getValue();
				}
				if (minValue > weightArrayList.get(i).getValue()) {
					minValue = weightArrayList.get(i).getValue();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return minValue;
	}

	/**
	 * Same scan as CompareWeightMin applied to BMI items: smallest value, or 0 when the list is
	 * empty or null.
	 */
	private float CompareBmiMin(ArrayList<HealthReportItem> bmiArrayList) {
		float minValue = 0;
		try {
			for (int i = 0; i < bmiArrayList.size(); i++) {

				if (i == 0) {
					minValue = bmiArrayList.get(i).getValue();
				}
				if (minValue > bmiArrayList.get(i).getValue()) {
					minValue = bmiArrayList.get(i).getValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return minValue;
	}

	/**
	 * Maps oldBmi linearly from the range [minPlt2, maxPlt2] onto the range
	 * [minPlt1, maxPlt1].
	 * 
	 * @param maxPlt2
	 * @param minPlt2
	 * @param oldBmi
	 * @param maxPlt1
	 * @param minPlt1
	 * @return the mapped value
	 */
	private float ComparebmiValue(float maxPlt2, float minPlt2, float oldBmi,
			float maxPlt1, float minPlt1) {
		// Example: mapping 30 from [20, 40] onto [0, 100] gives x = 0.5 and a result of 50. Equal
		// maxPlt2 and minPlt2 divide by zero, which in float gives Infinity or NaN rather than an
		// exception.
		float x = (oldBmi - minPlt2) / (maxPlt2 - minPlt2);
		return (maxPlt1 - minPlt1) * x + minPlt1;
	}

	@Override
	public void onClick(View v) {

		try {
			// Only the two header buttons are registered in onCreate; any other id falls through
			// to default.
			switch (v.getId()) {
			case R.id.head_view_btnleft:
				finish();
				break;
			case R.id.head_view_btnright:
				// Clearing first leaves this screenshot as the only bitmap in the shared list that
				// DiscoveryPublishActivity reads.
				Bimp.bmp.clear();
				Bitmap bmp = SurfaceControl
						.getBitmapByScrollView(main_scrollview);
				Bimp.bmp.add(bmp);
				Intent intent = new Intent(HealthReportActivity.this,
						DiscoveryPublishActivity.class);
				// The flag tells the publish screen it was opened from here with a prepared image.
				intent.putExtra("fromDiary", true);
				startActivity(intent);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// A pull repeats the same first-page request and replaces all displayed values with the
		// new response.
		getData();
	}

}
