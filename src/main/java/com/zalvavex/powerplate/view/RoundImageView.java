/*
 * ImageView that draws its image into its own layer and then clears everything outside a circle
 * centred in the view, whose diameter is the view's smaller side.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片照常绘制后，把圆以外的部分擦除
 */
public class RoundImageView extends ImageView {
	private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mMaskPath = new Path();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// With the inverse fill, the path covers the area outside the circle, and the CLEAR paint
		// erases that area.
		mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMaskPath.reset();
		// The circle is rebuilt on every size change, so it always matches the current bounds.
		mMaskPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Because the image is in an offscreen layer, CLEAR removes only the image's pixels and
		// not what the parent drew underneath.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		canvas.drawPath(mMaskPath, mMaskPaint);
		canvas.restoreToCount(layer);
	}
}
