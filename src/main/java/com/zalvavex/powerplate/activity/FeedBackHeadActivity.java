/*
 * Shows a feedback chat: the user's own messages appear on the right, and replies and a fixed
 * greeting appear on the left. onCreate builds the views and first fills the list from whatever
 * acache holds under "listGuestBook", then getQuestion posts a "myguestbook" request and redraws
 * the list from the server's answer. The send button runs submitQuestion, which posts a
 * "guestbook" request and, on success, calls getQuestion again so the new message shows up from
 * server data. Both requests need a token saved under "KEY_TOKENMAIN" and are skipped without one.
 * All list changes go through anialysisData on the UI thread.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.Feedbackdata;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.ACache;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;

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

public class FeedBackHeadActivity extends Activity implements View.OnClickListener {

	private String TAG = "FeedBackHeadActivity";

	private Resources resources;
	private LayoutInflater inflater;
	private ListView feedback_list;
	private EditText edit_comment;
	private TextView send_btn, feedback_content, feedback_time;
	private Handler handler;
	private MyAdapter myAdapter;

	private ACache acache;

	private TextView feed_back_info;
	/**
	 * Used only in anialysisData, which runs on the UI thread, so this shared SimpleDateFormat is
	 * never used from two threads at once.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedbackhead);

		// resources, inflater and acache must be set before initLayout, because initLayout calls
		// anialysisData and the adapter's getView uses inflater.
		resources = this.getResources();
		inflater = LayoutInflater.from(this);
		acache = ACache.get(FeedBackHeadActivity.this);
		handler = new Handler();

		initLayout();
		getQuestion();
	}

	private void initLayout() {
		View left = findViewById(R.id.left);
		TextView chat_back = (TextView) findViewById(R.id.chat_back);
		feedback_list = (ListView) findViewById(R.id.feedback_list);
		edit_comment = (EditText) findViewById(R.id.edit_comment);
		send_btn = (TextView) findViewById(R.id.send_btn);
		feed_back_info = (TextView) findViewById(R.id.feed_back_info);

		// The adapter must be attached before anialysisData runs below, because anialysisData
		// calls myAdapter.notifyDataSetChanged.
		myAdapter = new MyAdapter();
		feedback_list.setAdapter(myAdapter);

		AliIconUtil.initIcon(this, chat_back);

		left.setOnClickListener(this);
		send_btn.setOnClickListener(this);

		// Shows the last list that getQuestion stored under this key, so the chat appears at once
		// before the network reply. A null array is treated by anialysisData the same as an empty
		// history.
		JSONArray listGuestBook = acache.getAsJSONArray("listGuestBook");
		anialysisData(listGuestBook);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			this.finish();
			break;

		case R.id.send_btn:
			submitQuestion();
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Checks only on ACTION_DOWN, and always passes the event on to super afterwards, so the
		// touch still reaches its target.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, event)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(event);
	}

	// True when the focused view is an EditText and the touch lies outside its bounds
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		boolean flag = false;
		if (v != null && v instanceof EditText) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			// The bounds are strict: with an EditText at left 20, top 900, width 600 and height
			// 80, a touch at y 850 or exactly at y 900 counts as outside and returns true, while y
			// 940 returns false.
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			int[] loc = { 0, 0 };
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				flag = false;
			} else {
				flag = true;
			}
		}
		return flag;
	}

	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Fetches the guestbook history for this token. The result is cached in acache and passed to
	 * anialysisData.
	 */
	private void getQuestion() {
		String msgToken = PreferenceUtil.getString(FeedBackHeadActivity.this, "KEY_TOKENMAIN",
				"");
		if (TextUtils.isEmpty(msgToken)) {
			return;
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String requestId = HKapplication.application.getAppId();
		// The same form fields as submitQuestion, except for the method name and the missing
		// content field.
		RequestBody formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL).add("requestId", requestId).add("method", "myguestbook")
				.add("msgToken", msgToken).build();
		final LoadingDialog ladingDialog = new LoadingDialog(FeedBackHeadActivity.this);
		// The dialog is not shown while the activity is finishing, because its window is being
		// torn down.
		if (!isFinishing()) {
			ladingDialog.show();
		}
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address).post(formBody).build();
		// OkHttp runs these callbacks on a background thread, so every view and toast change is
		// posted through runOnUiThread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (FeedBackHeadActivity.this != null) {
							ToastUtil.getShortToast(FeedBackHeadActivity.this,
									resources.getString(R.string.fail_to_upload));
						}
						if (ladingDialog.isShowing()) {
							ladingDialog.dismiss();
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				try {
					// The body is read and parsed here, on the callback thread, so the network
					// read never blocks the UI thread.
					final JSONObject mainJSON = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ladingDialog.isShowing()) {
								ladingDialog.dismiss();
							}

							JSONObject result = mainJSON.optJSONObject("result");
							String error = mainJSON.optString("error");
							// optString gives an empty string for a missing key, and this check
							// also lets an error whose text contains "null" go on as success.
							if (!TextUtils.isEmpty(error) && !error.contains("null")) {
								if (FeedBackHeadActivity.this != null) {
									ToastUtil.getShortToast(FeedBackHeadActivity.this, error);
								}
								return;
							}
							JSONArray listGuestBook = result.optJSONArray("listGuestBook");
							// The list is stored before it is drawn, so the next onCreate can show
							// it from acache straight away.
							acache.put("listGuestBook", listGuestBook);
							anialysisData(listGuestBook);
						}
					});

				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * Without a token, this returns silently. Empty input shows a toast instead, and no request is
	 * sent.
	 */
	private void submitQuestion() {
		String msgToken = PreferenceUtil.getString(FeedBackHeadActivity.this, "KEY_TOKENMAIN",
				"");
		if (TextUtils.isEmpty(msgToken)) {
			return;
		}
		String feed = edit_comment.getText().toString();
		if (TextUtils.isEmpty(feed)) {
			ToastUtil.getShortToast(FeedBackHeadActivity.this, resources.getString(R.string.enter_suggestion));
			return;
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String requestId = HKapplication.application.getAppId();
		RequestBody formBody = new FormBody.Builder().add("deviceId", tm.getDeviceId()).add("platType", "A")
				.add("platDesc", Build.MODEL).add("requestId", requestId).add("method", "guestbook")
				.add("msgToken", msgToken).add("content", feed).build();
		final LoadingDialog ladingDialog = new LoadingDialog(FeedBackHeadActivity.this);
		if (!isFinishing()) {
			ladingDialog.show();
		}
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Urls.address).post(formBody).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (FeedBackHeadActivity.this != null) {
							ToastUtil.getShortToast(FeedBackHeadActivity.this,
									resources.getString(R.string.fail_to_upload));
						}
						if (ladingDialog.isShowing()) {
							ladingDialog.dismiss();
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				try {
					final JSONObject mainJSON = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ladingDialog.isShowing()) {
								ladingDialog.dismiss();
							}

							JSONObject result = mainJSON.optJSONObject("result");
							String error = mainJSON.optString("error");

							// Success here is judged by whether a "result" object is present, not
							// by the error text as in getQuestion.
							if (result == null) {
								ToastUtil.getShortToast(FeedBackHeadActivity.this, error);
							} else {
								edit_comment.setText("");
								// Takes the field out of touch focus after sending, so the next
								// touch does not bring up the keyboard on it again.
								edit_comment.setFocusableInTouchMode(false);
								Animation animation = AnimationUtils.loadAnimation(FeedBackHeadActivity.this,
										R.anim.feedback);
								feed_back_info.setAnimation(animation);
								// Reloads the whole history, with its own loading dialog, so the
								// message just sent appears in its server-assigned place.
								getQuestion();
							}
						}
					});
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * The adapter's backing list. It is cleared and rebuilt on each anialysisData call, and each
	 * rebuild ends with notifyDataSetChanged.
	 */
	ArrayList<Feedbackdata> feedbackDataList = new ArrayList<Feedbackdata>();

	// Builds the chat list; a greeting entry always comes first
	private void anialysisData(JSONArray listGuestBook) {
		// A null or empty history gives one greeting entry, dated with the current time.
		if (listGuestBook == null) {
			feedbackDataList.clear();
			Feedbackdata feedbackDataRight = new Feedbackdata();
			feedbackDataRight.setDate(format.format(System.currentTimeMillis()));
			feedbackDataRight.setContent(getResources().getString(R.string.feedback_back_first));
			feedbackDataRight.setType(TYPE_LEFT);
			feedbackDataList.add(feedbackDataRight);
			myAdapter.notifyDataSetChanged();
		} else if (listGuestBook.length() == 0) {
			feedbackDataList.clear();
			Feedbackdata feedbackDataRight = new Feedbackdata();
			feedbackDataRight.setDate(format.format(System.currentTimeMillis()));
			feedbackDataRight.setContent(getResources().getString(R.string.feedback_back_first));
			feedbackDataRight.setType(TYPE_LEFT);
			feedbackDataList.add(feedbackDataRight);
			myAdapter.notifyDataSetChanged();
		} else {
			feedbackDataList.clear();
			// Each guestbook item adds one TYPE_RIGHT entry for the user's text, followed by one
			// TYPE_LEFT entry per reply, taken from the "reply" key. For example, item A with one
			// reply and item B with none give A, replyA, B.
			for (int i = 0; i < listGuestBook.length(); i++) {
				JSONObject item = (JSONObject) listGuestBook.opt(i);
				Feedbackdata feedbackDataRight = new Feedbackdata();
				feedbackDataRight.setDate(item.optString("date"));
				feedbackDataRight.setContent(item.optString("content"));
				feedbackDataRight.setType(TYPE_RIGHT);
				feedbackDataList.add(feedbackDataRight);
				JSONArray replies = item.optJSONArray("replies");
				if (replies != null && replies.length() > 0) {
					for (int j = 0; j < replies.length(); j++) {
						JSONObject itemitem = (JSONObject) replies.opt(j);
						Feedbackdata feedbackData = new Feedbackdata();
						feedbackData.setDate(itemitem.optString("date"));
						feedbackData.setContent(itemitem.optString("reply"));
						feedbackData.setType(TYPE_LEFT);
						feedbackDataList.add(feedbackData);
					}
				}
			}
			Feedbackdata feedbackDataFirst = new Feedbackdata();
			// The greeting takes the date of the first user message, because get(0) is read before
			// the insert. The example then becomes greeting, A, replyA, B.
			feedbackDataFirst.setDate(feedbackDataList.get(0).getDate());
			feedbackDataFirst.setContent(getResources().getString(R.string.feedback_back_first));
			feedbackDataFirst.setType(TYPE_LEFT);
			feedbackDataList.add(0, feedbackDataFirst);
			myAdapter.notifyDataSetChanged();

			if (feedbackDataList.size() > 1) {
				// Scrolls to the last entry, index 3 in the example, so the newest message is
				// visible.
				feedback_list.setSelection(feedbackDataList.size() - 1);
			}
		}

	}

	/**
	 * TYPE_LEFT marks the greeting and replies, and TYPE_RIGHT marks the user's own messages.
	 * getView picks which bubble to show from these values.
	 */
	private final int TYPE_LEFT = 1;
	private final int TYPE_RIGHT = 2;

	/**
	 * Each row layout holds both a left and a right bubble. getView hides one of them according to
	 * the entry's type.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return feedbackDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return feedbackDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, because entries carry no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New rows are inflated once and their child views cached in a ViewHolder tag.
			// Recycled rows reuse that tag instead of calling findViewById again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.feedback_item, null);
				viewHolder = new ViewHolder();
				viewHolder.feedback_content = (TextView) convertView.findViewById(R.id.feedback_content);
				viewHolder.feedback_time = (TextView) convertView.findViewById(R.id.feedback_time);
				viewHolder.feedback_time_right = (TextView) convertView.findViewById(R.id.feedback_time_right);
				viewHolder.feedback_content_right = (TextView) convertView.findViewById(R.id.feedback_content_right);

				viewHolder.feedback_left = (RelativeLayout) convertView.findViewById(R.id.feedback_left);
				viewHolder.feedback_right = (RelativeLayout) convertView.findViewById(R.id.feedback_right);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Feedbackdata item = (Feedbackdata) getItem(position);
			int type = item.getType();
			String content = item.getContent();
			switch (type) {
			case TYPE_LEFT:
				viewHolder.feedback_right.setVisibility(View.GONE);
				viewHolder.feedback_left.setVisibility(View.VISIBLE);
				viewHolder.feedback_time.setText(item.getDate());
				// The text is trimmed before display and set only when it is not empty.
				if (!TextUtils.isEmpty(content)) {
					viewHolder.feedback_content.setText(content.trim());
				}
				break;

			case TYPE_RIGHT:
				viewHolder.feedback_right.setVisibility(View.VISIBLE);
				viewHolder.feedback_left.setVisibility(View.GONE);
				viewHolder.feedback_time_right.setText(item.getDate());

				if (!TextUtils.isEmpty(content)) {
					viewHolder.feedback_content_right.setText(content.trim());
				}
				break;

			}

			return convertView;
		}

		class ViewHolder {
			TextView feedback_content, feedback_time, feedback_time_right, feedback_content_right;
			RelativeLayout feedback_left, feedback_right;
		}

	}
}
