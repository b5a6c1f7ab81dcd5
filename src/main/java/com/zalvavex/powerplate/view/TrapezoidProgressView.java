/*
 * Draws a vertical calorie gauge as five stacked trapezoid bands whose right edges follow one
 * 60-degree slant, with each band standing for 400 of a 0 to 2000 range. setProgress stores the
 * value and invalidates the view, and onDraw then rebuilds every Paint, Path and gradient from the
 * size cached by onMeasure and the density and colours read once in initView. Bands below the
 * value are filled whole. The band holding the value is filled from its bottom to a proportional
 * height, with the value printed beside it, and bands above stay in the background colour. Fixed
 * labels show 2000 at the top and 0 at the bottom.
 */
package com.zalvavex.powerplate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalvavex.powerplate.R;

/**
 * Lint's warning about allocating during drawing is silenced; onDraw creates new Paint, Path and
 * LinearGradient objects on every pass.
 */
@SuppressLint("DrawAllocation")
public class TrapezoidProgressView extends View {
	private Resources res;
	/**
	 * Pixels per density-independent pixel; it scales the fixed offsets and the text size in
	 * onDraw.
	 */
	private float density = 0;
	/**
	 * Last size read in onMeasure; onDraw splits height into band heights and gives the top band
	 * three fifths of width.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Fill of the unfilled bands, and also the faded end of the top and bottom gradients.
	 */
	private int backgroundColor;
	/**
	 * Not clamped: any value at or above 2000 fills every band, and any value at or below 0 fills
	 * none and prints no current-value label.
	 */
	private int progress = 0;

	public TrapezoidProgressView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public TrapezoidProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TrapezoidProgressView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Every constructor calls this, so res, density and backgroundColor are set before the first
	 * onDraw.
	 */
	private void initView() {
		res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		density = dm.density;
		backgroundColor = res.getColor(R.color.line);
	}

	/**
	 * @param progress
	 *            heat, 0~2000
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		// Schedules a redraw so onDraw picks up the new value.
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Five bands of item_height plus four gaps of a quarter band fill six band heights; for
		// example, height 360 gives 60 px bands and 15 px gaps.
		int item_height = height / 6;
		int interval = item_height / 4;
		int angle = 60;
		int startX = 0;
		int endX = startX + width * 3 / 5;
		int startY = (int) (5 * density);
		int endY = startY + item_height;
		// The lower right corner sits further left along the slant; with a 60 px band, getEndX
		// moves it about 34 px.
		int endRightX = getEndX(angle, (endY - startY), endX);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		paint.setAntiAlias(true); // 设置画笔为抗锯齿

		// This path stays the full top-band outline, which the progress >= 2000 branch fills
		// again.
		Path path = new Path();

		path.reset();
		path.moveTo(startX, startY);
		path.lineTo(endX, startY);
		path.lineTo(endRightX, endY);
		path.lineTo(startX, endY);
		path.lineTo(startX, startY);
		canvas.drawPath(path, paint);

		Paint textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true); // 设置画笔为抗锯齿
		textPaint.setColor(res.getColor(R.color.light_red));
		textPaint.setTextSize(20 * density);
		textPaint.setTextSkewX(-0.35f); // 设置字体水平倾斜度，普通斜体字是-0.25
		textPaint.setFakeBoldText(true); // true为粗体，false为非粗体
		canvas.drawText(
				2000 + res.getString(R.string.kcal),
				endX - 5 * density,
				item_height * 4 / 5,
				textPaint);

		// Maps calories to pixels so 400 calories span one band height; with item_height 60, each
		// calorie is 0.15 px.
		float shaderScal = item_height / 400f;
		Paint paintProgress = new Paint();
		paintProgress.setStyle(Paint.Style.FILL);
		paintProgress.setAntiAlias(true); // 设置画笔为抗锯齿
		paintProgress.setColor(res.getColor(R.color.blue_light));
		int progress_y;
		int progress_endx;
		// The top band covers 1600 to 2000; at or above 2000 it is filled in the plain colour,
		// because no shader has been set yet.
		if (this.progress >= 2000)
			canvas.drawPath(path, paintProgress);
		else if (this.progress > 1600 && this.progress < 2000) {
			// The fill top is measured from item_height; for example, 1800 with item_height 60
			// gives 60 - 200 * 0.15 = 30.
			progress_y = (int) (item_height - (this.progress - 1600) * shaderScal);
			// Where the slanted edge crosses the fill height, giving the top right corner of the
			// filled part.
			progress_endx = getEndX(angle, progress_y - startY, endX);
			Shader mShader = new LinearGradient(0, 0, 0, item_height * 4 / 5,
					new int[] { backgroundColor, res.getColor(R.color.blue_light) },
					null, Shader.TileMode.MIRROR);
			paintProgress.setShader(mShader);

			path.reset();
			path.moveTo(startX, progress_y);
			path.lineTo(progress_endx, progress_y);
			path.lineTo(endRightX, endY);
			path.lineTo(startX, endY);
			path.lineTo(startX, progress_y);
			canvas.drawPath(path, paintProgress);
			textPaint.setColor(res.getColor(R.color.blue_light));
			canvas.drawText(this.progress
					+ res.getString(R.string.kcal),
					endX - 20 * density,
					item_height * 7 / 5,
					textPaint);
		}

		// Each pass derives the next band down from the one above: i = 0 covers 1200 to 1600, i =
		// 1 covers 800 to 1200, i = 2 covers 400 to 800, and i = 3 covers 0 to 400.
		for (int i = 0; i < 4; i++) {

			// Carrying the slant through the gap keeps all the right edges on one straight line.
			endX = getEndX(angle, interval, endRightX);
			startY += interval + item_height;
			endY = startY + item_height;
			endRightX = getEndX(angle, (endY - startY), endX);

			path.reset();
			path.moveTo(startX, startY);
			path.lineTo(endX, startY);
			path.lineTo(endRightX, endY);
			path.lineTo(startX, endY);
			path.lineTo(startX, startY);
			// The background band is drawn first so any fill is painted over it.
			canvas.drawPath(path, paint);
			if (i == 0) {
				// Above the band's range, the whole band takes a vertical gradient from its top to
				// its bottom.
				if (this.progress > 1600) {
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { res.getColor(R.color.blue_light),
									res.getColor(R.color.light_blue_light) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					canvas.drawPath(path, paintProgress);

				} else if (this.progress > 1200 && this.progress <= 1600) {
					// For example, item_height 60 and progress 1400 put the fill top 200 * 0.15 =
					// 30 px above endY, which is half the band.
					progress_y = (int) (endY - (this.progress - 1200) * shaderScal);
					progress_endx = getEndX(angle, progress_y
							- startY, endX);
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { res.getColor(R.color.blue_light),
									res.getColor(R.color.light_blue_light) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					// The path is narrowed to the filled part only; the full band behind it was
					// already drawn in the background colour.
					path.reset();
					path.moveTo(startX, progress_y);
					path.lineTo(progress_endx, progress_y);
					path.lineTo(endRightX, endY);
					path.lineTo(startX, endY);
					path.lineTo(startX, progress_y);
					canvas.drawPath(path, paintProgress);
					textPaint.setColor(res.getColor(R.color.blue_light));
					canvas.drawText(this.progress
							+ res.getString(R.string.kcal),
							endX - 5 * density,
							(float) (item_height * 2.2),
							textPaint);
				}
			}
			if ((1 == i)) {
				if (this.progress > 1200) {
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { res.getColor(R.color.blue_light),
									res.getColor(R.color.light_blue_light) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					canvas.drawPath(path, paintProgress);
				} else if (this.progress > 800 && this.progress <= 1200) {
					// Same proportional fill as the band above, offset by this band's lower bound
					// of 800.
					progress_y = (int) (endY - (this.progress - 800) * shaderScal);
					progress_endx = getEndX(angle, progress_y - startY, endX);
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { res.getColor(R.color.blue_light),
									res.getColor(R.color.light_blue_light) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					path.reset();
					path.moveTo(startX, progress_y);
					path.lineTo(progress_endx, progress_y);
					path.lineTo(endRightX, endY);
					path.lineTo(startX, endY);
					path.lineTo(startX, progress_y);
					canvas.drawPath(path, paintProgress);
					textPaint.setColor(res.getColor(R.color.light_blue_light));
					canvas.drawText(this.progress
							+ res.getString(R.string.kcal),
							endX - 5 * density,
							(float) (item_height * 3.4),
							textPaint);
				}
			}
			if ((2 == i)) {
				if (this.progress > 800) {
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { res.getColor(R.color.blue_light),
									res.getColor(R.color.light_palegreen) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					canvas.drawPath(path, paintProgress);
				} else if (this.progress > 400 && this.progress <= 800) {
					// Same proportional fill, offset by this band's lower bound of 400.
					progress_y = (int) (endY - (this.progress - 400) * shaderScal);
					progress_endx = getEndX(angle, progress_y - startY, endX);
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { res.getColor(R.color.blue_light),
									res.getColor(R.color.light_palegreen) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					path.reset();
					path.moveTo(startX, progress_y);
					path.lineTo(progress_endx, progress_y);
					path.lineTo(endRightX, endY);
					path.lineTo(startX, endY);
					path.lineTo(startX, progress_y);
					canvas.drawPath(path, paintProgress);
					textPaint.setColor(res.getColor(R.color.light_blue_light));
					canvas.drawText(
							this.progress
									+ res.getString(R.string.kcal),
							endX - 5 * density,
							(float) (item_height * 4.6),
							textPaint);
				}
			}
			if ((3 == i)) {
				// The 0 label is drawn on the last band whatever the progress.
				textPaint.setColor(res.getColor(R.color.palegreen));
				canvas.drawText(
						0 + res.getString(R.string.kcal),
						endX - 5 * density,
						height - item_height / 5,
						textPaint);
				if (this.progress > 400) {
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { backgroundColor,
									res.getColor(R.color.palegreen) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					canvas.drawPath(path, paintProgress);
				} else if (this.progress > 0 && this.progress <= 400) {
					// The lower bound here is 0, so progress 100 with item_height 60 fills the
					// bottom 15 px.
					progress_y = (int) (endY - this.progress * shaderScal);
					progress_endx = getEndX(angle, progress_y - startY, endX);
					Shader mShader = new LinearGradient(0, startY, 0, endY,
							new int[] { backgroundColor,
									res.getColor(R.color.palegreen) }, null,
							Shader.TileMode.MIRROR);
					paintProgress.setShader(mShader);
					path.reset();
					path.moveTo(startX, progress_y);
					path.lineTo(progress_endx, progress_y);
					path.lineTo(endRightX, endY);
					path.lineTo(startX, endY);
					path.lineTo(startX, progress_y);
					canvas.drawPath(path, paintProgress);
					textPaint.setColor(res.getColor(R.color.palegreen));
					// Unlike the upper bands, this label sits to the right of the band edge, one
					// band height above the view's bottom.
					canvas.drawText(
							this.progress
									+ res.getString(R.string.kcal),
							endX + 15 * density,
							height - item_height,
							textPaint);
				}
			}
		}

		super.onDraw(canvas);
	}

	// x shifted left along an edge slanted at the given angle, over a height of y
	private int getEndX(float angle, int y, int x) {
		// The shift is y divided by tan(angle); at 60 degrees and y 60, that is 60 * 0.577, about
		// 34 px.
		return x - (int) (1 / Math.tan(Math.toRadians(angle)) * y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// onDraw derives all geometry from these two fields.
		width = this.getWidth();
		height = this.getHeight();
	}

}
