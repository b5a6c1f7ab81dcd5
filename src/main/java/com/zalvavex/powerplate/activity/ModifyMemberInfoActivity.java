/*
 * Runs a three-page wizard that collects a member's profile and submits it to the server. Page 0
 * holds name, age, sex and relationship; page 1 holds height and weight; page 2 holds waist,
 * hipline and target weight. As the pager moves forward, values are copied from each fragment's
 * fields into this activity's string fields. checkInfo then validates them all and picks a flow
 * from the intent flags: an edit request for edit or plain mode, or a photo upload plus a register
 * request for add mode. Successful edit or register responses trigger a delayed update broadcast.
 */
package com.zalvavex.powerplate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.fragment.WritePersonHWeightFragment;
import com.zalvavex.powerplate.fragment.WritePersonInfoFragment;
import com.zalvavex.powerplate.fragment.WritePersonTagFragment;
import com.zalvavex.powerplate.unit.FileUtils;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.TouchViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each page is a fixed fragment instance kept in fragmentList, and the activity reads that page's
 * views directly through the fragment's getters, so those views must exist when next(), toPage1()
 * or toPage2() run.
 */
public class ModifyMemberInfoActivity extends FragmentActivity implements View.OnClickListener {
	private final String TAG = ModifyMemberInfoActivity.class.getSimpleName();
	private TextView next_step_btn;
	private TextView last_step_btn;
	
	/**
	 * Page order matters: index 0, 1 and 2 are cast to the info, height/weight and tag fragment
	 * types, so reordering the list breaks every cast below.
	 */
	private ArrayList<Fragment> fragmentList;
	private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
	/**
	 * One flag per pager position; a true flag makes MyFragmentPagerAdapter.instantiateItem swap
	 * the fragment back in and then reset the flag to false.
	 */
	boolean[] fragmentsUpdateFlag = { false, false, false };
	/**
	 * Snapshots of the form values taken from the fragments; they keep their last non-empty value,
	 * so clearing a field afterwards does not clear the snapshot.
	 */
	private String name,height,weight,waist,hipline,target,age,sex,single;
	private TouchViewPager container;
	private boolean edit =false;// 判断是修改数据还是添加登录用户 false=不是修改数据
	private Resources resources;
	/**
	 * Set from the "add" intent extra; selects the add-member flow, which means a retitled header,
	 * cleared first-page fields, a photo upload and a register request.
	 */
	private boolean add = false;
	boolean outTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*设置无title*/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_write_person_info);

		// resources is cached before initView because initView and the click handlers read strings
		// from it.
		resources = getResources();
		
		Intent intent = getIntent();
		// With both extras absent, edit and add stay false and checkInfo takes the plain flow,
		// which saves and then opens MainActivity.
		edit = intent.getBooleanExtra("edit", false);        //true for edit
		add = intent.getBooleanExtra("add" , false);
		
		initView();
	}

	private void initView() {
		if(add){
			TextView title_lab = (TextView) findViewById(R.id.title_lab);
			title_lab.setText(resources.getString(R.string.addmember));
		}
		last_step_btn = (TextView) findViewById(R.id.last_step_btn);
		next_step_btn = (TextView) findViewById(R.id.next_step_btn);
		last_step_btn.setOnClickListener(this);
		next_step_btn.setOnClickListener(this);

		View right_btn = findViewById(R.id.right_btn);
		right_btn.setOnClickListener(this);

		// Swiping is turned off, so pages change only through the step buttons and checkInfo, and
		// the validation in next() cannot be skipped by dragging.
		container = (TouchViewPager) findViewById(R.id.container);
		container.setCanScroll(false);
		fragmentList = new ArrayList<Fragment>();
		Fragment fragmentWritePerson1 = new WritePersonInfoFragment();
		Fragment fragmentWritePerson2 = new WritePersonHWeightFragment();
		Fragment fragmentWritePerson3 = new WritePersonTagFragment();
		fragmentList.add(fragmentWritePerson1);
		fragmentList.add(fragmentWritePerson2);
		fragmentList.add(fragmentWritePerson3);

		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
		container.setOffscreenPageLimit(1);
		container.setAdapter(fragmentPagerAdapter);

		// The starting page comes from the "index" extra, default 0; this setCurrentItem runs
		// before the listener is attached, so it does not snapshot any fields.
		int index = getIntent().getIntExtra("index", 0);
		container.setCurrentItem(index,false);
		container.setOnPageChangeListener(pageChangeListener);
		if(add){
			// Posted with a one-second delay from onCreate; clearHandler dereferences the first
			// fragment's views without null checks, so they must already exist when it runs.
			clearHandler.sendEmptyMessageDelayed(0, 1000);
		}
		
		
		
	}
	
	/**
	 * Empties the name, age and relationship fields on the first page and shows the relationship
	 * row, so the add flow starts from a blank form.
	 */
	private Handler clearHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			WritePersonInfoFragment f1 = (WritePersonInfoFragment) fragmentList.get(0);
			f1.getName_text().setText("");
			f1.getAge_text().setText("");
			f1.getRelationship_text().setText("");
			f1.getRelationship_layout().setVisibility(View.VISIBLE);
		}
		
	};
	
	/**
	 * On each ACTION_DOWN the soft keyboard is hidden when the focused view is an EditText and the
	 * touch lands outside it; the event is still passed on unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when v is an EditText and the touch point lies strictly inside neither
	 * axis of its window rectangle. For example, a field at left 100 with width 200 spans x from
	 * 100 to 300; a touch at x 300 counts as outside and hides the keyboard.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		boolean hidesoft = false;
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			int[] vis = { 0, 0 };
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				// 点击EditText的事件，忽略它。
				hidesoft = false;
			} else {
				hidesoft = true;
			}
		}
		return hidesoft;
	}

	private void hideKeyboard(IBinder token) {
		// A null token means nothing has focus in a window, so there is no keyboard to dismiss.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// page change listener
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Arriving on page 1 snapshots page 0 through toPage1, and arriving on page 2
			// snapshots page 1 through toPage2; next() also calls these after setCurrentItem,
			// which repeats the same copy.
			switch (position) {
				case 0:
					last_step_btn.setEnabled(false);
					next_step_btn.setBackgroundResource(R.drawable.right_arrow_btn_bg);
					break;
				case 1:
					last_step_btn.setEnabled(true);
					next_step_btn.setBackgroundResource(R.drawable.right_arrow_btn_bg);
					toPage1();
					break;
				case 2:
					last_step_btn.setEnabled(true);
					next_step_btn.setBackgroundResource(R.drawable.right_arrow_btn_bg);
					toPage2();
					break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * right_btn closes the wizard with no save; the step buttons move between pages.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.right_btn:
				finish();
				break;
			case R.id.last_step_btn:
				last();
				break;
			case R.id.next_step_btn:
				next();
				break;
		}

	}

	private void last() {

		// From page 1 the back button is hidden again because page 0 has no previous page; on page
		// 0 nothing happens.
		int current = container.getCurrentItem();
		switch (current) {
			case 1:
				last_step_btn.setVisibility(View.GONE);
				container.setCurrentItem(0);

				break;
			case 2:
				// Leaving page 2 resets the forward button label from "complete" back to "next".
				next_step_btn.setText(resources.getString(R.string.registeractivity_next));
				last_step_btn.setVisibility(View.VISIBLE);
				container.setCurrentItem(1);

				break;
		}
	}
	
	/**
	 * Copies name and age only when non-empty, so an earlier value survives if the field is later
	 * emptied. Sex is read from the female radio button, and any state other than checked maps to
	 * the man string, so sex is always set here.
	 */
	private void toPage1(){
		WritePersonInfoFragment f1 = (WritePersonInfoFragment) fragmentList.get(0);
		if(f1.getName_text()!=null && !f1.getName_text().getText().toString().equals("")){
			name = f1.getName_text().getText().toString();
		}
		if(f1.getAge_text()!=null && !f1.getAge_text().getText().toString().equals("")){
			age = f1.getAge_text().getText().toString();
		}
		if(f1.getFemale_radiobtn().isChecked()){
			sex = resources.getString(R.string.woman);
		}else{
			sex = resources.getString(R.string.man);
		}
		// Unlike name and age, the relationship text is copied even when empty, so single can
		// become "".
		if(f1.getRelationship_text()!=null){
			single = f1.getRelationship_text().getText().toString();
		}
	}
	
	/**
	 * Copies height and weight from page 1 only when the fields are non-empty; unchanged empty
	 * fields leave the earlier snapshot in place.
	 */
	private void toPage2() {
		WritePersonHWeightFragment f2 = (WritePersonHWeightFragment) fragmentList.get(1);
		if (f2.getHeight_edit() != null && !f2.getHeight_edit().getText().toString().equals("")) {
			height = f2.getHeight_edit().getText().toString();
		}
		if (f2.getWeight_edit() != null && !f2.getWeight_edit().getText().toString().equals("")) {
			weight = f2.getWeight_edit().getText().toString();
		}
	}

	/**
	 * Forward button: page 0 is checked for a blank (trimmed) name and age before moving on, page
	 * 1 moves on with no checks, and page 2 collects its own fields and runs the full validation
	 * in checkInfo.
	 */
	private void next() {

		int current = container.getCurrentItem();
		switch (current) {
			case 0:
				WritePersonInfoFragment f1 = (WritePersonInfoFragment) fragmentList.get(0);
				// A null getter result skips the check and lets the user advance, so a missing
				// name field alone does not block page 0.
				if (f1.getName_text() != null && f1.getName_text().getText().toString().trim().equals("")) {
					ToastUtil.getShortToast(ModifyMemberInfoActivity.this, R.string.inputname);
				} else if (f1.getAge_text() != null && f1.getAge_text().getText().toString().trim().equals("")) {
					ToastUtil.getShortToast(ModifyMemberInfoActivity.this, R.string.inputage);
				} else {
					last_step_btn.setVisibility(View.VISIBLE);
					container.setCurrentItem(1);
					toPage1();
				}
				break;
			case 1:
				// Relabels the forward button as "complete" because page 2 is the last page.
				next_step_btn.setText(resources.getString(R.string.registeractivity_complete));
				last_step_btn.setVisibility(View.VISIBLE);
				container.setCurrentItem(2);
				toPage2();
				break;
			case 2:
				last_step_btn.setVisibility(View.VISIBLE);
				WritePersonTagFragment f3 = (WritePersonTagFragment) fragmentList.get(2);
				// Page 2 has no toPage method; its three fields are read here, right before
				// validation, using the same only-if-non-empty rule.
				if(f3.getWaist_edit()!=null && !f3.getWaist_edit().getText().toString().equals("")){
					waist = f3.getWaist_edit().getText().toString();
				}
				if(f3.getHipline_edit()!=null && !f3.getHipline_edit().getText().toString().equals("")){
					hipline = f3.getHipline_edit().getText().toString();
				}
				if(f3.getTarget_edit()!=null && !f3.getTarget_edit().getText().toString().equals("")){
					target = f3.getTarget_edit().getText().toString();
				}
				checkInfo();
				break;
		}
	}

	
	/**
	 * 检查数据
	 */
	private void checkInfo(){
		
		// The name test fails when name is null, empty or only whitespace; for example, name "  "
		// is not empty but trims to length 0. Each failed check jumps without animation to the
		// page that owns the field, in page order, and the page 0 and 1 cases also reset the
		// button labels.
		if(!(!TextUtils.isEmpty(name) && (TextUtils.isEmpty(name) || name.trim().length()!=0))){
			container.setCurrentItem(0,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputname, Toast.LENGTH_SHORT);
			last_step_btn.setVisibility(View.GONE);
			next_step_btn.setText(resources.getString(R.string.registeractivity_next));
		}else if(TextUtils.isEmpty(sex)){
			container.setCurrentItem(0,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputsex, Toast.LENGTH_SHORT);
			last_step_btn.setVisibility(View.GONE);
			next_step_btn.setText(resources.getString(R.string.registeractivity_next));
		}else if(TextUtils.isEmpty(age)){
			container.setCurrentItem(0,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputage, Toast.LENGTH_SHORT);
			last_step_btn.setVisibility(View.GONE);
			next_step_btn.setText(resources.getString(R.string.registeractivity_next));
			
		}else if(TextUtils.isEmpty(height)){
			container.setCurrentItem(1,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputheight, Toast.LENGTH_SHORT);
			last_step_btn.setText(resources.getString(R.string.registeractivity_last));
			next_step_btn.setText(resources.getString(R.string.registeractivity_next));
			
		}else if(TextUtils.isEmpty(weight)){
			container.setCurrentItem(1,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputweight, Toast.LENGTH_SHORT);
			last_step_btn.setText(resources.getString(R.string.registeractivity_last));
			next_step_btn.setText(resources.getString(R.string.registeractivity_next));
			
		}else if(TextUtils.isEmpty(waist)){
			container.setCurrentItem(2,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputyw, Toast.LENGTH_SHORT);
		
		}else if(TextUtils.isEmpty(hipline)){
			container.setCurrentItem(2,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputtw, Toast.LENGTH_SHORT);
		
		}else if(TextUtils.isEmpty(target)){
			container.setCurrentItem(2,false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputtarweight, Toast.LENGTH_SHORT);
		
		}else{
			try {
				// Edit mode sends the edit request only; the activity stays open until the
				// response arrives and closes itself there.
				if(edit){//修改 数据
					editUserInfo();
				}else if(add){
					// The photo upload is only enqueued, and register is built at once without
					// waiting for it, so register sends whatever image URL the first fragment
					// holds at this moment.
					updatePhoto();
					register((WritePersonInfoFragment)fragmentList.get(0));
					overridePendingTransition(R.anim.splash_screen_fade, R.anim.splash_screen_hold);
				}else{
					// Plain mode enqueues the edit and opens MainActivity at once, without waiting
					// for the response; CLEAR_TOP removes any MainActivity instance already on the
					// stack above which this one opens.
					editUserInfo();
					Intent intent = new Intent(ModifyMemberInfoActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//登录前留下的旧主页随之关闭
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.splash_screen_fade, R.anim.splash_screen_hold);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 修改成员信息
	 */
	private void editUserInfo() {
		
		// Builds a form POST with method editUserInfo from the snapshot fields. The dialog is
		// shown only while the activity is not finishing, and every response path cancels it on
		// the UI thread.
		WritePersonInfoFragment f1 = (WritePersonInfoFragment) fragmentList.get(0);
		final LoadingDialog dialog = new LoadingDialog(ModifyMemberInfoActivity.this, resources.getString(R.string.uploading));

		if (!isFinishing()) {
			dialog.show();
		}
		String url = f1.getUploadImageUrl();

		String requestId = HKapplication.application.getAppId();
		String imei = HKapplication.getIMEI(ModifyMemberInfoActivity.this);
		// The stored login token is also written into the shared GVariable.msgToken, so other code
		// reading that static sees the value used for this request.
		GVariable.msgToken = PreferenceUtil.getString(ModifyMemberInfoActivity.this, "KEY_TOKEN", "");
		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("requestId", requestId);
		formBody.add("msgToken", GVariable.msgToken);
		formBody.add("deviceId", imei);
		formBody.add("method", "editUserInfo");
		formBody.add("platType", "Android");
		formBody.add("platDesc", PhoneInfo.getBrand()+" "+PhoneInfo.getModel());

		

		// userImg, birthday and userSignature are optional and sent only when present; all other
		// profile fields are sent even when null.
		if (!TextUtils.isEmpty(url)) {
			formBody.add("userImg",url);
		}
		
		formBody.add("nickName", name);
		if (!TextUtils.isEmpty(f1.getBirthday())) {
			formBody.add("birthday", f1.getBirthday());
		}
		formBody.add("gender", sex);
		formBody.add("age", age);
		if(single != null){
			formBody.add("userSignature", single);
		}
		
		formBody.add("height", height);
		formBody.add("weight", weight);
		formBody.add("waistline", waist);
		formBody.add("hipline", hipline);
		formBody.add("targetWeight", target);
		
		formBody.build();
		
		OkHttpClient client = new OkHttpClient();  
		Request request = new Request.Builder()
		.url(Urls.address)  
		.post(formBody.build())  
		.build();

		  
		Call call = client.newCall(request);
		 call.enqueue(new Callback() { 
		 @Override public void onFailure(Call call, final IOException e) {
		 	 runOnUiThread(new Runnable(){
		 		 public void run(){
					ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
					if( dialog!= null && dialog.isShowing()){
						dialog.cancel();
					}
		 	 	}
		 	 });
     	 }  
		  
		 // onResponse runs on OkHttp's background thread; the body is parsed there and all dialog
		 // and toast work is moved to the UI thread. A parse failure is caught before the UI
		 // runnable is posted, so the dialog stays open in that case.
		 @Override public void onResponse(Call call, Response httpResponse) throws IOException {  
			 try {
				 outTime = false;
				 final JSONObject response = new JSONObject(httpResponse.body().string());
				 ModifyMemberInfoActivity.this.runOnUiThread(new Runnable(){
		 	 		public void run(){
						 if(dialog!=null && dialog.isShowing()){
							 dialog.cancel();
						 }

						 String error = response.optString("error");
						 // optString turns a JSON null into the text "null", so both an empty
						 // string and "null" count as no error.
						 if(!TextUtils.isEmpty(error) && !error.equals("null")){
							 LogUtil.i(TAG, "editUserInfo/setRequestURI" , error);
                        		 ToastUtil.showToast(ModifyMemberInfoActivity.this, error, Toast.LENGTH_SHORT);
                        	 }  else {
								 JSONObject result = response.optJSONObject("result");
		                        		// Success requires a non-null "result" object; a response
		                        		// with no error and no result does nothing beyond closing
		                        		// the dialog.
		                        		if(result!=null){
										sendUpdate();
										 // Only edit mode reports RESULT_OK and closes here; in
										 // plain mode the activity has already finished in
										 // checkInfo.
										 if(edit){
												
												Intent intent = new Intent();
												setResult(RESULT_OK); //RESULT_OK为Activityresult.setResult的resultCode
												finish();
												overridePendingTransition(R.anim.splash_screen_fade, R.anim.splash_screen_hold);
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

	/**
	 * 发送更新广播
	 */
	private Handler sendUpdateHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Message 0 sends the member-update broadcast; other message codes are ignored.
			switch (msg.what) {
				case 0:	
					android.content.Intent intent = new android.content.Intent("com.zalvavex.powerplate.UPDATE_ACTION.AddMember_MainActivity");
					sendBroadcast(intent);
					break;
				default :
					break;
			}
		}
	};
	
	/**
	 * The broadcast goes out 1.5 seconds after success, and only in edit or add mode. The message
	 * sits on the main looper's queue, so it is still delivered after finish() in the callers.
	 */
	private void sendUpdate(){
		if(edit || add){
			sendUpdateHandler.sendEmptyMessageDelayed(0, 1500);
		}
	}
	/**
	 * 上传头像
	 */
	private void updatePhoto() {
//		最近获取的登录消息令牌
		String key_token = PreferenceUtil.getString(ModifyMemberInfoActivity.this, "KEY_TOKEN", "");
		
		// Uploads the local file named by FileUtils.getFile("horizontalphoto") as a multipart form
		// with fixed options: a 320×320 zoom, mark false, one file, and a JSON reply. If the file
		// is missing, the dialog is closed and no request is sent.
		final LoadingDialog lDialog = new LoadingDialog(ModifyMemberInfoActivity.this, resources.getString(R.string.uploading));
		if (!isFinishing()) {
			lDialog.show();
		}


		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		builder.addFormDataPart("zoomWidth", String.valueOf(320));
		builder.addFormDataPart("zoomHeight", String.valueOf(320));
		builder.addFormDataPart("mark", String.valueOf(false));
		builder.addFormDataPart("uploadNum", String.valueOf(1));
		builder.addFormDataPart("isJson", String.valueOf(true));
		File file = FileUtils.getFile("horizontalphoto");
		if(!file.exists()){
			lDialog.cancel();
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.file_not_exists, Toast.LENGTH_SHORT);
		}else{
			if(file != null){
				// RequestBody.create with a null media type sends the file part without its own
				// content type.
				builder.addFormDataPart("uploadFile", file.getName(), RequestBody.create(null, file));
			}
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
			.url(Urls.upload)  
			.post(builder.build())  
			.build();  
			 Call call = client.newCall(request);
			 call.enqueue(new Callback() { 
			 @Override public final void onFailure(Call call, final IOException e) {
			 	 runOnUiThread(new Runnable(){
		 	 		 public void run(){
						lDialog.cancel();
						ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
		 	 		 }
			 	 });
			 }  
			  
			 @Override public final void onResponse(Call call, Response httpResponse) throws IOException {  
				 try {
					 final JSONObject response = new JSONObject(httpResponse.body().string());
					 ModifyMemberInfoActivity.this.runOnUiThread(new Runnable(){
			 	 		 public void run(){
							 // The dialog is cancelled before the error check, so it closes on
							 // both the error and success paths.
							 lDialog.cancel();
		        			 String error = response.optString("error");
		        			 if(!TextUtils.isEmpty(error) && !error.equals("null")){
								 ToastUtil.getShortToast(ModifyMemberInfoActivity.this, error);
		                	 	}else {
								 LogUtil.i(TAG , "response="+response.toString());
		                		 response.optString("absoluteFileUrl");
		                	 }
			 	 		 }
	        		 });
				 } catch (Exception e) {
				 }
			 }  
			 });
			}
		
	}
	
	/**
	 * 注册
	 */
	private void register(WritePersonInfoFragment f1){
		// Builds the register form POST. Unlike editUserInfo, it authenticates with the
		// KEY_TOKENMAIN preference and always adds a birthday field.
		String url = f1.getUploadImageUrl();

		String requestId = HKapplication.application.getAppId();
		String imei = HKapplication.getIMEI(ModifyMemberInfoActivity.this);
		String msgToken = PreferenceUtil.getString(ModifyMemberInfoActivity.this, "KEY_TOKENMAIN", "");
		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("requestId", requestId);
		formBody.add("msgToken", msgToken);
		formBody.add("deviceId", imei);
		formBody.add("method", "register");
		formBody.add("platType", "Android");
		formBody.add("platDesc", PhoneInfo.getBrand()+" "+PhoneInfo.getModel());
		
		LogUtil.i(TAG, "url="+url);
		// Without an uploaded image URL, the pager returns to page 0 with a photo prompt; the
		// request below is still built and sent, without userImg.
		if (!TextUtils.isEmpty(url)) {
			formBody.add("userImg",url);
		} else {
			container.setCurrentItem(0, false);
			ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.inputphoto, Toast.LENGTH_SHORT);
		}

		formBody.add("nickName", name);
		formBody.add("birthday", f1.getBirthday());
		formBody.add("gender", sex);
		formBody.add("age", age);
		
		// userSignature is skipped when empty here, while editUserInfo sends it whenever it is
		// non-null, including "".
		if(!TextUtils.isEmpty(single)){
			formBody.add("userSignature", single);
		}
		
		formBody.add("height", height);
		formBody.add("weight", weight);
		formBody.add("waistline", waist);
		formBody.add("hipline", hipline);
		formBody.add("targetWeight", target);
		
		
		// This dialog is shown only after the form is built, and both callbacks dismiss it only if
		// it is still showing.
		final LoadingDialog lDialog = new LoadingDialog(ModifyMemberInfoActivity.this,resources.getString(R.string.xlistview_header_hint_loading));
		if (!isFinishing()) {
			lDialog.show();
		}
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
		.url(Urls.address)  
		.post(formBody.build())  
		.build();  
		  
		 Call call = client.newCall(request);
		 call.enqueue(new Callback() { 
		 @Override public final void onFailure(Call call, final IOException e) {
		 	 runOnUiThread(new Runnable(){
		 		 public void run(){
					ToastUtil.showToast(ModifyMemberInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
					if(lDialog.isShowing()){
						lDialog.dismiss();
					}
		 		 }
		 	 });
		 }  
		  
		 @Override public final void onResponse(Call call, Response httpResponse) throws IOException {  
			 try {
				 outTime = false;
				 final JSONObject response = new JSONObject(httpResponse.body().string());
				 ModifyMemberInfoActivity.this.runOnUiThread(new Runnable(){
		 	 		 public void run(){
		        		 if(lDialog.isShowing()){
		        			 lDialog.dismiss();
		        		 }
						 LogUtil.i(TAG, "response"+response.toString());
		        		 String error = response.optString("error");
		        		 if(!TextUtils.isEmpty(error) && !error.equals("null")){
							 LogUtil.i(TAG, "register/setRequestURI" , error);
		                		 // A register error also clears the stored KEY_TOKEN, so a later
		                		 // edit request reads an empty token.
		                		 PreferenceUtil.setString(ModifyMemberInfoActivity.this, "KEY_TOKEN", "");
		                		 ToastUtil.showToast(ModifyMemberInfoActivity.this, error, Toast.LENGTH_SHORT);
		                	 }  else {
		                		JSONObject result = response.optJSONObject("result");
		                		// On success, the activity finishes right after queuing the
		                		// delayed broadcast.
		                		if(result!=null){
									sendUpdate();
									finish();
		                		}
		                	 }
		 	 		 }
	        	 });
			 } catch (Exception e) {
			 }
		 }  
		 });
	}

	
	
	/**
	 * Serves the three prebuilt fragments by position from the shared list, so getItem never
	 * builds new instances.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fm;
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
			super(fm);
			this.fm = fm;
			this.list = list;
		}

		@Override
		public Fragment getItem(int index) {

			return list.get(index);

		}

		@Override
		public int getCount() {

			return list.size();
		}

		/**
		 * When the flag for a position is true, the fragment the base class restored is removed,
		 * and the list's instance is added under the same tag in one transaction. The flag is then
		 * cleared, so the swap happens once per set. The modulo keeps the index inside both
		 * arrays.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			String fragmentTag = fragment.getTag();

			if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				fragment = list.get(position % list.size());
				ft.add(container.getId(), fragment, fragmentTag);
				ft.attach(fragment);
				ft.commit();
				fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
			}

			return fragment;
		}

		/**
		 * This empty override leaves off-screen fragments attached, so their views stay available
		 * to the getters the activity calls on any page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}
}
