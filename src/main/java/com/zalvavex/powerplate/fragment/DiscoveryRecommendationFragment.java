/*
 * Shows the discovery recommendation feed: a carousel of banners, a row of recommended users, two
 * featured posts in a grid, and the remaining posts two to a row in a paged list. listDiscover
 * posts the current page number to the server, saveData writes the reply into three ActiveAndroid
 * tables, and analysisData reads those tables back to rebuild every section, so the views show the
 * database rather than the raw reply. The page number lives in the page field and is mirrored in
 * preferences under DISCOVER_ONE. Pull-to-refresh resets it to 1, which wipes the tables before
 * saving; load-more increments it; failed or empty replies lower it again when it is above 1.
 * Broadcasts can trigger a fresh fetch or a redraw from the database, and like buttons update the
 * stored row at once while praiseDiscover notifies the server in the background.
 */
package com.zalvavex.powerplate.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.DiscoveryRecommendationUsersActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.WebViewActivity;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentTopBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentUserBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.BitmapUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.StringUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.NoScrollGridView;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现页推荐
 */
@SuppressLint("NewApi") public class DiscoveryRecommendationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
	private final String TAG = "DiscoveryRecommendationFragment";
	private Resources res;
	
	//下拉刷新控件
	private RefreshLayout swipeRefreshLayout;
	private GridAdapter gridAdapter;
	private GridAdapterMore gridAdapter_more;
	//推荐展示
	private NoScrollGridView recommendation_gridview;
	private ListView recommendation_gridview_more;
	
	//附近的人
	private LinearLayout recommendation_user_layout;

	/**
	 * Page number sent with listDiscover; 1 means a fresh load that clears the stored feed. It is
	 * raised before a load-more request and lowered again on each failure path while above 1, so a
	 * failed page is asked for again next time. Example: page 3, load-more makes it 4, the request
	 * fails, and it returns to 3.
	 */
	private int page;

	private LinearLayout share_btn;
	String msgToken;
	boolean outTime;
	/**
	 * Posts shown by both adapters, refilled by analysisData from the stored table. Indexes 0 and
	 * 1 go to the header grid, and the rest go to GridAdapterMore two per row.
	 */
	private List<DiscoveryRecommendationFragmentBean> list = new ArrayList<DiscoveryRecommendationFragmentBean>();

	/**
	 * Ids of posts already in the database, rebuilt at each saveData call and used to skip
	 * incoming posts that are already stored.
	 */
	private HashSet<String> uniqueKeySet = new HashSet<String>();

	/**
	 * Handles the three actions registered in onCreateView. UPDATE restarts from page 1 and
	 * fetches, DATABASE redraws from the stored rows without a network call, and FIRST does
	 * nothing here.
	 */
	private final BroadcastReceiver mdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(ACTION_UPDATE.equals(action)) {
				// The preference is written as well, so a recreated view resumes from the same
				// page.
				page = 1;
				PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
				listDiscover();
			}else if(ACTION_FIRST.equals(action)) {
			}else if(ACTION_DATABASE.equals(action)){
				// The second stored row's like state is logged only when at least two rows exist,
				// so get(1) stays in range.
				LogUtil.i(TAG, "刷新数据库");
				List<DiscoveryRecommendationFragmentBean> listCurren = new Select().from(DiscoveryRecommendationFragmentBean.class).execute();
				if (listCurren.size() > 1) {
					DiscoveryRecommendationFragmentBean bean = listCurren.get(1);
					LogUtil.i(TAG, "isPraise=" + bean.isPraise);
					LogUtil.i(TAG, "ups=" + bean.ups);
				}
				// 刷新数据库数据
				try {
					analysisData();
				} catch (Exception e) {

				}
			}
		}
	};
	/**
	 * Action strings matched in onReceive; a sender must use these exact values for the receiver
	 * to react.
	 */
	private final String ACTION_UPDATE = "com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryRecommendationFragment";
	private final String ACTION_FIRST = "com.zalvavex.powerplate.FIRST_ACTION.DiscoveryRecommendationFragment";
	private final String ACTION_DATABASE = "com.zalvavex.powerplate.DiscoveryRecommendationFragment_DATABASE_ACTION";

	public DiscoveryRecommendationFragment() {

	}

	/**
	 * Paired with onPause, so analytics records the time this page is visible under TAG.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}


	//适配屏幕
	private int density;

	/**
	 * Inflates the layout, restores the saved page, registers the receiver and draws whatever is
	 * already in the database. initView must run first because analysisData needs the pager, dot
	 * group and adapters it creates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		res = getResources();
		// Density is truncated to a whole number, so a 2.75 screen gives 2. Every later size built
		// from it is a multiple of this value; for example, the 60 * density user tile is 120 px
		// there.
		density  = (int) res.getDisplayMetrics().density;
		View view = inflater.inflate(R.layout.fragment_discovrey_recommendation, container, false);
		initView(view);

		// Defaults to 1 when nothing is stored, so a value left by an earlier load-more is picked
		// up here.
		page = PreferenceUtil.getInt(getActivity(),"DISCOVER_ONE", 1);

		// 注册接收器
		IntentFilter intentFilter = new IntentFilter();
		// The receiver is registered with the host activity and removed from it in onDestroy.
		intentFilter.addAction(ACTION_UPDATE);
		intentFilter.addAction(ACTION_FIRST);
		intentFilter.addAction(ACTION_DATABASE);
		getActivity().registerReceiver(mdateReceiver, intentFilter);

		// 刷新数据库数据
		try {
			// When the carousel table is empty, analysisData starts listDiscover itself, so a
			// first launch with no stored data fetches from the server here.
			analysisData();
		} catch (Exception e) {

		}

		return view;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// 取消注册
		getActivity().unregisterReceiver(mdateReceiver);
	}

	/**
	 * Builds the swipe container, a header view (carousel, dots, user row and two-post grid) and
	 * the list below it. The header is attached to the ListView, so everything scrolls as one.
	 */
	private void initView(View view) {

		swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
		//设置下拉刷新监听
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnLoadListener(this);
		// The header, adapters and listeners are created only when an activity is attached.
		if(getActivity()!=null) {
			//推荐Top和附近的人
			View head = LayoutInflater.from(getActivity()).inflate(R.layout.recommendation_top, null);
			//推荐Top
			top_viewpager = (ViewPager) head.findViewById(R.id.top_viewpager);
			circle_radiogroup = (RadioGroup) head.findViewById(R.id.circle_radiogroup);

			//附近的人
			recommendation_user_layout = (LinearLayout) head.findViewById(R.id.recommendation_user_layout);
			//推荐展示
			recommendation_gridview = (NoScrollGridView) head.findViewById(R.id.recommendation_gridview);
			gridAdapter = new GridAdapter();
			recommendation_gridview.setAdapter(gridAdapter);
			recommendation_gridview_more = (ListView) view.findViewById(R.id.recommendation_gridview_more);
			gridAdapter_more = new GridAdapterMore();
			// Adding the header before setAdapter keeps this working on older platform versions,
			// which reject headers added after the adapter.
			recommendation_gridview_more.addHeaderView(head);
			recommendation_gridview_more.setAdapter(gridAdapter_more);
			// Glide requests are paused while the list flings and resumed when it settles or the
			// finger drags, so pictures are not fetched for rows flying past.
			recommendation_gridview_more.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
						// 当不滚动时
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							LogUtil.i("ListView"," 整个滚动事件结束，只触发一次          3");
							Glide.with(getActivity()).resumeRequests();
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							LogUtil.i("ListView","手指触屏拉动准备滚动，只触发一次     1");
							Glide.with(getActivity()).resumeRequests();
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							LogUtil.i("ListView", "持续滚动开始，只触发一次               2");
							Glide.with(getActivity()).pauseRequests();
							break;
						default:
							break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});

			// Opens the post detail for taps on the two header grid cells. The position maps
			// straight into list because that grid shows list[0] and list[1]. Posts without an
			// id_user are ignored.
			AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (list != null && list.size() > position) {
						DiscoveryRecommendationFragmentBean map = list.get(position);
						if (getActivity() != null) {
							if (map != null && map.id_user != null) {
								String idS = map.id_user;
								SkipDynamicInfo(map, idS, false, position);
							}
						}
					}
				}
			};
			recommendation_gridview.setOnItemClickListener(itemListener);
		}
	}

	/**
	 * Starts the detail screen for a post, passing its id plus whichever text, image, author, date
	 * and size fields are non-empty. comment is true when the screen is opened from the reply
	 * button, and INDEX is the post's position in list.
	 */
	private void SkipDynamicInfo(DiscoveryRecommendationFragmentBean map, String id_, boolean comment, int index) {
		//前往发现详情页面
		Intent intent = new Intent(getActivity(), DiscoveryDynamicInfoActivity.class);
		intent.putExtra("id", map.id_user);
		if (!TextUtils.isEmpty(map.txt)) {
			intent.putExtra("txt", map.txt);
		}
		if (!TextUtils.isEmpty(map.imgPath)) {
			intent.putExtra("imgPath", map.imgPath);
		}
		if (!TextUtils.isEmpty(map.appUserInfoResult_nickName)) {
			intent.putExtra("appUserInfoResult_nickName", map.appUserInfoResult_nickName);
		}
		if (!TextUtils.isEmpty(map.appUserInfoResult_userImg)) {
			intent.putExtra("appUserInfoResult_userImg", map.appUserInfoResult_userImg);
		}
		if (!TextUtils.isEmpty(map.createDate)) {
			intent.putExtra("createDate", map.createDate);
		}
		if (!TextUtils.isEmpty(map.width)) {
			intent.putExtra("width", map.width);
		}
		if (!TextUtils.isEmpty(map.height)) {
			intent.putExtra("height", map.height);
		}
		// These three extras are added unconditionally, so the detail screen receives them even
		// when the optional fields above were skipped.
		intent.putExtra("comment", comment);
		intent.putExtra("DisCover", TAG);
		intent.putExtra("INDEX", index);
		startActivity(intent);
	}

	/**
	 * Adapter for the header grid: shows at most the first two posts of list, with the same
	 * bindings as the left half of GridAdapterMore.
	 */
	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Result is min(list size, 2): 0 posts give 0 cells, 1 gives 1, and 5 give 2.
			int count = 0;
			if (list != null) {
				if (list.size() < 2) {
					count = list.size();
				} else {
					count = 2;
				}
			}
			return count;
		}

		/**
		 * Positions stay in range because getCount caps them at min(size, 2).
		 */
		@Override
		public DiscoveryRecommendationFragmentBean getItem(int position) {
			DiscoveryRecommendationFragmentBean map = null;
			if (list != null && list.size() > 0) {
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
			// New cells are inflated and their child views cached in a ViewHolder tag; recycled
			// cells reuse that holder. With no activity attached, the method returns without
			// inflating.
			if (convertView == null) {
				if (getActivity() == null) return convertView;
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_discovery_grid, parent, false);
				holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.click_like = (LinearLayout) convertView.findViewById(R.id.click_like);
				holder.click_reply = (LinearLayout) convertView.findViewById(R.id.click_reply);
				holder.likes_num = (TextView) convertView.findViewById(R.id.likes_num);
				holder.replys_num = (TextView) convertView.findViewById(R.id.replys_num);
				holder.like_icon_image = (ImageView) convertView.findViewById(R.id.like_icon_image);
				holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);

				holder.item_discover_image = (RoundImageView) convertView.findViewById(R.id.item_discover_image);
				holder.item_discover_name = (TextView) convertView.findViewById(R.id.item_discover_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DiscoveryRecommendationFragmentBean map = getItem(position);
			if (map != null) {
				if (map.appUserInfoResult_nickName != null) {
					String nickName = map.appUserInfoResult_nickName;
					holder.item_discover_name.setText(nickName);
				}
				RoundImageView item_discover_image = holder.item_discover_image;
				if (map.appUserInfoResult_userImg != null) {
					String userImg = map.appUserInfoResult_userImg;
					if (getActivity() != null) {
						Glide.with(getActivity())
								.load(userImg)
								.dontAnimate()
								.centerCrop()
								.error(R.mipmap.user_default_photo)
								.placeholder(R.mipmap.user_default_photo)
								.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
								.into(item_discover_image);
					}
				}
				// Tapping the avatar opens the author's personal page, or the login prompt for a
				// tourist account.
				if (map.appUserInfoResult_id != null) {
					final String contentId = map.appUserInfoResult_id;
					View.OnClickListener headListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								// ISTourise in preferences marks a visitor who is not logged in;
								// confirming the dialog goes to LoginActivity.
								boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
								if (isTourise) {
									ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
										@Override
										public void deleted() {
											Intent intent = new Intent(getActivity(), LoginActivity.class);
											startActivity(intent);
										}
									});
									// The dialog is shown only while the host activity is not
									// finishing, since adding a window to a finishing activity can
									// fail.
									if (!getActivity().isFinishing()) {
										noLogin.show();
									}
								} else {
									//进入个人页面
									Intent intent = new Intent(getActivity(), DiscoveryPersonalActivity.class);
									intent.putExtra("id", contentId);
									startActivity(intent);
								}
							}
						}
					};
					holder.item_discover_image.setOnClickListener(headListener);
				}
				ImageView content_image = holder.content_image;
				if (map.imgPath != null) {
					String imgPath = map.imgPath;
					if (getActivity() != null) {
						Glide.with(getActivity())
								.load(imgPath)
								.dontAnimate()
								.centerCrop()
								.error(R.mipmap.head_bg)
								.placeholder(R.mipmap.head_bg)
								.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
								.into(content_image);
					}
				}
				// org.json's optString turns a JSON null into the text "null", so that text is
				// treated as no caption and the field is cleared, like a real null.
				if (map.txt != null && !"null".equals(map.txt)) {
					String txt = map.txt;
					holder.content.setText(txt);
				} else {
					holder.content.setText("");
				}
				String ups = null;
				// ups stays null when the field is missing, and the log line below reports that.
				if (map.ups != null && !"null".equals(map.ups)) {
					ups = map.ups;
					holder.likes_num.setText(ups);
				}
				LogUtil.i(TAG, "" + position + " ups:" + ups);

				ImageView like_icon = holder.like_icon;
				// The Boolean tag stored on like_icon is what the like click handler reads to
				// decide whether a tap likes or unlikes.
				if (map.isPraise != null && !"null".equals(map.isPraise)) {
					if (Boolean.parseBoolean(map.isPraise)) {
						holder.like_icon.setTag(true);
						holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
					} else {
						holder.like_icon.setTag(false);
						holder.like_icon.setImageResource(R.mipmap.like_icon);
					}
				}
				//评论数
				if (map.commentCounts != null && !"null".equals(map.commentCounts)) {
					String commentCounts = map.commentCounts;
					holder.replys_num.setText(commentCounts);
				}
				// Like and reply handlers are attached only when the post has an id, because both
				// pass it on.
				if (map.id_user != null) {
					final String id_ = map.id_user;
					//按钮
					View.OnClickListener likeListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tourists get the login prompt; other users toggle the like locally
							// and tell the server.
							boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
							if (isTourise) {
								ComNoLoginDialog noLoginDialog = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
									@Override
									public void deleted() {
										Intent intent = new Intent(getActivity(), LoginActivity.class);
										startActivity(intent);
									}
								});
								if (!getActivity().isFinishing()) {
									noLoginDialog.show();
								}
							} else {
								// v is the click_like layout, and its second child is expected to
								// be the counter TextView.
								LinearLayout layout = (LinearLayout) v;
								TextView likes_num = (TextView) layout.getChildAt(1);
								int nums = 0;
								// Counter text that is not numeric, such as an empty field, counts
								// as 0 before the change.
								if (StringUtil.isNumeric(likes_num.getText().toString())) {
									nums = Integer.parseInt(likes_num.getText().toString());
								}
								// click_like's tag holds the hidden +1 image, which praiseDiscover
								// animates on success.
								ImageView like_icon_image = (ImageView) v.getTag();
								//点赞，取消点赞
								praiseDiscover(id_, like_icon_image);

								//切换图标
								boolean liked = (boolean) like_icon.getTag();
								// Example: tag true with counter 12 becomes unliked with 11, and
								// tag false with 12 becomes liked with 13. The server call is
								// asynchronous, so this toggle does not wait for its result.
								if (liked) {
									if (getActivity() != null) {
										like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_icon));
									}
									like_icon.setTag(false);
									nums--;
								} else {
									if (getActivity() != null) {
										like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_pressed_icon));
									}
									like_icon.setTag(true);
									nums++;
								}
								likes_num.setText(String.valueOf(nums));
								// Writing the new count and state back to the row keeps the
								// database, which analysisData redraws from, in step with what is
								// shown.
								map.ups = String.valueOf(nums);
								map.isPraise = String.valueOf(!liked);
								map.save();
							}
						}
					};
					// The +1 image is stored in click_like's tag so the listener can reach it
					// through v.
					holder.click_like.setTag(holder.like_icon_image);
					holder.click_like.setOnClickListener(likeListener);
					//评论
					View.OnClickListener commentListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The reply button opens the same detail screen with comment set to
							// true.
							if (getActivity() != null) {
								SkipDynamicInfo(map, id_, true, position);
							}
						}
					};
					holder.click_reply.setOnClickListener(commentListener);
				}

			}
			return convertView;
		}

		/**
		 * Cached child views of one grid cell, filled once when the cell is inflated.
		 */
		public class ViewHolder {
			public ImageView content_image;
			public TextView content;
			public TextView likes_num, replys_num;
			public LinearLayout click_like, click_reply;
			public ImageView like_icon, like_icon_image;
			public RoundImageView item_discover_image;
			public TextView item_discover_name;
		}
	}

	/**
	 * List adapter for the posts after the first two, laid out two per row: row p shows
	 * list[(p+1)*2] on the left and list[(p+1)*2+1] on the right.
	 */
	private class GridAdapterMore extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			// Rows = ceil((size - 2) / 2). Example: 7 posts leave 5, which gives 3 rows, and the
			// last row has only a left post. With 2 or fewer posts the count is 0.
			if (list != null && list.size() > 2) {
				count = (list.size() - 2) % 2 == 0 ? (list.size() - 2) / 2 : (list.size() - 2) / 2 + 1;
			}
			return count;
		}

		@Override
		public DiscoveryRecommendationFragmentBean getItem(int position) {
			DiscoveryRecommendationFragmentBean map = null;
			// Returns null past the end of list; getView uses that to hide the right half of an
			// odd last row.
			if (list != null && list.size() > 0 && list.size() > position) {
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
			if (convertView == null) {
				if (getActivity() == null) return convertView;
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_discovery_listview, parent, false);
				holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.click_like = (LinearLayout) convertView.findViewById(R.id.click_like);
				holder.click_reply = (LinearLayout) convertView.findViewById(R.id.click_reply);
				holder.likes_num = (TextView) convertView.findViewById(R.id.likes_num);
				holder.replys_num = (TextView) convertView.findViewById(R.id.replys_num);
				holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
				holder.like_icon_image = (ImageView) convertView.findViewById(R.id.like_icon_image);

				holder.item_discover_image = (RoundImageView) convertView.findViewById(R.id.item_discover_image);
				holder.item_discover_name = (TextView) convertView.findViewById(R.id.item_discover_name);

				holder.content_imagetwo = (ImageView) convertView.findViewById(R.id.content_imagetwo);
				holder.contenttwo = (TextView) convertView.findViewById(R.id.contenttwo);
				holder.click_liketwo = (LinearLayout) convertView.findViewById(R.id.click_liketwo);
				holder.click_replytwo = (LinearLayout) convertView.findViewById(R.id.click_replytwo);
				holder.likes_numtwo = (TextView) convertView.findViewById(R.id.likes_numtwo);
				holder.replys_numtwo = (TextView) convertView.findViewById(R.id.replys_numtwo);
				holder.like_icontwo = (ImageView) convertView.findViewById(R.id.like_icontwo);
				holder.like_icon_imagetwo = (ImageView) convertView.findViewById(R.id.like_icon_imagetwo);
				holder.item_discover_imagetwo = (RoundImageView) convertView.findViewById(R.id.item_discover_imagetwo);
				holder.item_discover_nametwo = (TextView) convertView.findViewById(R.id.item_discover_nametwo);
				holder.listview_right = (LinearLayout) convertView.findViewById(R.id.listview_right);
				holder.listview_left = (LinearLayout) convertView.findViewById(R.id.listview_left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Left post index: row 0 gives 2, row 1 gives 4, row 2 gives 6.
			DiscoveryRecommendationFragmentBean map = getItem((position + 1) * 2);
			if (map != null) {
				if (map.appUserInfoResult_nickName != null) {
					String nickName = map.appUserInfoResult_nickName;
					holder.item_discover_name.setText(nickName);
				}
				RoundImageView item_discover_image = holder.item_discover_image;
				if (map.appUserInfoResult_userImg != null) {
					String userImg = map.appUserInfoResult_userImg;
					if (getActivity() != null) {
						Glide.with(getActivity())
								.load(userImg)
								.dontAnimate()
								.centerCrop()
								.error(R.mipmap.user_default_photo)
								.placeholder(R.mipmap.user_default_photo)
								.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
								.into(item_discover_image);
					}
				}
				if (map.appUserInfoResult_id != null) {
					final String contentId = map.appUserInfoResult_id;
					View.OnClickListener headListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
								if (isTourise) {
									ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
										@Override
										public void deleted() {
											Intent intent = new Intent(getActivity(), LoginActivity.class);
											startActivity(intent);
										}
									});
									if (!getActivity().isFinishing()) {
										noLogin.show();
									}
								} else {
									//进入个人页面
									Intent intent = new Intent(getActivity(), DiscoveryPersonalActivity.class);
									intent.putExtra("id", contentId);
									startActivity(intent);
								}
							}
						}
					};
					holder.item_discover_image.setOnClickListener(headListener);
				}
				ImageView content_image = holder.content_image;
				if (map.imgPath != null) {
					String imgPath = map.imgPath;
					if (getActivity() != null) {
						Glide.with(getActivity())
								.load(imgPath)
								.dontAnimate()
								.centerCrop()
								.error(R.mipmap.head_bg)
								.placeholder(R.mipmap.head_bg)
								.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
								.into(content_image);
					}
				}
				if (map.txt != null && !"null".equals(map.txt)) {
					String txt = map.txt;
					holder.content.setText(txt);
				} else {
					holder.content.setText("");
				}
				if (map.ups != null && !"null".equals(map.ups)) {
					String ups = map.ups;
					holder.likes_num.setText(ups);
				}

				ImageView like_icon = holder.like_icon;
				if (map.isPraise != null && !"null".equals(map.isPraise)) {
					if (Boolean.parseBoolean(map.isPraise)) {
						holder.like_icon.setTag(true);
						holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
					} else {
						holder.like_icon.setTag(false);
						holder.like_icon.setImageResource(R.mipmap.like_icon);
					}
				}
				//评论数
				if (map.commentCounts != null && !"null".equals(map.commentCounts)) {
					String commentCounts = map.commentCounts;
					holder.replys_num.setText(commentCounts);
				}
				if (map.id_user != null) {
					final String id_ = map.id_user;
					// Tapping the left half opens its detail with the same list index computed
					// above.
					holder.listview_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								SkipDynamicInfo(map, id_, false, (position + 1) * 2);
							}
						}
					});
					//按钮
					View.OnClickListener likeListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
							if (isTourise) {
								ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
									@Override
									public void deleted() {
										Intent intent = new Intent(getActivity(), LoginActivity.class);
										startActivity(intent);
									}
								});
								if (!getActivity().isFinishing()) {
									noLogin.show();
								}
							} else {
								LinearLayout layout = (LinearLayout) v;
								TextView likes_num = (TextView) layout.getChildAt(1);
								int nums = 0;
								if (StringUtil.isNumeric(likes_num.getText().toString())) {
									nums = Integer.parseInt(likes_num.getText().toString());
								}
								ImageView like_icon_image = (ImageView) v.getTag();

								//切换图标
								boolean liked = (boolean) like_icon.getTag();
								// Same toggle as the header grid, except that here the local
								// change is saved before praiseDiscover is called.
								if (liked) {
									if (getActivity() != null) {
										like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_icon));
									}
									like_icon.setTag(false);
									nums--;
								} else {
									if (getActivity() != null) {
										like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_pressed_icon));
									}
									like_icon.setTag(true);
									nums++;
								}
								likes_num.setText(String.valueOf(nums));
								map.ups = String.valueOf(nums);
								map.isPraise = String.valueOf(!liked);
								map.save();
								//点赞，取消点赞
								praiseDiscover(id_, like_icon_image);
							}
						}
					};
					holder.click_like.setTag(holder.like_icon_image);
					holder.click_like.setOnClickListener(likeListener);
					//评论
					View.OnClickListener commentListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								SkipDynamicInfo(map, id_, true, (position + 1) * 2);
							}
						}
					};
					holder.click_reply.setOnClickListener(commentListener);
				}
			}
			// The right post index is one past the left. For row 2 of 7 posts this is 7, which is
			// past the end, so maptwo is null.
			DiscoveryRecommendationFragmentBean maptwo = getItem((position + 1) * 2 + 1);
			if (maptwo != null) {
				// Visibility is set in both branches because a recycled row may have hidden or
				// shown this half before.
				holder.listview_right.setVisibility(View.VISIBLE);
				if (maptwo.appUserInfoResult_nickName != null) {
					String nickName = maptwo.appUserInfoResult_nickName;
					holder.item_discover_nametwo.setText(nickName);
				}
				RoundImageView item_discover_image = holder.item_discover_imagetwo;
				if (maptwo.appUserInfoResult_userImg != null) {
					String userImg = maptwo.appUserInfoResult_userImg;
					if (getActivity() != null) {
						Glide.with(getActivity())
								.load(userImg)
								.dontAnimate()
								.centerCrop()
								.error(R.mipmap.user_default_photo)
								.placeholder(R.mipmap.user_default_photo)
								.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
								.into(item_discover_image);
					}
				}
				if (maptwo.appUserInfoResult_id != null) {
					final String contentId = maptwo.appUserInfoResult_id;
					View.OnClickListener headListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
								if (isTourise) {
									ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
										@Override
										public void deleted() {
											Intent intent = new Intent(getActivity(), LoginActivity.class);
											startActivity(intent);
										}
									});
									if (!getActivity().isFinishing()) {
										noLogin.show();
									}
								} else {
									//进入个人页面
									Intent intent = new Intent(getActivity(), DiscoveryPersonalActivity.class);
									intent.putExtra("id", contentId);
									startActivity(intent);
								}
							}
						}
					};
					holder.item_discover_imagetwo.setOnClickListener(headListener);
				}
				ImageView content_image = holder.content_imagetwo;
				if (maptwo.imgPath != null) {
					String imgPath = maptwo.imgPath;
					if (getActivity() != null) {
						Glide.with(getActivity())
								.load(imgPath)
								.dontAnimate()
								.centerCrop()
								.error(R.mipmap.head_bg)
								.placeholder(R.mipmap.head_bg)
								.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
								.into(content_image);
					}
				}
				if (maptwo.txt != null && !"null".equals(maptwo.txt)) {
					String txt = maptwo.txt;
					holder.contenttwo.setText(txt);
				} else {
					holder.contenttwo.setText("");
				}
				if (maptwo.ups != null && !"null".equals(maptwo.ups)) {
					String ups = maptwo.ups;
					holder.likes_numtwo.setText(ups);
				}

				ImageView like_icon = holder.like_icontwo;
				if (maptwo.isPraise != null && !"null".equals(maptwo.isPraise)) {
					if (Boolean.parseBoolean(maptwo.isPraise)) {
						holder.like_icontwo.setTag(true);
						holder.like_icontwo.setImageResource(R.mipmap.like_pressed_icon);
					} else {
						holder.like_icontwo.setTag(false);
						holder.like_icontwo.setImageResource(R.mipmap.like_icon);
					}
				}
				//评论数
				if (maptwo.commentCounts != null && !"null".equals(maptwo.commentCounts)) {
					String commentCounts = maptwo.commentCounts;
					holder.replys_numtwo.setText(commentCounts);
				}
				if (maptwo.id_user != null) {
					final String id_ = maptwo.id_user;
					holder.listview_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								SkipDynamicInfo(maptwo, id_, false, (position + 1) * 2 + 1);
							}
						}
					});
					//按钮
					View.OnClickListener likeListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
								if (isTourise) {
									ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
										@Override
										public void deleted() {
											Intent intent = new Intent(getActivity(), LoginActivity.class);
											startActivity(intent);
										}
									});
									if (!getActivity().isFinishing()) {
										noLogin.show();
									}
								} else {
									LinearLayout layout = (LinearLayout) v;
									TextView likes_num = (TextView) layout.getChildAt(1);
									int nums = 0;
									if (StringUtil.isNumeric(likes_num.getText().toString())) {
										nums = Integer.parseInt(likes_num.getText().toString());
									}

									ImageView like_icon_image = (ImageView) v.getTag();

									//切换图标
									boolean liked = (boolean) like_icon.getTag();
									if (liked) {
										if (getActivity() != null) {
											like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_icon));
										}
										like_icon.setTag(false);
										nums--;
									} else {
										if (getActivity() != null) {
											like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_pressed_icon));
										}
										like_icon.setTag(true);
										nums++;
									}
									likes_num.setText(String.valueOf(nums));
									maptwo.ups = String.valueOf(nums);
									maptwo.isPraise = String.valueOf(!liked);
									maptwo.save();
									//点赞，取消点赞
									praiseDiscover(id_, like_icon_image);
								}
							}
						}
					};
					holder.click_liketwo.setTag(holder.like_icon_imagetwo);
					holder.click_liketwo.setOnClickListener(likeListener);
					//评论
					View.OnClickListener commentListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								SkipDynamicInfo(maptwo, id_, true, (position + 1) * 2 + 1);
							}
						}
					};
					holder.click_replytwo.setOnClickListener(commentListener);
				}
			} else {
				// The right half is hidden when the row has only one post; INVISIBLE keeps its
				// space in the layout.
				holder.listview_right.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * Cached views for both halves of a row; fields ending in two belong to the right post.
		 */
		public class ViewHolder {

			public ImageView content_image;
			public TextView content;
			public TextView likes_num, replys_num;
			public LinearLayout click_like, click_reply;
			public ImageView like_icon_image;
			public ImageView like_icon;
			public RoundImageView item_discover_image;
			public TextView item_discover_name;

			public TextView contenttwo;
			public TextView likes_numtwo, replys_numtwo;
			public LinearLayout click_liketwo, click_replytwo;
			public ImageView like_icon_imagetwo;
			public ImageView like_icontwo;
			public RoundImageView item_discover_imagetwo;
			public TextView item_discover_nametwo;
			public ImageView content_imagetwo;

			public LinearLayout listview_left;
			public LinearLayout listview_right;
		}
	}

	/**
	 * Sends a like toggle for post id_uer to the server. When the reply has no 500 error, the
	 * given view is shown and floated 200 px up over one second, then hidden.
	 */
	private void praiseDiscover(String id_uer, final View view) {
		// Nothing is sent without an activity, which is needed for the device id, or with an empty
		// id.
		if (getActivity() == null || TextUtils.isEmpty(id_uer)) return;
		//将参数传入消息体
		String requestId = HKapplication.application.getAppId();
		String imei = HKapplication.getIMEI(getActivity());
		// The session token is read from GVariable at each call.
		msgToken = GVariable.msgTokenMain;
		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId)
				.add("msgToken", msgToken)
				.add("deviceId", imei)
				.add("platType", "Android")
				.add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
				.add("method", "praiseDiscover")
				.add("id", id_uer)
				.build();
		// A new OkHttpClient is built for this request. enqueue runs it off the main thread, and
		// its callbacks also arrive off the main thread, hence the runOnUiThread calls below.
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address).post(formBody).build();
		/**
		 * 异步访问
		 */
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(final Call call, IOException e) {
				// Network failures show the check-network toast; the local toggle already made by
				// the caller stays as it is.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				outTime = false;

				try {
					// The body is read and parsed on the callback thread, and an exception from
					// that step is caught below and ignored.
					final JSONObject obj = new JSONObject(response.body().string());
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 1.2 返回的结果集
								JSONObject result = obj.optJSONObject("result");
								// 1.3 错误信息
								String error = obj.optString("error");
								// An error text containing 500 is only logged. Any other reply,
								// including an error without 500, plays the +1 animation.
								if (!TextUtils.isEmpty(error) && error.contains("500")) {
									LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
								} else {
									//+1动画效果
									view.setVisibility(View.VISIBLE);
									// Moves the view from its own position to 200 px above it.
									TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -200);   //开始x的位置,结束x的位置,开始y的位置,结束y的位置
									animation.setDuration(1000);//动画持续时间
									animation.setRepeatMode(Animation.INFINITE);
									Animation.AnimationListener animListener = new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {
											// Hides the +1 view when the run ends, so it stays
											// invisible until the next successful like.
											if (view.getVisibility() == View.VISIBLE){
												view.setVisibility(View.GONE);
											}
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}
									};
									animation.setAnimationListener(animListener);
									view.startAnimation(animation);
								}

							}
						});
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Pager adapter over a fixed array of carousel views; the key object for each page is the view
	 * itself.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private View[] views;

		public ViewPagerAdapter(View[] views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			// One page for each carousel row read in analysisData.
			return views.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// An identity match works here because instantiateItem returns the very view it added.
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// When the pager already holds children, the page view is detached first, so adding it
			// again does not hit a view that still has a parent.
			if (((ViewPager) container).getChildCount() > 0) {
				((ViewPager) container).removeView(views[position]);
			}
			((ViewPager) container).addView(views[position], 0);
			// Returning the view makes it the page key checked by isViewFromObject.
			return views[position];
		}
	}


	//推荐Top
	private ViewPager top_viewpager;

	/**
	 * Holds one dot per carousel page; onPageSelected checks the dot at the same index.
	 */
	private RadioGroup circle_radiogroup;

	/**
	 * Auto-advances the carousel every 3.5 s by posting message 0 back to itself. analysisData
	 * removes any pending message before posting the first one, so a rebuild does not start a
	 * second loop.
	 */
	private Handler loopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (top_viewpager != null) {
				// getChildCount counts the page views currently attached to the pager, not the
				// adapter's page total.
				int count = top_viewpager.getChildCount();
				int current = top_viewpager.getCurrentItem();
				// Example: with 3 attached views and item 1 current, 3 > 2, so it moves to item 2.
				// At item 2, 3 > 3 fails, so it jumps back to 0 without animation.
				if (count > current + 1) {
					top_viewpager.setCurrentItem(current + 1);
				} else {
					top_viewpager.setCurrentItem(0, false);
				}
				loopHandler.sendEmptyMessageDelayed(0, 3500);
			}
		}
	};

	/**
	 * Requests one page of the feed. On success, the UI-thread callback clears stored data for
	 * page 1, saves the reply and redraws; each failure path lowers page when it is above 1.
	 */
	private void listDiscover() {
		LogUtil.i(TAG, "listDiscover");
		// Without an activity nothing is sent, and the page counter is rolled back so that page is
		// requested again later.
		if (getActivity() == null){
			if (page != 1 ){
				page = page - 1;
				PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
			}
			return;
		}
		// 1.下拉刷新控件，刷新数据
		if (1 == page) {
			// The refresh spinner is shown for page 1 and cleared for later pages; both callbacks
			// reset it together with setLoading.
			swipeRefreshLayout.setRefreshing(true);
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}
		LogUtil.i(TAG, "page");

		// 1.1 将参数传入消息体
		String requestId = HKapplication.application.getAppId();
		String imei = HKapplication.getIMEI(getActivity());
		msgToken = GVariable.msgTokenMain;
		// Besides device and session identification, the request names the listDiscover method,
		// the page, and three filters that are all sent as false.
		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId)
				.add("msgToken", msgToken)
				.add("deviceId", imei)
				.add("platType", "Android")
				.add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
				.add("method", "listDiscover")
				.add("page", String.valueOf(page))
				.add("isHot", String.valueOf(false))
				.add("isAttention", String.valueOf(false))
				.add("isCollection", String.valueOf(false))
				.build();

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address).post(formBody).build();
		// The request is queued here; everything after it happens in the callbacks.
		LogUtil.i(TAG, "enqueue");
		/**
		 * 异步访问
		 */
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogUtil.i(TAG, "onFailure");
							// Undoes the increment from onLoad, so the next load-more asks for the
							// same page again.
							if (page != 1 ){
								page = page - 1;
								PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
							}
							// Both the refresh and the loading indicators are cleared, whichever
							// of them started the request.
							try {
								swipeRefreshLayout.setRefreshing(false);
								swipeRefreshLayout.setLoading(false);
							}catch (Exception e){

							}
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				outTime = false;
				try {
					LogUtil.i(TAG,"onResponse");
					// The body is read on the OkHttp thread; the rest runs on the UI thread
					// because it touches views and the shared list.
					final JSONObject obj = new JSONObject(response.body().string());

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									swipeRefreshLayout.setRefreshing(false);
									swipeRefreshLayout.setLoading(false);
								}catch (Exception e){

								}
								//判断脏数据和服务器挂了的情况
								// 1.2 返回的结果集
								JSONObject result = obj.optJSONObject("result");
								// 1.3 错误信息
								String error = obj.optString("error");
								// For any non-empty error, a load-more page is rolled back
								// silently, while page 1 shows the error text as a toast.
								if (!TextUtils.isEmpty(error) && error.length() > 0) {
									LogUtil.i(TAG, "listDiscover/setRequestURI", error);
									if (page != 1 ){
										page = page - 1;
										PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
									}else {
										ToastUtil.getShortToast(getActivity(), error);
									}

								} else {
									// A reply without a result object leaves the stored data
									// untouched.
									if (null == result){
										if (page != 1 ){
											page = page - 1;
											PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
										}
										return;
									}else{
										recommendation_gridview.setVisibility(View.VISIBLE);
										recommendation_gridview_more.setVisibility(View.VISIBLE);
										//数据库
										if (page == 1) {
											// Only page 1 wipes all three tables and list, so
											// earlier pages' posts are discarded before the new
											// first page is saved. For later pages, rows
											// accumulate.
											new Delete().from(DiscoveryRecommendationFragmentTopBean.class).execute();
											new Delete().from(DiscoveryRecommendationFragmentBean.class).execute();
											new Delete().from(DiscoveryRecommendationFragmentUserBean.class).execute();
											list.clear();
										}
									}
									// saveData writes the reply, then analysisData rebuilds every
									// section from the tables, so the tables decide what appears.
									saveData(result);
									try {
										// 准备刷新数据
										analysisData();
									} catch (Exception e) {

									}
								}
							}
						});
					}
					// If the activity is gone, the UI runnable was not posted, so a load-more page
					// is still rolled back here.
					if (getActivity() == null && page != 1 ){
						page = page - 1;
						PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 1.4 把服务器数据保存到本地数据库
	 *
	 * @param result
	 */
	private void saveData(JSONObject result) {
		// Same rollback-and-return as in listDiscover when the fragment has lost its activity.
		if (getActivity() == null){
			if (page != 1 ){
				page = page - 1;
				PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
			}
			return;
		}
		if (null == result){
			if (page != 1 ){
				page = page - 1;
				PreferenceUtil.setInt(getActivity(),"DISCOVER_ONE", page);
			}
			return;
		}
		// 1.4.1 轮播图数据
		if (1 == page) {
			// Carousel rows and recommended users are written only for page 1, right after
			// listDiscover has emptied their tables.
			JSONArray carousels = result.optJSONArray("carousels");
			int carouselsLen = carousels.length();
			if (carouselsLen > 0) {
				// 通过 ActiveAndroid 执行数据库批量操作。这些操作在大量插入或更新数据时效率大大提高。
				ActiveAndroid.beginTransaction();
				// All inserts share one transaction. endTransaction in finally commits only if
				// setTransactionSuccessful was reached; otherwise the batch is rolled back.
				try {
					JSONObject jsonObject;
					for (int i = 0; i < carouselsLen; i++) {
						jsonObject = (JSONObject) carousels.opt(i);
						String titleImg = jsonObject.optString("titleImg");
						String title = jsonObject.optString("title");
						String url = jsonObject.optString("url");


						DiscoveryRecommendationFragmentTopBean recommendationTop = new DiscoveryRecommendationFragmentTopBean();
						recommendationTop.titleImg = titleImg;
						recommendationTop.title = title;
						recommendationTop.url = url;
						recommendationTop.save();
					}
					// 成功时提交，否则回滚
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
			}

			// 1.4.2 推荐用户数据
			JSONArray recommendUsers = result.optJSONArray("recommendUsers");
			if (null != recommendUsers && recommendUsers.length() > 0) {
				// The raw users array is also stored in ACache under recommendUsers.
				com.zalvavex.powerplate.unit.ACache.get(getActivity()).put("recommendUsers", recommendUsers);
				int recommendUsersLen = recommendUsers.length();
				ActiveAndroid.beginTransaction();
				try {
					JSONObject jsonObject;
					for (int i = 0; i < recommendUsersLen; i++) {
						jsonObject = (JSONObject) recommendUsers.opt(i);
						DiscoveryRecommendationFragmentUserBean recommendationUser = new DiscoveryRecommendationFragmentUserBean();
						recommendationUser.msgToken = jsonObject.optString("msgToken");
						recommendationUser.nickName = jsonObject.optString("nickName");
						recommendationUser.userImg = jsonObject.optString("userImg");
						recommendationUser.id_user = jsonObject.optString("id");
						recommendationUser.save();
					}
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
			}
		}

		// 1.4.3 服务器返回的推荐热点数据集合
		JSONArray articles = result.optJSONArray("articles");
		int articlesLength = articles.length();
		// Duplicates are judged against rows stored before this call; ids from this same batch are
		// not added to the set.
		uniqueKeySet.clear();
		List<DiscoveryRecommendationFragmentBean> recommendationList = new Select().from(DiscoveryRecommendationFragmentBean.class).execute();
		for (int i = 0; i < recommendationList.size(); i++) {
			DiscoveryRecommendationFragmentBean bean = recommendationList.get(i);
			uniqueKeySet.add(bean.id_user);
		}

		if (articlesLength > 0) { // 根据id字段去重数据
			ActiveAndroid.beginTransaction();
			try {
				JSONObject jsonObject;
				for (int i = 0; i < articlesLength; i++) {
					jsonObject = (JSONObject) articles.opt(i);
					DiscoveryRecommendationFragmentBean recommendation = new DiscoveryRecommendationFragmentBean();
					// A post whose id is already stored is skipped, so fetching a page again does
					// not duplicate its rows.
					if (uniqueKeySet.contains(jsonObject.optString("id")))
						continue;
					// txt// id//isPraise//ups//commentCounts
					recommendation.id_user = jsonObject.optString("id");
					recommendation.txt = jsonObject.optString("txt");
					recommendation.ups = jsonObject.optString("ups");
					recommendation.isPraise = jsonObject.optString("isPraise");
					recommendation.commentCounts = jsonObject.optString("commentCounts");

					JSONObject appUserInfoResult = jsonObject.optJSONObject("appUserInfoResult");
					// nickName//userImg//id
					recommendation.appUserInfoResult_nickName = appUserInfoResult.optString("nickName");
					recommendation.appUserInfoResult_userImg = appUserInfoResult.optString("userImg");
					recommendation.appUserInfoResult_id = appUserInfoResult.optString("id");

					recommendation.createDate = jsonObject.optString("createDate");


					JSONArray contentPictures = jsonObject.optJSONArray("contentPictures");
					// Only the first picture's path and size are kept; posts without pictures
					// leave those fields unset.
					if (!(null == contentPictures) && contentPictures.length() > 0) {
						JSONObject jObject = (JSONObject) contentPictures.opt(0);
						recommendation.imgPath = jObject.optString("imgPath");
						recommendation.width = jObject.optString("width");
						recommendation.height = jObject.optString("height");
					}
					recommendation.save();
				}
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Url and title for each carousel page, in the same order as the pager views; the tap handler
	 * reads them.
	 */
	private ArrayList<HashMap<String, String>> topDiscover = new ArrayList<HashMap<String, String>>();

	/**
	 * Rebuilds the carousel, dots, recommended-user row and post list from the database. When the
	 * carousel table is empty, it calls listDiscover instead and draws nothing.
	 */
	@SuppressLint("NewApi")
	private void analysisData() {
		List<DiscoveryRecommendationFragmentTopBean> recommendationTop = new Select().from(DiscoveryRecommendationFragmentTopBean.class).execute();
		int carouselsLen = recommendationTop.size();
		if (carouselsLen == 0) {
			listDiscover();
			return;
		}
		// 热点轮播图
		View[] views = new View[carouselsLen];
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Each dot gets 3 * density px on each side, for example 6 px at density 2.
		params.setMargins(3 * density, 0, 3 * density, 0);

		circle_radiogroup.removeAllViews();
		// Dots and the url list are cleared so that each call starts from an empty carousel.
		topDiscover.clear();
		if (carouselsLen > 0) {
			for (int i = 0; i < carouselsLen; i++) {
				String titleImg = recommendationTop.get(i).titleImg;
				String title = recommendationTop.get(i).title;
				String url = recommendationTop.get(i).url;
				// Each page shows the head_bg placeholder until Glide loads titleImg.
				View item_stack_view = LayoutInflater.from(getActivity()).inflate(R.layout.item_stack_view, null);
				ImageView slider_item_image = (ImageView) item_stack_view.findViewById(R.id.slider_item_image);
				slider_item_image.setImageResource(R.mipmap.head_bg);
				if (getActivity() != null) {
					Glide.with(getActivity())
							.load(titleImg)
							.dontAnimate()
							.centerCrop()
							.error(R.mipmap.head_bg)
							.placeholder(R.mipmap.head_bg)
							.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
							.into(slider_item_image);
				}
				views[i] = item_stack_view;

				// Each dot is added in the same loop step as its page, so dot i matches page i.
				RadioButton circle_icon = new RadioButton(getActivity());
				circle_icon.setButtonDrawable(R.drawable.check_circle_icon);
				circle_radiogroup.addView(circle_icon, params);

				HashMap<String, String> topItem = new HashMap<String, String>();
				topItem.put("url", url);
				topItem.put("title", title);
				topDiscover.add(topItem);
			}
		}
		((RadioButton) circle_radiogroup.getChildAt(0)).setChecked(true);
		// A new adapter is set on each rebuild, replacing the previous pages.
		ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(views);
		top_viewpager.setAdapter(pagerAdapter);
		top_viewpager.setOnPageChangeListener(pageChangeListener);
		//当用户点击热点轮播图的时候，直接进入热点详情页
		//滑动距离小于50相当于点击了
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			// Touch start position, kept between the DOWN and UP events of one gesture.
			int startX, startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						startX = (int) event.getX();
						startY = (int) event.getY();
						break;

					case MotionEvent.ACTION_UP:
						int endX = (int) event.getX();
						int endY = (int) event.getY();
						// Movement under 50 px on both axes counts as a tap. Example: down at
						// (100,200) and up at (130,210) give 30 and 10, a tap; up at (180,200)
						// gives 80, a swipe.
						if (Math.abs(endX - startX) < 50 && Math.abs(endY - startY) < 50) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), WebViewActivity.class);
							// A tap opens the page only when the current item has an entry in
							// topDiscover.
							if (topDiscover.size() > top_viewpager.getCurrentItem()) {
								intent.putExtra("url", topDiscover.get(top_viewpager.getCurrentItem()).get("url"));
								intent.putExtra("title", topDiscover.get(top_viewpager.getCurrentItem()).get("title"));
								startActivity(intent);
							}
						}
						break;
				}
				// Returning false lets the ViewPager still process the events, so swiping keeps
				// working.
				return false;
			}
		};
		top_viewpager.setOnTouchListener(onTouchListener);

		// The first advance comes after 2.5 s, and later ones every 3.5 s from handleMessage.
		loopHandler.removeMessages(0);
		loopHandler.sendEmptyMessageDelayed(0, 2500);

		// 此处开始更新附近朋友UI推荐用户推荐用户
		recommendation_user_layout.removeAllViews();
		List<DiscoveryRecommendationFragmentUserBean> recommendationUser = new Select().from(DiscoveryRecommendationFragmentUserBean.class).execute();
		if (recommendationUser != null && recommendationUser.size() > 0) {
			int recommendUsersLen = recommendationUser.size();
			recommendation_user_layout.setGravity(Gravity.CENTER_VERTICAL);

			// User tiles are 60 * density px wide with density px side margins; the More icon is
			// 40 * density px square.
			LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(60 * density, LinearLayout.LayoutParams.MATCH_PARENT);
			paramsLayout.setMargins(density, 0, density, 0);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(40 * density, 40 * density);
			params2.setMargins(0, density, 0, density);
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			int nickNameColor = res.getColor(R.color.nickname_color);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < recommendUsersLen; i++) {
				DiscoveryRecommendationFragmentUserBean map = recommendationUser.get(i);
				String msgToken = map.msgToken;
				String nickName = map.nickName;
				String userImg = map.userImg;
				final String id = map.id_user;
				View child = inflater.inflate(R.layout.fragment_discover_recommendation_user_item, null);
				RoundImageView recommendation_user_item_photo = (RoundImageView) child.findViewById(R.id.recommendation_user_item_photo);
				TextView recommendation_user_item_name = (TextView) child.findViewById(R.id.recommendation_user_item_name);
				if (getActivity() != null) {
					Glide.with(getActivity())
							.load(userImg)
							.dontAnimate()
							.centerCrop()
							.error(R.mipmap.user_default_photo)
							.placeholder(R.mipmap.user_default_photo)
							.diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存，ALL代表缓存原始和转换后的样式
							.into(recommendation_user_item_photo);
				}
				recommendation_user_item_name.setText(nickName);
				// Tapping a user opens their personal page, or the login prompt for tourists.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
						if (isTourise) {
							ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
								@Override
								public void deleted() {
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									startActivity(intent);
								}
							});
							if (!getActivity().isFinishing()) {
								noLogin.show();
							}
						} else {
							Intent intent = new Intent();
							intent.setClass(getActivity(), DiscoveryPersonalActivity.class);
							intent.putExtra("id", id);
							startActivity(intent);
						}
					}
				};
				child.setOnClickListener(listener);
				recommendation_user_layout.addView(child);
				// 第五个用户之后追加“更多”入口
				if (4 == i) {
					// After the fifth user (i == 4), a More tile is added and the loop stops, so
					// at most five users show. Example: 8 stored users show users 0 to 4 plus
					// More; 4 users show all four and no More.
					LinearLayout layout_more = new LinearLayout(getActivity());
					layout_more.setGravity(Gravity.CENTER);
					layout_more.setOrientation(LinearLayout.VERTICAL);
					ImageView more_icon = new ImageView(getActivity());
					more_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
					if (getActivity() != null) {
						more_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.more_icon));
					}
					layout_more.addView(more_icon, params2);

					TextView lab = new TextView(getActivity());
					lab.setTextColor(res.getColor(R.color.gray_little_d));
					// setTextSize uses sp units, so at density 3 the label is 12 sp.
					lab.setTextSize(4 * density);
					lab.setGravity(Gravity.CENTER);
					lab.setText(res.getString(R.string.more));
					layout_more.addView(lab, params3);
					View.OnClickListener listener_more = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), DiscoveryRecommendationUsersActivity.class);
							startActivity(intent);
						}
					};
					layout_more.setOnClickListener(listener_more);
					recommendation_user_layout.addView(layout_more, paramsLayout);
					break;
				}

			}
		}
		// 此处开始更新推荐
		// 1. 服务器返回的推荐汇总页数据集合
		List<DiscoveryRecommendationFragmentBean> listCurren = new Select().from(DiscoveryRecommendationFragmentBean.class).execute();
		// list is refilled from the full stored table, which after several load-more pages holds
		// every page saved since the last page 1.
		int articlesLength = listCurren.size();
		list.clear();
		if (articlesLength > 0) {

			for (int i = 0; i < articlesLength; i++) {
				DiscoveryRecommendationFragmentBean bean = listCurren.get(i);
				list.add(bean);
			}
			// Both adapters are notified in either branch, so an empty table clears the grid and
			// the list.
			if (list.size() > 0) {
				gridAdapter_more.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
			}

		} else {
			gridAdapter_more.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * viewPager的监听
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		// Keeps the dot for the shown page checked; RadioGroup unchecks the others.
		@Override
		public void onPageSelected(int position) {
			if (circle_radiogroup != null) {
				((RadioButton) circle_radiogroup.getChildAt(position)).setChecked(true);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/** 上拉加载更多 */
	@Override
	public void onLoad() {
		// The page is advanced and saved before the request; listDiscover lowers it again if the
		// request fails.
		page++;
		PreferenceUtil.setInt(getActivity(), "DISCOVER_ONE", page);
		listDiscover();
	}

	/** 下拉刷新监听(向下滑动) */
	@Override
	public void onRefresh() {
		// Page 1 makes the success path in listDiscover clear the stored feed before saving the
		// new reply.
		page = 1;
		PreferenceUtil.setInt(getActivity(), "DISCOVER_ONE", page);
		listDiscover();
	}
}
