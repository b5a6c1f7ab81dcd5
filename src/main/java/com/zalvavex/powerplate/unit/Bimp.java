/*
 * Two static lists, shared by the whole app, hold pending bitmaps and their saved paths. Each
 * single call is synchronized, but iterating still needs a lock on the list.
 */
package com.zalvavex.powerplate.unit;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 待发布的图片：调用方放入截图（bmp）和保存后的文件路径（drr），再打开发布页 */
public class Bimp {

	public static List<Bitmap> bmp = Collections.synchronizedList(new ArrayList<Bitmap>());

	/** 可能在后台线程里添加，所以是同步列表 */
	public static List<String> drr = Collections.synchronizedList(new ArrayList<String>());
}
