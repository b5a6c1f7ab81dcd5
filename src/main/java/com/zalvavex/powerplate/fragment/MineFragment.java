/*
 * Shows the signed-in user's profile page: it fills its views from values saved in PreferenceUtil,
 * refreshes those values from the server, and opens other screens when rows are tapped.
 * getJsonData posts the "my" request to Urls.address, finds the record whose id matches the saved
 * "ID", writes its fields back to preferences, and then posts to handlerReshView so that ReshView
 * redraws from preferences. checkFeedbook asks the server how many feedback replies are waiting
 * and broadcasts the count, which mdateReceiver uses to show or hide the red dot. The receiver is
 * registered in onCreateView and unregistered in onDestroyView, and most results from child
 * screens come back through onActivityResult to start a refresh.
 */
package com.zalvavex.powerplate.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.DiscoverMySelfActivity;
import com.zalvavex.powerplate.activity.DiscoveryAttentionListActivity;
import com.zalvavex.powerplate.activity.DiscoveryFansListActivity;
import com.zalvavex.powerplate.activity.FeedBackHeadActivity;
import com.zalvavex.powerplate.activity.HealthReportActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.ModifyMemberInfoActivity;
import com.zalvavex.powerplate.activity.MySettingActivity;
import com.zalvavex.powerplate.activity.RankingActivity;
import com.zalvavex.powerplate.activity.UserManagerActivity;
import com.zalvavex.powerplate.activity.WebViewActivity;
import com.zalvavex.powerplate.bean.HomeViewPagerBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.BlurView;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的
 */
public class MineFragment extends Fragment implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Log tag used when the profile request returns a server error.
	 */
	private String TAG = "MineFragment";
	/**
	 * Own user id, read from the "ID" preference when the view is created. It is sent as the "id"
	 * extra when opening the user's own posts, and getJsonData replaces it when the matching
	 * record has isAdmin set.
	 */
	private String userid;
	private View view;
	private RoundImageView fragment_my_photo; // 头像
	private TextView fragment_my_name; // 名字
	private TextView my_age; // 年龄
	private TextView my_city; // 地址
	private TextView my_gender; // 性别
	private TextView my_height; // 身高
	private TextView my_weight; // 体重
	private TextView my_single; // 个性签名
	/**
	 * Set in onCreateView and used for the refresh colour, the fallback nickname and the title of
	 * the instructions page.
	 */
	private Resources resources;
	// 模糊背景
	private BlurView my_top_bg;
	private LinearLayout mine_main;
	private TextView my_discover;

	/** 我关注的总数 */
	private TextView my_attentionCount;
	/** 粉丝的总数是 */
	private TextView my_followerCount;
	/** 下拉控件 */
	private RefreshLayout swipeRefreshLayout;
	private ArrayList<HomeViewPagerBean> memberList = new ArrayList<HomeViewPagerBean>();
	/**
	 * Red dot on the feedback row, toggled only by mdateReceiver from the broadcast count.
	 */
	private View main_point;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All view lookups below have to finish before onStart calls ReshView and before the
		// receiver is registered, because both of them write to these fields.
		view = inflater.inflate(R.layout.fragment_menu_mine, null);
		initRelativeLayout(view);
		fragment_my_photo = (RoundImageView) view
				.findViewById(R.id.fragment_my_photo); // 头像
		fragment_my_name = (TextView) view.findViewById(R.id.fragment_my_name);
		mine_main = (LinearLayout) view.findViewById(R.id.mine_main);
		main_point = view.findViewById(R.id.main_point);
		// Snapshot taken at view creation; later changes to the "ID" preference do not reach it
		// unless getJsonData sets it.
		userid = PreferenceUtil.getString(getActivity(), "ID", "");
		// 国际化
		resources = getResources();
		getActivity().getResources();
		// 初初始化打开项
		initFont(view);
		swipeRefreshLayout = (RefreshLayout) view
				.findViewById(R.id.swipeRefreshLayout);
		// 设置颜色主题
		swipeRefreshLayout.setColorSchemeColors(resources
				.getColor(R.color.themeColor));
		// 下拉刷新监听器
		swipeRefreshLayout.setOnRefreshListener(this);

		// Listens for two actions: one that resets the background and reloads the profile, and one
		// that carries the unread feedback count.
		IntentFilter intentFilter = new IntentFilter();
		// 启动发现主页服务时进行的广播
		intentFilter.addAction("com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment");
		// 反馈提示小红点的广播
		intentFilter.addAction("LOGINACTIVITY_UPDATE_POINT_ACTION");
		// Registered on the host activity; onDestroyView unregisters it, so each view creation
		// pairs with one view destruction.
		this.getActivity().registerReceiver(mdateReceiver, intentFilter);
		// 进入页面检测是否有反馈意见
		checkFeedbook();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics page time covers only the time the
		// page is resumed.
		MobclickAgent.onPageStart("MineFragment"); // 统计页面
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Without an attached activity there is nothing to unregister from, so the call is
		// skipped.
		if (mdateReceiver != null&&getActivity()!=null) {
			this.getActivity().unregisterReceiver(mdateReceiver); // 解除广播接收器
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MineFragment"); // 统计页面
	}

	/** 初始化FragmentMenu里面的控件 */
	private void initRelativeLayout(View view) {
		// Every row registers this fragment as its click listener, and onClick tells the rows
		// apart by view id. The text views found at the end are the ones ReshView fills.
		ImageView fragment_my_infoclick = (ImageView) view
				.findViewById(R.id.fragment_my_infoclick); // 修改信息
		RelativeLayout fragment_my_user = (RelativeLayout) view
				.findViewById(R.id.fragment_my_user); // 用户
		RelativeLayout fragment_my_hank = (RelativeLayout) view
				.findViewById(R.id.fragment_my_hank); // 学院
		RelativeLayout fragment_my_intoreport = (RelativeLayout) view
				.findViewById(R.id.fragment_my_intoreport); // 健康报告
		RelativeLayout fragment_my_intoguite = (RelativeLayout) view
				.findViewById(R.id.fragment_my_intoguite); // 说明书
		TextView fragment_my_intosetting = (TextView) view
				.findViewById(R.id.fragment_my_intosetting); // 设置
		RelativeLayout fragment_my_feedbook = (RelativeLayout) view
				.findViewById(R.id.fragment_my_feedbook); // 意见反馈
		RelativeLayout fragment_my_dynamic = (RelativeLayout) view
				.findViewById(R.id.fragment_my_dynamic); // 动态
		RelativeLayout fragment_my_attention = (RelativeLayout) view
				.findViewById(R.id.fragment_my_attention); // 我关注的
		RelativeLayout fragment_my_fans = (RelativeLayout) view
				.findViewById(R.id.fragment_my_fans); // 粉丝

		// The blurred header image; the Glide target in ReshView and mdateReceiver both set its
		// image.
		my_top_bg = (BlurView) view.findViewById(R.id.my_top_bg);
		fragment_my_fans.setOnClickListener(this); // 粉丝
		fragment_my_attention.setOnClickListener(this); // 我关注的
		fragment_my_dynamic.setOnClickListener(this); // 动态
		fragment_my_feedbook.setOnClickListener(this); // 反馈意见
		fragment_my_infoclick.setOnClickListener(this);
		fragment_my_user.setOnClickListener(this);
		fragment_my_hank.setOnClickListener(this);
		fragment_my_intoreport.setOnClickListener(this);
		fragment_my_intoguite.setOnClickListener(this);
		fragment_my_intosetting.setOnClickListener(this);
		my_age = (TextView) view.findViewById(R.id.my_age); // 年龄
		my_city = (TextView) view.findViewById(R.id.my_city); // 城市
		my_gender = (TextView) view.findViewById(R.id.my_gender); // 性别
		my_height = (TextView) view.findViewById(R.id.my_height); // 身高
		my_weight = (TextView) view.findViewById(R.id.my_weight); // 体重
		my_discover = (TextView) view.findViewById(R.id.my_discover); // 总的发现数目
		my_single = (TextView) view.findViewById(R.id.my_single);// 个性签名
		my_attentionCount = (TextView) view
				.findViewById(R.id.my_attentionCount); // 我关注的总数
		my_followerCount = (TextView) view.findViewById(R.id.my_followerCount); // 粉丝的总数是
	}

	/** 初初始化打开项 */
	private void initFont(View view) {
		// Applies the icon font to the five arrow glyphs, but only while attached, since the
		// helper needs an activity context.
		TextView youjiantoube = (TextView) view
				.findViewById(R.id.youjiantoube);
		TextView youjiantouone = (TextView) view
				.findViewById(R.id.youjiantouone);
		TextView youjiantoutwo = (TextView) view
				.findViewById(R.id.youjiantoutwo);
		TextView youjiantouthree = (TextView) view
				.findViewById(R.id.youjiantouthree);
		TextView youjiantoufour = (TextView) view
				.findViewById(R.id.youjiantoufour);
		if (getActivity() != null) {
			AliIconUtil.initIcon(getActivity(), youjiantoube);
			AliIconUtil.initIcon(getActivity(), youjiantouone);
			AliIconUtil.initIcon(getActivity(), youjiantoutwo);
			AliIconUtil.initIcon(getActivity(), youjiantouthree);
			AliIconUtil.initIcon(getActivity(), youjiantoufour);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Redraws from preferences each time the fragment starts, so edits saved by other screens
		// appear on return.
		if(getActivity()!=null){
			ReshView();
		}

	}

	// 反馈意见
	private void checkFeedbook() {
		// Form fields identify the device and the saved KEY_TOKEN. The "guestbookRemind" method
		// returns the waiting feedback count.
		String requestId = HKapplication.application.getAppId();// 生成的唯一标识
		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(getActivity().TELEPHONY_SERVICE);
		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId).add("platType", "A")
				.add("platDesc", Build.MODEL)
				.add("deviceId", telephonyManager.getDeviceId())
				.add("method", "guestbookRemind")
				.add("msgToken", PreferenceUtil.getString(getActivity(), "KEY_TOKEN", "")).build();
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody).build();
		// The call is asynchronous. A failed call does nothing, so the red dot keeps its last
		// state.
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response httpResponse)
					throws IOException {
				try {
					// The reply is expected as JSON with a "result" object. Parse errors and a
					// missing result both end without a broadcast.
					JSONObject response = new JSONObject(httpResponse.body()
							.string());
					JSONObject result = response.optJSONObject("result");
					if (result != null) {
						String guestBookNum = result.optString("guestBookNum");
						// An empty count sends nothing. A value that is not a number makes
						// parseInt throw, and the catch below swallows it. For example, "3"
						// broadcasts number 3 and shows the dot, while "0" hides it.
						if (!TextUtils.isEmpty(guestBookNum)) {
							int number = Integer.parseInt(guestBookNum);
							Intent intentpoint = new Intent("LOGINACTIVITY_UPDATE_POINT_ACTION");
							intentpoint.putExtra("number", number);
							// Sent from the OkHttp thread. The receiver was registered without a
							// handler, so its onReceive runs on the main thread, where it may
							// touch views.
							getActivity().sendBroadcast(intentpoint); // 数据刷新
						}
					}
				} catch (Exception e) {

				}

			}
		});
	}

	 /**
	  * Handles both registered actions. Any other action reaches the equals call on the second
	  * branch and matches nothing.
	  */
	 private final BroadcastReceiver mdateReceiver = new BroadcastReceiver() {

	 @Override
	 public void onReceive(Context context, Intent intent) {
	 String action = intent.getAction();
	 // Resets the header to the default background, then reloads the profile without a spinner,
	 // but only when a token has been saved.
	 if ("com.zalvavex.powerplate.UPDATE_ACTION.AddDiscover_MineFragment".equals(action)) {
		 my_top_bg.setImageResource(R.mipmap.head_bg);
         String user_token = PreferenceUtil.getString(context, "KEY_TOKEN", "");
         if(!TextUtils.isEmpty(user_token)){
         	getJsonData(false);
         }
	 }else if (action.equals("LOGINACTIVITY_UPDATE_POINT_ACTION")) {
		// 在个人中心提示是否有反馈
		int number = intent.getIntExtra("number", 0); 
		 // A missing extra reads as 0, so the dot is hidden unless a count above zero arrives.
		 if(number==0){
			//去掉小红点
			 main_point.setVisibility(View.GONE);
		 }else{
			//加上小红点
			 main_point.setVisibility(View.VISIBLE);
		 }
	}
	 }
	 };


	/** 重新获取 */
	private void ReshView() {
		
		// 刷新用户数据
		String userImage = PreferenceUtil.getString(getActivity(),  "USERIMAG", "");
		// 头像加载完成后同时设置头像和模糊背景
		ViewTarget viewTarget = new ViewTarget<ImageView, GlideDrawable>(
				fragment_my_photo) {
			// Only a successful load gets here, and it puts the same drawable in both the round
			// photo and the blurred header.
			@Override
			public void onResourceReady(GlideDrawable resource,
					GlideAnimation<? super GlideDrawable> glideAnimation) {
				fragment_my_photo.setImageDrawable(resource.getCurrent());
				my_top_bg.setImageDrawable(resource.getCurrent());
			}
		};
		// Loads the saved image path or address; the placeholder shows while loading, and the
		// result is cached on disk.
		Glide.with(getActivity())
				.load(userImage)
				.dontAnimate()
				.centerCrop()
				.error(R.mipmap.user_default_photo)
				.placeholder(R.mipmap.user_default_photo)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(viewTarget);
		// An empty saved nickname falls back to the string resource.
		String nickname = PreferenceUtil.getString(getActivity(),"NICKNAME", "");
		if (!TextUtils.isEmpty(nickname)) {
			fragment_my_name.setText(nickname);
		} else {
			fragment_my_name.setText(resources.getString(R.string.testname));
		}
		// Fields never saved show as empty text, because every read defaults to "".
		my_age.setText(PreferenceUtil.getString(getActivity(), "user_age", ""));
		my_city.setText(PreferenceUtil.getString(getActivity(), "city", ""));
		my_gender.setText(PreferenceUtil.getString(getActivity(), "SEX", ""));
		my_height.setText(PreferenceUtil.getString(getActivity(), "user_height",""));
		my_weight.setText(PreferenceUtil.getString(getActivity(), "user_weight",""));
		my_single.setText(PreferenceUtil.getString(getActivity(), "user_single", ""));
		my_discover.setText(PreferenceUtil.getString(getActivity(), "discoverCount", ""));// 总的发现数目
		my_attentionCount.setText(PreferenceUtil.getString(getActivity(),"attentionCount", ""));// 我关注的总数
		my_followerCount.setText(PreferenceUtil.getString(getActivity(),"followerCount", ""));// 粉丝的总数
		// 管理员账号且不是游客时显示该模块，否则隐藏
		boolean isAdmin = PreferenceUtil.getBoolean(getActivity(), "user", false);
		if (isAdmin) {
			mine_main.setVisibility(View.VISIBLE);
			boolean isTourise = PreferenceUtil.getBoolean(getActivity(),"ISTourise", false);
			if (isTourise) {
				mine_main.setVisibility(View.GONE);
			} else {
				mine_main.setVisibility(View.VISIBLE);
			}
		} else {
			mine_main.setVisibility(View.GONE);
		}
	}

	/** 框架自带是获取，当页面的View是否显示给用户，返回的是布尔值 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs when a pager changes visibility, and it may run before onCreateView has found the
		// views. Any exception is discarded, so a failure in ReshView also skips the two requests
		// after it.
		if (getActivity() != null && isVisibleToUser) {
			try {
				ReshView();
				getJsonData(false);
				checkFeedbook();
			} catch (Exception e) {

			}
		}
	}
	@Override
	public void onClick(View v) {
		// Clicks are ignored while detached. The tourist flag is read on every click, so a login
		// that changes it takes effect at once.
		if(getActivity()!=null){
		// isTourise 是判断是不是游客账号
		boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise",
				false);
		Intent intent;
		switch (v.getId()) {
		case R.id.fragment_my_intosetting:
			intent = new Intent(getActivity(), MySettingActivity.class);
			startActivity(intent);
			break;
		case R.id.fragment_my_dynamic: // 进入我的动态
			// An empty GVariable.msgToken sends the user to login instead. If userid is empty,
			// nothing opens at all.
			if (TextUtils.isEmpty(GVariable.msgToken)) {
				// 如果msgToken是空的可能是说被强制上线了，需要重新登录
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}else{
			intent = new Intent(getActivity(), DiscoverMySelfActivity.class);
			if (!TextUtils.isEmpty(userid)) {
				intent.putExtra("id", userid);
				intent.putExtra("fromMine", true);
				startActivityForResult(intent, 1);
			}}
			break;
		case R.id.fragment_my_attention: // 进入我关注的
			if (TextUtils.isEmpty(GVariable.msgToken)) {
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}else{
			intent = new Intent(getActivity(), DiscoveryAttentionListActivity.class);
			// The empty check uses GVariable.msgToken, but the extra passed is
			// GVariable.msgTokenMain.
			intent.putExtra("msgToken", GVariable.msgTokenMain);
			intent.putExtra("isAdmin", true);
			// Request code 1 makes onActivityResult reload the profile from the server.
			startActivityForResult(intent, 1);}
			break;
		case R.id.fragment_my_fans: // 进入粉丝页面
			if (TextUtils.isEmpty(GVariable.msgToken)) {
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}else{
			intent = new Intent(getActivity(), DiscoveryFansListActivity.class);
			intent.putExtra("msgToken", GVariable.msgTokenMain);
			intent.putExtra("isAdmin", true);
			startActivityForResult(intent, 1);}
			break;
		case R.id.fragment_my_user: // 用户
			// Tourists get the no-login dialog, whose confirm action opens LoginActivity.
			// Returning here has the same effect as the break.
			if(isTourise){
				ComNoLoginDialog noLogin = new ComNoLoginDialog(
						getActivity(), new ComNoLoginDialog.DelectListener() {
							@Override
							public void deleted() {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							}
						});
				// Showing a dialog on a finishing activity is skipped.
				if(!getActivity().isFinishing()){
				   noLogin.show();
				}
				return;
			}
			Intent intentMember = new Intent(getActivity(), UserManagerActivity.class);
			// Request code 2 makes onActivityResult redraw from preferences without calling the
			// server.
			startActivityForResult(intentMember, 2);
			break;
		case R.id.fragment_my_intoreport: // 健康报告
			// Only the target activity depends on the token; the startActivity call below is
			// shared.
			if (TextUtils.isEmpty(GVariable.msgToken)) {
				intent = new Intent(getActivity(), LoginActivity.class);
			}else{
				intent = new Intent(getActivity(), HealthReportActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.fragment_my_hank: // 学院
			// Same tourist gate as the user row, ending in a break instead of a return.
			if(isTourise){
				ComNoLoginDialog noLogin = new ComNoLoginDialog(
						getActivity(), new ComNoLoginDialog.DelectListener() {
							@Override
							public void deleted() {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							}
						});
				if(!getActivity().isFinishing()){
				   noLogin.show();
				}
			}else{
				Intent intentRank = new Intent(getActivity(),RankingActivity.class);
				startActivity(intentRank);
			}
			break;
		case R.id.fragment_my_intoguite: // 说明书
			// Opens a fixed page in the web view and needs no login or tourist check.
			intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("title",resources.getString(R.string.instructions));
			intent.putExtra("url","http://www.vendor.example/wm/203651.jhtml?");
			startActivity(intent);
			break;
		case R.id.fragment_my_feedbook: // 意见反馈
			if(isTourise){
				ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(),new ComNoLoginDialog.DelectListener() {
							@Override
							public void deleted() {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							}
						});
				if(!getActivity().isFinishing()){
				  noLogin.show();
				}
				return;
			}
			intent = new Intent(getActivity(), FeedBackHeadActivity.class);
			 // Request code 3 makes onActivityResult ask the server again for unread feedback.
			 startActivityForResult(intent, 3);
			break;
		case R.id.fragment_my_infoclick: // 修改信息
			if(isTourise){
				ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(),new ComNoLoginDialog.DelectListener() {
							@Override
							public void deleted() {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							}
						});
				if(!getActivity().isFinishing()){
				   noLogin.show();
				}
				return;
			}
			intent = new Intent(getActivity(), ModifyMemberInfoActivity.class);
			intent.putExtra("edit", true);
			// The "edit" extra opens the member editor in edit mode; code 1 reloads the profile
			// afterwards.
			startActivityForResult(intent,1);
			break;
		}
	}
	}
	 @Override
	 public void onActivityResult(int requestCode, int resultCode,Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Dispatches on the request code alone, so canceled results refresh too. Codes other than
		 // 1, 2 and 3 do nothing.
		 if(requestCode == 1 && getActivity()!=null){
			   getJsonData(false);
		 }else if(requestCode == 2 && getActivity()!=null){
			 // 刷新用户数据
		   ReshView();
		 }else if(requestCode == 3 && getActivity()!=null){
			// 检测反馈意见是否回复
			checkFeedbook();
		 }
	 }

	/** 发出用户信息的网络请求 */
	private void getJsonData(boolean isshow) {
		// The isshow argument controls only the spinner; the request is the same either way.
		String requestId = HKapplication.application.getAppId();// 生成的唯一标识
		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(getActivity().TELEPHONY_SERVICE);
		if (isshow) { // 是否显示下拉进度条
			// The layout is measured first so the spinner can appear even if it has not been laid
			// out yet.
			swipeRefreshLayout.measure(0, 0);
			swipeRefreshLayout.setRefreshing(true);
		}
		// Uses GVariable.msgTokenMain as the token, not the KEY_TOKEN preference.
		RequestBody formBody = new FormBody.Builder()
				.add("deviceId", telephonyManager.getDeviceId())
				.add("platType", "A").add("platDesc", Build.MODEL)
				.add("msgToken", GVariable.msgTokenMain)
				.add("requestId", requestId).add("requestId", requestId)
				.add("method", "my").build();
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody).build();
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// The spinner is stopped on the UI thread; failures add nothing else.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								swipeRefreshLayout.setRefreshing(false);
							} catch (Exception e2) {
							}
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, Response httpResponse)
					throws IOException {
				try {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The spinner stops before parsing, so it clears even if parsing
								// fails later.
								swipeRefreshLayout.setRefreshing(false);
							}
						});
					}
					String json = httpResponse.body().string();
					JSONObject response = new JSONObject(json);
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");
					// An error string containing "500" is only logged, and no preference changes.
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "my/setRequestURI", error);
					} else {
						if (result != null) {
							// With no saved id, no record matches, and nothing is stored.
							String id = PreferenceUtil.getString(getActivity(), "ID","");
							JSONArray appUserInfoResults = result.optJSONArray("appUserInfoResults");
							if (appUserInfoResults != null&& appUserInfoResults.length() > 0) {
								// Only the record whose id equals the saved id is stored, but the
								// three counts always come from the record at index 0. For
								// example, with saved id "42" and records [{id "7", discoverCount
								// "5"}, {id "42"}], the profile comes from the second record and
								// the count "5" from the first.
								for (int i = 0; i < appUserInfoResults.length(); i++) {
									JSONObject item = appUserInfoResults
											.optJSONObject(i);
									if(!TextUtils.isEmpty(id)){
										if (id.equals(item.optString("id"))) {
									String age = item.optString("age");
									String gender = item.optString("gender");
									String height = item.optString("height");
									String weight = item.optString("weight");
									String msgToken = item.optString("msgToken");
									String nickName = item.optString("nickName");
									String userImg = item.optString("userImg");
									String waistline = item.optString("waistline");
									String hipline = item.optString("hipline");
									String targetWeight = item.optString("targetWeight");
										JSONObject itemAdmin = appUserInfoResults
												.optJSONObject(0);
										// 总的发现数目
										String discoverCount = itemAdmin
												.optString("discoverCount");
										// 我关注的总数
										String attentionCount = itemAdmin
												.optString("attentionCount");
										// 粉丝的总数是
										String followerCount = itemAdmin
												.optString("followerCount");
										String comeFrom = item.optString("comeFrom");
										String userSignature = item
												.optString("userSignature");
										// optBoolean gives false when "isAdmin" is missing. Only
										// true updates userid, and the flag is also saved under
										// "user", which ReshView reads.
										Boolean user =item.optBoolean("isAdmin");
										if (user) {
											userid = id;
										}
										id = item.optString("id");
										// Overwrites the saved token and every profile field with
										// the server values; missing keys are stored as "".
										PreferenceUtil.setString(getActivity(), "KEY_TOKEN", msgToken);
										PreferenceUtil.setString(
												getActivity(), "USERIMAG",
												userImg);
										PreferenceUtil.setString(
												getActivity(), "NICKNAME",
												nickName);
										PreferenceUtil.setString(getActivity(), "ID",
												id);
										PreferenceUtil.setString(getActivity(), "user_age",age);
										PreferenceUtil.setString(getActivity(), "SEX",
												gender);
										PreferenceUtil.setString(getActivity(), 
												 "user_height", height);
										PreferenceUtil.setString(getActivity(), "user_single",
												userSignature);
										PreferenceUtil.setBoolean(getActivity(), "user",
												user);
										PreferenceUtil.setString(getActivity(), 
												"user_weight", weight);
										PreferenceUtil.setString(getActivity(), 
												 "user_waist", waistline);
										PreferenceUtil.setString(getActivity(), 
												 "user_hipline", hipline);
										PreferenceUtil.setString(getActivity(), "city",
												comeFrom);
										PreferenceUtil.setString(getActivity(), 
												 "discoverCount", discoverCount);
										PreferenceUtil.setString(getActivity(), 
												"attentionCount", attentionCount);
										PreferenceUtil.setString(getActivity(), 
												 "followerCount", followerCount);
										PreferenceUtil.setString(getActivity(), 
												"target_weight", targetWeight);
										// The handler runs ReshView on the looper of the thread
										// that created the fragment, so views are not touched from
										// the network thread.
										Message mes = handlerReshView
												.obtainMessage();
										handlerReshView.sendMessage(mes);
									}
								}
							}
						 }
						}
					}
					}catch (Exception e) {
				}

			}
		});
	}

	/** 重新获取刷新本页视图的方法 */
	private Handler handlerReshView = new Handler() {
		// The message carries no data and only triggers a redraw from preferences.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ReshView();
		}
	};

	/** 1:原生定制类下拉刷新 （刷新代码） */
	@Override
	public void onRefresh() {
		// A pull-down refresh reloads with the spinner shown; the network callbacks clear it.
		getJsonData(true);
	}



}
