/*
 * Lets the user view, switch between, add and delete the members linked to one account, shown as a
 * list capped at seven rows. getData posts an "index" request and rebuilds userList from the
 * reply, and the adapter, which shares that list, draws each row as either a selectable entry or,
 * in edit mode, a deletable one. Tapping a row makes that member current by copying its profile
 * into PreferenceUtil and GVariable. Pull-to-refresh and a return from the add screen both reload
 * the list. Every network reply is handled on the UI thread.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.HomeViewPagerBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComOperateDialog;
import com.zalvavex.powerplate.listView.RefreshLayout;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.HomeUserManagerListView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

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

public class UserManagerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	private String TAG = "UserManagerActivity";

	/**
	 * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		RelativeLayout home_user_manager_relative;
		ImageView fragment_my_photo;
		TextView fragment_my_name;
		ImageView home_user_manager_right;
		TextView home_user_manager_text;
		TextView home_user_manager_right_text;
	}

	private TextView home_user_manager_back;

	private HomeUserManagerListView home_user_manager_list;
	private TextView title_right;
	private RelativeLayout user_manager_add_rel;

	private View left;

	private Intent intent;

	private Resources resources;

	/**
	 * Holds the members in server order, and the adapter reads this same list object. getData
	 * clears and refills it in place, and deletedMember removes from it, so notifyDataSetChanged
	 * alone is enough to refresh the rows.
	 */
	private ArrayList<HomeViewPagerBean> userList = new ArrayList<HomeViewPagerBean>();

	private UserManagerAdapter userManagerAdapter;

	private String memberID;

	/**
	 * Position of the current member in userList. Only that row shows the right-hand marker
	 * outside edit mode. getData sets it from memberID, onItemClick sets it from a tap, and a
	 * deletion shifts it.
	 */
	private int index = 0;
	private RefreshLayout refreshLayout;
	/**
	 * Set true when a delete request starts and false once it fails or a reply arrives.
	 */
	boolean isTimeOut;
	/**
	 * Same start and finish pattern as isTimeOut, but for the list request in getData.
	 */
	private boolean outTimeGet;

	/**
	 * Adapter whose isVisiable flag switches between normal mode, with a selection marker and a
	 * main or sub label, and edit mode, with a delete link. Changing the flag has no effect on
	 * screen until notifyDataSetChanged runs.
	 */
	class UserManagerAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<HomeViewPagerBean> userList;
		private boolean isVisiable = false;

		public UserManagerAdapter(Context context, ArrayList<HomeViewPagerBean> userList) {
			inflater = LayoutInflater.from(context);
			this.userList = userList;
		}

		public boolean isVisiable() {
			return isVisiable;
		}

		public void setVisiable(boolean isVisiable) {
			this.isVisiable = isVisiable;
		}

		@Override
		public int getCount() {
			// Shows at most seven rows even if the server returns more; with 9 members, only
			// positions 0 to 6 appear. This matches the seven-member limit checked before adding.
			return userList.size() <= 7 ? userList.size() : 7;
		}

		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.home_user_manager_item, null);
				viewHolder.home_user_manager_relative = (RelativeLayout) convertView.findViewById(R.id.home_user_manager_relative);
				viewHolder.fragment_my_photo = (ImageView) convertView.findViewById(R.id.fragment_my_photo);
				viewHolder.fragment_my_name = (TextView) convertView.findViewById(R.id.fragment_my_name);
				viewHolder.home_user_manager_right = (ImageView) convertView.findViewById(R.id.home_user_manager_right);
				viewHolder.home_user_manager_text = (TextView) convertView.findViewById(R.id.home_user_manager_text);
				viewHolder.home_user_manager_right_text = (TextView) convertView.findViewById(R.id.home_user_manager_right_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// An empty image URL shows the default photo directly. Otherwise Glide loads the image
			// and uses the same default both as placeholder and on error.
			if (!TextUtils.isEmpty(userList.get(position).getUserImage())) {
				Glide.with(getApplicationContext()).load(userList.get(position).getUserImage()).dontAnimate().centerCrop().error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.fragment_my_photo);
			} else {
				viewHolder.fragment_my_photo.setImageResource(R.mipmap.user_default_photo);
			}
			viewHolder.fragment_my_name.setText(userList.get(position).getName());
			if (isVisiable) {
				// The first row is the main member and never gets a delete link. Each other row
				// gets a confirm dialog whose callback deletes the member at that row's position.
				if (position != 0) {
					viewHolder.home_user_manager_right.setVisibility(View.INVISIBLE);
					viewHolder.home_user_manager_right_text.setVisibility(View.VISIBLE);
					viewHolder.home_user_manager_right_text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ComOperateDialog comDeletedDialog = new ComOperateDialog(UserManagerActivity.this, resources.getString(R.string.delete), resources.getString(R.string.deleteagain), new ComOperateDialog.DelectListener() {

								@Override
								public void deleted() {
									deletedMember(position);
								}
							});
							// Skips showing the dialog if the activity is already finishing, since
							// a dialog cannot be attached to a closing window.
							if (!UserManagerActivity.this.isFinishing()) {
								comDeletedDialog.show();
							}
						}
					});
				}
			} else {
				// Both visibility calls are needed because a recycled row may come from edit mode.
				// The marker is then set again from index, so only the current member's row shows
				// it.
				viewHolder.home_user_manager_right.setVisibility(View.VISIBLE);
				viewHolder.home_user_manager_right_text.setVisibility(View.INVISIBLE);
				if (index == position) {
					viewHolder.home_user_manager_right.setVisibility(View.VISIBLE);
				} else {
					viewHolder.home_user_manager_right.setVisibility(View.INVISIBLE);
				}
				if (position == 0) {
					viewHolder.home_user_manager_text.setText(resources.getString(R.string.user_manager_main));
				} else {
					viewHolder.home_user_manager_text.setText(resources.getString(R.string.user_manager_sub));
				}
			}
			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the window feature request throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.home_user_manager);
		resources = getResources();
		PushAgent.getInstance(this).onAppStart();
		user_manager_add_rel = (RelativeLayout) findViewById(R.id.user_manager_add_rel);
		home_user_manager_list = (HomeUserManagerListView) findViewById(R.id.home_user_manager_list);
		title_right=(TextView)findViewById(R.id.title_right);
		refreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeColors(resources.getColor(R.color.btn_analysis_color));
		refreshLayout.setOnRefreshListener(this);
		intent = getIntent();
		// Starts with the member id stored by an earlier selection, so the reply can mark that
		// member as current.
		memberID = PreferenceUtil.getString(this, "ID", "");
		// Runs before the adapter is created, but the reply is handled later on the UI thread,
		// after the adapter exists.
		getData(memberID);
		userManagerAdapter = new UserManagerAdapter(this, userList);
		home_user_manager_list.setAdapter(userManagerAdapter);
		home_user_manager_list.setOnItemClickListener(this);
		user_manager_add_rel.setOnClickListener(this);
		title_right.setOnClickListener(this);
		initFont();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initFont() {
		home_user_manager_back = (TextView) findViewById(R.id.home_user_manager_back);
		AliIconUtil.initIcon(this, home_user_manager_back);
		left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back returns RESULT_OK with CHANGE=true even when nothing changed, so the caller
			// always reloads.
			case R.id.left:
				Intent intentBack = new Intent();
				intentBack.putExtra("CHANGE", true);
				setResult(Activity.RESULT_OK, intentBack);
				finish();
				break;
			case R.id.title_right:
				// Toggles edit mode. While editing, the back control and the add row are hidden,
				// so the only way out is pressing title_right again.
				if (!userManagerAdapter.isVisiable()) {
					title_right.setText(resources.getString(R.string.registeractivity_complete));
					userManagerAdapter.setVisiable(true);
					left.setVisibility(View.GONE);
					home_user_manager_back.setVisibility(View.GONE);
					user_manager_add_rel.setVisibility(View.GONE);
				} else {
					title_right.setText(resources.getString(R.string.user_manager_edit));//编辑
					userManagerAdapter.setVisiable(false);
					left.setVisibility(View.VISIBLE);
					home_user_manager_back.setVisibility(View.VISIBLE);
					user_manager_add_rel.setVisibility(View.VISIBLE);
				}
				userManagerAdapter.notifyDataSetChanged();
				break;
			case R.id.user_manager_add_rel://注册新的用户
				// Uses the full list size, not the capped row count, so with seven or more members
				// the add screen never opens.
				if (userList.size() >= 7) {
					ToastUtil.getShortToast(this, R.string.memberMax);
					break;
				} else {
					ToastUtil.getShortToast(this, R.string.wating);
					Intent intentAdd = new Intent(this, ModifyMemberInfoActivity.class);
					intentAdd.putExtra("add", true);
					// Request code 0 is what onActivityResult matches to reload the list.
					startActivityForResult(intentAdd, 0);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				// Reloads for request 0 whatever the result code, so cancelling the add screen
				// also triggers a refresh.
				getData(memberID);
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Updates the marker first. The size check then guards against calls made after a
		// deletion, when position may be out of range.
		index = position;
		userManagerAdapter.notifyDataSetChanged();
		if (userList.size() > position) {
			PreferenceUtil.setString(this, "KEY_TOKEN", userList.get(position).getMsgToken());
			PreferenceUtil.setString(this, "ID", userList.get(position).getId());
			PreferenceUtil.setString(this, "USERIMAG", userList.get(position).getUserImage());
			PreferenceUtil.setString(this, "NICKNAME", userList.get(position).getName());
			PreferenceUtil.setString(this, "user_age", userList.get(position).getAge());
			PreferenceUtil.setString(this, "SEX", userList.get(position).getGender());
			PreferenceUtil.setString(this, "city", userList.get(position).getCity());
			PreferenceUtil.setString(this, "user_single", userList.get(position).getSingle());
			PreferenceUtil.setBoolean(this, "user", userList.get(position).getIsAdmin());
			PreferenceUtil.setString(this, "user_height", userList.get(position).getHeight());
			PreferenceUtil.setString(this, "user_weight", userList.get(position).getWeight());
			PreferenceUtil.setString(this, "user_waist", userList.get(position).getWaist());
			PreferenceUtil.setString(this, "user_hipline", userList.get(position).getHipline());
			PreferenceUtil.setString(this, "target_weight", userList.get(position).getTarweight());
			// The three social counts always come from row 0, the main member, and not from the
			// tapped member.
			PreferenceUtil.setString(this, "discoverCount", userList.get(0).getDiscoverCount());
			PreferenceUtil.setString(this, "attentionCount", userList.get(0).getAttentionCount());
			PreferenceUtil.setString(this, "followerCount", userList.get(0).getFollowerCount());
			// Changes the process-wide token and the local memberID so later getData calls mark
			// this member. The main-account token in GVariable.msgTokenMain is left as it is.
			GVariable.msgToken = userList.get(position).getMsgToken();
			memberID = userList.get(position).getId();
		}
	}

	/**
	 * Posts a deleteRelation request signed with the main account token. It names the member by
	 * its own token as childToken, but only if position is still inside the list.
	 */
	private void deletedMember(final int position) {
		String requestId = HKapplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("deviceId", tm.getDeviceId());
		formBody.add("platType", "A");
		formBody.add("platDesc", Build.MODEL);
		formBody.add("requestId", requestId);
		formBody.add("msgToken", GVariable.msgTokenMain);
		if (userList.size() > position) {
			formBody.add("childToken", userList.get(position).getMsgToken());
		}
		formBody.add("method", "deleteRelation");
		isTimeOut = true;
		// Shows the spinner while the request runs. The failure path and the success path each
		// hide it again.
		refreshLayout.setRefreshing(true);
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address).post(formBody.build()).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				UserManagerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isTimeOut = false;
						if (UserManagerActivity.this != null) {
							ToastUtil.getShortToast(UserManagerActivity.this, R.string.deleteerror);
						}
						try {
							refreshLayout.setRefreshing(false);
						} catch (Exception e) {
						}
					}
				});

			}

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				try {
					// Parsing runs on the OkHttp worker thread, and only the UI update is posted.
					// A body that is not valid JSON is caught and dropped, so no toast appears and
					// the spinner is not reset.
					final JSONObject response = new JSONObject(httpResponse.body().string());
					UserManagerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isTimeOut = false;
							JSONObject result = response.optJSONObject("result");
							String error = response.optString("error");
							// Counts an empty error field, or the literal text "null", as success.
							if (!TextUtils.isEmpty(error) && !error.equals("null")) {
								ToastUtil.getShortToast(UserManagerActivity.this, error);
							} else {
								ToastUtil.getShortToast(UserManagerActivity.this, R.string.deletesuccess);
								userList.remove(position);
								// Keeps index pointing at the same member after removal. For
								// example, with index 3, deleting position 2 makes index 2, which
								// is still the same member. Deleting position 3, the current
								// member, also makes index 2, so the member before it becomes
								// current.
								if (position <= index) {
									index--;
									onItemClick(null, null, index, 0);// 如同点选了它：它成为当前成员，保存它的资料
								}
								userManagerAdapter.notifyDataSetChanged();
								refreshLayout.setRefreshing(false);
							}
						}
					});
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * Fetches all members linked to the main account. The request is made only when
	 * GVariable.msgToken is set, yet it is authenticated with GVariable.msgTokenMain. The memberID
	 * parameter shadows the field and is used only to find which row becomes index.
	 */
	private void getData(final String memberID) {
		LogUtil.i(TAG, "memberID=" + memberID);
		String requestId = HKapplication.application.getAppId();
		if (!TextUtils.isEmpty(GVariable.msgToken)) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			RequestBody formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A").add("platDesc", Build.MODEL).add("requestId", requestId).add("method", "index").add("msgToken", GVariable.msgTokenMain).build();
			// Measures the layout before setRefreshing, so the spinner can be drawn even when this
			// runs from onCreate before the first layout pass.
			refreshLayout.measure(0, 0);
			refreshLayout.setRefreshing(true);
			outTimeGet = true;
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(Urls.address).post(formBody).build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					UserManagerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							outTimeGet = false;
							ToastUtil.getShortToast(UserManagerActivity.this, R.string.getno);
							try {
								refreshLayout.setRefreshing(false);
							} catch (Exception e) {
							}
						}
					});

				}

				@Override
				public void onResponse(Call call, Response httpResponse) throws IOException {

					try {
						final JSONObject response = new JSONObject(httpResponse.body().string());
						UserManagerActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								outTimeGet = false;
								// The add row is made visible on any parsed reply. This also turns
								// it back on if it was hidden by edit mode.
								user_manager_add_rel.setVisibility(View.VISIBLE);
								JSONObject result = response.optJSONObject("result");
								if (result != null) {
									String error = response.optString("error");
									// Uses contains("null") here, while deletedMember uses equals,
									// so any error text that includes "null" counts as success.
									if (!TextUtils.isEmpty(error) && !error.contains("null")) {
										ToastUtil.getShortToast(UserManagerActivity.this, error);
									} else {
										JSONArray resultArray = result.optJSONArray("appUserInfoResult");
										// The list is replaced only when the array has entries. A
										// missing or empty array leaves the current rows and index
										// unchanged.
										if (resultArray != null && resultArray.length() > 0) {
											userList.clear();
											for (int i = 0; i < resultArray.length(); i++) {
												JSONObject jsonObject = (JSONObject) resultArray.opt(i);
												HomeViewPagerBean homeBean = new HomeViewPagerBean();
												homeBean.setMsgToken(jsonObject.optString("msgToken"));
												homeBean.setId(jsonObject.optString("id"));
												homeBean.setUserImage(jsonObject.optString("userImg"));
												homeBean.setName(jsonObject.optString("nickName"));
												homeBean.setAge(jsonObject.optString("age"));
												homeBean.setCity(jsonObject.optString("comeFrom"));
												homeBean.setGender(jsonObject.optString("gender"));
												homeBean.setSingle(jsonObject.optString("userSignature"));
												homeBean.setIsAdmin(jsonObject.optBoolean("isAdmin"));
												LogUtil.i(TAG, jsonObject.optString("nickName"));
												homeBean.setHeight(jsonObject.optString("height"));
												homeBean.setWeight(jsonObject.optString("weight"));
												homeBean.setWaist(jsonObject.optString("waistline"));
												homeBean.setHipline(jsonObject.optString("hipline"));
												homeBean.setTarweight(jsonObject.optString("targetWeight"));
												homeBean.setFollowerCount(jsonObject.optString("followerCount"));
												homeBean.setAttentionCount(jsonObject.optString("attentionCount"));
												homeBean.setDiscoverCount(jsonObject.optString("discoverCount"));
												userList.add(homeBean);
												// If memberID matches no returned id, index keeps
												// its old value, which may then refer to a different
												// member or lie past the end of the new list.
												if (!TextUtils.isEmpty(memberID) && memberID.equals(jsonObject.optString("id"))) {
													index = i;
												}
											}
											userManagerAdapter.notifyDataSetChanged();
											refreshLayout.setRefreshing(false);
										}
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

	@Override
	public void onRefresh() {
		getData(memberID);
	}
}
