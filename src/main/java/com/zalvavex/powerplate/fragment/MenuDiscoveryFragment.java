package com.zalvavex.powerplate.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.DiscoveryNotificationActivity;
import com.zalvavex.powerplate.activity.DiscoveryPublishActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.StringUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.CustomViewPager;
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

/**
 * Hosts three discovery tabs in a pager, a new-message badge on the left button, and a publish
 * button. Guests get a login prompt instead of either screen.
 */
public class MenuDiscoveryFragment extends Fragment implements
		View.OnClickListener {
	private final String TAG = "MenuDiscoveryFragment";

	public static final String UPDATE_ACTION = "com.zalvavex.powerplate.UPDATE_ACTION.MenuDiscoveryFragment";

	private View view;

	private DiscoveryRecommendationFragment recommendationFragment;
	private DiscoveryConcernFragment concernFragment;
	private DiscoveryCollectionFragment collectionFragment;

	private RadioGroup menu_radiogroup;
	private RadioButton discovery_hot_btn;
	private RadioButton discovery_concern_btn;
	private RadioButton discovery_collection_btn;
	private ArrayList<Fragment> fragmentList;
	private CustomViewPager discovery_container;
	private Resources res;
	private LinearLayout share_btn;
	private TextView msg_num;
	private float density;
	private ACache acache;
	boolean outTime;

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported under the same TAG, so each visit counts as one
		// analytics page view.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_discovery_main, container,
				false);

		res = getResources();
		acache = ACache.get(getActivity());
		initView(view);
		initFragment();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_ACTION);
		// Must stay paired with unregisterReceiver in onDestroyView. Unregistering a receiver that
		// was never registered throws IllegalArgumentException.
		getActivity().registerReceiver(updateReceiver, intentFilter);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(updateReceiver);
	}

	private void initView(View view) {
		RelativeLayout left_btn = (RelativeLayout) view
				.findViewById(R.id.left_btn);
		msg_num = (TextView) view.findViewById(R.id.msg_num);
		left_btn.setOnClickListener(this);

		share_btn = (LinearLayout) view.findViewById(R.id.share_btn);
		discovery_container = (CustomViewPager) view
				.findViewById(R.id.discovery_container);
		menu_radiogroup = (RadioGroup) view.findViewById(R.id.menu_radiogroup);
		discovery_hot_btn = (RadioButton) view
				.findViewById(R.id.discovery_hot_btn);
		discovery_concern_btn = (RadioButton) view
				.findViewById(R.id.discovery_concern_btn);
		discovery_collection_btn = (RadioButton) view
				.findViewById(R.id.discovery_collection_btn);
		menu_radiogroup.setOnCheckedChangeListener(onCheckListener);
		share_btn.setOnClickListener(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Both requests run each time this page becomes visible to the user, not on every resume.
		if (isVisibleToUser) {
			my();
			checkFeedbook();
		}
	}

	private void checkFeedbook() {
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// This request sends the token stored under KEY_TOKEN. my() sends the one under
		// KEY_TOKENMAIN.
		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId).add("platType", "A")
				.add("platDesc", Build.MODEL)
				.add("deviceId", tm.getDeviceId())
				.add("method", "guestbookRemind")
				.add("msgToken", PreferenceUtil.getString(getActivity(), "KEY_TOKEN", ""))
				.build();
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response httpResponse)
					throws IOException {
				// OkHttp callbacks run on a background thread, not the UI thread.
				outTime = false;
				try {
					JSONObject response = new JSONObject(httpResponse.body()
							.string());
					JSONObject result = response.optJSONObject("result");
					if (result == null) {
						return;
					}
					String guestBookNum = result.optString("guestBookNum");
					if (!TextUtils.isEmpty(guestBookNum)) {
						// A non-numeric value throws here. The catch below drops it, and no
						// broadcast is sent.
						int num = Integer.parseInt(guestBookNum);
						Intent intent = new Intent("LOGINACTIVITY_UPDATE_POINT_ACTION");
						intent.putExtra("number", num);
						getActivity().sendBroadcast(intent);
					}
				} catch (Exception je) {

				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	private void initFragment() {
		fragmentList = new ArrayList<Fragment>();
		recommendationFragment = new DiscoveryRecommendationFragment();
		concernFragment = new DiscoveryConcernFragment();
		collectionFragment = new DiscoveryCollectionFragment();
		fragmentList.add(recommendationFragment);
		fragmentList.add(concernFragment);
		fragmentList.add(collectionFragment);
		// 为RadioGroup添加改变的监听器
		MainTabOnChangListener mainTabOnChangListener = new MainTabOnChangListener();
		// A RadioGroup keeps one change listener, so this replaces the one set in initView. From
		// here on, checking a tab only moves the pager.
		menu_radiogroup.setOnCheckedChangeListener(mainTabOnChangListener);
		// 生成Adapter
		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(
				getActivity().getSupportFragmentManager(), fragmentList);
		// With three pages and a limit of 3, every tab stays alive while the user switches between
		// them.
		discovery_container.setOffscreenPageLimit(3);
		discovery_container.setAdapter(fragmentPagerAdapter);
		// false switches without a scroll animation. Tab switches below do the same.
		discovery_container.setCurrentItem(0, false);

	}

	// Switches the pager page to match the checked tab
	private class MainTabOnChangListener implements
			android.widget.RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {
			switch (checkId) {
			case R.id.discovery_hot_btn:
				discovery_container.setCurrentItem(0, false);
				break;
			case R.id.discovery_concern_btn:
				discovery_container.setCurrentItem(1, false);
				break;

			case R.id.discovery_collection_btn:
				discovery_container.setCurrentItem(2, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * One flag per pager position. When a flag is true, the next instantiateItem for that page
	 * swaps in the fragment from the list.
	 */
	private boolean[] fragmentsUpdateFlag = { false, false, false };

	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		ArrayList<Fragment> list;
		private FragmentManager fm;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.fm = fm;
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {// 初始化 添加视图
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			String fragmentTag = fragment.getTag();

			// Replace the cached fragment with the list's one when its update flag is set
			if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
				// The new fragment is added under the old fragment's tag, so the FragmentManager
				// finds it by the same name next time.
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				fragment = list.get(position % list.size());
				ft.add(container.getId(), fragment, fragmentTag);
				ft.attach(fragment);
				ft.commit();

				// Cleared so the swap happens once per request, not on every instantiateItem.
				fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
			}
			return fragment;
		}

		/**
		 * Not calling super keeps each page's fragment attached when it leaves the pager window.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

	private long firstClick = 0;

	@Override
	public void onClick(View view) {
		Intent intent = null;
		// When this flag is true the user is a guest. Both buttons then show the login prompt
		// instead of opening their screen.
		boolean isTorise  = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
		switch (view.getId()) {
		case R.id.left_btn:
			if (getActivity() != null) {
				if(isTorise){
					ComNoLoginDialog comOperate = new ComNoLoginDialog(getActivity(),
							new ComNoLoginDialog.DelectListener() {
						@Override
						public void deleted() {
							Intent intentD = new Intent(getActivity(), LoginActivity.class);
							startActivity(intentD);

						}
					});
					// A dialog shown on a finishing activity has no window to attach to and fails.
					if(!getActivity().isFinishing()){
						comOperate.show();
					}
				}else{
					intent = new Intent(getActivity(),
							DiscoveryNotificationActivity.class);
					// The result code is ignored. Any return triggers onActivityResult, which
					// refreshes the badge.
					startActivityForResult(intent, 0);
				}
			}
			break;
		case R.id.share_btn:
			if (getActivity() != null) {
				if(isTorise){
					ComNoLoginDialog comOperate = new ComNoLoginDialog(getActivity(),
							new ComNoLoginDialog.DelectListener() {
						@Override
						public void deleted() {
							Intent intentD = new Intent(getActivity(), LoginActivity.class);
							startActivity(intentD);

						}
					});
					if(!getActivity().isFinishing()){
						comOperate.show();
					}
				}else{
					intent = new Intent(getActivity(),
							DiscoveryPublishActivity.class);
					startActivity(intent);
				}
			}

			break;
		default:
			break;
		}
	};

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is only logged. Nothing on screen changes.
			boolean refreshCollect = intent.getBooleanExtra("refreshCollect",
					false);
			LogUtil.i(TAG, "refreshCollect=" + refreshCollect);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the counts after returning, since the notification screen may have changed how
		// many are new.
		my();
	}

	private void my() {
		String msgToken = PreferenceUtil.getString(getActivity(), "KEY_TOKENMAIN",
				"");
		// With no stored token, no request is made and the badge keeps its current state.
		if (TextUtils.isEmpty(msgToken)) {
			return;
		}
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		RequestBody formBody = new FormBody.Builder()
				.add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL)
				.add("requestId", requestId).add("msgToken", msgToken)
				.add("method", "my").build();
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response httpResponse)
					throws IOException {
				outTime = false;
				try {
					JSONObject response = new JSONObject(httpResponse.body()
							.string());
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");
					// An error containing "500" is only logged. The cache and the badge are left
					// as they were.
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "my/setRequestURI", error);
					} else {
						if (result != null) {
							// The last good result is kept so onFailure can redraw the badge
							// without the network.
							acache.put("my", result);
							JSONArray appUserInfoResults = result
									.optJSONArray("appUserInfoResults");
							if (appUserInfoResults == null
									|| appUserInfoResults.length() <= 0) {
								return;
							}
							for (int i = 0; i < appUserInfoResults.length(); i++) {
								JSONObject item = (JSONObject) appUserInfoResults
										.opt(i);
								String id = PreferenceUtil.getString(
										getActivity(), "ID", "");
								// Only the entry whose id equals the stored "ID" counts. If the
								// stored ID is empty, the badge is never updated.
								if (!TextUtils.isEmpty(id)
										&& id.equals(item.optString("id"))) {
									int newCommentCount = 0;
									int newFollowerCount = 0;
									int newPraiseCount = 0;
									if (StringUtil.isNumeric(item
											.optString("newCommentCount"))) {
										newCommentCount = Integer
												.parseInt(item
														.optString("newCommentCount"));
									}

									if (StringUtil.isNumeric(item
											.optString("newFollowerCount"))) {
										newFollowerCount = Integer
												.parseInt(item
														.optString("newFollowerCount"));
									}

									if (StringUtil.isNumeric(item
											.optString("newPraiseCount"))) {
										newPraiseCount = Integer.parseInt(item
												.optString("newPraiseCount"));
									}
									// Fields that are missing or not numeric count as 0. For
									// example, comments "2", followers "x" and praises "3" give a
									// badge of 5.
									final int count = newCommentCount
											+ newFollowerCount + newPraiseCount;
									// Views may only be touched on the UI thread, and the fragment
									// may have been detached while the request ran.
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														if (count > 0) {
															msg_num.setVisibility(View.VISIBLE);
															msg_num.setText(String
																	.valueOf(count));
														} else {
															msg_num.setVisibility(View.GONE);
														}
													}
												});
									}
								}
							}

						}
					}
				} catch (Exception je) {

				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// On network failure the badge is rebuilt from the result cached by the last
				// successful response.
				JSONObject result = acache.getAsJSONObject("my");
				if (result == null) {
					return;
				}
				if (getActivity() == null) {
					return;
				}
				JSONArray appUserInfoResults = result
						.optJSONArray("appUserInfoResults");
				if (appUserInfoResults == null
						|| appUserInfoResults.length() <= 0) {
					return;
				}
				for (int i = 0; i < appUserInfoResults.length(); i++) {
					JSONObject item = (JSONObject) appUserInfoResults.opt(i);
					String id = PreferenceUtil.getString(getActivity(),
							"ID", "");
					if (!TextUtils.isEmpty(id)
							&& id.equals(item.optString("id"))) {
						int newCommentCount = 0;
						int newFollowerCount = 0;
						int newPraiseCount = 0;
						if (StringUtil.isNumeric(item
								.optString("newCommentCount"))) {
							newCommentCount = Integer.parseInt(item
									.optString("newCommentCount"));
						}

						if (StringUtil.isNumeric(item
								.optString("newFollowerCount"))) {
							newFollowerCount = Integer.parseInt(item
									.optString("newFollowerCount"));
						}

						if (StringUtil.isNumeric(item
								.optString("newPraiseCount"))) {
							newPraiseCount = Integer.parseInt(item
									.optString("newPraiseCount"));
						}
						final int count = newCommentCount + newFollowerCount
								+ newPraiseCount;
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (count > 0) {
										msg_num.setVisibility(View.VISIBLE);
										msg_num.setText(String.valueOf(count));
									} else {
										msg_num.setVisibility(View.GONE);
									}
								}
							});
						}
					}
				}
			}
		});
	}

	private RadioGroup.OnCheckedChangeListener onCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
			switch (checkedID) {
			case R.id.discovery_hot_btn:
				discovery_hot_btn.setChecked(true);
				break;
			case R.id.discovery_concern_btn:
				discovery_concern_btn.setChecked(true);
				break;
			case R.id.discovery_collection_btn:
				discovery_collection_btn.setChecked(true);
				break;
			default:
				break;
			}
		}
	};
}
