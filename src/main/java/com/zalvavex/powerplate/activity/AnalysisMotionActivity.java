/*
 * Shows a one-day exercise summary: the user's photo and nickname, today's workout minutes and
 * calories, a chart of per-record calories, and the time and calories of the highest record.
 * onCreate sets up the views through initView, sizes the chart, and calls getData. getData posts
 * the request, then rebuilds the healthReport list on the UI thread and fills the text views and
 * the chart from it. The header's right button opens a share panel, and its extra entry either
 * asks a tourist user to log in or passes a snapshot of the scroll view to the publish screen.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.HistoryItemData;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.Bimp;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.SurfaceControl;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.BlurView;
import com.zalvavex.powerplate.view.MyChartsMainView;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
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

/**
 * Also acts as the click listener for the two header buttons, which initView registers.
 */
public class AnalysisMotionActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws when the
		// title feature is requested after content exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.analysismotion);
		System.gc();
		PushAgent.getInstance(this).onAppStart();
		resources = getResources();
		initView();
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // This local finds the same view that initView has already stored in the field, and the
	    // pre-draw listener below captures the local.
	    MyChartsMainView analysis_hellowchat = (MyChartsMainView) findViewById(R.id.analysis_hellowchat);
	    //拿到对应的绑定视图需要测量的spec值
	    int w = View.MeasureSpec.makeMeasureSpec(0,
	            View.MeasureSpec.UNSPECIFIED);
	    int h = View.MeasureSpec.makeMeasureSpec(0,
	            View.MeasureSpec.UNSPECIFIED);
	    //测量图表视图
	    analysis_hellowchat.measure(w, h);
	    //得到图表视图的测量高度
	    final float f = analysis_hellowchat.getMeasuredHeight();
	    ViewTreeObserver vto = analysis_hellowchat.getViewTreeObserver();
	    // Once layout has run, this resizes the chart's sources to its real measured height,
	    // replacing the fixed 360 set a few lines below.
	    vto.addOnPreDrawListener(new OnPreDrawListener() {
	        @Override
	        public boolean onPreDraw() {
	        	// The listener removes itself first, so it runs on the first pre-draw only and not
	        	// on every frame.
	        	analysis_hellowchat.getViewTreeObserver().removeOnPreDrawListener(this);
	            int h = analysis_hellowchat.getMeasuredHeight();
	            // A zero height would give the chart an empty drawing area, so in that case the
	            // 360-pixel setup stays in place.
	            if (h != 0) {
					analysis_hellowchat.initSources(
					        metrics.widthPixels, h);
				}
	            return true;
	        }
	    });
	    // Gives the chart a screen-wide, 360-pixel area straight away, so it has sources before
	    // the first pre-draw.
	    analysis_hellowchat.initSources(metrics.widthPixels, 360);
	    // Shows today's date until a successful response replaces it with the date of the
	    // highest-calorie record.
	    analysis_time.setText(simpleDateFormat.format(System.currentTimeMillis()));
	    try {
			getData();
		} catch (Exception e) {
		}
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
	
	private ScrollView analysis_all;
	/**
	 * Binds the view fields, stretches the blurred background to the screen height, loads the
	 * stored avatar into both the round photo and the background, shows the nickname, and wires
	 * the header buttons.
	 */
	private void initView() {
		TextView chat_back = (TextView) findViewById(R.id.chat_back);
		View head_view_btnleft = findViewById(R.id.head_view_btnleft);
		View head_view_btnright = findViewById(R.id.head_view_btnright);
		analysis_image = (BlurView) findViewById(R.id.analysis_image);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		ViewTreeObserver vto = analysis_image.getViewTreeObserver();
		// Runs once, before the first draw. It sets the background's height to the full screen
		// height and its width to the width layout measured, so the blur fills the whole screen
		// behind the scrolling content.
		vto.addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				analysis_image.getViewTreeObserver().removeOnPreDrawListener(this);
				int height = metric.heightPixels;
				int width = analysis_image.getMeasuredWidth();
				ViewGroup.LayoutParams params = analysis_image
						.getLayoutParams();
				params.height = height;
				params.width = width;
				analysis_image.setLayoutParams(params);
				return true;
			}
		});
		RoundImageView fragment_my_photo = (RoundImageView) findViewById(R.id.fragment_my_photo);
		analysis_max_time = (TextView) findViewById(R.id.analysis_max_time);
		analysis_max_calorie = (TextView) findViewById(R.id.analysis_max_calorie);
		analysis_time = (TextView) findViewById(R.id.analysis_time);
		analysis_minute = (TextView) findViewById(R.id.analysis_minute);
		analysis_colarie = (TextView) findViewById(R.id.analysis_colarie);
		analysis_hellowchat = (MyChartsMainView) findViewById(R.id.analysis_hellowchat);
		analysis_all = (ScrollView) findViewById(R.id.analysis_all);
		TextView analysisname = (TextView) findViewById(R.id.analysisname);
		String image = PreferenceUtil.getString(this,
				"USERIMAG","");
		// When no photo URL is stored, nothing is loaded and the round image keeps whatever the
		// layout gives it.
		if (!TextUtils.isEmpty(image)) {
			// A custom target is used so that one loaded drawable goes to both the round photo and
			// the blur background, rather than to one view only.
			ViewTarget viewTarget = new ViewTarget<RoundImageView, GlideDrawable>(
					fragment_my_photo) {
				@Override
				public void onResourceReady(GlideDrawable resource,
						GlideAnimation<? super GlideDrawable> glideAnimation) {
					fragment_my_photo.setImageDrawable(resource.getCurrent());
					analysis_image.setImageDrawable(resource.getCurrent());
				}
			};
			Glide.with(this)
					.load(image).dontAnimate().centerCrop()
					.error(R.mipmap.user_default_photo)
					.placeholder(R.mipmap.user_default_photo)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(viewTarget);
		}
		
		String name = PreferenceUtil.getString(this,
				"NICKNAME", "");
		analysisname.setText(name);
		
		AliIconUtil.initIcon(this, chat_back);
		head_view_btnleft.setOnClickListener(this);
		head_view_btnright.setOnClickListener(this);
	}

	/**
	 * Holds one entry per play record from the last successful response. It is cleared only when a
	 * new non-empty record array arrives.
	 */
	private ArrayList<HistoryItemData> healthReport = new ArrayList<HistoryItemData>();
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Resources resources;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_view_btnleft:
			this.finish();
			break;
		case R.id.head_view_btnright:
			OnekeyShare oks = new OnekeyShare();
			Bitmap enableLogo = BitmapFactory.decodeResource(resources, R.mipmap.share_ic);
			String label = resources.getString(R.string.discover);
			// Handles the share panel's custom entry. A user flagged as a tourist in preferences
			// gets a login prompt, and everyone else goes to the publish screen.
			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
					boolean isTorise = PreferenceUtil.getBoolean(AnalysisMotionActivity.this,
							"ISTourise", false);
					LogUtil.i(TAG, "isTorise="+isTorise);
					if (isTorise) {
						ComNoLoginDialog comOperate = new ComNoLoginDialog(
								AnalysisMotionActivity.this,
								new com.zalvavex.powerplate.dialog.ComNoLoginDialog.DelectListener() {

									@Override
									public void deleted() {
										Intent intent = new Intent(AnalysisMotionActivity.this,LoginActivity.class);
										startActivity(intent);
										finish();
									}
								});
						// Skips showing the dialog when the activity is finishing, because showing
						// a window for a finishing activity can fail.
						if (!AnalysisMotionActivity.this.isFinishing()) {
							comOperate.show();
						}
					}else {
						publishToDiscovery();
					}
				}
			};
			oks.setCustomerLogo(enableLogo, label, listener);
			// 关闭sso授权
			oks.disableSSOWhenAuthorize();
			// The content shared is the whole scroll view, not a stored image file.
			oks.setViewToShare(analysis_all);
			oks.setTitle(resources.getString(R.string.app_name));
			oks.setTitleUrl(resources.getString(R.string.url));
			oks.setText(resources.getString(R.string.contro));
			oks.setComment(resources.getString(R.string.contro));
			oks.show(this);
			break;

		}
	}
	
	private void publishToDiscovery() {
		// Bimp.bmp is a static list read by the publish screen. Clearing it before adding makes
		// the snapshot of the full scroll view its only image.
		Bimp.bmp.clear();
		Bimp.bmp.add(SurfaceControl.getBitmapByScrollView(analysis_all));
		Intent intent = new Intent(this,DiscoveryPublishActivity.class);
		intent.putExtra("fromDiary", true);
		startActivity(intent);
	}
	private String TAG="AnalysisMotion";
	private Handler ReshUIThread = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			}

		}
	};
	private BlurView analysis_image;
	private TextView analysis_max_time;
	private TextView analysis_max_calorie;
	private TextView analysis_time;
	private TextView analysis_minute;
	private TextView analysis_colarie;
	private MyChartsMainView analysis_hellowchat;
	/**
	 * Period sent with the request. It is fixed at "day" here.
	 */
	private String type = "day";

	/**
	 * Posts a detailSport request and fills the summary views, the record list and the chart from
	 * the reply. It needs initView to have bound the views first.
	 */
	private void getData() {
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// When the shared token is empty, it is loaded from preferences and written back to
		// GVariable, so later requests reuse it.
		if (TextUtils.isEmpty(GVariable.msgToken)) {
			GVariable.msgToken=PreferenceUtil.getString(this, "KEY_TOKEN",
					"");
		}
		// Returns before any loading dialog is shown, so a missing token or app id leaves the
		// screen showing only the initial values.
		if (TextUtils.isEmpty(type)
				|| TextUtils.isEmpty(GVariable.msgToken)
				|| TextUtils.isEmpty(requestId)) {
			return;
		}
		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId)
				.add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL)
				.add("requestId", requestId)
				.add("msgToken", GVariable.msgToken)
				.add("method", "detailSport")
				.add("type", type)
				.build();
		final LoadingDialog loading = new LoadingDialog(this);
		if (!AnalysisMotionActivity.this.isFinishing()) {
			loading.show();
		}
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody).build();
		// The call runs asynchronously. Both callbacks arrive off the main thread, so all view
		// work is posted with runOnUiThread.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject response1 = new JSONObject(
							response.body().string());
					AnalysisMotionActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The dialog is dismissed before the result is checked, so it closes
							// whether the reply holds an error or data.
							if (loading.isShowing()) {
								loading.dismiss();
							}
							JSONObject result = response1
									.optJSONObject("result");
							if (result != null) {
								String error = response1.optString("error");
								// Any error text that does not contain "null" is shown as a toast,
								// and the views keep their current values.
								if (!TextUtils.isEmpty(error)
										&& !error.contains("null")) {
									if (AnalysisMotionActivity.this != null) {
										ToastUtil.getShortToast(
												AnalysisMotionActivity.this,
												error);
									}
								}else {
									JSONObject sumRecordToday = result.optJSONObject("sumRecordToday");
									analysis_minute.setText(sumRecordToday.optString("time"));
									analysis_colarie.setText(sumRecordToday.optString("calorie"));
									JSONArray playRecords = result.optJSONArray("playRecords");
									// When the array is missing or empty, the old list is kept and
									// the chart is given that old list again, which is empty on
									// the first load.
									if (playRecords != null&&playRecords.length()>0) {
										healthReport.clear();
										for (int i = 0; i < playRecords.length(); i++) {
											HistoryItemData healthReportItem = new HistoryItemData();
											JSONObject item = (JSONObject) playRecords.opt(i);
											healthReportItem.setCalorie(item.optString("calorie"));
											healthReportItem.setDate(item.optString("date"));
											healthReport.add(healthReportItem);
											
										}
									}else {
										ToastUtil.getLongToast(AnalysisMotionActivity.this, R.string.rankerror);
									}
									analysis_hellowchat.setData(healthReport);
									// Finds the first record with the highest calorie value. With
									// calories "120", "300", "250", max becomes 120 at index 0 and
									// then 300 at index 1, and 250 does not beat it, so index is
									// 1. Because max starts at 0, records whose values are all 0
									// leave index at 0.
									int index=0;
									float max=0;
									for (int i = 0; i < healthReport.size(); i++) {
										if (max < Float.parseFloat(healthReport.get(i).getCalorie())) {
											index=i;
											max = Float.parseFloat(healthReport.get(i).getCalorie());
										}
									}
									// For an empty list, index is 0 and size is 0, so this block
									// is skipped and the peak views are not changed.
									if (index<healthReport.size()) {
										LogUtil.i(TAG, "healthReport.get(index).getDate()="+healthReport.get(index).getDate());
										// The date is split on the space. The part before it is
										// shown with its dashes turned into dots, and the part
										// after it, when present, becomes the peak time.
										String[] date = healthReport.get(index).getDate().split(" ");
										if (date!=null&&date.length>0) {
											analysis_time.setText(date[0].replace("-", "."));
											if (date.length > 1) {
												analysis_max_time.setText(date[1]);
											}
										}
										analysis_max_calorie.setText(healthReport
												.get(index).getCalorie());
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
				// On a network failure the user sees a toast and the loading dialog is cancelled,
				// and the views keep their initial values.
				AnalysisMotionActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (AnalysisMotionActivity.this != null) {
							ToastUtil.getShortToast(
									AnalysisMotionActivity.this,
									R.string.getno);
						}
						if (loading.isShowing()) {
							loading.cancel();
						}
					}
				});
			}
		});
	
	}
}
