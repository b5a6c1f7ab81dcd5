/*
 * Shows the user's collected discovery posts in a pull-to-refresh list that loads more pages at
 * the bottom, backed by a local ActiveAndroid table. listDiscover posts a paged request through
 * OkHttp. On page 1 it wipes the table, then it saves every returned item that is flagged as
 * collected and not already stored, and analysisData re-reads the table into the in-memory list
 * the adapter draws. The current page is mirrored to the preference key "DISCOVER_THREE" and
 * stepped back when a later page fails. Row buttons post praise, add-collection and
 * remove-collection requests and update the row and its bean at once. A broadcast receiver,
 * registered on first view creation and unregistered in onDestroy, lets other screens force a
 * server reload or a plain database re-read.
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
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.ShowImageActivity;
import com.zalvavex.powerplate.bean.DiscoveryCollectionFragmentBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.BitmapUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.StringUtil;
import com.zalvavex.powerplate.unit.TimeUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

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
 * The fragment is its own swipe and load listener: the pull gesture calls onRefresh and reaching
 * the list end calls onLoad, and both end in listDiscover with a different page value.
 */
@SuppressLint("NewApi")
public class DiscoveryCollectionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

	/**
	 * Used both as the log tag and as the page name passed to MobclickAgent in onResume and
	 * onPause.
	 */
	private final String TAG = "DiscoveryCollectionFragment";
	private View view;
	/**
	 * Page index for the next or current listDiscover request; 1 means the request replaces the
	 * stored table, higher values append to it. Every change is written back to preferences so it
	 * survives recreation.
	 */
	private int page;
	private TextView no_lab;
	private ImageView no_image;
	private Resources res;
	private LinearLayout share_btn;
	private ListView listview;
	private ListAdapter listAdapter;
	private RefreshLayout refreshLayout;
	/**
	 * Overwritten from GVariable.msgTokenMain just before each request is built.
	 */
	String msgToken;
	/**
	 * Rows the adapter shows; analysisData rebuilds it from collection, keeping only beans whose
	 * isCollection text is "true".
	 */
	private ArrayList<DiscoveryCollectionFragmentBean> list = new ArrayList<DiscoveryCollectionFragmentBean>();
	/**
	 * Result of the last full table read; SkipDynamicInfo reports a bean's index in this list,
	 * which can differ from its position in list because list is filtered.
	 */
	private List<DiscoveryCollectionFragmentBean> collection;
	/**
	 * Ids already in the table, rebuilt before each page is saved so server items already stored
	 * are not saved a second time.
	 */
	private HashSet<String> uniqueKeySet = new HashSet<String>();
	/**
	 * Longest image edge in dp used by putUserPhone; set to 230 in onCreateView before any row is
	 * drawn.
	 */
	private int screenWidth;
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	   Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused, so on later calls it only has to be
		// detached from its old parent, since a view can have one parent at a time; setup, the
		// first data load and receiver registration run only on the first call, which keeps one
		// registration for the single unregister in onDestroy.
		if (view != null) {		
			ViewGroup parent = (ViewGroup) view.getParent(); 
            if( parent != null ) {  
                parent.removeView(view);  
            }
		} else {
			// Restores the page saved by the last session, defaulting to 1.
			page = PreferenceUtil.getInt(getActivity(), "DISCOVER_THREE", 1);
			res = getResources();
			view = inflater.inflate(R.layout.fragment_discovery_collection, container, false);
			initView(view);
			screenWidth = 230;
			// Shows whatever is already stored straight away; analysisData itself falls through to
			// a network fetch when the table read fails or the table is empty on page 1.
			analysisData();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryCollectionFragment");
			filter.addAction("com.zalvavex.powerplate.DiscoveryCollectionFragment_DATABASE_ACTION");
			getActivity().registerReceiver(mdateReceiver, filter);
		}
        return view;
	 }
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		getActivity().unregisterReceiver(mdateReceiver);
	}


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

	
	/**
	 * Wires the refresh layout, the empty-state label and image, the adapter, and the scroll and
	 * item click listeners; onCreateView calls it before analysisData, which needs the adapter and
	 * empty-state views.
	 */
	private void initView(View view) {
		refreshLayout = (RefreshLayout)  view. findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadListener(this);
		
		
		no_lab= (TextView) view. findViewById(R.id.no_lab);
		no_image= (ImageView)  view.findViewById(R.id.no_image);
		
		listview= (ListView) view. findViewById(R.id.listview);
		listAdapter=new ListAdapter();
		listview.setAdapter(listAdapter);
		
		//滚动时暂停/恢复图片请求
		listview.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
                // Glide requests are paused only while the list flings and resumed when it stops
                // or when a finger starts a drag, so images load for rows the user can actually
                // see.
                switch (scrollState)
                {
                    case OnScrollListener.SCROLL_STATE_IDLE: //当ListView静止的时候，说明只需要显示当前页面的内容, 所以需要恢复图片资源请求
                        LogUtil.i("ListView", " 整个滚动事件结束，只触发一次          3");
                        Glide.with(getActivity()).resumeRequests(); 
                        break;
                        
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //手指触屏准备滚动时，恢复图片请求
                    	LogUtil.i("ListView", "手指触屏拉动准备滚动，只触发一次     1");
                    	Glide.with(getActivity()).resumeRequests();
                        break;
                        
                    case OnScrollListener.SCROLL_STATE_FLING: //持续滚动时，暂停图片请求
                    	LogUtil.i("ListView", "持续滚动开始，只触发一次               2");
                        Glide.with(getActivity()).pauseRequests(); 
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
            {
            }
        });
		
		
		OnItemClickListener itemListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position is checked against list before use, so a click arriving
				// after list was cleared or shortened does nothing.
				if(position < list.size()){
					DiscoveryCollectionFragmentBean map = list.get(position);
					if(getActivity() != null){
						if(map != null && map.id_user != null){
							String id_ = map.id_user;
							// A row tap passes false for the comment flag; the reply button passes
							// true for the same bean.
							SkipDynamicInfo(map,id_,false,position);
						}
					}
				}
			}
		};
	    listview.setOnItemClickListener(itemListener);
		
	}
	
	/**
	 * Builds the intent for DiscoveryDynamicInfoActivity from the bean, adding each text extra
	 * only when it is non-empty, so blank fields arrive as absent extras rather than empty
	 * strings.
	 */
	private void SkipDynamicInfo(DiscoveryCollectionFragmentBean map,String id_,boolean comment,int index){
		Intent intent = new Intent(getActivity(), DiscoveryDynamicInfoActivity.class);
		intent.putExtra("id", id_);
		if(!TextUtils.isEmpty(map.txt)){
			intent.putExtra("txt", map.txt);
		}
		if(!TextUtils.isEmpty(map.imgPath)){
			intent.putExtra("imgPath", map.imgPath);
		}
		if(!TextUtils.isEmpty(map.nickName)){
			intent.putExtra("appUserInfoResult_nickName", map.nickName);
		}
		if(!TextUtils.isEmpty(map.userImg)){
			intent.putExtra("appUserInfoResult_userImg", map.userImg);
		}
		if(!TextUtils.isEmpty(map.createDate)){
			intent.putExtra("createDate", map.createDate);
		}
		if(!TextUtils.isEmpty(map.width)){
			intent.putExtra("width", map.width);
		}
		if(!TextUtils.isEmpty(map.height)){
			intent.putExtra("height", map.height);
		}
		intent.putExtra("comment", comment);
		intent.putExtra("DisCover", "DiscoveryCollectionFragment");
		// Index of the bean in the full table read, or -1 when the bean is not in that list.
		intent.putExtra("INDEX", collection.indexOf(map));
		startActivity(intent);
	}
	
	/**
	 * 点赞
	 * 
	 * **/
	private void praiseDiscover(final String id,final View view,final boolean praise) { 
		// Posts a praise toggle for one post. On a reply whose error text does not contain "500"
		// it shows the given icon and slides it 200 px up when praising or 200 px down when
		// unpraising over one second, then hides it. The caller has already switched the icon and
		// count before this request is sent.
		if(getActivity() != null){
			if(!TextUtils.isEmpty(id)){
				String requestId = HKapplication.application.getAppId();
				String imei = HKapplication.getIMEI(getActivity());
				msgToken = GVariable.msgTokenMain;
				// The same form fields, with only method and its arguments changing, are sent by
				// all four request methods in this class.
				RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId)
				.add("msgToken", msgToken)
				.add("deviceId", imei)
				.add("platType", "Android")
				.add("platDesc", PhoneInfo.getBrand()+" "+ PhoneInfo.getModel())
				.add("method", "praiseDiscover")
				.add("id", id)
				.build();
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
				.url(Urls.address)
				.post(formBody)
				.build();
				// OkHttp runs these callbacks off the main thread, so every UI change is posted
				// with runOnUiThread, and each callback first checks getActivity because the
				// fragment may have been detached while the request was running.
				client.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						if(getActivity() != null){
							getActivity().runOnUiThread(new Runnable() { 
								@Override
								public void run() {
									ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network,Toast.LENGTH_SHORT);
								}
							});
						}
					}

					@Override
					public void onResponse(Call call,Response httpResponse) throws IOException {
						try {
							final JSONObject response = new JSONObject(httpResponse.body().string());
							if(getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										response.optJSONObject("result");
										String error = response.optString("error");
										// Only error text containing "500" counts as failure here;
										// any other error text, or none, takes the animation
										// branch.
										if(!TextUtils.isEmpty(error) && error.contains("500")){
											LogUtil.i(TAG,"praiseDiscover/setRequestURI",error);
										}else{
											view.setVisibility(View.VISIBLE);
											int toY = -200;
											if(!praise){
												toY = 200;
											}
											// ABSOLUTE deltas are in pixels relative to the view's
											// own position, so toY of -200 moves it up by 200 px.
											TranslateAnimation animation = new TranslateAnimation( 
													TranslateAnimation.ABSOLUTE, 0f,
													TranslateAnimation.ABSOLUTE, 0f, 
													TranslateAnimation.ABSOLUTE, 0f,
													TranslateAnimation.ABSOLUTE, toY);
											animation.setDuration(1000);
											animation.setRepeatMode(Animation.INFINITE);
											AnimationListener animListener = new AnimationListener() {  
						                        // 动画开始时执行  
						                        @Override  
						                        public void onAnimationStart(Animation animation) { 
						                        } 
						                        // 动画重复时执行  
						                        @Override  
						                        public void onAnimationRepeat(Animation animation) { 
						                        } 
						                        // 动画完成时执行  
						                        @Override  
						                        public void onAnimationEnd(Animation animation) {
						                        	// Hides the floating icon once the slide ends so it
						                        	// is only seen during the animation.
						                        	if(view.getVisibility() == View.VISIBLE){
						                        		view.setVisibility(View.GONE);
						                        	}
						                        } 
						                    };
						                    //将监听器注册进去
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
		}
	}
	
	
	/**
	 * 添加收藏
	 * 
	 * **/
	private void addDiscoverCollection(final String id) { 
		// Posts an add-collection request; on a reply without a "500" error it calls onRefresh,
		// which resets to page 1 and refetches so the table and list match the server.
		if(getActivity() != null){
			String requestId = HKapplication.application.getAppId();
			String imei = HKapplication.getIMEI(getActivity());
			msgToken = GVariable.msgTokenMain;
			RequestBody formBody = new FormBody.Builder()
			.add("requestId", requestId)
			.add("msgToken", msgToken)
			.add("deviceId", imei)
			.add("platType", "Android")
			.add("platDesc", PhoneInfo.getBrand()+" "+ PhoneInfo.getModel())
			.add("method", "addDiscoverCollection")
			.add("id", id)
			.build();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
			.url(Urls.address)
			.post(formBody)
			.build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network,Toast.LENGTH_SHORT);
							}
						});
					}
				}

				@Override
				public void onResponse(Call call,Response httpResponse) throws IOException {
					try {
						final JSONObject response = new JSONObject(httpResponse.body().string());
						if(getActivity() != null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									response.optJSONObject("result");
									String error = response.optString("error");
									if(!TextUtils.isEmpty(error) && error.contains("500")){
										LogUtil.i(TAG,"addDiscoverCollection/setRequestURI",error);
									}else{
										onRefresh();
									}
								}
							});
						}
					} catch (Exception e) {
						
					}
				}
			});
		}
	}
	
	/**
	 * 取消收藏
	 * 
	 * **/
	private void removeDiscoverCollection(final String id) { 
		// Mirror of addDiscoverCollection with the remove method; success likewise reloads page 1
		// through onRefresh.
		if(getActivity() != null){
			String requestId = HKapplication.application.getAppId();
			String imei = HKapplication.getIMEI(getActivity());
			msgToken = GVariable.msgTokenMain;
			RequestBody formBody = new FormBody.Builder()
			.add("requestId", requestId)
			.add("msgToken", msgToken)
			.add("deviceId", imei)
			.add("platType", "Android")
			.add("platDesc", PhoneInfo.getBrand()+" "+ PhoneInfo.getModel())
			.add("method", "removeDiscoverCollection")
			.add("id", id)
			.build();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
			.url(Urls.address)
			.post(formBody)
			.build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network,Toast.LENGTH_SHORT);
							}
						});
					}
				}

				@Override
				public void onResponse(Call call,Response httpResponse) throws IOException {
					try {
						final JSONObject response = new JSONObject(httpResponse.body().string());
						if(getActivity() != null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									response.optJSONObject("result");
									String error = response.optString("error");
									if(!TextUtils.isEmpty(error) && error.contains("500")){
										LogUtil.i(TAG,"removeDiscoverCollection/setRequestURI",error);
									}else{
										onRefresh();
									}
								}
							});
						}
					} catch (Exception e) {
						
					}
				}
			});
		}
	}
	
	/**
	 * 获取收藏列表
	 * 
	 * **/
	private void listDiscover() {
		// When the fragment is detached no request is made, and a page already advanced by onLoad
		// is stepped back so the same page is asked for next time.
		if(getActivity() == null){
			if(page != 1){
				page--;
				PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
			}
		}else{
			// The spinner is only shown for page 1; for later pages the bottom loading state set
			// by RefreshLayout is what both callbacks turn off.
			if(1 == page){
				//加载提示
				refreshLayout.setRefreshing(true);
			}else{
				refreshLayout.setRefreshing(false);
			}
			String requestId = HKapplication.application.getAppId();
			String imei = HKapplication.getIMEI(getActivity());
			msgToken = GVariable.msgTokenMain;
			// Asks for one page of posts limited to the user's collection: hot and followed
			// filters are off and isCollection is true.
			RequestBody formBody = new FormBody.Builder()
			.add("requestId", requestId)
			.add("msgToken", msgToken)
			.add("deviceId", imei)
			.add("platType", "Android")
			.add("platDesc", PhoneInfo.getBrand()+" "+ PhoneInfo.getModel())
			.add("method", "listDiscover")
			.add("page", String.valueOf(page))
			.add("isHot", String.valueOf(false))
			.add("isAttention", String.valueOf(false))
			.add("isCollection", String.valueOf(true))
			.build();
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
			.url(Urls.address)
			.post(formBody)
			.build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								//请求失败，页码回退
								if (page != 1) {
									page--;
									PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
								}
								try{
									//加载关闭提示
									refreshLayout.setRefreshing(false);
									refreshLayout.setLoading(false);
								}catch (Exception e) {
									
								}
							}
						});
					}
					
				}

				@Override
				public void onResponse(Call call,Response httpResponse) throws IOException {
					try {
						final JSONObject response = new JSONObject(httpResponse.body().string());
						if(getActivity() != null){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Both spinners are stopped before the reply is examined, so
									// they close on every branch below.
									try{
										//加载关闭提示
										refreshLayout.setRefreshing(false);
										refreshLayout.setLoading(false);
									}catch (Exception e) {
										
									}
									if(getActivity() == null){
										if (page != 1) {
											page--;
											PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
										}
									}else{
										JSONObject result = response.optJSONObject("result");
										String error = response.optString("error");
										// The empty-state views are hidden first and only shown
										// again below when page 1 has no articles array.
										no_lab.setVisibility(View.GONE);
										no_image.setVisibility(View.GONE);
										// Any non-empty error text is treated as failure: page 1
										// shows it as a toast, later pages step back instead.
										if(!TextUtils.isEmpty(error) && error.length() > 0){
											LogUtil.i(TAG,"listDiscover/setRequestURI",error);
											if(1 == page){
												ToastUtil.getShortToast(getActivity(), error);
											}
											if (page != 1) {
												page--;
												PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
											}
										}else{
											// A reply without a result object empties the shown
											// list on page 1 and steps back on later pages.
											if(result == null){
												if(page == 1){
													list.clear();
													listAdapter.notifyDataSetChanged();
												}
												if (page != 1) {
													page--;
													PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
												}
											}else{
												JSONArray jsonArray = result.optJSONArray("articles");
												// Page 1 deletes every stored row and clears the
												// list before saving, so a refresh replaces the
												// stored data while later pages append to it.
												if(1 == page){
													try {
														new Delete().from(DiscoveryCollectionFragmentBean.class).execute();
													} catch (Exception e) {
													}
													list.clear();
												}
												if(jsonArray != null){
													// All inserts for one page run inside one
													// transaction, committed by setTransactionSuccessful
													// followed by endTransaction in the finally block.
													ActiveAndroid.beginTransaction();
													try {
														final int jsonArrayLen = jsonArray.length();
														// An empty articles array leaves the runnable here,
														// so analysisData is not called for this page.
														if (jsonArrayLen == 0){
															return;
														}
														// The set is rebuilt from the current table on every
														// page, so an id saved by page 1 and returned again
														// by page 2 is skipped.
														uniqueKeySet.clear();
														List<DiscoveryCollectionFragmentBean> collectionList = new Select()
													    .from(DiscoveryCollectionFragmentBean.class)
													    .execute();
														for (int i = 0; i < collectionList.size(); i++) {
															DiscoveryCollectionFragmentBean bean = collectionList.get(i);
															uniqueKeySet.add(bean.id_user);
														}
														for (int i = 0; i < jsonArrayLen; i++) {
															JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
															if (!uniqueKeySet.contains(jsonObject.optString("id"))) {
																DiscoveryCollectionFragmentBean map=new DiscoveryCollectionFragmentBean();
																JSONObject appUserInfoResult = jsonObject.optJSONObject("appUserInfoResult");
																JSONArray contentPictures = jsonObject.optJSONArray("contentPictures");
																map.id_user = jsonObject.optString("id");
																map.txt = jsonObject.optString("txt");
																map.createDate = jsonObject.optString("createDate");
																map.isCollection = jsonObject.optString("isCollection");
																map.commentCounts = jsonObject.optString("commentCounts");
																map.ups = jsonObject.optString("ups");
																map.isPraise = jsonObject.optBoolean("isPraise");
																
																map.userImg = appUserInfoResult.optString("userImg");
																map.nickName = appUserInfoResult.optString("nickName");
																map.msgToken = appUserInfoResult.optString("msgToken");
																map.userid = appUserInfoResult.optString("id");
																
																// Only the first picture of a post is kept; posts
																// with no pictures leave the image fields null,
																// which getView checks before drawing an image.
																if(contentPictures != null && contentPictures.length()>0){
																	JSONObject jObject = (JSONObject) contentPictures.opt(0);
																	map.width = jObject.optString("width");
																	map.height = jObject.optString("height");
																	map.imgPath = jObject.optString("imgPath");
																	map.highImgPath = jObject.optString("highImgPath");
																}
																// Only items the server marks as collected are
																// stored, compared as the text "true".
																if("true".equals(map.isCollection)){
																	//存入数据库
																	map.save();
																}
															}
														}
														ActiveAndroid.setTransactionSuccessful();
													} finally {
														ActiveAndroid.endTransaction();
													}
													// Re-reads the whole table into list, so the list
													// shows every stored page in storage order.
													analysisData();
												}else{
													//没有收藏时显示空提示
													if(1 == page){
														no_lab.setVisibility(View.VISIBLE);
														no_image.setVisibility(View.VISIBLE);
														no_lab.setText(res.getString(R.string.no_collect_go_to_collect));
														list.clear();
														new Handler().postDelayed(new Runnable() {
															public void run() {
																listAdapter.notifyDataSetChanged();
															}
														}, 50);
													}
												}
											}
										}
									}
								}
							});
						}
					} catch (Exception e) {
						
					}
				}
			});
		}
	}
	
	
	/**
	 * Reads the whole table into collection and rebuilds list from it. If the read throws, it
	 * falls back to a server fetch. On page 1 an empty table shows the empty state and also starts
	 * a fetch; otherwise the empty state is hidden. Beans saved with isCollection "false" by the
	 * collect button stay in the table but are left out of list.
	 */
	private void analysisData(){
		try {
			collection = new Select()
		    .from(DiscoveryCollectionFragmentBean.class)
		    .execute();
		} catch (Exception e) {
			listDiscover();
			return;
		}
	    list.clear();
	    if(1 == page){
	    	if(collection.size() == 0){
	    		no_lab.setVisibility(View.VISIBLE);
				no_image.setVisibility(View.VISIBLE);
				no_lab.setText(res.getString(R.string.no_collect_go_to_collect));
				new Handler().postDelayed(new Runnable() {
					public void run() {
						listAdapter.notifyDataSetChanged();
					}
				}, 50);
				//列表加载数据显示
				listDiscover();
				return;
	    	}else{
				no_lab.setVisibility(View.GONE);
				no_image.setVisibility(View.GONE);
			}
	    }
		for (int j = 0; j < collection .size(); j++) {
			DiscoveryCollectionFragmentBean bean = collection.get(j);
			if("true".equals(bean.isCollection)){
				list.add(collection.get(j));
			}
		}
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoad() {
		// The page is advanced before the request; listDiscover steps it back on failure or an
		// error reply.
		page++;
		PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
		listDiscover();
	}
	
	@Override
	public void onRefresh() {
		// Also called after a successful add or remove, not only from the pull gesture.
		page = 1;
		PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
		listDiscover();
	}
	
	/**
	 * Binds one row per entry of list, caching child views in a ViewHolder stored as the row's tag
	 * so recycled rows skip the lookups.
	 */
	private class ListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public DiscoveryCollectionFragmentBean getItem(int position) {
			// Returns null for a position outside list, and getView then skips all binding for
			// that row.
			DiscoveryCollectionFragmentBean map = null;
			if(list != null && list.size() > position){
				map = list.get(position);
			}
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder ();
				// When the fragment is detached before a row is first inflated, the still-null
				// convertView is returned.
				if(getActivity() == null){
					return convertView;
				}
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_discovery_concern,parent,false);
				
				holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content_image = (ImageView) convertView.findViewById(R.id.content_image);
				holder.collect_box = (ImageView) convertView.findViewById(R.id.collect_box);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.like_click= (LinearLayout) convertView.findViewById(R.id.like_click);
				holder.likes_num= (TextView) convertView.findViewById(R.id.likes_num);
				holder.share_click= (LinearLayout) convertView.findViewById(R.id.share_click);
				holder.reply_click= (LinearLayout) convertView.findViewById(R.id.reply_click);
				holder.reply_num= (TextView) convertView.findViewById(R.id.reply_num);
				//like_icon_image是需要动画，
				holder.like_icon_image = (ImageView) convertView.findViewById(R.id.like_icon_image);
				holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
				holder.comments_icon = (ImageView) convertView.findViewById(R.id.comments_icon);
				holder.discovery_share_icon = (ImageView) convertView.findViewById(R.id.discovery_share_icon);
				holder.position_layout = (LinearLayout) convertView.findViewById(R.id.position_layout);
				holder.position_connect = (TextView) convertView.findViewById(R.id.position_connect);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final DiscoveryCollectionFragmentBean map = getItem(position);
			if(map != null && getActivity() != null){
				if(map.imgPath != null & map.width != null & map.height != null){
					// Fields copied with optString can hold the text "null" for a JSON null, so
					// that text is treated as missing here and for the text, likes and comment
					// counts below.
					if(!"null".equals(map.width) && !"null".equals(map.height)){
						
						final String imgPath = map.imgPath;
						int width = Integer.parseInt(map.width);
						int height = Integer.parseInt(map.height);
						// putUserPhone resizes the image view to fit the box and returns its new
						// size in pixels, which is passed to Glide's override.
						final int[] widthHeight = putUserPhone(holder.content_image, width, height);
						
						//点击查看大图
						OnClickListener imageClickListener = new OnClickListener() {
							public void onClick(View v) {
								if(getActivity() != null){
									// The tapped thumbnail's screen position and size are passed
									// to ShowImageActivity, and overridePendingTransition(0, 0)
									// turns off the default window animation.
									Intent intent = new Intent(getActivity(),ShowImageActivity.class);
									final String highImgPath = map.highImgPath;
									intent.putExtra("url", highImgPath);
									//获取图片位置 
									int[] location = new int[2];
									v.getLocationOnScreen(location);
									intent.putExtra("locationX", location[0]);
									intent.putExtra("locationY", location[1]); 
									intent.putExtra("width", v.getWidth());
									intent.putExtra("height", v.getHeight()); 
									startActivity(intent);
									getActivity().overridePendingTransition(0, 0);
								}
							}
						 };
						 holder.content_image.setOnClickListener(imageClickListener);
						
						// The override is applied only when both returned sizes are positive; a
						// zero width or height from the server gives zero here and Glide then
						// loads without a target size.
						if(widthHeight[0] > 0 && widthHeight[1] > 0){
							Glide.with(getActivity()) 
							 .load(imgPath)
							 .dontAnimate()
							 .centerCrop()
							 .error(R.mipmap.head_bg)
						     .placeholder(R.mipmap.head_bg) 
						     .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存多个图片
						     .override(widthHeight[0], widthHeight[1])
						     .into(holder.content_image);
						}else{
							 Glide.with(getActivity()) 
							 .load(imgPath)
							 .dontAnimate()
							 .centerCrop()
							 .error(R.mipmap.head_bg)
						     .placeholder(R.mipmap.head_bg) 
						     .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存多个图片
						     .into(holder.content_image);
						}
					}
				}
				
				//发现页用户自己定义定位
				holder.position_layout.setVisibility(View.GONE);
				
				if(map.userImg != null){
					final String userImg = map.userImg;
					Glide.with(getActivity()).load(userImg).dontAnimate()
					.centerCrop()
					.error(R.mipmap.user_default_photo) //定义错误之后，用什么图片加载出来
				    .placeholder(R.mipmap.user_default_photo)
				    .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存多个图片
					.into(holder.head_icon);
					
					if(map.userid != null){
						final String userid = map.userid;
						OnClickListener listener = new OnClickListener() {
							public void onClick(View v) {
								if(getActivity() != null){
									Intent intent=new Intent(getActivity(), DiscoveryPersonalActivity.class);
									intent.putExtra("id", userid);
									startActivity(intent);
								}
							}
						};
						holder.head_icon.setOnClickListener(listener);
					}
				}
				
				if(map.nickName != null){
					final String nickName = map.nickName;
					holder.nickname.setText(nickName);
				}
				
				if(map.createDate != null){
					final String createDate = map.createDate;
					holder.time.setText(TimeUtil.compareTime(createDate,res));
				}
				
				if(map.txt != null && !("null".equals(map.txt))){
					final String txt = map.txt;
					holder.content.setText(txt.trim());
				}else{
					holder.content.setText("");
				}
				 
				if(map.ups != null && !("null".equals(map.ups))){
					final String ups = map.ups;
					holder.likes_num.setText(ups);
				}
				
				if(!"null".equals(map.isPraise)){
					final boolean isPraise = map.isPraise;
					if(isPraise){
						holder.like_icon.setTag(true);
						holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
					}else{
						holder.like_icon.setTag(false);
						holder.like_icon.setImageResource(R.mipmap.like_icon);
					}
				}
				
				if(map.commentCounts != null && !("null".equals(map.commentCounts))){
					final String commentCounts = map.commentCounts;
					holder.reply_num.setText(commentCounts);
				}
				
				
				if(map.isCollection != null){
					final boolean isCollection = Boolean.parseBoolean(map.isCollection);
					if(isCollection){
						holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.collected_icon));
					}else{
						holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.uncollect_icon));
					}
					// The current collect state lives in the view's tag; the click listener reads
					// it back, so it is only usable on rows where isCollection was set.
					holder.collect_box.setTag(isCollection);
				}
				if(map.id_user != null){
					final String id= map.id_user;
					OnClickListener checkListener = new OnClickListener() {
						public void onClick(View v) {
							// Each tap sends the opposite request to the current tag, swaps the
							// icon before any reply, flips the tag and saves the bean; because
							// analysisData keeps only "true" beans, an uncollected post leaves the
							// list the next time the table is re-read.
							final boolean isCollection = (boolean) v.getTag();
							v.setTag(isCollection);
							ImageView img = (ImageView) v;
							if(!isCollection){
								addDiscoverCollection(id);
								img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.collected_icon));
							}else{
								removeDiscoverCollection(id);
								img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.uncollect_icon));
							}
							v.setTag(!isCollection);
							map.isCollection = String.valueOf(!isCollection);
							map.save();
						}
					};
					holder.collect_box.setOnClickListener(checkListener);
				}
				
				
				final ImageView like_icon = holder.like_icon;
				if(map.id_user != null){
					final String id_ = map.id_user;
					OnClickListener likeListener = new OnClickListener() {
						public void onClick(View v) {
							// The like count is taken as the second child of the like layout and
							// the animated icon from the tag set on that layout below, so both
							// depend on the row layout's child order.
							LinearLayout layout = (LinearLayout) v;  
							TextView likes_num = (TextView) layout.getChildAt(1);
							int nums = 0;
							// A count that is not numeric starts from 0; for example "12" becomes
							// 11 when unliking and 13 when liking.
							if(StringUtil.isNumeric(likes_num.getText().toString())){
								nums = Integer.parseInt(likes_num.getText().toString());
							}
							final ImageView like_icon_image = (ImageView) v.getTag();
							// The liked state is read from the like icon's tag, which binding sets
							// from the bean's isPraise value.
							boolean liked = (boolean) like_icon.getTag();
							if(liked){
								if(getActivity() != null){
									like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_icon));
								}
								like_icon.setTag(false);
								nums --;
								praiseDiscover(id_,like_icon_image,false);
							}else{
								if(getActivity() != null){
									like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_pressed_icon));
								}
								like_icon.setTag(true);
								nums ++;
								praiseDiscover(id_,like_icon_image,true);
							}
							likes_num.setText(String.valueOf(nums));
							// The new count and praise state are saved to the bean at once, so a
							// later table re-read shows the toggled values before the server
							// replies.
							map.ups = String.valueOf(nums);
							map.isPraise = !liked;
							map.save();
						}
					};
					holder.like_click.setTag(holder.like_icon_image);
					holder.like_click.setOnClickListener(likeListener);
					OnClickListener commentListener = new OnClickListener() {
						public void onClick(View v) {
							SkipDynamicInfo(map,id_,true,position);
						}
					};
					holder.reply_click.setOnClickListener(commentListener);
					
				}
				
				// The row position is stored on the share button and read back on tap; if the tag
				// cannot be read the index stays 0.
				holder.share_click.setTag(position);
				OnClickListener shareListener = new OnClickListener() {
					public void onClick(View v) {
						int index = 0;
						try {
							index = (int) v.getTag();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(list != null && list.size() > index ){
							DiscoveryCollectionFragmentBean map = list.get(index);
							if(getActivity() != null){
								// The share dialog is filled with the app name and link from
								// resources plus the post's text and first image path, and shows
								// over the activity's window view.
								OnekeyShare oks = new OnekeyShare();
								View windowView = getActivity().getWindow().getDecorView();
								//关闭sso授权
								oks.disableSSOWhenAuthorize();
								oks.setViewToShare(windowView);
								// title标题
								oks.setTitle(res.getString(R.string.app_name));
								// titleUrl是标题的网络链接
								oks.setTitleUrl(res.getString(R.string.url));
								// text是分享文本
								oks.setText(map.txt);
								// imageUrl是图片的网络路径
								oks.setImageUrl(map.imgPath);
								
								// 启动分享GUI
								oks.show(getActivity());
							}
						}
					 }
				};
				holder.share_click.setOnClickListener(shareListener);
				
				
			}
			return convertView;
		}
		
		public class ViewHolder {    
			public RoundImageView head_icon;
			public TextView nickname;
			public TextView time;
			public ImageView content_image;
			public ImageView collect_box;
			public TextView content;
			public LinearLayout like_click;
			public TextView likes_num;
			public LinearLayout share_click;
			public LinearLayout reply_click;
			public TextView reply_num;
			public ImageView like_icon_image;
			public ImageView like_icon;
			public ImageView comments_icon;
			public ImageView discovery_share_icon;
			public LinearLayout position_layout;
			public TextView position_connect;
		    
		}
		
		/**
		 * Converts dp to pixels with rounding; for example 230 dp at density 2.0 gives 460.5 and
		 * truncates to 460.
		 */
		private int dip2px(float dipValue){
			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		    return (int) (dipValue*dm.density + 0.5f);
		}
			
		/**
		 * 图片根据实际大小进行按比例缩小适配设备
		 * **/
		private int[] putUserPhone(View imageView,int width,int height) {  
			int[] widthHeight = new int[2];
			 // The cast requires the image view's parent in the row layout to be a LinearLayout.
			 LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) imageView.getLayoutParams();  
		     if(width >= height){
		    	 if(width > screenWidth){
		    		 //计算缩放比例  
		    		 float specific = width*1.0f/screenWidth;
		    		 para.width = dip2px(screenWidth);
		    		 para.height = dip2px(height/specific);
		    	 }else{
		    		 para.width = dip2px(width);
		    		 para.height = dip2px(height);
		    	 }
		    	 widthHeight[0] = para.width;
				 widthHeight[1] = para.height;
		    	 imageView.setLayoutParams(para);
		     }else{
		    	 int heightCurrent = screenWidth;
		    	 if(height > heightCurrent){
		    		 //计算缩放比例  
		    		 float specific = height*1.0f/heightCurrent;
		    		 para.width = dip2px(width/specific);
		    		 para.height = dip2px(heightCurrent);
		    	 }else{
		    		 para.width = dip2px(width);
		    		 para.height = dip2px(height);
		    	 }
		    	 widthHeight[0] = para.width;
				 widthHeight[1] = para.height;
		    	 imageView.setLayoutParams(para);
		     }
		     return widthHeight;
		}
	}
	
	/**
	 * The update action does what onRefresh does, resetting to page 1 and refetching, while the
	 * database action only re-reads the stored table without any request.
	 */
	private final BroadcastReceiver mdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryCollectionFragment".equals(action)) {
            	page = 1;
        		PreferenceUtil.setInt(getActivity(), "DISCOVER_THREE", page);
        		listDiscover();
            }else if("com.zalvavex.powerplate.DiscoveryCollectionFragment_DATABASE_ACTION".equals(action)){
            	//从数据库取数据展示
            	analysisData();
            }
        }
	};
	
}
