/*
 * Shows the signed-in user's body report and lets them share it. Half a second after the views are
 * bound, and again on every pull-to-refresh, detailWeight sends a GET request with the stored
 * token and device details. The JSON reply is parsed on the OkHttp callback thread, then handed to
 * the UI thread, where analysisData fills the labels, progress bars, avatar and a trend chart of
 * at most the last five records. The view fields are shared state: initView must bind them before
 * the delayed message fires, because analysisData writes to them. The share button captures the
 * scroll view as a bitmap and opens a share panel with an extra entry that opens
 * DiscoveryPublishActivity.
 */
package com.zalvavex.powerplate.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.network.OkHttpUtil;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.Bimp;
import com.zalvavex.powerplate.unit.DataUtil;
import com.zalvavex.powerplate.unit.FileUtils;
import com.zalvavex.powerplate.unit.HLog;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.SurfaceControl;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.CircleView;
import com.zalvavex.powerplate.view.GlideCircleTransform;
import com.zalvavex.powerplate.view.GraphChartView2;
import com.zalvavex.powerplate.view.MyProgressBar;
import com.zalvavex.powerplate.listView.RefreshLayout;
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

/**
 * 身体数据界面
 */
@SuppressLint("NewApi")
public class HealthyReportActivity extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	
	/**
	 * Simple class name, used both as the log tag and as the page name for the analytics page
	 * start and end calls in onResume and onPause.
	 */
	private final String TAG=this.getClass().getSimpleName();
	
	/**
	 * Created from this activity in onCreate, so Glide ties avatar loads to the activity's
	 * lifecycle.
	 */
	private RequestManager glideRequest;
	//主滚动布局，里面的全部布局可分享
	private ScrollView main_scrollview;	
	//性别图标
	private ImageView sex_img;
	//昵称lab
	private TextView nickname;
	//减重字样下面那个单位（公斤）
	private TextView trend_kg_unit;
	//体重单位
	private TextView weight_unit_lab;
	//目标体重
	private TextView weight_lab;
	//体重进度条控件
	private CircleView circleview;
	//当前体重
	private TextView current_weight_text;
	//当前BMI
	private TextView current_bmi_text;
	//体重上下趋势图标
	private ImageView mImgTrendCategory;
	//体重变化趋势文本
	private TextView mTxtTrendText;
	//头像显示图像
	private ImageView head_icon ;
	//腰围lab
	private TextView waist_lab;
	//臀围lab
	private TextView hipline_lab ;
	//身高lab
	private TextView height_lab ;
	//BMI进度条
	private MyProgressBar bmi_progress ;
	//体脂率进度条
	private MyProgressBar bfr_progress ;
	//腰臀比进度条
	private MyProgressBar whr_progress ;
	//代谢年龄进度条
	private MyProgressBar bmr_progress ;
	
	//近一个月数据选择按钮
	private TextView select_month_lab ;
	
	//上下滑动刷新
	private RefreshLayout swipeRefreshLayout;
	
	//屏幕信息
	private DisplayMetrics mDisplayMetrics;
	//资源
	private Resources res;
	//表格显示
	private RelativeLayout linechart_layout;
	/**
	 * analysisData fills this chart with the weight, BMI and date lists, four y-axis tick values
	 * and the standard weight and BMI lines.
	 */
	private GraphChartView2 chart_weight_trend; 
	//单位
	private String unit ;
	//密度
	private int density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();		
		// Must come before setContentView; Android throws if a window feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		glideRequest = Glide.with(this);
		setContentView(R.layout.activity_healthy_report);
		
		res = getResources();
		mDisplayMetrics = res.getDisplayMetrics();
		// The cast truncates the scale factor, so a density of 2.75 becomes 2.
		density = (int) (mDisplayMetrics.density);		
		
		// Runs after setContentView because every lookup in initView needs the inflated layout.
		initView();

	}

	
	@SuppressLint("NewApi") 
	private void initView(){
		// The activity is the refresh listener, so a pull gesture calls onRefresh, which repeats
		// the same request as the first load.
		swipeRefreshLayout=(RefreshLayout)findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
		//虚线开始
		View red_dotted_line_shape_line = findViewById(R.id.red_dotted_line_shape_line);
		// The dashed shape is drawn with a software layer, because dashed strokes in shape
		// drawables can render as solid lines under hardware acceleration.
		red_dotted_line_shape_line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		View dotted_line_shape_line = findViewById(R.id.red_dotted_line_shape_line);
		dotted_line_shape_line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		//虚线结束
		unit = res.getString(R.string.kg);
		
		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this,left_btn);
		left_btn.setOnClickListener(this);
		
		//主滚动布局，里面的全部布局可分享
		main_scrollview = (ScrollView) findViewById(R.id.main_scrollview);	
		//性别图标
		sex_img = (ImageView) findViewById(R.id.sex_img);
		//昵称lab
		nickname = (TextView) findViewById(R.id.nickname);
		//减重字样下面那个单位（公斤）
		trend_kg_unit = (TextView) findViewById(R.id.trend_kg_unit);
		//目标体重
		weight_lab = (TextView) findViewById(R.id.weight_lab);
		//体重进度条控件
		circleview = (CircleView) findViewById(R.id.circleview);
		//当前体重
		current_weight_text = (TextView) findViewById(R.id.current_weight_text);
		//当前BMI
		current_bmi_text = (TextView) findViewById(R.id.current_bmi_text);
		//体重上下趋势图标
		mImgTrendCategory = (ImageView) findViewById(R.id.trend_icon);
		//体重变化趋势文本
		mTxtTrendText = (TextView) findViewById(R.id.trend_weight_lab);
		//头像显示图像
		head_icon = (ImageView) findViewById(R.id.head_icon);
		//腰围lab
		waist_lab = (TextView) findViewById(R.id.waist_lab);
		//臀围lab
		hipline_lab = (TextView) findViewById(R.id.hipline_lab);
		//身高lab
		height_lab = (TextView) findViewById(R.id.height_lab);
		//BMI进度条
		bmi_progress = (MyProgressBar) findViewById(R.id.bmi_progress);
		//体脂率进度条
		bfr_progress  = (MyProgressBar) findViewById(R.id.bfr_progress);
		//腰臀比进度条
		whr_progress  = (MyProgressBar) findViewById(R.id.whr_progress);
		//代谢年龄进度条
		bmr_progress = (MyProgressBar) findViewById(R.id.bmr_progress);
		
		//近一个月数据选择按钮
		select_month_lab = (TextView) findViewById(R.id.select_month_lab);
		
		//表格显示
		linechart_layout = (RelativeLayout) findViewById(R.id.linechart_layout);
		chart_weight_trend=(GraphChartView2)findViewById(R.id.chart_weight_trend);
		
		
		// Kept local because only its text is set, once, below.
		TextView current_weight_unit = (TextView) findViewById(R.id.current_weight_unit);
		
		LinearLayout right_btn = (LinearLayout) findViewById(R.id.right_btn);
		right_btn.setOnClickListener(this);
		
		weight_unit_lab = (TextView) findViewById(R.id.weight_unit_lab);
		
		weight_unit_lab.setText(unit);//体重单位	（减重）		
		trend_kg_unit.setText(unit);//减重字样下面那个单位（公斤）		
		current_weight_unit.setText(unit);//当前体重单位		
		
		// Defers the first load by 500 ms. datahandler is created with the activity on the main
		// thread, so detailWeight runs on the UI thread and may touch views.
		datahandler.sendEmptyMessageDelayed(0, 500);
	}

	
	
	/**
	 * Every message leads to the same action, whatever its what value. Only the delayed message
	 * from initView is sent to it.
	 */
	private Handler datahandler = new Handler(){
		public void handleMessage(Message msg) {
			detailWeight();
		};
	};
	
	//获取数据
	private void detailWeight() {
		// Without a saved token the request is never sent. The user gets a login-invalid toast and
		// the spinner is not started.
		String msgToken = PreferenceUtil.getString(this,"KEY_TOKEN", null);
		if (TextUtils.isEmpty(msgToken)) {
			HLog.showToast(this, R.string.login_invalid, Toast.LENGTH_LONG);		
			return;
		}

        // Measuring first gives the layout a size, so the refresh spinner can show even when it is
        // turned on before the first layout pass.
        swipeRefreshLayout.measure(0,0);
		swipeRefreshLayout.setRefreshing(true);

		String requestId = HKapplication.application.getAppId();
		String imei =HKapplication.getIMEI(this);
		// LinkedHashMap keeps insertion order, so the query parameters are added to the URL in the
		// order they are put here.
		LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
		linkedHashMap.put("requestId", requestId);
		linkedHashMap.put("msgToken", msgToken);
		linkedHashMap.put("deviceId", imei);
		linkedHashMap.put("method", "detailWeight");
		linkedHashMap.put("platType","Android");
		linkedHashMap.put("platDesc",PhoneInfo.getBrand()+" "+PhoneInfo.getModel());
		String requestUrl = OkHttpUtil.attachHttpGetParams(Urls.address,
                linkedHashMap);
		
		Request request=new Request.Builder().url(requestUrl).build();
		com.squareup.okhttp.Callback callback=new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response.body().string());
					HealthyReportActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The spinner is stopped first, whether the reply turns out to hold an
							// error or a result.
							if (swipeRefreshLayout != null){
								try {
									swipeRefreshLayout.setRefreshing(false);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							
							JSONObject result = jsonObject.optJSONObject("result");

                            String error=jsonObject.optString("error");
                            // An error text containing "500" is only logged. Otherwise the result
                            // is rendered if present; a reply with neither an error nor a result
                            // leaves the screen unchanged.
                            if(!TextUtils.isEmpty(error)&&error.contains("500")){
                                HLog.i(TAG, "detailWeight/setRequestURI", error);
                            }else{
                                if(result != null){
                                    analysisData(result);
                                }
                            }
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				e.printStackTrace();
				HealthyReportActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HLog.showToast(HealthyReportActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);	
						if (swipeRefreshLayout != null){
							try {
								swipeRefreshLayout.setRefreshing(false);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				});
			}
		};
		OkHttpUtil.get(request, callback);
	}

	
	
	//开始分析并填充数据在布局上
	private void analysisData(JSONObject result) {
		if(result != null){
			try {
				JSONObject detailWeight=result.optJSONObject("detailWeight");
				JSONObject appListWeightResult=result.optJSONObject("appListWeightResult");
				JSONObject sumRecord=result.optJSONObject("sumRecord");

			//BMI
			JSONArray listBMI = appListWeightResult
					.optJSONArray("listBMI");
			//体重
			JSONArray listRecordWeight = appListWeightResult
					.optJSONArray("listRecordWeight");

			ArrayList<String> devicetiemsList = new ArrayList<String>();
			ArrayList<Float> batteryList = new ArrayList<Float>();

			float standardBMI=0.0f;
			float standardRecommendMaxBMI=0.0f;
			float standardRecommendMaxWeight=0.0f;
			float standardRecommendMinBMI=0.0f;
			float standardRecommendMinWeight=0.0f;
			// These five values have their own try, so a bad value leaves zero and rendering
			// continues. Of them, only standardBMI feeds the chart.
			try{
				standardBMI=Float.parseFloat(appListWeightResult.optString("standardBmi"));
				standardRecommendMaxBMI=Float.parseFloat(appListWeightResult.optString("standardMaxBmi"));
				standardRecommendMaxWeight=Float.parseFloat(appListWeightResult.optString("standardMaxWeight"));
				standardRecommendMinBMI=Float.parseFloat(appListWeightResult.optString("standardMinBmi"));
				standardRecommendMinWeight=Float.parseFloat(appListWeightResult.optString("standardMinWeight"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			// Parsed outside any inner try, so a malformed standard or target value jumps straight
			// to the outer catch.
			float standardWeight= Float.parseFloat(appListWeightResult.optString("standardWeight"));//正常体重
			float targetBMI=Float.parseFloat(appListWeightResult.optString("targetBMI"));//目标BMI
			float targetWeight=Float.parseFloat(appListWeightResult.optString("targetWeight"));//目标体重
			//存储目标体重
			PreferenceUtil.setString(this, "target_weight", String.valueOf(targetWeight));
			float waistline=Float.parseFloat(appListWeightResult.optString("waistline"));//腰围
			float height=Float.parseFloat(appListWeightResult.optString("height"));//身高
			float hipline=Float.parseFloat(appListWeightResult.optString("hipline"));//臀围
			

			float metabolism=Float.parseFloat(detailWeight.optString("metabolism"));//代谢力

			float currentWeight =Float.parseFloat(detailWeight.optString("currentWeight"));//最新体重
			
			float bMI=Float.parseFloat(detailWeight.optString("bMI")) ;//最新BMI
			
			float wHR=Float.parseFloat(detailWeight.optString("wHR"));//最新WHR
			
			// The sign is dropped here, and the value is capped at 100 before it reaches its
			// progress bar.
			float fatRate_bodyFatRate=Math.abs(Float.parseFloat(detailWeight.optString("fatRate")));//最新体脂率 %
			
			float lostWeight=Float.parseFloat(detailWeight.optString("lostWeight"));	//累计减掉的体重

			String nickName=detailWeight.optString("nickName");//昵称
			String userImg=detailWeight.optString("userImg");//头像

			
			String gender=detailWeight.optString("gender");//性别
			
			
			int steps =Integer.parseInt(sumRecord.optString("steps"));//步数
			// Compares against the localized "man" string. Any other value, including an empty
			// one, shows the girl icon.
			if(res.getString(R.string.man).equals(gender)){
				sex_img.setImageResource(R.drawable.boy_icon);
			}else {
				sex_img.setImageResource(R.drawable.girl_icon);
			}
			
			nickname.setText(nickName);//昵称
			current_weight_text.setText(String.valueOf(currentWeight));//当前体重
			// Only the magnitude is shown, and the arrow rotation below shows the direction. A
			// lostWeight of -1.5 displays "1.5" with the arrow turned 180 degrees.
			mTxtTrendText.setText(String.valueOf(Math.abs(lostWeight)));//累计减掉的体重
			weight_lab.setText(String.valueOf(targetWeight));//目标体重
			current_bmi_text.setText(String.valueOf(bMI));//当前BMI
			
			try{
			// Caches on disk, falls back to the default avatar on error and crops to a circle.
			// Exceptions are caught so an avatar problem cannot stop the rest of rendering.
			glideRequest.load(userImg).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
			    .error(R.drawable.user_default).transform(new GlideCircleTransform(this)).into(head_icon);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			//体重进度
			circleview.setProgress(currentWeight);
			circleview.setBMI("BMI " + bMI);
			
			//趋势箭头，体重增加时旋转180度
			if(lostWeight<0){
				mImgTrendCategory.setRotation(180);
			}else{
				mImgTrendCategory.setRotation(0);
			}
			
			
			// The int cast truncates, so 72.9 is shown as "72cm".
			waist_lab.setText(((int)waistline)+"cm");//腰围
			hipline_lab.setText(((int)hipline)+"cm");//臀围
			height_lab.setText(((int)height)+"cm");//身高
			// Only the BMI bar gets an explicit maximum, 50, in this code.
			bmi_progress.setMax(50);
			bmi_progress.setTipText(detailWeight.optString("bMIComment"));
			bmi_progress.setProgress(bMI);//BMI
			bfr_progress.setTipText(detailWeight.optString("fatRateComment"));
			// Capped so the bar cannot overflow; a value of 120 is shown as 100.
			if(fatRate_bodyFatRate>100){
				fatRate_bodyFatRate = 100;
			}
			bfr_progress.setProgress(fatRate_bodyFatRate);//体脂率
			whr_progress.setTipText(detailWeight.optString("wHRComment"));
			if(wHR>100){
				wHR = 100;
			}
			whr_progress.setProgress(wHR);//腰臀比(WHR)
			bmr_progress.setTipText(detailWeight.optString("metabolismComment"));
			bmr_progress.setProgress(metabolism);//代谢年龄
			
			
			
			//图表
			int dataCount=listBMI.length();
			if(dataCount<listRecordWeight.length()){
				dataCount=listRecordWeight.length();
			}
			String max = appListWeightResult.optString("maxWeightAxis");
			String min = appListWeightResult.optString("minWeightAxis");
			String maxBmi = appListWeightResult.optString("maxBmiAxis");
			String minBmi = appListWeightResult.optString("minBmiAxis");
			ArrayList<Float> alWeight = new ArrayList<>();
			ArrayList<Float> alBMI = new ArrayList<>();
			ArrayList<String> alDate = new ArrayList<>();
			float yAxis[] = new float[4];
			float dataStandardWeight = 0f;
			float dataStandardBMI = 0f;
			try {
				dataStandardWeight = DataUtil.getAccurateToFloatOne(standardWeight);
				dataStandardBMI = DataUtil.getAccurateToFloatOne(standardBMI);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				float Max = Float.parseFloat(max);
				float Min = Float.parseFloat(min);
				float MaxBmi = Float.parseFloat(maxBmi);
				float MinBmi = Float.parseFloat(minBmi);
				// Gives four evenly spaced ticks from the maximum down to the minimum: max 80 and
				// min 50 give a step of 10 and ticks 80, 70, 60, 50. If either bound fails to
				// parse, all ticks stay 0.
				float b = (Max - Min) / 3;
				for (int i = 0; i < 4; i++) {
					yAxis[i] = DataUtil.getAccurateToFloatOne(Max - (i * b));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			//将数据进行转换，最多取最后5条
			if (dataCount<5){
				for(int i=0;i<dataCount; i++){
					try {
						JSONObject obj=(JSONObject)listBMI.opt(i);
						JSONObject obj2=(JSONObject)listRecordWeight.opt(i);
						//日期
						String tiems = obj.optString("date");
						// Drops the first five characters, so a date in yyyy-MM-dd form keeps only
						// MM-dd. A shorter string throws, and that point is skipped.
						tiems=tiems.substring(5, tiems.length());
						//体重
						float weight =Float.parseFloat(obj2.optString("weight"));
						//BMI
						float BMI =Float.parseFloat(obj.optString("bMI"));
						
						// All three values are added only after every parse in the item has
						// succeeded, so the three lists always stay the same length.
						alWeight.add(weight);
						alBMI.add(BMI);
						alDate.add(tiems);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				int startnub=dataCount-5;
				for(int i=startnub;i<dataCount; i++){
					try {
						JSONObject obj=(JSONObject)listBMI.opt(i);
						JSONObject obj2=(JSONObject)listRecordWeight.opt(i);
						//日期
						String tiems = obj.optString("date");
						// Same date trimming as in the short-list branch.
						tiems=tiems.substring(5, tiems.length());
						//体重
						float weight =Float.parseFloat(obj2.optString("weight"));
						//BMI
						float BMI =Float.parseFloat(obj.optString("bMI"));
						
						alWeight.add(weight);
						alBMI.add(BMI);
						alDate.add(tiems);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			
			
			if(alWeight!=null&&alBMI!=null&&alDate!=null&&yAxis!=null){
				// Hands the chart the trimmed series together with the axis ticks and standard
				// values rounded by DataUtil.
				chart_weight_trend.setData(alWeight, alBMI, alDate, yAxis, dataStandardWeight, dataStandardBMI);
			}			

			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen directly. Every other key gets the default handling and
		// its return value.
		boolean handled = true;
		// 点击back按钮时关闭界面
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	
	@Override
	public void onClick(View v) {
		// left_btn closes the screen and right_btn opens the share panel; other ids do nothing.
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:

             OnekeyShare oks = new OnekeyShare();
             //关闭sso授权
             oks.disableSSOWhenAuthorize();
             // Captures the whole scroll content, not just the visible part, before the panel
             // opens. The background save and the custom entry below both reuse this bitmap.
             Bitmap bm=SurfaceControl.getBitmapByScrollView(main_scrollview);
                 // title标题，微信、QQ和QQ空间等平台使用
				oks.setTitle(res.getString(R.string.app_name));
                 // titleUrl QQ和QQ空间跳转链接
				oks.setTitleUrl(res.getString(R.string.url));
                 // text是分享文本，所有平台都需要这个字段
				 oks.setText(res.getString(R.string.app_name)+":");
			
				// The platform share uses an image of the scroll view. The custom entry below
				// works from the captured bitmap bm instead.
				oks.setViewToShare(main_scrollview);
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.sharediscovery_icon);
 		   	
			String label = res.getString(R.string.discovery);
			// Writes the bitmap to a file named after the current time in milliseconds, off the UI
			// thread. The returned path is appended to the static Bimp.drr list.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String pubTime = String.valueOf(System.currentTimeMillis());
					
					String name = FileUtils.saveBitmapBackPath(bm, pubTime);
					Bimp.drr.add(name);
					
				}
			}).start();
			
			// Tapping the custom entry adds the bitmap to Bimp.bmp and opens the publish screen.
			// Any Throwable is caught so the tap cannot crash the activity.
			View.OnClickListener listener = new View.OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					try {
 						Bimp.bmp.add(bm);
 		 			   	Intent intent = new Intent(HealthyReportActivity.this,DiscoveryPublishActivity.class);
 		 			   	startActivity(intent);
 					} catch (Throwable e) {
 						e.printStackTrace();
 					}
 				}
 			};
			// Adds an extra entry to the share panel, with the discovery icon and label, that runs
			// the listener above.
			oks.setCustomerLogo(bitmap, label, listener);

           // 启动分享GUI
           oks.show(this);
			break;
		default:
			

			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the calls in onPause so analytics records both the session and this page's
		// visible time under TAG.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(TAG);
	}

	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Reuses the initial load path, including the token check and the spinner handling.
		detailWeight();
		
	}
}
