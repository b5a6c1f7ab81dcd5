/*
 * An ImageView that shows a blurred low-resolution copy of any drawable set on it. It draws the
 * drawable into a bitmap one eighth its size, runs a horizontal and then a vertical box blur over
 * the pixels, and lets the view scale the result back up. A null drawable clears the image.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 模糊背景：显示传入图片缩小后再做盒式模糊的副本（个人页头部背景）
 */
public class BlurView extends ImageView {
	private static final int SCALE = 8;// 缩小倍数
	private static final int RADIUS = 3;// 模糊半径（缩小后的像素）

	public BlurView(Context context) {
		super(context);
	}

	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable == null) {
			super.setImageDrawable(null);
			return;
		}
		// Drawables without an intrinsic size report -1, so clamping to 1 keeps createBitmap from
		// failing.
		int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
		// For example, a 400×300 image gives a 50×37 bitmap.
		int sw = Math.max(1, w / SCALE), sh = Math.max(1, h / SCALE);
		Bitmap small = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(small);
		// Scaling by 50/400 = 0.125 fits the full-size draw into the small bitmap.
		canvas.scale(sw / (float) w, sh / (float) h);
		// 同一个 drawable 也显示在头像上，画完恢复它的 bounds
		Rect old = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		drawable.setBounds(old);
		int[] pixels = new int[sw * sh];
		small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
		// Two one-dimensional passes of radius 3 give the same result as a 7×7 box average. They
		// cost 14 reads per pixel instead of 49.
		pixels = boxBlur(boxBlur(pixels, sw, sh, true), sw, sh, false);
		small.setPixels(pixels, 0, sw, 0, 0, sw, sh);
		super.setImageDrawable(new BitmapDrawable(getResources(), small));
	}

	/** 一维盒式模糊，横向和纵向各做一次 */
	private static int[] boxBlur(int[] in, int w, int h, boolean horizontal) {
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = -RADIUS; k <= RADIUS; k++) {
					int xx = horizontal ? x + k : x, yy = horizontal ? y : y + k;
					// Neighbours outside the image are skipped and n counts only the used ones, so
					// a corner pixel averages 4 samples. Because k = 0 is always in range, n is
					// never zero.
					if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
					int c = in[yy * w + xx];
					// The unsigned shift keeps alpha from going negative through the sign bit.
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				// Each channel average is at most 255, so it fits its 8 bits.
				out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}
}
