/*
 * Draws a horizontal rounded bar whose filled part shows progress against max, with a label at the
 * right end and the numeric value plus tip text at the left. Colors, max, the starting value and
 * the label come from the MyProgressBar XML attributes, read once in init, with resource colors as
 * defaults. onMeasure records the size that onDraw scales everything by. setProgress and setMax
 * store the value and call invalidate so the bar redraws.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zalvavex.powerplate.R;

public class MyProgressBar extends View {
	// 当前进度
	private float progress = 0;
	// 最大进度
	private int max = 100;
	// 自定义View宽度
	private int mViewWidth;
	// 自定义View高度
	private int mViewHeight;
	// 背景色属性
	private int backgroundColor;
	// 进度条属性
	private int progressColor;
	// 进度条显示文字属性
	private int progressFontColor;
	// 进度条显示标签属性
	private String label_str;
	// 默认背景色
	private int defBackgroundColor;
	// 默认进度条颜色
	private int defProgressColor;
	// 进度条显示文字颜色
	private int defProgressFontColor;
	// 进度条显示标签颜色
	private int defLabelColor;
	// Log Tag
	private final String TAG = MyProgressBar.class.getSimpleName();
	// context
	private Context mContext;
	// 自定义属性集
	private AttributeSet attrs;
	// 显示提示语
	private String tipText = "";
	// 屏幕密度
	private float density;
	// Resources
	private Resources res;

	public String getTipText() {
		return tipText;
	}

	public void setTipText(String tipText) {
		this.tipText = tipText;
	}


	/**
	 * Needs mContext and attrs set first, which the two- and three-argument constructors do before
	 * calling it.
	 */
	private void init() {
		this.res = getResources();
		// density turns the dp sizes in onDraw into pixels; at density 3 the 8 dp corner radius
		// becomes 24 px.
		this.density = res.getDisplayMetrics().density;
		this.defProgressColor = res.getColor(R.color.circle_bg_color);
		this.defBackgroundColor = res.getColor(R.color.translucent);
		this.defProgressFontColor = res.getColor(R.color.theme_bg_color);
		this.defLabelColor = res.getColor(R.color.themeColor);
        // 初始化自定义属性
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.MyProgressBar);
        // 最大值
        max = ta.getInteger(R.styleable.MyProgressBar_progressMax, 100);
        // 默认值
        progress = ta.getInteger(R.styleable.MyProgressBar_progressValue, 0);
        // 背景色属性
        backgroundColor = ta.getColor(R.styleable.MyProgressBar_progressBackgroundColor, defBackgroundColor);
        // 进度条属性
        progressColor = ta.getColor(R.styleable.MyProgressBar_progressColor, defProgressColor);
        // 进度条显示文字属性
        progressFontColor = ta.getColor(R.styleable.MyProgressBar_progressFontColor, defProgressFontColor);
        // 进度条显示标签属性
        label_str = ta.getString(R.styleable.MyProgressBar_label);
        // A missing label becomes an empty string so onDraw can call equals and drawText on it.
        if(TextUtils.isEmpty(label_str)) {
        	label_str = "";
        }
        // Gives the TypedArray back to the framework; all attributes must be read before this
        // line.
        ta.recycle();
	}

	public MyProgressBar(Context context) {
		super(context);
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.attrs = attrs;
		init();
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.attrs = attrs;
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// dp sizes scaled by density: 8 dp corner radius, a 5 dp inset used as minimum fill width
		// and as the number's x position, and the label's right edge 10 dp from the right.
		float cornor_value = density * 8;	// 圆角尺寸
		float view_static_value = density * 5;	// view的静态值
		float progress_line = view_static_value;	// 进度条线尺寸
		float text_offsetx = mViewWidth - density * 10;	// 文字偏移尺寸
		// Font size is two fifths of the height with integer division, and the baseline centres
		// that band; height 50 gives font 20 and baseline 50 - (50 - 20) / 2 = 35.
		float text_offsety = mViewHeight - (mViewHeight - mViewHeight / 5 * 2)/2f;	// 文字偏移尺寸
		
		// 进度条宽度
		float progress_width = 0;
		// 初始化画笔
		Paint mPaint = new Paint();
		// 初始化一个矩形区域
		RectF rectf;

		mPaint.setAntiAlias(true);
		// draw background
		mPaint.setColor(backgroundColor);		// 设置背景的颜色
		mPaint.setStyle(Paint.Style.FILL);	// 设置实心
		// 设置矩形区域，准备画一个长方形
		rectf = new RectF(0, 0, mViewWidth, mViewHeight);
		// 画出圆角长方形，背景
		canvas.drawRoundRect(rectf, cornor_value, cornor_value, mPaint);
		
		// draw the progress
		mPaint.setAntiAlias(true); //消除锯齿
		mPaint.setColor(progressColor); // 设置进度条的颜色
		mPaint.setStyle(Paint.Style.FILL); // 设置实心
		// 设置矩形区域，准备画一个长方形
		progress_width = mViewWidth * progress / max;
		// The fill width above is width * progress / max, e.g. 300 * 45 / 100 = 135 px; progress
		// above max is clamped to the full width.
		if (progress > max) {
			progress_width = mViewWidth;
		}
		// 进度条边长小于进度尺寸，画直线，反之画圆角长方形
		if (view_static_value > progress_width) {
			// A fill narrower than the 5 dp inset is drawn as a hairline at x = 0, and
			// progress_width becomes the inset so the colour checks below use that value.
			progress_width = view_static_value;
			canvas.drawLine(0, progress_line, 0, mViewHeight - progress_line,
					mPaint);
		} else {
			rectf = new RectF(0, 0, progress_width, mViewHeight);
			// 画出圆角长方形，进度
			canvas.drawRoundRect(rectf, cornor_value, cornor_value, mPaint);
		}

		// 在View右侧画出标签
		float font_size = mViewHeight / 5 * 2;
		mPaint.setTextSize(font_size); // 设置字体大小
		mPaint.setStrokeWidth(3);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// The label takes progressFontColor only once the fill passes three fifths of the width
		// (integer math: 180 px for a 300 px view), where the fill reaches under the right-aligned
		// label.
		if (progress_width > mViewWidth / 5 * 3) {
			mPaint.setColor(progressFontColor); // 设置字体颜色

		} else {
			mPaint.setColor(defLabelColor); // 设置字体颜色
		}
		
		canvas.drawText(label_str, text_offsetx,
				text_offsety, mPaint);
		
		// 在View左侧画出进度的数字
		mPaint.setTextSize(4f/5 * font_size); // 设置字体大小
		mPaint.setStrokeWidth(3);
		mPaint.setTextAlign(Paint.Align.LEFT);
		// After the clamp to the inset this test is false, so a near-empty bar draws its number in
		// defLabelColor on the background.
		if (progress_width > view_static_value) {
			mPaint.setColor(progressFontColor); // 设置字体颜色

		} else {
			mPaint.setColor(defLabelColor); // 设置字体颜色
		}

		// The unit depends on which string resource the label equals: percent for body_fat_ratio,
		// kcal for bmr, none for whr or anything else. String.valueOf(float) prints 45 as 45.0.
		if(label_str.equals(res.getString(R.string.body_fat_ratio))) {
			canvas.drawText(String.valueOf(progress) + "%(" + tipText + ")", view_static_value,
					text_offsety, mPaint);
		}else if(label_str.equals(res.getString(R.string.whr))) {
			canvas.drawText(String.valueOf(progress) + "(" + tipText + ")", view_static_value,
					text_offsety, mPaint);
		}else if(label_str.equals(res.getString(R.string.bmr))) {
			canvas.drawText(String.valueOf(progress) + "kcal" + "(" + tipText + ")", view_static_value,
					text_offsety, mPaint);
		}else {
			canvas.drawText(String.valueOf(progress) + "(" + tipText + ")", view_static_value,
					text_offsety, mPaint);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Do not call setMeasuredDimension method which implemented in super class.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Reads the size from getWidth and getHeight, i.e. the most recent layout, and onDraw
		// takes all geometry from these fields.
		mViewWidth = getWidth();
		mViewHeight = getHeight();
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
		// No range check here; onDraw clamps values above max when drawing.
		invalidate();
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}
}
