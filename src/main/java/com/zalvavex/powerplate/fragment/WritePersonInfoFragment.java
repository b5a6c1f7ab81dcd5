/*
 * Drives the first step of the member profile form. It fills the fields from a login result or
 * from saved preferences, lets the user pick a photo and a birthday, and exposes its views and two
 * strings through getters for its host. A picked photo is decoded at reduced size, shown, saved to
 * the horizontalphoto file and uploaded; the server's fileUrl then replaces uploadImageUrl.
 * Choosing a birthday stores zero-padded year-month-day text and writes the derived age into the
 * read-only age field. Upload callbacks run on an OkHttp thread and post back to the UI thread
 * before touching views or fields.
 */
package com.zalvavex.powerplate.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.ThreadLogin;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.unit.FileUtils;
import com.zalvavex.powerplate.unit.LogUtil;
import com.zalvavex.powerplate.unit.ToastUtil;
import com.zalvavex.powerplate.unit.Urls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 成员资料第 1 步：头像、昵称、年龄（由生日算出）、性别、个性签名
 */
public class WritePersonInfoFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "WritePersonInfoFragment";
    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying it.
     */
    private static final int PICK_PHOTO = 2;
    private ImageView person_photo;
    private EditText name_text, age_text, relationship_text;
    private View relationship_layout;
    private RadioButton female_radiobtn;
    /**
     * Avatar address reported by getUploadImageUrl. It is empty for a new member, holds the login
     * avatar or saved USERIMAG when prefilled, and holds the server's fileUrl after a successful
     * upload; a failed upload leaves the previous value.
     */
    private String uploadImageUrl = "";
    /**
     * Birthday text reported by getBirthday, set from the login data or the date picker. The edit
     * path does not restore it, so there it stays empty until a date is picked.
     */
    private String birthday = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_write_person_info, container, false);
        person_photo = (ImageView) view.findViewById(R.id.person_photo);
        name_text = (EditText) view.findViewById(R.id.name_text);
        age_text = (EditText) view.findViewById(R.id.age_text);
        relationship_text = (EditText) view.findViewById(R.id.relationship_text);
        relationship_layout = view.findViewById(R.id.relationship_layout);
        female_radiobtn = (RadioButton) view.findViewById(R.id.female_radiobtn);
        // 年龄不手输，点击选择生日
        age_text.setFocusable(false);
        // Without focus, a tap cannot open the keyboard and instead reaches onClick, which opens
        // the date picker.
        age_text.setOnClickListener(this);
        person_photo.setOnClickListener(this);
        // Runs only after every view is bound, since initData writes into them.
        initData();
        return view;
    }

    /**
     * 第三方登录带来的资料，或修改时已保存的资料
     */
    private void initData() {
        Intent intent = getActivity().getIntent();
        // Login data takes precedence: the edit flag is only consulted when no threadLogin extra
        // is present.
        ThreadLogin threadLogin = (ThreadLogin) intent.getSerializableExtra("threadLogin");
        String sex;
        if (threadLogin != null) {
            name_text.setText(threadLogin.getName());
            age_text.setText(threadLogin.getAge());
            sex = threadLogin.getSex();
            uploadImageUrl = threadLogin.getAvter();
            birthday = threadLogin.getBirthday();
        } else if (intent.getBooleanExtra("edit", false)) {
            name_text.setText(PreferenceUtil.getString(getActivity(), "NICKNAME", ""));
            age_text.setText(PreferenceUtil.getString(getActivity(), "user_age", ""));
            relationship_text.setText(PreferenceUtil.getString(getActivity(), "user_single", ""));
            sex = PreferenceUtil.getString(getActivity(), "SEX", "");
            uploadImageUrl = PreferenceUtil.getString(getActivity(), "USERIMAG", "");
        } else {
            // New member: the fields stay empty and no image is loaded, so the layout's own photo
            // stays in place.
            return;
        }
        // Checked only on an exact match with the localized woman string; null or any other value
        // leaves the female button unchecked and touches no other button.
        female_radiobtn.setChecked(getString(R.string.woman).equals(sex));
        // An empty or unreachable address falls back to the default photo through error(), and the
        // placeholder shows while loading.
        Glide.with(getActivity()).load(uploadImageUrl).dontAnimate().centerCrop()
                .error(R.mipmap.user_default_photo).placeholder(R.mipmap.user_default_photo)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(person_photo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_photo: {
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult with PICK_PHOTO intact.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PICK_PHOTO);
                break;
            }
            case R.id.age_text: {
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months run from 0, hence month + 1. Locale.US keeps the
                        // digits ASCII, so month 0 and day 5 end in -01-05.
                        birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                        Calendar now = Calendar.getInstance();
                        int age = now.get(Calendar.YEAR) - year;
                        // Both sides use 0-based months, so month*100+day orders dates within a
                        // year. Example: a picked month 5, day 20 against today's month 2, day 10
                        // compares 210 < 520, so the birthday is still ahead and age drops by one.
                        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < month * 100 + day) {
                            age--;
                        }
                        age_text.setText(String.valueOf(age));
                    }
                };
                // Always opens at year 1990, month 0, day 1 rather than at a stored birthday.
                new DatePickerDialog(getActivity(), listener, 1990, 0, 1).show();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks and results without a content Uri.
        if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Bitmap photo = decodePhoto(data.getData());
            if (photo == null) {
                // Shown when decodePhoto returns null, after an IOException or an image
                // BitmapFactory could not decode; nothing is saved or uploaded then.
                ToastUtil.getShortToast(getActivity(), R.string.photoerror);
            } else {
                person_photo.setImageBitmap(photo);
                // 头像存为 horizontalphoto，添加成员时 ModifyMemberInfoActivity 也会上传它
                FileUtils.saveBitmapBackPath(photo, "horizontalphoto");
                // Uploads the file just written, so the server gets the reduced bitmap rather than
                // the original picture.
                updatePhoto(FileUtils.getFile("horizontalphoto"));
            }
        }
    }

    /**
     * 读入所选图片，缩到边长 320 左右
     */
    private Bitmap decodePhoto(Uri uri) {
        ContentResolver resolver = getActivity().getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // The sample size is the short side divided by 320, at least 1, so the short side
            // stays at or above 320. A 3000x4000 image gets 9, about 333x444, while anything under
            // 640 on its short side decodes at full size.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 320);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 上传头像，记下服务器返回的地址
     */
    private void updatePhoto(File file) {
        // Captured once, so the background callbacks post to the same Activity without calling
        // getActivity() off the UI thread.
        final Activity activity = getActivity();
        final LoadingDialog lDialog = new LoadingDialog(activity, getString(R.string.uploading));
        lDialog.show();
        // Requests a single 320x320 file without mark and a JSON reply; the file goes under
        // uploadFile with its own name and no declared media type.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("zoomWidth", String.valueOf(320))
                .addFormDataPart("zoomHeight", String.valueOf(320))
                .addFormDataPart("mark", String.valueOf(false))
                .addFormDataPart("uploadNum", String.valueOf(1))
                .addFormDataPart("isJson", String.valueOf(true))
                .addFormDataPart("uploadFile", file.getName(), RequestBody.create(null, file))
                .build();
        Request request = new Request.Builder().url(Urls.upload).post(body).build();
        // A fresh client is built per upload. enqueue returns at once, and both callbacks run on
        // an OkHttp worker thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure the loading dialog closes and uploadImageUrl keeps its
                        // earlier value.
                        lDialog.cancel();
                        ToastUtil.showToast(activity, R.string.updatedefauilt, Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                try {
                    // The body is read and parsed on the worker thread; only the parsed object is
                    // handed to the UI thread.
                    final JSONObject response = new JSONObject(httpResponse.body().string());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            lDialog.cancel();
                            String error = response.optString("error");
                            // optString yields the text "null" for a JSON null, so that value,
                            // like an empty or missing error, counts as success.
                            if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                                ToastUtil.getShortToast(activity, error);
                            } else {
                                LogUtil.i(TAG, "response=" + response.toString());
                                // optString gives an empty string when fileUrl is absent, which
                                // replaces the previous address with an empty one.
                                uploadImageUrl = response.optString("fileUrl");
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * These getters hand out the live views and current strings, so a caller reads whatever the
     * user has entered at that moment.
     */
    public EditText getName_text() {
        return name_text;
    }

    public EditText getAge_text() {
        return age_text;
    }

    public EditText getRelationship_text() {
        return relationship_text;
    }

    public View getRelationship_layout() {
        return relationship_layout;
    }

    public RadioButton getFemale_radiobtn() {
        return female_radiobtn;
    }

    public String getUploadImageUrl() {
        return uploadImageUrl;
    }

    public String getBirthday() {
        return birthday;
    }
}
