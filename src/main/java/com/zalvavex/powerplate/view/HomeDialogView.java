/*
 * Draws a speech-bubble tag: a rounded rectangle with a small upward triangle on top, both centred
 * on a horizontal position, and one line of white text centred under the triangle. setPosition
 * sets the position and the text, then invalidates. onDraw works out the bubble's vertical
 * geometry once, on its first call, and reuses it afterwards. All sizes are raw pixels, not scaled
 * by density.
 */
package com.zalvavex.powerplate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.unit.LogUtil;

public class HomeDialogView extends View {
	private Context mContext;
	private Path mPath;
	private float width;
	private String TAG = "HomeDialog";
	private RectF mCircleRect = null;
	private boolean mInit = false;
	private Paint mPaintText_P = null;// 背景画笔
	private Paint mPaintText_T = null;// 文字画笔
	private String text;
	private int mRadius = 0;
	private int mXCenterPosition = 0;
	private int mYCenterPosition = 0;
	/**
	 * Half the arrow base is twice this value, 10 px. deviatedDialog is the bubble's half width,
	 * so the bubble is 150 px wide.
	 */
	private int deviatedSum = 5;	//偏移量
	private int deviatedDialog = 75;	//偏移量
	
	public HomeDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HomeDialogView(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	public HomeDialogView(Context context, AttributeSet attributeSet) {
		// Only this constructor creates the paints, path and rectangle. With the other
		// constructors they stay null, and onDraw's catch then ends every draw with nothing shown.
		super(context, attributeSet);
		mContext = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mCircleRect = new RectF();
		mPaintText_P = new Paint();
		mPaintText_P.setAntiAlias(true);
		mPaintText_P.setColor(context.getResources().getColor(
				R.color.home_speed_dialog));
		mPaintText_P.setStrokeWidth(3);
		mPaintText_P.setDither(true);
		mPaintText_P.setStyle(Paint.Style.FILL);

		mPaintText_T = new Paint();
		mPaintText_T.setColor(context.getResources().getColor(R.color.white));
		mPaintText_T.setTextSize(28);

		mPath = new Path();
		// The centre stays at 7.5 px until setPosition replaces it.
		width = 1.5f * deviatedSum;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// The fixed centre (45,40) gives radius 40 and a circle rectangle of 5,0,85,80. The
			// bubble body therefore spans y 10 (that is, 40/4) to 80.
			if (!mInit) {
				mInit = true;
				mXCenterPosition = 45;
				mYCenterPosition = 40;
				
				LogUtil.i(TAG, "mXCenterPosition=" + mXCenterPosition
						+ ",mYCenterPosition=" + mYCenterPosition);

				mRadius = Math.min(mXCenterPosition, mYCenterPosition);
				mCircleRect.left = mXCenterPosition - mRadius;
				mCircleRect.top = mYCenterPosition - mRadius;
				mCircleRect.right = mXCenterPosition + mRadius;
				mCircleRect.bottom = mYCenterPosition + mRadius;
			}
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			RectF r = new RectF(width-deviatedDialog, mCircleRect.top + mRadius / 4,
					width+deviatedDialog, mCircleRect.bottom);
			canvas.drawRoundRect(r, 10, 10, mPaintText_P);
			
			LogUtil.i(TAG, "画出小箭头");
			mPath.reset();
			// The triangle runs from (x-10,10) up to its tip at (x,0) and back down to (x+10,10),
			// meeting the bubble's top edge.
			mPath.moveTo(width-deviatedSum*2, mCircleRect.top + mRadius / 4);
			mPath.lineTo(width, mCircleRect.top);
			mPath.lineTo(width+deviatedSum*2, mCircleRect.top + mRadius / 4);
			mPath.close();
			canvas.drawPath(mPath, mPaintText_P);

			mPaintText_T.setColor(mContext.getResources().getColor(R.color.white));
			// Before setPosition runs, text is null. The exception this throws is swallowed, so no
			// text is drawn. The baseline is 40 + 40/3 = 53 with integer division.
			float progressText_wigth = mPaintText_T.measureText(text, 0,
					text.length());
			// 计算画笔所画文本的长度
			canvas.drawText(text, width-(progressText_wigth / 2), mYCenterPosition
					+ mRadius / 3, mPaintText_T);
			super.onDraw(canvas);
		} catch (Exception e) {
		}
	}

	public void setPosition(int position,String text) {
		this.width = position * 1.0f;
		this.text = text;
		invalidate();
	}

}
