/*
 * A clock-like view draws a scaled icon bitmap, a minute hand and a centre dot from the public
 * hour, minute and second fields. The clocktype attribute picks the icon: 0 gives the time icon, 1
 * gives the speed icon with a preset 10:41:41, and other values leave the bitmap null until onDraw
 * loads the speed icon. Values come from setValues or from a background thread: starthead counts
 * up once per refresh_time ms, and startback counts down to 00:00:00. Both threads repaint through
 * postInvalidate and stop when interrupted, which onDetachedFromWindow does.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalvavex.powerplate.R;

import java.util.Calendar;
import java.util.Date;

public class CustomView extends View {
	private String TAG="CustomView";
	/**
	 * Milliseconds each counting thread sleeps between ticks.
	 */
	private float refresh_time = 1000;
	private float circle_width = 4;
	private float radius_center = 0.5f;
	private float width_hour = 3;
	private float width_minutes = 2.5f;
	private float width_second = 2.5f;
	/**
	 * Hand length as a fraction of the usable radius, i.e. half the short side minus circle_width.
	 */
	private float density_second = 0.85f;
	private float density_minute = 0.85f;
	private float density_hour = 0.1f;

	/**
	 * 25 px is the wrap_content size in onMeasure until onDraw overwrites these with the short and
	 * long sides.
	 */
	private float mWidth = 25;
	private float mHeight = 25;
	private Thread refreshThread;
	private Thread refreshThreadBack;
	private Bitmap bitMap = null;
	/**
	 * Written by the counting threads and read by onDraw on the UI thread.
	 */
	public double hour;
	public double minute;
	public double second;

	public CustomView(Context context) {
		this(context, null);
	}

	public CustomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.customer);
		// -1 when the attribute is absent, which selects neither icon.
		int clocktype = ta.getInt(R.styleable.customer_clocktype, -1);
		if(clocktype==0){
			bitMap = 
					((BitmapDrawable) getResources().getDrawable(R.mipmap.time_icon)).getBitmap();
		}else if(clocktype==1){
			hour=10;
			minute=41;
			second=41;
			bitMap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.speed_icon)).getBitmap();
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Only dimensions measured AT_MOST are replaced; EXACTLY and UNSPECIFIED keep the size
		// super.onMeasure set.
		if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension((int) mWidth, (int) mHeight);
		} else if (widthMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension((int) mWidth, heightSize);
		} else if (heightMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(widthSize, (int) mHeight);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		try{
		// For a 200x300 view, mWidth is 200 and mHeight is 300, so hands pivot at (99,150).
		mWidth = Math.min(getWidth(), getHeight());
		mHeight = Math.max(getWidth(), getHeight());

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));

		Paint paintCircle = new Paint(); // 画圆
		paintCircle.setStyle(Paint.Style.STROKE);
		paintCircle.setAntiAlias(true);
		paintCircle.setStrokeWidth(circle_width); // 宽线
		Matrix matrix = new Matrix();
		// The bitmap is drawn at 60% size from the top-left corner, with no translation to the
		// hand pivot.
		matrix.setScale(0.6f, 0.6f);
		if (bitMap==null) {
			bitMap = 
					((BitmapDrawable) getResources().getDrawable(R.mipmap.speed_icon)).getBitmap();
		}
		canvas.drawBitmap(bitMap, matrix, paintCircle);

		Paint paintSecond = new Paint();
		paintSecond.setAntiAlias(true);
		paintSecond.setStrokeWidth(width_second);
		paintSecond.setColor(0xFFFFFFFF);

		Paint paintMinute = new Paint();
		paintMinute.setAntiAlias(true);
		paintMinute.setColor(0xFFFFFFFF);
		paintMinute.setStrokeWidth(width_minutes);
		drawMinute(canvas, paintMinute);

		Paint paintHour = new Paint();
		paintHour.setAntiAlias(true);
		paintHour.setColor(0xFFFFFFFF);
		paintHour.setStrokeWidth(width_hour);

		Paint paintPointer = new Paint();
		paintPointer.setAntiAlias(true);
		paintPointer.setColor(0xFFFFFFFF);
		paintPointer.setStyle(Paint.Style.FILL);
		canvas.drawCircle(mWidth / 2 - 1, mHeight / 2, radius_center, paintPointer);
		}catch(Exception e){}
	}

	private void drawSecond(Canvas canvas, Paint paint) {
		float degree;
		if (refresh_time > 1000) {
			// Six degrees per second, e.g. 15 s is 90 degrees, pointing right after the clockwise
			// rotation.
			degree = (float) (second * 360 / 60);
		} else {
			degree = (float) (second * 360 / 60);
		}

		canvas.rotate(degree, mWidth / 2 - 1, mHeight / 2);

		canvas.drawLine(mWidth / 2 - 1, mHeight / 2, mWidth / 2 - 1,
				mHeight / 2 - (mWidth / 2 - circle_width) * density_second, paint);

		// Rotating back restores the canvas orientation for whatever is drawn next.
		canvas.rotate(-degree, mWidth / 2 - 1, mHeight / 2);
	}

	private void drawMinute(Canvas canvas, Paint paint) {
		// Six degrees per minute, e.g. 41 minutes is 246 degrees.
		float degree = (float) (minute * 360 / 60);
		canvas.rotate(degree, mWidth / 2 - 1, mHeight / 2);

		canvas.drawLine(mWidth / 2 - 1, mHeight / 2, mWidth / 2 - 1,
				mHeight / 2 - (mWidth / 2 - circle_width) * density_minute, paint);

		canvas.rotate(-degree, mWidth / 2 - 1, mHeight / 2);
	}

	private void drawHour(Canvas canvas, Paint paint) {
		float degree1 = ((float) hour) * 360 / 12;
		float degree2 = (((float) minute) / 60) * 360 / 12;
		// Hours add half a degree per minute, e.g. 10:41 is 300 + 20.5 = 320.5 degrees.
		float degree = degree1 + degree2;
		canvas.rotate(degree, mWidth / 2 - 1, mHeight / 2);

		canvas.drawLine(mWidth / 2 - 1, mHeight / 2, mWidth / 2 - 1,
				mHeight / 2 - (mWidth / 2 - circle_width) * density_hour, paint);

		canvas.rotate(-degree, mWidth / 2 - 1, mHeight / 2);
	}
	public void setValues(int h,int m,int s){
		hour=h;
		minute=m;
		second=s;
		invalidate();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		if (refreshThreadBack != null) {
			refreshThreadBack.interrupt();
		}
	}

	public void starthead() {
		refreshThread = new Thread();
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// Seconds wrap only after 60 has been shown, so displayed seconds run 1..60;
					// hours wrap from 12 to 0.
					if (second == 60) {
						minute += 1;
						if (minute == 60) {
							hour += 1;
							if (hour == 12)
								hour = 0;
							minute = 0;
						}
						second = 0;
					}
					second += 1;
					try {
						Thread.sleep((long) refresh_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// interrupted when the view is detached
						return;
					}
					postInvalidate();
				}
			}
		});
		refreshThread.start();
	}

	public void startback(int h,int min,int sec) {
		hour = h;
		minute = min;
		second = sec;
		refreshThreadBack = new Thread();
		refreshThreadBack = new Thread(new Runnable() {
			@Override
			public void run() {
				// Starting at 0:0:0 exits at once without a repaint. At 1:00:00 the first tick
				// borrows through minutes to 0:59:59.
				while (hour != 0 || minute != 0 || second != 0) {
					if (second == 0) {
						minute -= 1;
						if (minute < 0) {
							hour -= 1;
							minute = 59;
						}
						// Setting 60 and decrementing below yields 59 for the borrowed minute.
						second = 60;
					}
					second -= 1;
					try {
						Thread.sleep((long) refresh_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// interrupted when the view is detached
						return;
					}
					postInvalidate();
				}
			}
		});
		refreshThreadBack.start();
	}
}
