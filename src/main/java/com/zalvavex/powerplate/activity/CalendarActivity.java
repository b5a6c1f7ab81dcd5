/*
 * Lets the user pick a day on a paged month calendar and returns it to the caller as a
 * "year-month-day" string in the INDEX result extra. Two rotated pagers act as year and month
 * selectors. Choosing on either one computes a target calendar page in doint. After a 500 ms
 * handler delay, the calendar pager moves there and the matching one of three reused CalendarCard
 * views slides. Flipping the calendar itself reports back through changeDate, which moves both
 * selectors to match. On start, a form POST fetches the days that have records and passes them to
 * the cards.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.adapter.CalendarViewAdapter;
import com.zalvavex.powerplate.adapter.ViewPagerAdapter;
import com.zalvavex.powerplate.bean.CustomDate;
import com.zalvavex.powerplate.bean.YearMounthDay;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ScaleAlphaPageTransformer;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.CalendarCard;
import com.zalvavex.powerplate.view.CustomViewPager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends Activity implements CalendarCard.OnCellClickListener, View.OnClickListener {
	private String TAG="CalendarActivity";
	private CalendarViewAdapter<CalendarCard> adapter;// 日历gridview中的每一个item显示的view
	private int year;// 保存日历年月日
	private int month;// 保存日历年月日
	private int day;// 保存日历年月日
	private ImageView sport_calendar_right,sport_calendar_error;
	/**
	 * Set only by clickDate; it stays null until a cell is clicked and is returned unchanged by
	 * the confirm button.
	 */
	private String diaryDate;//选中的日期
	private int selected;//
	
	private ArrayList viewList_year=new ArrayList();
	private CustomViewPager viewpager_year;
	private ViewPagerAdapter  viewPagerAdapte_year;//viewpager 的适配器
	private RelativeLayout vp_year;//viewpager 的布局
	/**
	 * Edges of the year selector: three years before and two after the starting year, giving six
	 * pages.
	 */
	private int yearOld,yearFeature;
	private ArrayList viewList_day=new ArrayList();
	private CustomViewPager viewpager_month;
	private ViewPagerAdapter  viewPagerAdapte_day;//viewpager 的适配器
	private RelativeLayout vp_month;//viewpager 的布局

	private Calendar calendar = Calendar.getInstance();
	/**
	 * Days that have records, filled from the server response and passed to the cards on every
	 * slide.
	 */
	private ArrayList<YearMounthDay> ymdList=new ArrayList<YearMounthDay>();
	/**
	 * Calendar pager page to move to; the selector listeners and the calendar pager listener write
	 * it, and the delayed handler message reads it.
	 */
	private int doint=0;

	/**
	 * Starting page of the calendar pager and the point that yearSelectMin and yearSelectMax are
	 * measured from; measureDirection overwrites it with each page reached.
	 */
	private int mCurrentIndex = 498;//保存当前页位置
	/**
	 * Three cards reused in turn; a page index modulo 3 picks the card for that page.
	 */
	private CalendarCard[] views=new CalendarCard[3];
	 enum SildeDirection{
		 RIGHT,LEFT,NO_SILDE
	 }
	 private SildeDirection mDirection = SildeDirection.NO_SILDE;
	 private Boolean ischangeing = true;
	 /**
	  * Exclusive bounds on calendar pager pages, one page per month.
	  */
	 private int yearSelectMin,yearSelectMax;
	 private CalendarCard[] mShowViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		year = getIntent().getIntExtra("year", calendar.get(Calendar.YEAR));
		// Month is zero-based, as Calendar.MONTH is.
		month = getIntent().getIntExtra("month", calendar.get(Calendar.MONTH));
		day = getIntent().getIntExtra("day", calendar.get(Calendar.DATE));

		yearOld = year-3;
		yearFeature = year+2;
		LogUtil.i(TAG,mCurrentIndex+",year="+year+",yearOld="+yearOld+",month"+month);
		// Example: month 5 gives yearSelectMin = 498 - (36 + 5) - 1 = 456 and yearSelectMax = 498
		// + (24 + 7) = 529, so pages 457 to 528 are allowed, which is 72 months across the six
		// selector years.
		yearSelectMin = mCurrentIndex-((year-yearOld)*12+(month))-1;
		yearSelectMax = mCurrentIndex+((yearFeature-year)*12+(12-month));
		LogUtil.i(TAG,yearSelectMin+","+yearSelectMax);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sport_calendar);
		
		PushAgent.getInstance(this).onAppStart();

		DisplayMetrics metric = new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// A negative page margin makes neighbouring selector pages overlap; with density 3.0 it is
		// -(3.0 / 3 * 90) = -90 px.
		initScrollViewYear(-(int)(metric.density/3*90));
		initScrollViewMonth(-(int)(metric.density/3*90));
		sport_calendar_right=(ImageView)this.findViewById(R.id.sport_calendar_right);
		sport_calendar_error=(ImageView)this.findViewById(R.id.sport_calendar_error);
		mViewPager = (ViewPager) this.findViewById(R.id.vp_calendar);
		views[0] = new CalendarCard(this, this);
		views[1] = new CalendarCard(this, this);
		views[2] = new CalendarCard(this, this);
		adapter = new CalendarViewAdapter<>(views);
		setViewPager();
		sport_calendar_error.setOnClickListener(this);
		sport_calendar_right.setOnClickListener(this);

		queryUserInfo();
	}


	@Override
	public void onResume(){
		super.onResume();
		// Starts and pauses the Umeng analytics session for this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private ViewPager mViewPager;
	/**
	 * The arguments are only logged; the move uses doint, so a delayed message always jumps to the
	 * latest selection rather than the one it was posted with.
	 */
	public void resetViewPager(int year,int month,int day){
		LogUtil.i(TAG,"resetViewPager="+year+","+month+","+day);
		measureDirection(doint);
		updateCalendarView(doint);
	}

	/**
	 * 设置监听，主要是设置触摸的时候滑动的位置
	 * 
	 */
	private ViewPager.OnPageChangeListener litener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Accepts only pages strictly between the bounds; at or past a bound, the pager is
			// pushed back one page without animation, for example from 529 to 528, which then
			// selects a page inside the range.
			if (position > yearSelectMin && position < yearSelectMax) {
				LogUtil.i(TAG,doint + "现在位置：" + position);
				doint=position;
				measureDirection(doint);
				updateCalendarView(doint);
			} else if (position >= yearSelectMax) {
				mViewPager.setCurrentItem(position - 1, false);
			} else if (position <= yearSelectMin) {
				mViewPager.setCurrentItem(position + 1, false);
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private void setViewPager() {
		mViewPager.setAdapter(adapter);
		// Jumps to the start page before the listener is attached, so this first move triggers no
		// slide.
		mViewPager.setCurrentItem(mCurrentIndex, false);
		mViewPager.setOnPageChangeListener(litener);
	}

	/**
	 * 计算方向
	 */
	private void measureDirection(int index) {
		// An equal index leaves mDirection unchanged, and it is NO_SILDE after every
		// updateCalendarView, so no slide follows.
		if(index>mCurrentIndex){
			mDirection=SildeDirection.RIGHT;
		}else if(index<mCurrentIndex){
			mDirection=SildeDirection.LEFT;
		}
		mCurrentIndex=index;
	}


	private void updateCalendarView(int index) {
		mViewPager.setCurrentItem(index);
		mShowViews = adapter.getAllItems();
		if (mDirection == SildeDirection.RIGHT) {
			// The card shown for the new page gets the slide call together with the recorded days.
			mShowViews[index % mShowViews.length].rightSlide(ymdList);
		} else if (mDirection == SildeDirection.LEFT) {
			mShowViews[index % mShowViews.length].leftSlide(ymdList);
		}
		// Cleared so that a later call for the same page does not slide again.
		mDirection = SildeDirection.NO_SILDE;

	}

	/**
	 * 初始化年份滚动选择
	 *
	 * @param guide_number 页间距
	 */

	private void initScrollViewYear(int guide_number) {
		vp_year = (RelativeLayout) findViewById(R.id.vp_year);
		viewpager_year = (CustomViewPager)findViewById(R.id.viewpager_year);
		viewPagerAdapte_year = new ViewPagerAdapter(viewList_year);
		viewpager_year.setAdapter(viewPagerAdapte_year);
		RefreshCanendarYear();//刷新日历组件
		// A limit of 5 keeps all six year pages alive.
		viewpager_year.setOffscreenPageLimit(5);
		viewpager_year.setPageMargin(guide_number);
		ScaleAlphaPageTransformer mScaleAlphaPageTransformer = new ScaleAlphaPageTransformer(getResources().getColor(R.color.sport_diary_text), getResources().getColor(R.color.sport_diary_text));
		mScaleAlphaPageTransformer.setType(true, true);
		viewpager_year.setPageTransformer(true, mScaleAlphaPageTransformer);
		// Starts on page 3, the passed-in year.
		viewpager_year.setCurrentItem(year-yearOld, false);
		viewpager_year.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(vp_year!=null){
					vp_year.invalidate();
				}
			}

			@Override
			public void onPageSelected(int position) {
				int yearCu=position+yearOld;
				int monthCu = viewpager_month.getCurrentItem();
				LogUtil.i(TAG,position+","+yearCu+","+(monthCu+1));
				Message msg = new Message();
				msg.arg1=yearCu;
				msg.arg2=(monthCu+1);
				// Example: the start values, position 3 and month item 5, give 456 + 36 + 6 = 498,
				// the starting calendar page.
				doint = (yearSelectMin+(position) * 12 + (monthCu + 1));
				LogUtil.i(TAG,"doint="+doint);
				// The calendar moves 500 ms later through handler, and each selection posts its
				// own message.
				handler.sendMessageDelayed(msg, 500);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		viewpager_year.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the pager's normal touch handling in place.
				return false;
			}
		});
		// Turned 90 degrees so that its swipes run along the vertical axis.
		viewpager_year.setRotation(90);
	}
	/**
	 * 刷新日历
	 */
	private void RefreshCanendarYear() {
		calendar.set(year, month, day);
		viewList_year.clear();// 先清空再加载
		// Inclusive loop, so yearOld to yearFeature makes six labelled pages in year order.
		for (int i=yearOld;i<=yearFeature;i++){
			View view =null;
			view= LayoutInflater.from(this).inflate(R.layout.sport_scrolltext, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(String.valueOf(i));
			viewList_year.add(view);
		}
		viewPagerAdapte_year.notifyDataSetChanged();// 更新数据
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			resetViewPager(msg.arg1,msg.arg2,1);
		}
	};

	/**
	 * 初始化月份滚动选择
	 *
	 * @param guide_number 页间距
	 */

	private void initScrollViewMonth(int guide_number) {
		vp_month = (RelativeLayout) findViewById(R.id.vp_grraly_month);
		viewpager_month = (CustomViewPager)findViewById(R.id.viewpager_grraly_month);
		viewPagerAdapte_day = new ViewPagerAdapter(viewList_day);
		viewpager_month.setAdapter(viewPagerAdapte_day);
		RefreshCanendarMonth();//刷新日历组件
		// A limit of 12 keeps every month page alive.
		viewpager_month.setOffscreenPageLimit(12);
		viewpager_month.setPageMargin(guide_number);
		ScaleAlphaPageTransformer mScaleAlphaPageTransformer = new ScaleAlphaPageTransformer(getResources().getColor(R.color.sport_diary_text), getResources().getColor(R.color.sport_diary_text));
		mScaleAlphaPageTransformer.setType(true, true);
		viewpager_month.setPageTransformer(true, mScaleAlphaPageTransformer);
		viewpager_month.setCurrentItem(month, false);
		viewpager_month.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(vp_month!=null){
					vp_month.invalidate();
				}
			}

			@Override
			public void onPageSelected(int position) {
				int yearSeleted = viewpager_year.getCurrentItem()+yearOld;
				Message msg = new Message();
				msg.arg1=yearSeleted;
				// The month in the message is 1-based, so page 0 is month 1.
				msg.arg2=position+1;
				// Same page formula as the year listener, using the year selector's current page.
				doint = (yearSelectMin+(viewpager_year.getCurrentItem()) * 12 + (position + 1));
				LogUtil.i(TAG,"doint="+doint);
				handler.sendMessageDelayed(msg, 500);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		vp_month.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the surrounding layout are forwarded to the month pager, so it
				// scrolls from anywhere in that layout.
				v.performClick();
				return viewpager_month.dispatchTouchEvent(event);
			}
		});
		viewpager_month.setRotation(90);
	}

	/**
	 * 刷新日历
	 */
	private void RefreshCanendarMonth() {
		calendar.set(year, month, day);
		viewList_day.clear();// 先清空再加载
		// Labels run from 1 to 12, so the page index equals the label minus one.
		for (int i=1;i<13;i++){
			View view =null;
			view= LayoutInflater.from(this).inflate(R.layout.sport_scrolltext, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(String.valueOf(i));
			viewList_day.add(view);
		}
		viewPagerAdapte_day.notifyDataSetChanged();// 更新数据
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sport_calendar_error:
			LogUtil.i(TAG,"关闭");
			Intent intent_error=new Intent();
			// Closing still reports RESULT_OK, but with an empty INDEX.
			intent_error.putExtra("INDEX", "");
			this.setResult(Activity.RESULT_OK, intent_error);
			this.finish();
			break;
		case R.id.sport_calendar_right:
			Intent intent=new Intent();
			intent.putExtra("INDEX", diaryDate);
			LogUtil.i(TAG,"关闭"+diaryDate);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
			break;

		default:
			break;
		}
	}

	// 单击某个日期的时候获取日历响应的年月日
	@Override
	public void clickDate(CustomDate date) {
		// Month and day are joined without zero padding.
		diaryDate=date.year+"-"+date.month+"-"+date.day;
		LogUtil.i(TAG, "clickDate"+diaryDate);

	}

	// 日历翻页改变日期时同步年月选择器
	@Override
	public void changeDate(CustomDate date) {
		LogUtil.i(TAG, "调用日历控件"+date.year+","+date.month+","+date.day);
		// Dates outside the six selector years leave the selectors alone. Moving them fires their
		// listeners, which recompute doint and post the delayed move.
		if (date.year>=yearOld&&date.year<=yearFeature){
			viewpager_year.setCurrentItem(date.year-yearOld, false);
			viewpager_month.setCurrentItem(date.month-1, false);
		}
	}


	private void queryUserInfo() {
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		// The loading dialog is shown only while the activity is not finishing.
		if (!isFinishing()) {
			loadingDialog.show();
		}
		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId)
				.add("msgToken", GVariable.msgToken)
				.add("deviceId", tm.getDeviceId())
				.add("deviceModel", Build.MODEL)
				.add("platType", "A")
				.add("platDesc", Build.VERSION.RELEASE)
				.add("method", "listRecord")
				.add("type", "day")
				.add("page", "1")
				.build();
		OkHttpClient client = new OkHttpClient();
		final Request request = new Request.Builder()
				.url(Urls.address)
				.post(formBody)
				.build();
		// enqueue runs the call off the main thread, so both callbacks switch to the UI thread
		// before touching views.
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				CalendarActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.getShortToast(CalendarActivity.this, R.string.getno);
						if (loadingDialog.isShowing()) {
							loadingDialog.cancel();
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				try {
					// Exceptions from reading or parsing the body are caught below, and nothing
					// reaches the UI in that case.
					final JSONObject response = new JSONObject(httpResponse.body().string());
					CalendarActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loadingDialog.isShowing()) {
								loadingDialog.cancel();
							}
							JSONObject result = response.optJSONObject("result");
							String error = response.optString("error");
							// An error containing "500" is shown as a toast and any result is
							// ignored.
							if (error != null && error.contains("500")) {
								ToastUtil.getShortToast(CalendarActivity.this, error);
							} else {
								if (result!=null){
									JSONArray dayListJsonArr = result.optJSONArray("days");
									if (dayListJsonArr != null && dayListJsonArr.length() > 0) {
										for (int i = 0; i < dayListJsonArr.length(); i++) {
											// Each entry is split on "-" into year, month and day.
											String[] dataCu= ((String) dayListJsonArr.opt(i)).split("-");
											YearMounthDay yMD=new YearMounthDay();
											yMD.setYear(Integer.parseInt(dataCu[0]));
											yMD.setMounth(Integer.parseInt(dataCu[1]));
											yMD.setDay(Integer.parseInt(dataCu[2]));
											ymdList.add(yMD);
										}
									}
									LogUtil.i("CalenderFragment","更新");
									mShowViews = adapter.getAllItems();
									// Only the first card receives the list here; the others get
									// it through their slide calls.
									mShowViews[0].updateDoint(ymdList);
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
