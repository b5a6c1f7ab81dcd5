/*
 * Shows a scrollable feed of posts fetched page by page from the server and cached in a local
 * ActiveAndroid table. onRefresh, onLoad and an update broadcast set the page number (stored in
 * preferences under "DISCOVER_TWO") and call listDiscover. listDiscover posts an OkHttp form
 * request, writes new posts into the table, and then calls analysisData, which reloads the whole
 * table into the list the adapter draws. A first-page response replaces the stored rows, and a
 * later page adds to them. Each row can like, collect, share, open the post detail, open the
 * poster's page or open the full image; likes and collects update the stored row at once and then
 * notify the server.
 */
package com.zalvavex.powerplate.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.ShowImageActivity;
import com.zalvavex.powerplate.bean.DiscoveryConcernFragmentBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.listView.RefreshLayout.OnLoadListener;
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
 * 发现--关注fragment
 */
@SuppressLint("NewApi") 
@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public class DiscoveryConcernFragment extends Fragment implements OnRefreshListener,OnLoadListener{
    /**
     * Used both as the log tag and as the page name passed to MobclickAgent in onResume and
     * onPause.
     */
    private final String TAG = "DiscoveryConcernFragment";
	private Resources res;
	private ListAdapter listAdapter;
	private View view;
	/**
	 * Current feed page, where 1 means the first page and replaces all stored rows. It is written
	 * to the "DISCOVER_TWO" preference every time it changes and read back in onCreateView, so the
	 * number survives the fragment being recreated.
	 */
	private int page;
	private LinearLayout share_btn;
	private ImageView  no_image;
	private TextView no_lab;
	/**
	 * Rows the adapter draws. Only analysisData adds to it, copying the stored table; listDiscover
	 * only clears it.
	 */
	private ArrayList<DiscoveryConcernFragmentBean> list = new ArrayList<DiscoveryConcernFragmentBean>();
	/**
	 * Ids of posts already in the table, rebuilt before each insert so a post that appears on two
	 * pages is saved once.
	 */
	private HashSet<String> uniqueKeySet = new HashSet<String> ();
	private ListView listview;
	/**
	 * Upper limit, in dp, for the longer side of a content image in putUserPhone; assigned in
	 * onCreateView.
	 */
	private int screenWidth;
	private RefreshLayout swipeRefreshLayout;
	boolean outTime;
	/**
	 * Copied from GVariable.msgTokenMain just before each request is built.
	 */
	String msgToken;
	/**
	 * Two actions arrive here. The update action restarts from page 1 with a network fetch. The
	 * database action only rebuilds the list from the stored rows, with no request. The receiver
	 * is registered in onCreateView and removed in onDestroy.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // 获得action
            final String action = intent.getAction();
            if ("com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryConcernFragment".equals(action)) {
                // Page 1 makes listDiscover delete the stored rows and replace them instead of
                // appending.
                page=1;
                PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
                listDiscover();
            } else if ("com.zalvavex.powerplate.DiscoveryConcernFragment_DATABASE_ACTION".equals(action)) {
                analysisData();
            }
	    }
	};
	
	/**
	 * The inflated view is kept in a field. On later calls it is detached from its old parent and
	 * returned as is, so inflation, the first data load and receiver registration happen only once
	 * per fragment instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
		// Restores the last saved page, defaulting to 1.
		page=PreferenceUtil.getInt(getActivity(), "DISCOVER_TWO",1);
		res = getResources();
		view = inflater.inflate(R.layout.fragment_discovery_concern,
				container, false);
		initView(view);	
		// Limit used by putUserPhone; see that method for how it scales images.
		screenWidth=230;
		//重新打开app，拿到数据库中的数据，刷新页面
		analysisData();
		// 动态注册广播
		 IntentFilter intentFilter = new IntentFilter();
		 intentFilter.addAction("com.zalvavex.powerplate.UPDATE_ACTION.DiscoveryConcernFragment");
		 intentFilter.addAction("com.zalvavex.powerplate.DiscoveryConcernFragment_DATABASE_ACTION");
		 // Registered only in the branch that first builds the view, so it pairs with the single
		 // unregister in onDestroy.
		 getActivity().registerReceiver(updateReceiver, intentFilter);
		}
		return view;
	}
	
	public void onResume() {
	    super.onResume();
	    // Paired with onPageEnd in onPause so the time spent on this page is recorded.
	    MobclickAgent.onPageStart(TAG);  //统计页面
	   
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd(TAG);  
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Matches the registration in onCreateView; without it the receiver would outlive the
		// fragment.
		getActivity().unregisterReceiver(updateReceiver);
	}
	
	/**
	 * Binds the refresh layout, the list and its adapter, the scroll listener and the row click.
	 * res must already be set, because it supplies the spinner colour.
	 */
	private void initView(View view) {
		if (getActivity() == null) {
			return;
		}
		
		swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
		swipeRefreshLayout.setOnRefreshListener(this);
		// This fragment serves both pull-to-refresh (onRefresh) and load-more at the bottom
		// (onLoad).
		swipeRefreshLayout.setOnLoadListener(this);
        
		no_lab=(TextView) view.findViewById(R.id.no_lab);
		no_image = (ImageView) view.findViewById(R.id.no_image);
		listview = (ListView) view.findViewById(R.id.listview);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		// Glide image requests pause during a fling and resume when the list is idle or dragged by
		// touch, so rows that only fly past do not start loads.
		listview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {  
		          case OnScrollListener.SCROLL_STATE_IDLE:
		        	  LogUtil.i("ListView"," 整个滚动事件结束，只触发一次          3");
		        	  Glide.with(getActivity()).resumeRequests();
					break;
		          case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		        	  LogUtil.i("ListView","手指触屏拉动准备滚动，只触发一次     1");
		        	  Glide.with(getActivity()).resumeRequests();
					break;
		          case OnScrollListener.SCROLL_STATE_FLING:
		        	  LogUtil.i("ListView","持续滚动开始，只触发一次               2");
		        	  Glide.with(getActivity()).pauseRequests();
					break;
		       }
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		OnItemClickListener itemListener=new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Position is checked against the current list size, and a row without an id does
				// nothing.
				if (list != null && list.size() > position) {
					DiscoveryConcernFragmentBean map = list.get(position);
					if (getActivity() == null || map==null|| map.id_user==null) {
						return;
					}
					String idS = map.id_user;
					// A row tap opens the detail with comment=false; the reply button passes true.
					SkipDynamicInfo(map,idS,false,position);
				}
				
			}
		};
		
		listview.setOnItemClickListener(itemListener);
		
	}
	/**
	 * 跳转动态详情
	 * @param id_
	 * @param index 条目位置
	 */
	private void SkipDynamicInfo(DiscoveryConcernFragmentBean map,String id_,boolean comment,int index) {
			// Only non-empty fields are added as extras, so the detail screen sees a missing extra
			// rather than an empty string. "DisCover" names this list, and "INDEX" gives the row
			// position, so the detail screen can tell where it was opened from.
			Intent intent = new Intent(getActivity(),DiscoveryDynamicInfoActivity.class);
			intent.putExtra("id", id_);
			if (!TextUtils.isEmpty(map.txt)) {
				intent.putExtra("txt", map.txt);
			}
			if (!TextUtils.isEmpty(map.imgPath)) {
				intent.putExtra("imgPath", map.imgPath);
			}
			
			if (!TextUtils.isEmpty(map.nickName)) {
				intent.putExtra("appUserInfoResult_nickName", map.nickName);
			}
			
			if (!TextUtils.isEmpty(map.userImg)) {
				intent.putExtra("appUserInfoResult_userImg", map.userImg);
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
			intent.putExtra("comment", comment);
			intent.putExtra("DisCover", "DiscoveryConcernFragment");
			intent.putExtra("INDEX", index);
			startActivity(intent);
	}
	
	/**
	 * The same request serves both like and unlike; praise only chooses the animation direction.
	 * On a reply whose error does not contain "500", the given view is shown, slides 200 px up
	 * (like) or down (unlike) over 500 ms, and is hidden when the slide ends. A transport failure
	 * shows the network toast.
	 */
	private void praiseDiscover(String id,final View view,final boolean praise){
		if(getActivity()==null || TextUtils.isEmpty(id)){
			return;
		}
		// Every request in this class sends the same fields: app id, token, device id, platform,
		// brand plus model, the method name, then the method's own arguments.
		String requestId = HKapplication.application.getAppId();
	    String imei = HKapplication.getIMEI(getActivity());
	    msgToken = GVariable.msgTokenMain;
	    RequestBody formBody = new FormBody.Builder()
        .add("requestId", requestId)
        .add("msgToken", msgToken)
        .add("deviceId", imei)
        .add("platType","Android")
        .add("platDesc",PhoneInfo.getBrand()+" "+ PhoneInfo.getModel())
        .add("method","praiseDiscover")
        .add("id",id)
        .build();
		// A new OkHttpClient is built for each call; enqueue runs the request off the main thread.
		OkHttpClient client = new OkHttpClient();
		 Request request = new Request.Builder()
         .url(Urls.address)
         .post(formBody)
         .build();
		 Call call = client.newCall(request);
		 call.enqueue(new Callback() {
		     @Override public void onFailure(Call call, IOException e) {
		         if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
						}
					});
				}
		     }

		     @Override public void onResponse(Call call, Response response1) throws IOException {
		    	 outTime=false;
					try {
						// The body is read on OkHttp's worker thread, and the view work is posted
						// with runOnUiThread because views may only be touched on the main thread.
						final JSONObject response = new JSONObject(response1.body().string());
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									 JSONObject result = response.optJSONObject("result");
									 String error = response.optString("error");
									 // Only an error text containing "500" skips the animation;
									 // any other error text still animates.
									 if (!TextUtils.isEmpty(error)&&error.contains("500")) {
										 LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
									}else {
											view.setVisibility(View.VISIBLE);
											// Worked values: like gives toY=-200 (moves up),
											// unlike gives toY=200 (moves down), both starting
											// from the view's own position.
											int toY=-200;
											if (!praise) {
												toY=200;
											}
											//创建移动动画对象
											TranslateAnimation animation=new TranslateAnimation(0,0,0,toY);
											animation.setDuration(500);
											animation.setRepeatMode(Animation.INFINITE);
											//创建事件监听对象
											Animation.AnimationListener animListener=new Animation.AnimationListener(){
												@Override
												public void onAnimationStart(Animation animation) {
												}
												@Override
												public void onAnimationEnd(Animation animation) {
													// Hiding at the end leaves the animated image
													// visible only while it moves.
													if (view.getVisibility() == View.VISIBLE) {
														view.setVisibility(View.GONE);
													}
												}
												@Override
												public void onAnimationRepeat(Animation animation) {
												}};
												//设置动画的监听对象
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
	 * Sends method addDiscoverCollection for the post id. The caller has already changed the icon
	 * and the stored row, and the reply only leads to a log line when its error contains "500".
	 */
	private void addDiscoverCollection(String id){
		if(getActivity()==null){
			return;
		}
		String requestId = HKapplication.application.getAppId();
	    String imei = HKapplication.getIMEI(getActivity());
	    msgToken = GVariable.msgTokenMain;
	    RequestBody formBody = new FormBody.Builder()
        .add("requestId", requestId)
        .add("msgToken", msgToken)
        .add("deviceId", imei)
        .add("platType","Android")
        .add("platDesc",PhoneInfo.getBrand()+" "+ PhoneInfo.getModel())
        .add("method","addDiscoverCollection")
        .add("id",id)
        .build();
		OkHttpClient client = new OkHttpClient();
		 Request request = new Request.Builder()
         .url(Urls.address)
         .post(formBody)
         .build();
		 Call call = client.newCall(request);
		 call.enqueue(new Callback() {
		     @Override public void onFailure(Call call, IOException e) {
		         if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
						}
					});
				}
		     }

		     @Override public void onResponse(Call call, Response response1) throws IOException {
		    	 outTime=false;
					try {
						final JSONObject response = new JSONObject(response1.body().string());
						 JSONObject result = response.optJSONObject("result");
						 String error = response.optString("error");
						 if (!TextUtils.isEmpty(error)&&error.contains("500")) {
							 LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", error);
						} 
					} catch (Exception e) {
						
					}
		         
		     }
		 });
	}
	
	/**
	 * Sends method removeDiscoverCollection for the post id. The reply is parsed but changes
	 * neither the row nor the view.
	 */
	private void removeDiscoverCollection(String id){
		if(getActivity()==null){
			return;
		}
		String requestId = HKapplication.application.getAppId();
	    String imei = HKapplication.getIMEI(getActivity());
	    msgToken = GVariable.msgTokenMain;
	    RequestBody formBody = new FormBody.Builder()
        .add("requestId", requestId)
        .add("msgToken", msgToken)
        .add("deviceId", imei)
        .add("platType","Android")
        .add("platDesc",PhoneInfo.getBrand()+" "+ PhoneInfo.getModel())
        .add("method","removeDiscoverCollection")
        .add("id",id)
        .build();
		OkHttpClient client = new OkHttpClient();
		 Request request = new Request.Builder()
         .url(Urls.address)
         .post(formBody)
         .build();
		 Call call = client.newCall(request);
		 call.enqueue(new Callback() {
		     @Override public void onFailure(Call call, IOException e) {
		         if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
						}
					});
				}
		     }

		     @Override public void onResponse(Call call, Response response1) throws IOException {
		    	 outTime=false;
					try {
						final JSONObject response = new JSONObject(response1.body().string());
						 JSONObject result = response.optJSONObject("result");
						 String error = response.optString("error");
						 if (!TextUtils.isEmpty(error)&&error.contains("500")) {
							
						} 
					} catch (Exception e) {
						
					}
		         
		     }
		 });
	}
	
	/**
	 * 获得相关动态列表
	 */
	private void listDiscover() {
		// With no activity, the increment made by onLoad is undone so the saved page does not move
		// ahead of the data actually shown.
		if (getActivity()==null) {
			if (page!=1) {
				page--;
				PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
			}
			return;
		}
		// The top spinner shows only for page 1. Later pages use the load-more indicator, which
		// both callbacks switch off.
		if (1==page) {
			swipeRefreshLayout.setRefreshing(true);
		}else {
			swipeRefreshLayout.setRefreshing(false);
		}
		String requestId = HKapplication.application.getAppId();
		String imei = HKapplication.getIMEI(getActivity());
		msgToken = GVariable.msgTokenMain;
		// Sends the page number with isHot=false, isAttention=true and isCollection=false.
		RequestBody formBody = new FormBody.Builder()
				.add("requestId", requestId).add("msgToken", msgToken)
				.add("deviceId", imei).add("platType", "Android")
				.add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
				.add("method", "listDiscover")
				.add("page", String.valueOf(page))
				.add("isHot",String.valueOf(false))
				.add("isAttention",String.valueOf(true))
				.add("isCollection",String.valueOf(false))
				.build();
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address)
				.post(formBody).build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// On a transport failure, a page above 1 is rolled back by one (a failed page 3
				// leaves 2 stored) and both indicators are switched off.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							outTime=false;
							if (page!=1) {
								page--;
								PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
							}
							try {
								swipeRefreshLayout.setRefreshing(false);
								swipeRefreshLayout.setLoading(false);
							} catch (Exception e) {
								
							}
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response1)
					throws IOException {
				outTime=false;
				try {
					// The body is read here, off the main thread, before posting to the UI thread.
					final JSONObject response = new JSONObject(response1.body().string());
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// Both indicators stop before any branch so no path leaves a
									// spinner running.
									swipeRefreshLayout.setRefreshing(false);
									swipeRefreshLayout.setLoading(false);
								} catch (Exception e2) {
								}
								if(getActivity()==null){
									if (page!=1) {
										page--;
										PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
									}
									return;
								}
								JSONObject result = response.optJSONObject("result");
								String error = response.optString("error");
								// The empty placeholder is hidden first. Of the branches below,
								// only "page 1 with no articles array" shows it again.
								no_lab.setVisibility(View.GONE);
								no_image.setVisibility(View.GONE);
								// Any non-empty error text ends the update. On page 1 the error is
								// shown as a toast; on later pages it is only logged and the page
								// is rolled back.
								if (!TextUtils.isEmpty(error)&&error.length()>0) {
									LogUtil.i(TAG, "listDiscover/setRequestURI", error);
									if (1==page) {
										ToastUtil.getShortToast(getActivity(), error);
									}
									if (page!=1) {
										page--;
										PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
									}
									return;
								}
								// With no result object, page 1 empties the list and later pages
								// roll back the page number.
								if (result==null) {
									if(page==1){
										list.clear();
										listAdapter.notifyDataSetChanged();
									}
									if (page!=1) {
										page--;
										PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
									}
									return;
								
								} 
									
								JSONArray jsonArray = result.optJSONArray("articles");
								// On page 1, every stored row is deleted and the list is cleared,
								// so the new first page replaces the cache instead of being added
								// to it.
								if(1==page){
									try {
										new Delete().from(DiscoveryConcernFragmentBean.class).execute();
									} catch (Exception e) {
										e.printStackTrace();
									}
									list.clear();
								}
								if (jsonArray != null) {
									// All saves share one transaction. The finally block always
									// ends it, but it commits only if setTransactionSuccessful was
									// reached, so an exception mid-loop keeps none of this page's
									// rows.
									ActiveAndroid.beginTransaction();
								     try {
								    	 int jsonArrayLen = jsonArray.length();
								    	 // An empty array leaves run here. The finally block still
								    	 // ends the transaction, and analysisData is not reached.
								    	 if ( jsonArrayLen == 0) {
								    			return;
								    		}
								    	    // The set is rebuilt from every stored row, and
								    	    // incoming posts whose id is already stored are
								    	    // skipped. With {a, b} stored and a page of [b, c],
								    	    // only c is saved.
								    	    uniqueKeySet.clear();
								    	    List<DiscoveryConcernFragmentBean> concernList = new Select().from(DiscoveryConcernFragmentBean.class).execute();
											DiscoveryConcernFragmentBean bean;
											for (int i = 0; i < concernList.size(); i++) {
												bean = concernList.get(i);
												uniqueKeySet.add(bean.id_user);
											}
								    	    for (int i = 0; i < jsonArrayLen; i++) {
								    	    	JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
								    	    	if(uniqueKeySet.contains(jsonObject2.optString("id"))){
								    				continue;
								    			}
								    			
									    		// idx stays 0, so only the first picture's size and
									    		// paths are copied into the row.
									    		int idx = 0;
									    		DiscoveryConcernFragmentBean map = new DiscoveryConcernFragmentBean();
									    		JSONObject appUserInfoResult = jsonObject2.optJSONObject("appUserInfoResult");
									    		JSONArray contentPictures = jsonObject2.optJSONArray("contentPictures");
									    		map.id_user = jsonObject2.optString("id");
									    		map.txt = jsonObject2.optString("txt");
									    		map.createDate = jsonObject2.optString("createDate");
									    		map.isCollection = jsonObject2.optString("isCollection");
									    		map.commentCounts = jsonObject2.optString("commentCounts");
									    		map.ups = jsonObject2.optString("ups");
									    		map.isPraise= jsonObject2.optBoolean("isPraise");
									    		map.userImg = appUserInfoResult
									    				.optString("userImg");
									    		map.nickName = appUserInfoResult
									    				.optString("nickName");
									    		map.msgToken = appUserInfoResult
									    				.optString("msgToken");
									    		map.userid = appUserInfoResult
									    				.optString("id");
									    		
									    		if (contentPictures != null
									    				&& contentPictures.length() > 0) {
									    			JSONObject jObject = (JSONObject) contentPictures
									    					.opt(idx);
									    				map.width = jObject.optString("width");
									    				map.height = jObject.optString("height");
									    				map.imgPath = jObject.optString("imgPath");
									    				map.highImgPath=jObject.optString("highImgPath");
									    		}
									    		
									    		// Rows go only into the table here; the list is
									    		// filled from the table by analysisData after the
									    		// transaction.
									    		map.save();
								    	    }
								    	    ActiveAndroid.setTransactionSuccessful();
								     }finally {
										ActiveAndroid.endTransaction();
									}
								     //重新取出查询数据
								    analysisData();
								} else {
									// No articles array on page 1 shows the placeholder with the
									// no_attention text and empties the list. The adapter is told
									// 50 ms later, through a Handler on the UI thread.
									if (1==page) {
										no_lab.setVisibility(View.VISIBLE);
								        no_image.setVisibility(View.VISIBLE);
								        no_lab.setText(res.getString(R.string.no_attention));
										list.clear();
										new Handler().postDelayed(new Runnable() {
											
											@Override
											public void run() {
												listAdapter.notifyDataSetChanged();	
											}
										}, 50);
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
	
	/**
	 * Replaces the list with every stored row and refreshes the adapter. On page 1 an empty table
	 * shows the placeholder and calls listDiscover, which leads back here once rows are saved.
	 * Because page 1 first deletes the table, the table cannot stay empty after a save, so this
	 * does not repeat.
	 */
	private void analysisData(){
		List<DiscoveryConcernFragmentBean> collection;
    	try {
    		collection = new Select()
		    .from(DiscoveryConcernFragmentBean.class)
		    .execute();
		} catch (Exception e) {
			// A failed query returns early, leaving the list and views as they were.
			e.printStackTrace();
			LogUtil.i(TAG, "collection Exception");
			return;
		}
    	
		// The list is rebuilt whole from the table in query order, so paging only changes what the
		// table holds.
		this.list.clear();
		// Only page 1 checks for an empty table; on later pages an empty table just yields an
		// empty list.
		if (1==page) {
			  LogUtil.i(TAG,"page==1"); 
			if(collection.size()==0){
				 LogUtil.i(TAG,"collection.size() == 0");
				no_lab.setVisibility(View.VISIBLE);
		        no_image.setVisibility(View.VISIBLE);
		        no_lab.setText(res.getString(R.string.no_attention));
		        new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						listAdapter.notifyDataSetChanged();	
					}
				}, 50);
		        listDiscover();
				return;
			}else{
				no_lab.setVisibility(View.GONE);
		        no_image.setVisibility(View.GONE);
		        LogUtil.i(TAG,"collection.size() == 1");
			}
		}
		
		for(int i=0;i<collection.size();i++){
			this.list.add(collection.get(i));
		}
		
		listAdapter.notifyDataSetChanged();
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Draws rows from the fragment's list. getItem returns null for a position beyond the list,
	 * and getView then leaves the row's views as they were.
	 */
	private class ListAdapter extends BaseAdapter{
		
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public DiscoveryConcernFragmentBean getItem(int position) {
			DiscoveryConcernFragmentBean map = null;
            if (list != null && list.size() > position) {
            	map = list.get(position);
            }
            return map;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id; rows have no stable id.
			return position;
		}


		@Override
		@SuppressWarnings("unused")
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			// A new row inflates the layout once and keeps its child views in a holder stored as
			// the row's tag. Recycled rows reuse that holder. Without an activity, null is
			// returned.
			if (convertView == null) {
				if (getActivity() == null) {
		            return convertView;
		        }
		        holder = new ViewHolder();
		        
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.item_discovery_concern, parent, false);
				holder.head_icon=(RoundImageView) convertView.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView.findViewById(R.id.nickname); 
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content_image=(ImageView) convertView.findViewById(R.id.content_image);
				holder.collect_box=(ImageView) convertView.findViewById(R.id.collect_box);
				holder.content=(TextView) convertView.findViewById(R.id.content);
				holder.like_click=(LinearLayout) convertView.findViewById(R.id.like_click);
				holder.likes_num=(TextView) convertView.findViewById(R.id.likes_num);
				holder.share_click=(LinearLayout) convertView.findViewById(R.id.share_click);
				holder.reply_click=(LinearLayout) convertView.findViewById(R.id.reply_click);
				holder.reply_num=(TextView) convertView.findViewById(R.id.reply_num);
				holder.like_icon_image=(ImageView) convertView.findViewById(R.id.like_icon_image);
				holder.like_icon=(ImageView) convertView.findViewById(R.id.like_icon);
				holder.comments_icon=(ImageView) convertView.findViewById(R.id.comments_icon);
				holder.discovery_share_icon=(ImageView) convertView.findViewById(R.id.discovery_share_icon);
				holder.position_layout=(LinearLayout) convertView.findViewById(R.id.position_layout);
				holder.position_connect=(TextView) convertView.findViewById(R.id.position_connect);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			final DiscoveryConcernFragmentBean map = getItem(position);
			if (map != null) {
				// The image is drawn only when the path and both sizes exist and neither size is
				// the text "null"; the sizes are then parsed as integers.
				if (map.imgPath !=null&&map.width!=null&&map.height!=null&&!"null".equals(map.width)&&!"null".equals(map.height)) {
					final String imgPath = map.imgPath;
					int width = Integer.parseInt(map.width);
					int height = Integer.parseInt(map.height);
					// Resizes the image view and returns its new size in pixels for Glide's
					// override.
					final int[] widthHeight=putUserPhone(holder.content_image,width,height);
					OnClickListener imageClickListener=new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (getActivity()==null) {
								return;
							}else {
								// The viewer receives the high-resolution path plus the tapped
								// view's screen position and size, and opens with no transition
								// animation.
								Intent intent=new Intent(getActivity(),ShowImageActivity.class);
								String highImgPath = map.highImgPath;
								intent.putExtra("url", highImgPath);
								int locationX;
								int locationY;
								int[] location = new int[2];
								v.getLocationOnScreen(location);
								locationX=location[0];
								locationY=location[1];
								intent.putExtra("locationX",locationX);
								intent.putExtra("locationY",locationY);
								intent.putExtra("width", v.getWidth());
								intent.putExtra("height", v.getHeight());
								startActivity(intent);
								getActivity().overridePendingTransition(0, 0);
							}
						}
					};
					
					holder.content_image.setOnClickListener(imageClickListener);
					// A size is forced on Glide only when both sides are positive; otherwise Glide
					// sizes to the view.
					if ((widthHeight[0] > 0) && (widthHeight[1] > 0)) {
						Glide.with(getActivity()).load(imgPath)
								.dontAnimate()
								.centerCrop()
								.error(R.mipmap.head_bg)
								.placeholder(R.mipmap.head_bg)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.override(widthHeight[0], widthHeight[1])
								.into(holder.content_image);
						LogUtil.i(TAG, position + "," + "1");
					} else {
						Glide.with(getActivity()).load(imgPath)
							.dontAnimate()
							.centerCrop()
							.error(R.mipmap.head_bg)
							.placeholder(R.mipmap.head_bg)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.into(holder.content_image);
						LogUtil.i(TAG, position + "," + "2");
					}
				}
				
				// The location row is hidden for every item.
				holder.position_layout.setVisibility(View.GONE);
				// Tapping the avatar checks ISTourise. When it is set, a login prompt appears, and
				// its deleted callback opens LoginActivity; otherwise the poster's personal page
				// opens with the user id.
				if (map.userImg != null) {
					String userImg = map.userImg;
					Glide.with(getActivity()).load(userImg)
							.dontAnimate()
							.centerCrop()
							.error(R.mipmap.user_default_photo)
							.placeholder(R.mipmap.user_default_photo)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.into(holder.head_icon);
					if(map.userid != null){
						final String userid = map.userid;
						OnClickListener listener=new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (getActivity()==null) {
									return;
								}else {
									boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
									if (isTourise) {
										ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
											
											@Override
											public void deleted() {
												Intent intent = new Intent(getActivity(),LoginActivity.class);
												startActivity(intent);
											}
										});
										if (!getActivity().isFinishing()) {
											noLogin.show();
										}
									}else {
										Intent intent = new Intent(getActivity(),DiscoveryPersonalActivity.class);
										intent.putExtra("id", userid);
										startActivity(intent);
									}
								}
								
							}
						};
						holder.head_icon.setOnClickListener(listener);
					}
					
				}
				if (map.nickName != null) {
					String nickName = map.nickName;
					holder.nickname.setText(nickName);
				}
				if (map.createDate != null) {
					String createDate = map.createDate;
					// createDate is shown as relative time by TimeUtil.compareTime.
					holder.time.setText(TimeUtil.compareTime(createDate,res));
				}
				// Text is reset to empty when missing because recycled rows would otherwise keep
				// the previous post's text.
				if (map.txt != null&&!"null".equals(map.txt)) {
					String txt = map.txt;
					holder.content.setText(txt.trim());
				}else{
					holder.content.setText("");
				}
				if (map.ups != null&&!"null".equals(map.ups)) {
					String ups = map.ups;
					holder.likes_num.setText(ups);
				}
				
				if (!"null".equals(map.isPraise)) {
					boolean isPraise = map.isPraise;
					if (isPraise) {
						// The tag holds the current liked state; the like listener reads and flips
						// it.
						holder.like_icon.setTag(true);
						holder.like_icon.setImageResource(R.mipmap.like_pressed_icon);
					}else {
						holder.like_icon.setTag(false);
						holder.like_icon.setImageResource(R.mipmap.like_icon);
					}
				}
				
				
				if (map.commentCounts != null&&!"null".equals(map.commentCounts)) {
					String commentCounts = map.commentCounts;
					holder.reply_num.setText(commentCounts);
				}
				
				// The parsed state is also kept in the tag, where the collect listener reads and
				// toggles it.
				if (map.isCollection != null) {
					boolean isCollection = Boolean.parseBoolean(map.isCollection);
					if (isCollection) {
						holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.collected_icon));
					}else {
						holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.uncollect_icon));
					}
					holder.collect_box.setTag(isCollection);
				}
				//收藏
				if(map.id_user != null){
					final String id = map.id_user;
					// Visitors get the login prompt. Everyone else flips the tag, writes the new
					// state to the stored row, then sends the add or remove request and swaps the
					// icon. The request's result does not change either.
					OnClickListener checkListener=new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
							if (isTourise) {
								ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
									
									@Override
									public void deleted() {
										Intent intent = new Intent(getActivity(),LoginActivity.class);
										startActivity(intent);
									}
								});
								if (!getActivity().isFinishing()) {
									noLogin.show();
								}
							}else {
				
								boolean isCollection = (Boolean)v.getTag();
								if (!isCollection) {
								isCollection =  true;
								}else {
								isCollection =  false;
								}
								v.setTag(isCollection);
								map.isCollection = String.valueOf(isCollection);
								map.save();
								 
								 ImageView img = (ImageView)v;
							 	 if (isCollection) {
									addDiscoverCollection(id);
									img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.collected_icon));
								}else {
									removeDiscoverCollection(id);
									img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.uncollect_icon));
								} 
							}
						}
					};
					holder.collect_box.setOnClickListener(checkListener);
				}
				//点赞
				final ImageView like_icon = holder.like_icon;
				if(map.id_user != null){
					final String id_ = map.id_user;
					// Visitors get the login prompt. Otherwise the count is read from child 1 of
					// the tapped layout (0 if not numeric) and changed by one, the icon is
					// flipped, and praiseDiscover animates the image from the layout's tag. If 12
					// shows and the post is not liked, the icon turns pressed, 13 shows and
					// praise=true is sent. The count and state are then saved to the stored row.
					OnClickListener likeListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							boolean isTourise = PreferenceUtil.getBoolean(getActivity(), "ISTourise", false);
							if (isTourise) {
								ComNoLoginDialog noLogin = new ComNoLoginDialog(getActivity(), new ComNoLoginDialog.DelectListener() {
									
									@Override
									public void deleted() {
										Intent intent = new Intent(getActivity(),LoginActivity.class);
										startActivity(intent);
									}
								});
								if (!getActivity().isFinishing()) {
									noLogin.show();
								}
							}else {
								LinearLayout layout = (LinearLayout)v;
								// Depends on the row layout placing the count TextView second
								// inside like_click.
								TextView likes_num = (TextView)layout.getChildAt(1);
								int nums = 0;
								if (StringUtil.isNumeric(likes_num.getText().toString())) {
									nums = Integer.parseInt(likes_num.getText().toString());
								}
								ImageView like_icon_image =(ImageView)v.getTag();
								
								final boolean liked = (Boolean)like_icon.getTag();
								if (liked) {
									if (getActivity() != null) {
										like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_icon));
									}
									like_icon.setTag(false);
									nums--;
									praiseDiscover(id_,like_icon_image,false);
								} else {
									if (getActivity() != null) {
										like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.mipmap.like_pressed_icon));
									}
									like_icon.setTag(true);
									nums++;
									praiseDiscover(id_,like_icon_image,true);
							    }
								likes_num.setText(String.valueOf(nums));
								map.ups = String.valueOf(nums);
								map.isPraise = !liked;
								map.save();
							}
						}
					};
					// The tag carries the animated image to the listener, which receives only the
					// clicked layout.
					holder.like_click.setTag(holder.like_icon_image);
					holder.like_click.setOnClickListener(likeListener);
					
					//跳转评论
					OnClickListener commentListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							SkipDynamicInfo(map,id_,true,position);
						}
					};
					holder.reply_click.setOnClickListener(commentListener);
				}
				
				// The share listener reads the row index from this tag; if the tag cannot be cast,
				// index stays 0.
				holder.share_click.setTag(position);
				OnClickListener shareListener=new OnClickListener() {
					
					@Override
					public void onClick(View v) {	
						int index = 0;
						try {
							index = (Integer)v.getTag();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (list != null && list.size() > index) {
							final DiscoveryConcernFragmentBean map = list.get(index);
							if(getActivity()==null){
								return;
							}
							// The share sheet is filled from the row: title and title URL come
							// from resources, text and image from the post, and SSO login is
							// turned off for authorisation.
							OnekeyShare oks = new OnekeyShare();
							View windowView = getActivity().getWindow().getDecorView();
					        // 关闭sso授权
					        oks.disableSSOWhenAuthorize(); 
					        oks.setViewToShare(windowView);
							oks.setTitle(res.getString(R.string.app_name));
							oks.setTitleUrl(res.getString(R.string.url));
					        oks.setText(map.txt);
							oks.setImageUrl(map.imgPath);
							// 启动分享GUI 
					        oks.show(getActivity());
						}
						
					}
				};
				holder.share_click.setOnClickListener(shareListener);
			}
			return convertView;

		}
		/**
		 * Child views of one row, looked up once in getView and stored in the row's tag.
		 */
		public class ViewHolder {
			public RoundImageView head_icon;
			public TextView nickname,time;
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
		 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
		 */
		private int dip2px(float dipValue) {
			// Adds 0.5 before truncating, so the result is rounded. For example, 150 dp at density
			// 1.5 gives 225.5 and becomes 225 px.
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			return (int) (dipValue * scale + 0.5f);
		}

		/**
		 * 让图片自适应宽高
		 * 
		 * @param arg1
		 * @param width
		 * @param height
		 */
		private int[] putUserPhone(View arg1, int width, int height) {
			// The longer side is capped at screenWidth dp and the other side is scaled by the same
			// ratio; images within the cap keep their own numbers as dp. A 460×300 image has a
			// ratio of 2.0 and becomes 230×150 dp, or 460×300 px at density 2. The view's layout
			// params must be LinearLayout params.
			int[] widthHeight = new int[2];
			final LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) arg1
					.getLayoutParams();
			if (width >= height) {// 宽>=高 宽度优先
				int widthCurrent = screenWidth;
				if (width > widthCurrent) {
					float specific = width * 1.0f / widthCurrent;
					para.width = dip2px(widthCurrent);
					para.height = dip2px(height / specific);
				} else {
					para.width = dip2px(width);
					para.height = dip2px(height);
				}
				widthHeight[0] = para.width;
				widthHeight[1] = para.height;
				arg1.setLayoutParams(para);
			} else {
				// Tall image: 200×460 has a ratio of 2.0 and becomes 100×230 dp.
				int heightCurrent = screenWidth;
				if (height > heightCurrent) {
					float specific = height * 1.0f / heightCurrent;
					para.width = dip2px(width / specific);
					para.height = dip2px(heightCurrent);
				} else {
					para.width = dip2px(width);
					para.height = dip2px(height);
				}
				widthHeight[0] = para.width;
				widthHeight[1] = para.height;
				arg1.setLayoutParams(para);
			}
			return widthHeight;
		}
	}

	@Override
	public void onLoad() {
		// The page is raised and saved before the request; each failure path in listDiscover
		// lowers it again.
		page++;
        PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
		listDiscover();
	}

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes listDiscover replace the stored rows with a fresh first page.
		page=1;
		PreferenceUtil.setInt(getActivity(), "DISCOVER_TWO", page);
		listDiscover();
	}
	
}
