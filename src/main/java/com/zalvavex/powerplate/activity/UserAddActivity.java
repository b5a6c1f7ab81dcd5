/*
 * Collects a new member's profile and registers it with the server, with an optional avatar
 * uploaded first. The screen holds nine fields: name, gender, height, weight, waist, hip,
 * signature, age and target weight. A single onClick switch routes every tap: field rows open
 * text, list or date dialogs that write back into TextViews, and the avatar row opens a sliding
 * drawer offering camera or gallery. onActivityResult chains each source through a crop step,
 * saves the bitmap and stores the File as the avatar ImageView's tag. Save uploads that file if
 * present and then calls MemberInfo with the returned URLs, or calls MemberInfo directly with
 * empty ones. View tags carry the full name, signature and photo file, while the outTime flag
 * links the register request's callbacks to a delayed timeout toast.
 */
package com.zalvavex.powerplate.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.dialog.ComSelectDialog;
import com.zalvavex.powerplate.dialog.InputDialog;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.HttpUtil;
import com.zalvavex.powerplate.unit.PhotoUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.zalvavex.powerplate.view.DatePicker.SlideDateTimeListener;
import com.zalvavex.powerplate.view.DatePicker.SlideDateTimePicker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing OnClickListener lets one onClick switch serve every row, both header buttons, the
 * overlay and both drawer options registered in the init methods.
 */
public class UserAddActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Shows the cropped avatar; its tag holds the saved File, and a non-null tag is what makes
	 * Save upload a photo before registering.
	 */
	private ImageView fragment_my_photo;
	/**
	 * Drawer holding the camera and gallery options; popSelectWindow(true) opens it, and both
	 * photo launchers close it before starting another activity.
	 */
	private SlidingDrawer drawle;
	private TextView chat_back;
	/**
	 * Overlay (topPhotoLayout) shown behind the drawer; tapping it dispatches to
	 * popSelectWindow(false), which fades it out.
	 */
	private LinearLayout fullScreenLayout;
	private RelativeLayout photoTakenbyPhoneLayout;
	private RelativeLayout photoTakenbyAlbumLayout;
	/**
	 * Directory from PhotoUtil.createImgFile in initDrawle; photographByPhone builds each capture
	 * path beneath it.
	 */
	private File imageFile;
	/**
	 * Set true just before the register request and false in its success and failure callbacks;
	 * onFinish's delayed check shows a timeout toast only while it is still true.
	 */
	private boolean outTime;

	/* 头像文件 */
	private File takePhotoFile;
	private Resources resources;
	private String TAG = "HomeUserAddActivity";
	/**
	 * Pattern for camera capture file names, giving names of the form yyyyMMdd_hhmmss.jpg built
	 * from the current time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMdd_hhmmss");
	/**
	 * The displayed text of these views is what MemberInfo submits, except name and signature,
	 * whose full values live in the view tags.
	 */
	private TextView my_infocation_name, my_infocation_height,
			my_infocation_weight, my_infocation_sex, my_infocation_yw,
			my_infocation_tw, my_infocation_single, my_infocation_age,
			my_infocation_target, my_infocation_heightunit,
			my_infocation_weightunit;
	private TextView add_complment;
	/**
	 * Pixel size of the last cropped bitmap, sent as zoomWidth and zoomHeight with the upload.
	 */
	private int photoHeight = 0;
	private int photoWidth = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_infocation);
		// Cached before the init methods because initRelativeLayout and the dialogs read strings
		// from it.
		resources = getResources();
		// initDrawle assigns the drawer and overlay fields that popSelectWindow and the photo
		// launchers use once clicks arrive.
		initDrawle();
		initFont();
		initRelativeLayout();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击返回键
		case R.id.left:
			// Back returns RESULT_OK with CHANGE=false, so the result shows that no member was
			// added.
			Intent intent = new Intent();
			intent.putExtra("CHANGE", false);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// 保存操作
		case R.id.right:
			// With a photo tag present the upload runs first and MemberInfo follows from its
			// success callback; otherwise MemberInfo gets empty URLs and sends no userImg.
			if (fragment_my_photo.getTag() != null) {
				updatePhoto();
			} else {
				MemberInfo("", "");
			}
			break;
		// 用户信息——头像
		case R.id.fragment_my_infoAll:
			popSelectWindow(true);
			break;
		// 姓名
		case R.id.fragment_my_nameAll:
			new InputDialog(this, resources.getString(R.string.inputname),
					new InputDialog.MyInputDialog() {
						@Override
						public void setText(String name) {
							// Empty input is ignored, so the previous name stays.
							if (!TextUtils.isEmpty(name)) {
								my_infocation_name.setTag(name);// 提交时用完整的名字
								// Names over 10 characters display as their first 9 characters
								// plus "..."; a 12-character name shows 9 characters and the
								// ellipsis, while the tag keeps all 12.
								if (name.length() > 10) {
									my_infocation_name.setText(name.substring(
											0, 9) + "...");
								} else {
									my_infocation_name.setText(name);
								}
							}
						}
					}).show();
			break;
		// 个性签名
		case R.id.fragment_my_singleAll:
			new InputDialog(this,
					resources.getString(R.string.inputsinglename),
					new InputDialog.MyInputDialog() {
						@Override
						public void setText(String name) {
							// Same rule as the name row: empty input is ignored, long text is
							// shortened on screen, and the tag keeps the full signature.
							if (!TextUtils.isEmpty(name)) {
								my_infocation_single.setTag(name);// 提交时用完整的签名
								if (name.length() > 10) {
									my_infocation_single.setText(name
											.substring(0, 9) + "...");
								} else {
									my_infocation_single.setText(name);
								}
							}
						}
					}).show();
			break;
		// 性别
		case R.id.fragment_my_sexAll:
			ArrayList<String> listSex = new ArrayList<String>();
			listSex.add(resources.getString(R.string.man));
			listSex.add(resources.getString(R.string.woman));
			// Preselects index 1 only when the current text contains the "woman" string; any other
			// text preselects index 0.
			int indexSex = 0;
			if (my_infocation_sex.getText().toString() != null
					&& my_infocation_sex.getText().toString()
							.contains(resources.getString(R.string.woman))) {
				indexSex = 1;
			}
			new ComSelectDialog(this, resources.getString(R.string.inputsex),
					listSex, indexSex, "", new ComSelectDialog.SelectListener() {
						@Override
						public void unitName(String name, int position) {
							my_infocation_sex.setText(name);
						}
					}).show();
			break;
		// 年龄
		case R.id.fragment_my_ageAll:
			// 时间选择控件初始定位到1990年
			Calendar calendar = Calendar.getInstance();
			// Only the year is changed, so month, day and time keep today's values.
			calendar.set(Calendar.YEAR, 1990);
			Date initDate = new Date(calendar.getTimeInMillis());
			new SlideDateTimePicker.Builder(getSupportFragmentManager())
					.setListener(listener).setInitialDate(initDate)
					.setIs24HourTime(true).build().show();
			break;
		// 身高
		case R.id.fragment_my_heightAll:
			// Options run from 40 to 199 (value = i + 40, 160 entries); the index of the option
			// equal to the current text is preselected, so the default "170" gives index 130.
			int index = 0;
			ArrayList<String> listHeight = new ArrayList<String>();
			for (int i = 0; i < 160; i++) {
				listHeight.add((i + 40) + "");
				// 判断初始获取值的情况
				if (((i + 40) + "").equals(my_infocation_height.getText()
						.toString())) {
					index = i;
				}
			}

			new ComSelectDialog(this, resources.getString(R.string.inputheight),
					listHeight, index, "cm", new ComSelectDialog.SelectListener() {
						@Override
						public void unitName(String name, int position) {
							my_infocation_height.setText(name);
						}
					}).show();
			break;
		// 体重
		case R.id.fragment_my_weightAll:
			Float numFloatOld, numFloat;
			int indexWeight = 0;
			ArrayList<String> listWeight = new ArrayList<String>();
			// Options run from 20 to 179; an exact match preselects its index, so the default "60"
			// gives index 40.
			for (int i = 0; i < 160; i++) {
				listWeight.add((i + 20) + "");
				// 判断初始获取值的情况
				if (((i + 20) + "").equals(my_infocation_weight.getText()
						.toString())) {
					indexWeight = i;
				}
			}
			// 判断初始获取值的情况
			if (indexWeight == 0) {
				numFloatOld = Float.valueOf(0);
				numFloat = Float.valueOf(0);
				for (int i = 0; i < 160; i++) {
					numFloat = Float.valueOf(20 + i);
					// 每次与before比较
					if (Float.parseFloat(my_infocation_weight.getText()
							.toString()) > numFloatOld
							&& i + 20 <= numFloat) {
						indexWeight = i;
					}
					numFloatOld = numFloat;
				}
			}
			
			new ComSelectDialog(this, resources.getString(R.string.inputweight),
					listWeight, indexWeight, "kg", new ComSelectDialog.SelectListener() {
						@Override
						public void unitName(String name, int position) {
							my_infocation_weight.setText(name);
						}
					}).show();
			break;
		// 腰围
		case R.id.fragment_my_yw:
			int indexyw = 0;
			ArrayList<String> listyw = new ArrayList<String>();
			// Waist options run from 30 to 199 (170 entries), so the default "90" preselects index
			// 60.
			for (int i = 0; i < 170; i++) {
				listyw.add((i + 30) + "");
				// 判断初始获取值的情况
				if (((i + 30) + "").equals(my_infocation_yw.getText()
						.toString())) {
					indexyw = i;
				}
			}
			new ComSelectDialog(this, resources.getString(R.string.inputyw),
					listyw, indexyw, "", new ComSelectDialog.SelectListener() {
						@Override
						public void unitName(String name, int position) {
							my_infocation_yw.setText(name);
						}
					}).show();
			break;
		// 臀围
		case R.id.fragment_my_tw:
			int indextw = 0;
			ArrayList<String> listtw = new ArrayList<String>();
			// Hip options use the same 30 to 199 range, so the default "90" preselects index 60.
			for (int i = 0; i < 170; i++) {
				listtw.add((i + 30) + "");
				// 判断初始获取值的情况
				if (((i + 30) + "").equals(my_infocation_tw.getText()
						.toString())) {
					indextw = i;
				}
			}
			new ComSelectDialog(this, resources.getString(R.string.inputyw),
					listtw, indextw, "", new ComSelectDialog.SelectListener() {
						@Override
						public void unitName(String name, int position) {
							my_infocation_tw.setText(name);
						}
					}).show();
			break;
		// 目标体重
		case R.id.fragment_my_target:
			Float numFloatTarOld, numFloatTar;
			int indexTarWeight = 0;
			ArrayList<String> listTarWeight = new ArrayList<String>();
			// Target options share the weight range of 20 to 179, so the default "70" preselects
			// index 50.
			for (int i = 0; i < 160; i++) {
				listTarWeight.add((i + 20) + "");
				// 判断初始获取值的情况
				if (((i + 20) + "").equals(my_infocation_target.getText()
						.toString())) {
					indexTarWeight = i;
				}
			}
			// 判断初始获取值的情况
			if (indexTarWeight == 0) {
				numFloatTarOld = Float.valueOf(0);
				numFloatTar = Float.valueOf(0);
				for (int i = 0; i < 160; i++) {
					numFloatTar = Float.valueOf(20 + i);
					// 每次与before比较
					if (Float.parseFloat(my_infocation_target.getText()
							.toString()) > numFloatTarOld
							&& i + 20 <= numFloatTar) {
						indexTarWeight = i;
					}
					numFloatTarOld = numFloatTar;
				}
			}

			new ComSelectDialog(this,
					resources.getString(R.string.inputtarweight),
					listTarWeight, indexTarWeight, "kg", new ComSelectDialog.SelectListener() {
						@Override
						public void unitName(String name, int position) {
							my_infocation_target.setText(name);
						}
					}).show();
			break;
		// 所有有关头像部分的layout
		case R.id.topPhotoLayout:
			// Tapping the dimmed overlay behind the drawer takes the close path.
			popSelectWindow(false);
			break;
		// 相机拍摄的layout
		case R.id.layout_photo_by_phone_taken_container:
			photographByPhone();
			break;
		// 相册拍摄的layout
		case R.id.layout_photo_by_album_taken_container:
			selectPhotoAlbum();
			break;
		}
	}

	/**
	 * 配置字体与click事件
	 */
	private void initFont() {
		// Each of these views shows an icon glyph that AliIconUtil sets up; only the header's left
		// and right views get click handling here.
		TextView chat_back = (TextView) findViewById(R.id.chat_back);
		TextView fragment_my_youjiantouone = (TextView) findViewById(R.id.fragment_my_youjiantouone);
		TextView fragment_my_youjiantoutwo = (TextView) findViewById(R.id.fragment_my_youjiantoutwo);
		TextView fragment_my_youjiantouthree = (TextView) findViewById(R.id.fragment_my_youjiantouthree);
		TextView fragment_my_youjiantoufour = (TextView) findViewById(R.id.fragment_my_youjiantoufour);
		TextView fragment_my_youjiantoufive = (TextView) findViewById(R.id.fragment_my_youjiantoufive);
		TextView fragment_my_youjiantousix = (TextView) findViewById(R.id.fragment_my_youjiantousix);
		TextView fragment_my_youjiantousieven = (TextView) findViewById(R.id.fragment_my_youjiantousieven);
		TextView fragment_my_youjiantoueight = (TextView) findViewById(R.id.fragment_my_youjiantoueight);
		TextView fragment_my_youjiantounight = (TextView) findViewById(R.id.fragment_my_youjiantounight);
		TextView fragment_my_youjiantouten = (TextView) findViewById(R.id.fragment_my_youjiantouten);

		View left = findViewById(R.id.left);
		View right = findViewById(R.id.right);

		AliIconUtil.initIcon(this, chat_back);
		AliIconUtil.initIcon(this, fragment_my_youjiantouone);
		AliIconUtil.initIcon(this, fragment_my_youjiantoutwo);
		AliIconUtil.initIcon(this, fragment_my_youjiantouthree);
		AliIconUtil.initIcon(this, fragment_my_youjiantoufour);
		AliIconUtil.initIcon(this, fragment_my_youjiantoufive);
		AliIconUtil.initIcon(this, fragment_my_youjiantousix);
		AliIconUtil.initIcon(this, fragment_my_youjiantousieven);
		AliIconUtil.initIcon(this, fragment_my_youjiantoueight);
		AliIconUtil.initIcon(this, fragment_my_youjiantounight);
		AliIconUtil.initIcon(this, fragment_my_youjiantouten);

		left.setOnClickListener(this);
		right.setOnClickListener(this);

	}

	/**
	 * 初始化一些控件
	 */
	private void initRelativeLayout() {
		// Every row is registered to this activity, and the value views are looked up here, so
		// onClick and MemberInfo can read them only after this runs.
		RelativeLayout fragment_my_infoAll = (RelativeLayout) findViewById(R.id.fragment_my_infoAll);
		RelativeLayout fragment_my_nameAll = (RelativeLayout) findViewById(R.id.fragment_my_nameAll);
		RelativeLayout fragment_my_sexAll = (RelativeLayout) findViewById(R.id.fragment_my_sexAll);
		RelativeLayout fragment_my_heightAll = (RelativeLayout) findViewById(R.id.fragment_my_heightAll);
		RelativeLayout fragment_my_weightAll = (RelativeLayout) findViewById(R.id.fragment_my_weightAll);
		RelativeLayout fragment_my_yw = (RelativeLayout) findViewById(R.id.fragment_my_yw);
		RelativeLayout fragment_my_tw = (RelativeLayout) findViewById(R.id.fragment_my_tw);
		RelativeLayout fragment_my_target = (RelativeLayout) findViewById(R.id.fragment_my_target);
		RelativeLayout fragment_my_singleAll = (RelativeLayout) findViewById(R.id.fragment_my_singleAll);
		RelativeLayout fragment_my_ageAll = (RelativeLayout) findViewById(R.id.fragment_my_ageAll);

		fragment_my_infoAll.setOnClickListener(this);
		fragment_my_nameAll.setOnClickListener(this);
		fragment_my_sexAll.setOnClickListener(this);
		fragment_my_heightAll.setOnClickListener(this);
		fragment_my_weightAll.setOnClickListener(this);
		fragment_my_yw.setOnClickListener(this);
		fragment_my_tw.setOnClickListener(this);
		fragment_my_target.setOnClickListener(this);
		fragment_my_singleAll.setOnClickListener(this);
		fragment_my_ageAll.setOnClickListener(this);

		fragment_my_photo = (ImageView) findViewById(R.id.fragment_my_photo);
		my_infocation_name = (TextView) findViewById(R.id.my_infocation_name);
		my_infocation_sex = (TextView) findViewById(R.id.my_infocation_sex);
		my_infocation_height = (TextView) findViewById(R.id.my_infocation_height);
		my_infocation_weight = (TextView) findViewById(R.id.my_infocation_weight);
		my_infocation_yw = (TextView) findViewById(R.id.my_infocation_yw);
		my_infocation_tw = (TextView) findViewById(R.id.my_infocation_tw);
		my_infocation_single = (TextView) findViewById(R.id.my_infocation_single);
		my_infocation_age = (TextView) findViewById(R.id.my_infocation_age);
		my_infocation_target = (TextView) findViewById(R.id.my_infocation_target);
		TextView chat_title = (TextView) findViewById(R.id.chat_title);

		chat_title.setText(resources.getString(R.string.addmember));


		// 年龄信息
		my_infocation_age.setText("27");

		// 身高
		my_infocation_height.setText("170");

		// 体重
		my_infocation_weight.setText("60");
		// 腰围
		my_infocation_yw.setText("90");
		// 臀围
		my_infocation_tw.setText("90");
		// 目标体重
		my_infocation_target.setText("70");

	}

	/**
	 * 加载头像选择界面的window
	 * 
	 * @param isOpen
	 */
	private void popSelectWindow(boolean isOpen) {
		// Opening fades the overlay in, makes the drawer visible and animates it open.
		if (isOpen) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.drawable.alpha_animation1);
			fullScreenLayout.setAnimation(animation);
			drawle.setVisibility(View.VISIBLE);
			fullScreenLayout.setVisibility(View.VISIBLE);
			drawle.animateOpen();
		} else {
			// Closing fades the overlay out and hides it, and touches the drawer only when it
			// reports being open.
			Animation animation = AnimationUtils.loadAnimation(this,
					R.drawable.alpha_animation2);
			fullScreenLayout.setAnimation(animation);
			fullScreenLayout.setVisibility(View.GONE);
			if (drawle != null) {
				if (drawle.isOpened()) {
					drawle.animateOpen();
				}

			}
		}
	}

	/**
	 * 初始化photo选择栏
	 */
	private void initDrawle() {
		// A null result shows a toast, and setup of the drawer views continues anyway.
		imageFile = PhotoUtil.createImgFile();
		if (imageFile == null) {
			ToastUtil.getShortToast(UserAddActivity.this, R.string.nosd);
		}
		fullScreenLayout = (LinearLayout) findViewById(R.id.topPhotoLayout);
		drawle = (SlidingDrawer) findViewById(R.id.upSlidingDrawer);
		photoTakenbyPhoneLayout = (RelativeLayout) findViewById(R.id.layout_photo_by_phone_taken_container);
		photoTakenbyAlbumLayout = (RelativeLayout) findViewById(R.id.layout_photo_by_album_taken_container);
		photoTakenbyPhoneLayout.setOnClickListener(this);
		photoTakenbyAlbumLayout.setOnClickListener(this);
		fullScreenLayout.setOnClickListener(this);
	}

	/**
	 * 拍照
	 */
	private void photographByPhone() {
		// Hides the overlay and closes the drawer before handing off to the camera.
		fullScreenLayout.setVisibility(View.GONE);
		drawle.close();
		String photoName = dateFormat.format(new Date()) + ".jpg";
		Intent pointIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The capture goes to imageFile/<timestamp>.jpg; takePhotoFile keeps this path so result
		// code 0 can pass the same file to the cropper.
		takePhotoFile = new File(imageFile.getAbsolutePath() + "/" + photoName);
		pointIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(takePhotoFile));
		startActivityForResult(pointIntent, 0);
	}

	/**
	 * 打开相册
	 */
	private void selectPhotoAlbum() {
		drawle.close();
		fullScreenLayout.setVisibility(View.GONE);
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// Request code 2: the gallery result goes to the crop step with code 3.
		startActivityForResult(intent, 2);
	}

	/**
	 * 获取Intent返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Two chains exist: camera (0) leads to crop (1) and gallery (2) leads to crop (3); both
		// crop codes end by showing the bitmap, saving it and tagging the ImageView.
		switch (requestCode) {
		case 0:
			// Case 0 reads no data from the result, because the camera was told to write into
			// takePhotoFile, which is what the cropper is given.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(takePhotoFile), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);// 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);// 输出图片大小
			intent.putExtra("outputY", 100);
			// return-data asks the cropper for the 1:1, 100x100 bitmap inside the "data" extra,
			// which cases 1 and 3 read.
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 1);
			break;

		case 1:
			if (data != null) {
				Bitmap currentBitMap = (Bitmap) data.getExtras().get("data");
				fragment_my_photo.setImageBitmap(currentBitMap);
				// The size is stored for the upload's zoom parameters.
				photoHeight = currentBitMap.getHeight();
				photoWidth = currentBitMap.getWidth();
				File photoFiletake = PhotoUtil.savePhotoBitmap(currentBitMap);
				// Storing the saved File as the tag is what onClick and updatePhoto later look
				// for.
				fragment_my_photo.setTag(photoFiletake);
			}
			break;
		case 2:
			if (data != null) {
				Intent intent1 = new Intent("com.android.camera.action.CROP");
				intent1.setDataAndType(data.getData(), "image/*");
				intent1.putExtra("crop", "true");
				intent1.putExtra("aspectX", 1);// 裁剪框比例
				intent1.putExtra("aspectY", 1);
				intent1.putExtra("outputX", 100);// 输出图片大小
				intent1.putExtra("outputY", 100);
				intent1.putExtra("return-data", true);
				startActivityForResult(intent1, 3);
			}
			break;
		case 3:
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = (Bitmap) extras.getParcelable("data");
					fragment_my_photo.setImageBitmap(photo);
					photoHeight = photo.getHeight();
					photoWidth = photo.getWidth();
					File photoFile = PhotoUtil.savePhotoBitmap(photo);
					fragment_my_photo.setTag(photoFile);
				}
			}
			break;
		}

	}

	/**
	 * 上传图片
	 */
	@SuppressWarnings("deprecation")
	private void updatePhoto() {
		File photoFile = null;
		// The tag becomes the upload source; a missing tag or a file no longer on disk only shows
		// a toast and stops.
		if (fragment_my_photo.getTag() != null) {
			photoFile = (File) fragment_my_photo.getTag();
		}
		if (photoFile == null) {
			ToastUtil.getShortToast(UserAddActivity.this, R.string.selectphoto);
		} else {
			if (!photoFile.exists()) {
				ToastUtil.getShortToast(UserAddActivity.this, R.string.nophoto);
			} else {
				final LoadingDialog lDialog = new LoadingDialog(this);
				lDialog.show();
				RequestParams params = new RequestParams();
				// The upload carries the device ID, platform "A", device model, the file, the crop
				// size and fixed flags.
				params.put("deviceId", ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId());
				params.put("platType", "A");
				params.put("platDesc", android.os.Build.MODEL);
				try {
					params.put("uploadFile", photoFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				params.put("zoomWidth", photoWidth);
				params.put("zoomHeight", photoHeight);
				params.put("mark", true);
				params.put("uploadNum", 1);
				params.put("isJson", true);

				// A POST to Urls.upload; only its success callback continues to registration.
				HttpUtil.post(Urls.upload, params,
						new JsonHttpResponseHandler() {
							@Override
							public void setRequestURI(URI requestURI) {
								Log.i(TAG, "uploadPhoto/setRequestURI"
										+ requestURI.toString());
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								ToastUtil.getShortToast(UserAddActivity.this,
										R.string.updatedefauilt);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								Log.i(TAG, "response=" + response);
								String error = response.optString("error");
								if (!TextUtils.isEmpty(error)) {
									// An error text containing "500" shows a toast, but the code
									// still reads the URLs and proceeds to MemberInfo.
									if (error.contains("500")) {
										ToastUtil.getShortToast(
												UserAddActivity.this,
												R.string.updatedeerror);
									}
								}
								// fileUrl becomes userImg in the register request; absoluteFileUrl
								// is passed along as urlPath.
								String url = response.optString("fileUrl");
								String urlPath = response
										.optString("absoluteFileUrl");
								lDialog.dismiss();
								MemberInfo(url, urlPath);
							}
						});
			}
		}

	}

	/**
	 * 提交所有信息
	 * 
	 * @param url
	 */
	private void MemberInfo(final String url, final String urlPath) {
		// The name comes from the tag, not the shown text, so a truncated display is never sent;
		// without a tag only a toast appears.
		final String name = (String) my_infocation_name.getTag();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.getShortToast(UserAddActivity.this, R.string.inputname);
		} else {
			final LoadingDialog lDialog = new LoadingDialog(this);
			lDialog.show();
			String gender = my_infocation_sex.getText().toString();
			String height = my_infocation_height.getText().toString();
			String weight = my_infocation_weight.getText().toString();
			String waistline = my_infocation_yw.getText().toString();
			String hipline = my_infocation_tw.getText().toString();
			// The signature also comes from its tag, so it stays null when never entered.
			String userSignature = (String) my_infocation_single.getTag();
			String age = my_infocation_age.getText().toString();
			String targetWeight = my_infocation_target.getText().toString();
			RequestParams params = new RequestParams();
			params.put("deviceId", ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId());
			params.put("platType", "A");
			params.put("platDesc", android.os.Build.MODEL);
			// userImg is added only for a non-empty URL, so the path without a photo omits it.
			if (!TextUtils.isEmpty(url)) {
				Log.i(TAG, "photoUrl:" + url);
				params.put("userImg", url);
			}
			// The request is identified by the application's app ID, the method "register" and the
			// shared message token in GVariable.
			String requestId = HKapplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "register");
			params.put("msgToken", GVariable.msgTokenMain);
			params.put("nickName", name);
			params.put("gender", gender);
			params.put("height", height);
			params.put("weight", weight);
			params.put("waistline", waistline);
			params.put("hipline", hipline);
			params.put("userSignature", userSignature);
			params.put("age", age);
			params.put("targetWeight", targetWeight);

			// Set before sending so that onFinish's delayed check can tell whether either callback
			// ran.
			outTime = true;
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					Log.i(TAG, "PersionInfoActivty/setRequestURI"
							+ requestURI.toString());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.getShortToast(UserAddActivity.this,
							R.string.getno);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					outTime = false;
					Log.i(TAG, "PersionInfoActivty/onSuccess"
							+ response.toString());
					String error = response.optString("error");
					// Besides an empty value, the literal text "null" also counts as no error.
					if (!TextUtils.isEmpty(error) && !error.equals("null")) {
						ToastUtil.getShortToast(UserAddActivity.this, error);
					} else {
						JSONObject jsonObject = response.optJSONObject("result");
						JSONArray appUserInfoResults = jsonObject
								.optJSONArray("appUserInfoResults");
						// The loop runs only when more than one entry comes back; an entry whose
						// nickName equals the entered name is returned with CHANGE=true and its
						// ID, image, token and gender.
						if (appUserInfoResults.length() > 1) {
							for (int index = 0; index < appUserInfoResults
									.length(); index++) {
								JSONObject item = (JSONObject) appUserInfoResults
										.opt(index);
								if (name.equals(item.optString("nickName"))) {
									Intent intent = new Intent();
									intent.putExtra("CHANGE", true);
									intent.putExtra(
											"name",
											item.optString("nickName"));
									intent.putExtra("url",
											item.optString("userImg"));
									intent.putExtra("msgToken",
											item.optString("msgToken"));
									intent.putExtra("id", item.optString("id"));
									intent.putExtra("sex",
											item.optString("gender"));
									Log.i(TAG,
											"name=" + item.optString("nickName"));
									Log.i(TAG,
											"sex=" + item.optString("gender"));
									setResult(RESULT_OK, intent);
									finish();
								}
							}
						}
					}
				}

				@Override
				public void onFinish() {
					// The dialog is dismissed here whatever the outcome; 2000 ms later the timeout
					// toast appears only if outTime was never cleared.
					super.onFinish();
					if (lDialog.isShowing()) {
						lDialog.dismiss();
					}
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (outTime) {
								ToastUtil.getShortToast(UserAddActivity.this,
										R.string.network_timeout);
							}
						}
					}, 2000);
				}
			});
		}
	}

	/**
	 * Age is the year gap minus one if this year's birthday has not come yet; with today's month
	 * at 3 and a picked month of 5, the gap is reduced by one.
	 */
	private SlideDateTimeListener listener = new SlideDateTimeListener() {
		@Override
		public void onDateTimeSet(Date date) {
			Date curDate = new Date();
			// getYear counts years since 1900 on both dates, so their difference is the plain year
			// gap.
			int age = curDate.getYear() - date.getYear();
			if (curDate.getMonth() - date.getMonth() < 0
					|| (curDate.getMonth() == date.getMonth() && curDate.getDate() < date.getDate())) {
				age--;
			}
			// Writes the age as decimal text, which MemberInfo submits as is.
			my_infocation_age.setText(new StringBuilder(age + "").toString());
		}

		@Override
		public void onDateTimeCancel() {
		}
	};
}
