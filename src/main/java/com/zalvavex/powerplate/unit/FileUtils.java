/*
 * Saves bitmaps as JPEG files named name.jpg in the app's external files directory, or the
 * internal files directory when external storage is unavailable. The context comes from
 * HKapplication.application, so calls need that field already set. saveJpeg is package-visible so
 * PhotoUtil can share it.
 */
package com.zalvavex.powerplate.unit;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalvavex.powerplate.HKapplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 应用自己的图片文件（头像、截图），放在应用的外部文件目录，没有时放内部文件目录 */
public class FileUtils {

	/** 名为 name 的图片文件（name.jpg），不一定已经存在 */
	public static File getFile(String name) {
		return new File(dir(), name + ".jpg");
	}

	/** 把图片存为 getFile(name)，返回它的路径；保存失败时返回 null */
	public static String saveBitmapBackPath(Bitmap bm, String name) {
		// Saving under the same name overwrites the earlier file.
		File file = getFile(name);
		return saveJpeg(bm, file) ? file.getAbsolutePath() : null;
	}

	static boolean saveJpeg(Bitmap bm, File file) {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Quality is 90, and a false result from compress is reported as a failed save.
			return bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static File dir() {
		Context context = HKapplication.application;
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}
}
