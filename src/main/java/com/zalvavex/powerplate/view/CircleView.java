/*
 * Draws a round gauge: a background ring bitmap, a BMI line, a localized caption, the weight value
 * with a "kg" suffix, and a progress ring shown only inside a pie-shaped slice. setProgress turns
 * a weight into a sweep angle and setBMI replaces the title; both call invalidate so onDraw
 * repaints. onDraw works out the centre, radius and square drawing rectangle once per layout,
 * because onLayout clears mInit, and then clips the progress bitmap to a wedge from the centre
 * along the arc. recycle releases the bitmaps behind both ring drawables.
 */
package com.zalvavex.powerplate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.zalvavex.powerplate.R;

@SuppressLint("NewApi")
public class CircleView extends View {
	private Context mContext;
	/**
	 * Gap in degrees at the bottom of the ring: arcs start at 90 + 52/2 = 116 degrees (clockwise
	 * from 3 o'clock), and 52 plus the 308-degree range makes a full 360.
	 */
	private float mBlankAngle = 52;
	/**
	 * Only stored by setTappable and returned by isCanTap; no drawing here depends on it.
	 */
	private boolean mCanTapInCircle = false;
	private RectF mCircleRect = null;
	// 当前的进度角度
	private float mCurrentAngle = 0;
	// 百分之百进度位置
	private float mHundredPercent = 307.9999f;
	// 初始化控件，保证它只初始化一次，防止多次onDraw后多次初始化
	private boolean mInit = false;
	private Typeface mTypeface;
	// 底部光圈素材
	private Drawable mLightCircleBackground = null;
	// 转动光圈素材
	private Drawable mLightCircleProgress = null;
	// 绘制图形的画笔
	private Paint mIMGPaint = null;
	// 绘制文字的画笔
	private Paint mPaintText_P = null;
	// 圆形环绕封闭
	private Path mPath = null;
	// 当前体重数值
	private float mProgress = 0;
	/**
	 * Drawn below the centre in place of a title; setBMI replaces it.
	 */
	private String mBMI = "BMI:0";
	// 进度数值字体大小
	private int mProgressTextSize = 55;
	// BMI指数字体大小
	private int mProgressTypeSize = 30;

	// 圆半径
	private int mRadius = 0;
	// 进度条的总角度
	private float mRangAngle = 308f;
	// 素材之外的touch的范围
	private int mTouchOuter = 80;
	// 0值坐标
	private int mXCenterPosition = 0, mYCenterPosition = 0;

	/**
	 * onDraw and resycleBtmap cast both ring drawables to BitmapDrawable, so these mipmaps must be
	 * bitmap resources.
	 */
	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software rendering keeps canvas.clipPath with the wedge path working on versions
			// whose hardware pipeline does not support it.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 禁用硬件加速
		}
		mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/th.ttf");
		mLightCircleBackground = getResources().getDrawable(R.mipmap.lights_circle_bg);
		mLightCircleProgress = getResources().getDrawable(R.mipmap.lights_circle);

		// These pixel sizes from dimension resources replace the 55 and 30 defaults.
		mProgressTextSize = getResources().getDimensionPixelSize(R.dimen.circie_progress_size);
		mProgressTypeSize = getResources().getDimensionPixelSize(R.dimen.circie_type_size);

		mIMGPaint = new Paint();
		mIMGPaint.setAntiAlias(true);
		mIMGPaint.setStyle(Paint.Style.FILL);
		mIMGPaint.setDither(true);
		mIMGPaint.setStrokeCap(Paint.Cap.ROUND);

		mCircleRect = new RectF();
		mPath = new Path();

		mPaintText_P = new Paint();
		mPaintText_P.setAntiAlias(true);
		mPaintText_P.setStrokeWidth(0);
		mPaintText_P.setTypeface(mTypeface);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (getResources().getDisplayMetrics().densityDpi * mTouchOuter >= mTouchOuter) {
				mTouchOuter = getResources().getDisplayMetrics().densityDpi * mTouchOuter;
			}

			if (!mInit) {
				// 控件只初始化一次
				mInit = true;
				// 确定圆心坐标
				mXCenterPosition = getMeasuredWidth() / 2;
				// Geometry waits for onDraw because measured sizes are only known after layout.
				mYCenterPosition = getMeasuredHeight() / 2;
				((BitmapDrawable) mLightCircleBackground).getIntrinsicWidth();
				// For a 400x300 view the centre is (200,150), the radius is 150, and the rectangle
				// spans x 50..350 and y 0..300.
				int minOutLength = Math.min(mXCenterPosition, mYCenterPosition);
				// 这里暂时不考虑圆环向内凹陷的空间宽度
				mRadius = minOutLength;

				// 确定矩阵区域，绘制图形使用
				mCircleRect.left = mXCenterPosition - mRadius;
				mCircleRect.top = mYCenterPosition - mRadius;
				mCircleRect.right = mXCenterPosition + mRadius;
				mCircleRect.bottom = mYCenterPosition + mRadius;
			}

			// 抗锯齿canvas
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			String curTitle = mBMI;

			// 灯光的背景素材
			Bitmap circleBg = ((BitmapDrawable) mLightCircleBackground).getBitmap();
			// 灯光进度条素材
			Bitmap circleProgress = ((BitmapDrawable) mLightCircleProgress).getBitmap();

			// 绘制中心标题
			int titleLength = curTitle.length();
			// The title uses the default typeface in btnColor; the caption that follows reuses
			// these paint settings.
			mPaintText_P.setTypeface(null);
			mPaintText_P.setColor(getResources().getColor(R.color.btnColor));
			mPaintText_P.setTextSize(mProgressTypeSize);

			float titleWidth = mPaintText_P.measureText(curTitle, 0, titleLength);
			float titleLeft = mXCenterPosition - titleWidth / 2;
			// The BMI baseline sits half a radius below the centre, e.g. 75 px for radius 150.
			float titleBootom = mYCenterPosition + mRadius / 2f;

			canvas.drawText(curTitle, titleLeft, titleBootom, mPaintText_P);
			
			// 当前体重
			String mCurText = mContext.getResources().getString(R.string.currentWeight);
			float mCurrtitleWidth=mPaintText_P.measureText(mCurText, 0, mCurText.length());
			float mCurtitleLeft=mXCenterPosition - mCurrtitleWidth/2;
			// The caption baseline is a third of a radius above the centre, so from top to bottom
			// the order is caption, weight, BMI.
			float mCurtitleTop=mYCenterPosition-mRadius/3f;
			canvas.drawText(mCurText, mCurtitleLeft, mCurtitleTop, mPaintText_P);

			// 绘制中心的当前体重
			float weight = mProgress;
					
			// String.valueOf prints a float with at least one decimal, e.g. 70 becomes "70.0".
			String progressStr = String.valueOf(weight);
			Rect progressStrRect = new Rect();
			mPaintText_P.setTypeface(mTypeface);
			mPaintText_P.setTextSize(mProgressTextSize);
			mPaintText_P.getTextBounds(progressStr, 0, progressStr.length(), progressStrRect);

			mPaintText_P.setColor(getResources().getColor(R.color.themeColor));
			float progressText_wigth = mPaintText_P.measureText(progressStr, 0, progressStr.length());

			// 底层灯光bitmap
			canvas.drawBitmap(circleBg, null, mCircleRect, mIMGPaint);
			// 绘制中心进度显示
			canvas.drawText(progressStr, mXCenterPosition - progressText_wigth / 2f,
					mYCenterPosition + mRadius / 4, mPaintText_P);
			// 绘制中心进度显示字体
			mPaintText_P.setTextSize(mProgressTextSize / 3);
			mPaintText_P.setColor(getResources().getColor(R.color.themeColor));
			mPaintText_P.getFontMetrics();

			// "kg" starts at the right edge of the weight text, at a third of its size and on the
			// same baseline.
			canvas.drawText("kg", mXCenterPosition + progressText_wigth / 2, mYCenterPosition + mRadius / 4,
					mPaintText_P);

			// 需要绘制的角度
			mPath.reset();
			// 封闭于圆心的图形
			mPath.moveTo(mXCenterPosition, mYCenterPosition);
			// 圆的边界点上
			double disX = mRadius * Math.cos(Math.PI * (90 + mBlankAngle / 2) / 180);
			// Point on the rim where the arc starts; with radius 150, cos 116° ≈ -0.438 and sin
			// 116° ≈ 0.899 place it about 66 px left of and 135 px below the centre.
			double disY = mRadius * Math.sin(Math.PI * (90 + mBlankAngle / 2) / 180);

			// Centre, then rim, then arc, then close forms a pie slice; clipping to it shows only
			// that part of the progress bitmap.
			mPath.lineTo((float) (mXCenterPosition + disX), (float) (mYCenterPosition + disY));
			// 绘制扇形角度
			mPath.arcTo(mCircleRect, 90 + mBlankAngle / 2, mCurrentAngle);
			// 闭合
			mPath.close();

			// 顶部动画进度条
			// 进度的闭环
			canvas.clipPath(mPath);
			// 画图(根据进度闭环切割原图，画一部分图)
			canvas.drawBitmap(circleProgress, null, mCircleRect, mIMGPaint);

			canvas.restore();
			super.onDraw(canvas);
		} catch (Exception e) {
		}
	}

	/**
	 * Detaches the callback and recycles the drawable's bitmap; a non-BitmapDrawable would fail
	 * the cast.
	 */
	private void resycleBtmap(Drawable drawable) {
		if (drawable != null) {
			drawable.setCallback(null);
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}

	public double getProgress() {
		return mProgress;
	}

	public boolean isCanTap() {
		return mCanTapInCircle;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Clearing mInit makes the next onDraw recompute the centre and rectangle for the new
		// size.
		mInit = false;
		mTouchOuter = 80;
		invalidate();
	}

	public void recycle() {
		resycleBtmap(mLightCircleBackground);
		resycleBtmap(mLightCircleProgress);
	}

	/**
	 * Sweep is progress / 180 * 308, so 90 gives 154 degrees; 180 or more is held at 307.9999,
	 * just under the full range.
	 */
	public void setProgress(float progress) {
		mProgress = progress;
		mCurrentAngle = progress / 180 * mRangAngle;
		if (progress >= 180) {
			mCurrentAngle = mHundredPercent;
		}
		invalidate();
	}
	
	public void setBMI(String title) {
		mBMI = title;
		invalidate();
	}

	public void setTappable(boolean canTap) {
		mCanTapInCircle = canTap;
	}

	// kg to pound
	public float getPound(float kg) {
		// Multiplies by ten times the kg-to-pound factor, truncates, then divides by 10, giving
		// one truncated decimal: 70 kg → 1543.2359 → 1543 → 154.3.
		int pound = (int) (22.046227F * kg);
		return pound / 10f;
	}

}
