/*
 * Screen for writing a new post from text and pictures handed over through Bimp's static lists. On
 * publish, a background thread uploads each picture to Urls.upload, joins the returned file URLs
 * with commas, then posts an addDiscover form to Urls.address. The outcome returns to the UI
 * thread, where success sends refresh broadcasts and closes the screen. finish clears both Bimp
 * lists, so the pictures last for one visit only.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.HKapplication;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.zalvavex.powerplate.unit.Bimp;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.PhoneInfo;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 发布动态：文字加上调用方放进 Bimp 的图片（截图在 Bimp.bmp，已存成文件的在 Bimp.drr）
 */
public class DiscoveryPublishActivity extends Activity implements View.OnClickListener {
	private final String TAG = "DiscoveryPublishActivity";
	private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
	private EditText content_edit;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_publish);
		res = getResources();

		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);
		findViewById(R.id.publish_btn).setOnClickListener(this);
		content_edit = (EditText) findViewById(R.id.content_edit);

		// 待发布的图片
		LinearLayout picture_layout = (LinearLayout) findViewById(R.id.picture_layout);
		// Previews are 80 dp squares; at density 2.0 that is 160 px.
		int size = (int) (80 * res.getDisplayMetrics().density);
		// Bitmaps in Bimp.bmp take precedence; file paths in Bimp.drr are decoded only when there
		// are none, matching the order in which pictureFiles uploads them.
		List<Bitmap> bitmaps = new ArrayList<Bitmap>(Bimp.bmp);
		if (bitmaps.isEmpty()) {
			for (String path : Bimp.drr) {
				bitmaps.add(BitmapFactory.decodeFile(path));
			}
		}
		for (Bitmap bm : bitmaps) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(bm);
			picture_layout.addView(image, new LinearLayout.LayoutParams(size, size));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		// 图片只用于这一次发布（发布成功或放弃）
		Bimp.bmp.clear();
		Bimp.drr.clear();
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;
			case R.id.publish_btn:
				publish();
				break;
		}
	}

	private void publish() {
		final String content = content_edit.getText().toString().trim();
		// The text is trimmed first, so whitespace-only text with no pictures counts as empty and
		// nothing is sent.
		if (content.length() == 0 && Bimp.bmp.isEmpty() && Bimp.drr.isEmpty()) {
			ToastUtil.getShortToast(this, R.string.publish_empty);
			return;
		}
		final LoadingDialog dialog = new LoadingDialog(this, res.getString(R.string.uploading));
		dialog.show();
		// The network calls run on a plain thread because addDiscover uses blocking execute. Any
		// exception becomes the network-failure message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error;
				try {
					error = addDiscover(content);
				} catch (Exception e) {
					LogUtil.i(TAG, "addDiscover", e.toString());
					error = res.getString(R.string.getinfo_failed_check_network);
				}
				// null means success. Any other value is shown as a toast, and the screen stays
				// open with the text kept.
				final String message = error;
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.cancel();
						if (message != null) {
							ToastUtil.getShortToast(DiscoveryPublishActivity.this, message);
							return;
						}
						// 刷新推荐、关注列表和“我的”里的动态数
						sendBroadcast(new Intent(GVariable.DiscoveryRecommendationFragment_UPDATE_ACTION));
						sendBroadcast(new Intent(GVariable.DiscoveryConcernFragment_UPDATE_ACTION));
						sendBroadcast(new Intent(GVariable.MINE_UPDATE_ACTION));
						ToastUtil.getShortToast(DiscoveryPublishActivity.this, R.string.publish_success);
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * 逐张上传图片，再提交动态；成功返回 null，否则返回错误信息
	 */
	private String addDiscover(String content) throws Exception {
		OkHttpClient client = new OkHttpClient();
		StringBuilder imgUrls = new StringBuilder();
		// Each picture is sent in its own multipart request. The first upload error stops the loop
		// and is returned, so later pictures are not sent and no post is created.
		for (File file : pictureFiles()) {
			RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("mark", String.valueOf(false))
					.addFormDataPart("uploadNum", String.valueOf(1))
					.addFormDataPart("isJson", String.valueOf(true))
					.addFormDataPart("uploadFile", file.getName(), RequestBody.create(MEDIA_TYPE_JPEG, file))
					.build();
			JSONObject response = post(client, Urls.upload, body);
			String error = response.optString("error");
			// The text "null" is treated as no error, the same as an empty string.
			if (!TextUtils.isEmpty(error) && !error.equals("null")) {
				return error;
			}
			// Commas go only between entries, so three uploads give "u1,u2,u3"; with no pictures,
			// imgUrls stays empty.
			imgUrls.append(imgUrls.length() > 0 ? "," : "").append(response.optString("fileUrl"));
		}

		RequestBody formBody = new FormBody.Builder()
				.add("requestId", HKapplication.application.getAppId())
				.add("msgToken", PreferenceUtil.getString(this, "KEY_TOKENMAIN", ""))
				.add("deviceId", HKapplication.getIMEI(this))
				.add("platType", "Android")
				.add("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel())
				.add("method", "addDiscover")
				.add("content", content)
				.add("imgUrls", imgUrls.toString())
				.build();
		JSONObject response = post(client, Urls.address, formBody);
		String error = response.optString("error");
		if (!TextUtils.isEmpty(error) && !error.equals("null")) {
			return error;
		}
		// Even with no error, success still requires a result object; otherwise the generic
		// upload-failure text is returned.
		return response.optJSONObject("result") != null ? null : res.getString(R.string.fail_to_upload);
	}

	private JSONObject post(OkHttpClient client, String url, RequestBody body) throws Exception {
		Request request = new Request.Builder().url(url).post(body).build();
		// Blocking call that parses the whole body as JSON. A non-JSON body throws, and publish
		// turns that into the network-failure message.
		return new JSONObject(client.newCall(request).execute().body().string());
	}

	/**
	 * 要上传的文件：截图先压缩成临时 jpg；没有截图时用 Bimp.drr 里的文件
	 */
	private List<File> pictureFiles() throws Exception {
		List<File> files = new ArrayList<File>();
		// Same precedence as the previews: drr files are used as they are only when bmp is empty,
		// in which case the bmp loop below adds nothing.
		if (Bimp.bmp.isEmpty()) {
			for (String path : Bimp.drr) {
				files.add(new File(path));
			}
		}
		for (int i = 0; i < Bimp.bmp.size(); i++) {
			// Fixed names in the cache folder mean each publish overwrites the previous temp
			// files, starting with publish_0.jpg for the first bitmap.
			File file = new File(getCacheDir(), "publish_" + i + ".jpg");
			OutputStream out = new FileOutputStream(file);
			// JPEG at quality 90; the stream is closed before the file is uploaded.
			Bimp.bmp.get(i).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			files.add(file);
		}
		return files;
	}
}
