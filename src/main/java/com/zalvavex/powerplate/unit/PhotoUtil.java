/*
 * Chooses the Pictures folder in the app's external files area for photos. savePhotoBitmap writes
 * bitmaps there as timestamped JPEGs through FileUtils.saveJpeg, or into the internal files
 * directory when external storage is unavailable.
 */
package com.zalvavex.powerplate.unit;

import android.graphics.Bitmap;
import android.os.Environment;

import com.zalvavex.powerplate.HKapplication;

import java.io.File;

/** UserAddActivity 拍照和相册选图用的文件 */
public class PhotoUtil {

	/** 放照片的目录（应用外部存储里的 Pictures），外部存储不可用时返回 null */
	public static File createImgFile() {
		File dir = HKapplication.application.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir != null) {
			dir.mkdirs();
		}
		return dir;
	}

	/** 把裁剪好的头像存成新的 jpg 文件并返回它；保存失败时返回 null */
	public static File savePhotoBitmap(Bitmap bitmap) {
		File dir = createImgFile();
		if (dir == null) {
			dir = HKapplication.application.getFilesDir();
		}
		// The millisecond timestamp in the name makes each save a new file rather than replacing
		// the last one.
		File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
		return FileUtils.saveJpeg(bitmap, file) ? file : null;
	}
}
