/*
 * Draws a ScrollView into a new white-filled RGB_565 bitmap, sized to the view's width and the
 * summed heights of its children.
 */
package com.zalvavex.powerplate.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ScrollView;

/** 截图：把 ScrollView 的全部内容（包括滚出屏幕的部分）画进一张图 */
public class SurfaceControl {

	public static Bitmap getBitmapByScrollView(ScrollView scrollView) {
		int height = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			height += scrollView.getChildAt(i).getHeight();
		}
		// 还没布局时宽高为 0，Bitmap 至少要 1×1
		Bitmap bitmap = Bitmap.createBitmap(Math.max(scrollView.getWidth(), 1), Math.max(height, 1),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// RGB_565 has no alpha, so the white fill stands in for any part the view leaves
		// transparent.
		canvas.drawColor(Color.WHITE);
		scrollView.draw(canvas);
		return bitmap;
	}
}
