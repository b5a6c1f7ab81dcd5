/*
 * Decodes one resource into a Bitmap and closes the resource stream on every path.
 */
package com.zalvavex.powerplate.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/**
	 * 省内存地读取图片资源：直接解码原始数据流，不按屏幕密度放大。
	 * 保留 ARGB_8888，因为这些图标是带透明度的 PNG。
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			// decodeStream returns null when the data cannot be decoded, and callers receive that
			// null.
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// 只是读资源，关闭失败可以忽略
			}
		}
	}
}
