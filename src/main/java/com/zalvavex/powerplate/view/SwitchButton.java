/*
 * Toggle button drawn entirely in onDraw: a rounded bar in themeColor when checked or in the line
 * colour when not, with a white knob inset 2 dp at the right or left end. CompoundButton's click
 * handling toggles the checked state, and setChecked redraws the button.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zalvavex.powerplate.R;

/**
 * 开关按钮：圆角底条加白色圆形滑块，打开时底条为主题色、滑块在右侧，点击切换
 */
public class SwitchButton extends CompoundButton {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();
	private float mDensity;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The button asks for 50×30 dp, and resolveSize lets the parent's spec override that.
		setMeasuredDimension(resolveSize((int) (50 * mDensity), widthMeasureSpec),
				resolveSize((int) (30 * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius and the knob both use half the height, so the ends of the bar are
		// semicircles and the knob sits at the centre of one of them.
		float w = getWidth(), h = getHeight(), r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(getResources().getColor(isChecked() ? R.color.themeColor : R.color.line));
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// Because the knob's radius is 2 dp smaller, a band of the bar's colour shows around it.
		canvas.drawCircle(isChecked() ? w - r : r, r, r - 2 * mDensity, mPaint);
	}
}
