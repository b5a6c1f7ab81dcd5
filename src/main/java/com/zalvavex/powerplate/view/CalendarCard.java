/*
 * Draws one month as a grid of 7 columns and 6 rows with Sunday first, putting each day number in
 * the centre of its cell. The clicked day gets a filled theme-colour circle, and days in the
 * record list get a small dot. The shown month, the clicked date and the anchor month and page are
 * static, so all cards share them, and building a new card resets them to today with nothing
 * selected. Paging calls rightSlide or leftSlide, which work out the month from the parent pager's
 * current item relative to the anchor and report it through changeDate. A tap reports its day
 * through clickDate.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.CustomDate;
import com.zalvavex.powerplate.bean.YearMounthDay;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 日历的一页：按周日到周六排成 7 列、最多 6 行的月份格子；有运动记录的日子下方画圆点，点击的日子画实心圆。
 * 三个页面循环使用，共用当前显示的月份 mShowDate，左右翻页时由当前页切换月份。
 */
public class CalendarCard extends View {
	private static final int TOTAL_COL = 7;
	private static final int TOTAL_ROW = 6;
	/**
	 * This object is also the one passed to changeDate, so each later slide changes what the
	 * listener holds.
	 */
	private static CustomDate mShowDate;// 当前显示的月份（三个页面共用）
	private static CustomDate mClickDate;// 选中的日期
	/**
	 * The month index inverts as year = index / 12 and month = index % 12 + 1.
	 */
	private static int sFirstMonth;// 打开时的月份（year * 12 + month - 1）
	/**
	 * -1 means the anchor page has not been recorded yet.
	 */
	private static int sFirstPage = -1;// 打开时 ViewPager 的当前页，即显示 sFirstMonth 的那一页
	/**
	 * This is a per-page copy, so each card keeps drawing its own month until it is slid.
	 */
	private int mYear, mMonth;// 本页画的年月，month 从 1 开始
	/**
	 * The list is replaced by reference, never copied.
	 */
	private ArrayList<YearMounthDay> mDoints = new ArrayList<YearMounthDay>();// 有运动记录的日子
	private OnCellClickListener mCellClickListener;
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * These are zero until onSizeChanged runs.
	 */
	private float mCellWidth, mCellHeight;
	private float mDownX, mDownY;
	private int mTouchSlop;

	public interface OnCellClickListener {
		void clickDate(CustomDate date);// 点击某一天

		void changeDate(CustomDate date);// 翻页后显示的月份
	}

	public CalendarCard(Context context, OnCellClickListener listener) {
		super(context);
		mCellClickListener = listener;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		Calendar calendar = Calendar.getInstance();
		// Calendar months start at 0, so 1 is added to keep months starting at 1.
		mShowDate = new CustomDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		mClickDate = null;
		sFirstMonth = mShowDate.year * 12 + mShowDate.month - 1;
		// Clearing the anchor lets the first card to attach record it again.
		sFirstPage = -1;
		mYear = mShowDate.year;
		mMonth = mShowDate.month;
	}

	/** 向右翻页：显示下一个月 */
	public void rightSlide(ArrayList<YearMounthDay> doints) {
		slide(1, doints);
	}

	/** 向左翻页：显示上一个月 */
	public void leftSlide(ArrayList<YearMounthDay> doints) {
		slide(-1, doints);
	}

	// 年、月滚轮一次会跳过好几页（选年份跳 12 页），所以按 ViewPager 的当前页算出月份，而不是只挪一个月
	private void slide(int step, ArrayList<YearMounthDay> doints) {
		// This fallback moves one month when there is no anchor or the parent is not a ViewPager.
		int month = mShowDate.year * 12 + mShowDate.month - 1 + step;
		if (sFirstPage >= 0 && getParent() instanceof ViewPager) {
			// For example, with the anchor at page 500 and the current item 512, the month index
			// is twelve above the anchor, which is one year on.
			month = sFirstMonth + ((ViewPager) getParent()).getCurrentItem() - sFirstPage;
		}
		// For example, index 23 gives year 1, month 12, and index 24 gives year 2, month 1.
		mShowDate.year = month / 12;
		mShowDate.month = month % 12 + 1;
		update(doints);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (sFirstPage < 0 && getParent() instanceof ViewPager) {
			// This is recorded once, while the pager still shows its starting page. Later month
			// math depends on that page.
			sFirstPage = ((ViewPager) getParent()).getCurrentItem();
		}
	}

	/** 刷新有运动记录的日子 */
	public void updateDoint(ArrayList<YearMounthDay> doints) {
		// Only the dots change here. The month and listener are left alone.
		mDoints = doints;
		invalidate();
	}

	private void update(ArrayList<YearMounthDay> doints) {
		mYear = mShowDate.year;
		mMonth = mShowDate.month;
		mDoints = doints;
		invalidate();
		// Runs after the page has taken the new month, so the listener sees the updated shared
		// date.
		mCellClickListener.changeDate(mShowDate);
	}

	/** 本月 1 号在第几列（周日为第 0 列） */
	private int firstColumn() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mYear, mMonth - 1, 1);
		// For example, a month starting on a Wednesday has DAY_OF_WEEK 4, so day 1 sits in column
		// 3.
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	private int daysOfMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mYear, mMonth - 1, 1);
		// getActualMaximum accounts for leap years, giving February 28 or 29.
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private boolean hasRecord(int day) {
		// This is a linear scan, so onDraw does days × records comparisons.
		for (YearMounthDay ymd : mDoints) {
			if (ymd.getYear() == mYear && ymd.getMounth() == mMonth && ymd.getDay() == day) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCellWidth = w / (float) TOTAL_COL;
		mCellHeight = h / (float) TOTAL_ROW;
		// The text size is one third of the smaller cell side.
		mTextPaint.setTextSize(Math.min(mCellWidth, mCellHeight) / 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int firstCol = firstColumn();
		int days = daysOfMonth();
		// For example, a 100×80 cell gives a radius of 32.
		float radius = Math.min(mCellWidth, mCellHeight) / 2.5f;
		for (int day = 1; day <= days; day++) {
			// For example, with firstCol 3, day 5 lands in cell 7, which is column 0 of row 1. The
			// worst case, firstCol 6 plus 31 days, reaches cell 36, which is row 5, so 6 rows are
			// enough.
			int cell = firstCol + day - 1;
			float cx = (cell % TOTAL_COL + 0.5f) * mCellWidth;
			float cy = (cell / TOTAL_COL + 0.5f) * mCellHeight;
			boolean clicked = mClickDate != null && mClickDate.year == mYear && mClickDate.month == mMonth && mClickDate.day == day;
			if (clicked) {
				mCirclePaint.setColor(getResources().getColor(R.color.themeColor));
				canvas.drawCircle(cx, cy, radius, mCirclePaint);
			}
			mTextPaint.setColor(getResources().getColor(clicked ? R.color.white : R.color.sport_diary_text));
			// ascent is negative and descent positive, so subtracting half their sum centres the
			// glyphs vertically on cy.
			canvas.drawText(String.valueOf(day), cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
			if (hasRecord(day)) {
				// On the clicked day the dot turns white so it stays visible on the theme circle.
				mCirclePaint.setColor(getResources().getColor(clicked ? R.color.white : R.color.themeColor));
				canvas.drawCircle(cx, cy + radius * 0.6f, radius / 8, mCirclePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// 没有滑动才算点击
			if (Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop) {
				// The cell is taken from the down position, not the up position.
				clickCell((int) (mDownX / mCellWidth), (int) (mDownY / mCellHeight));
			}
			break;
		default:
			break;
		}
		// Returning true for every event is what lets ACTION_UP arrive after ACTION_DOWN.
		return true;
	}

	private void clickCell(int col, int row) {
		// For example, with firstCol 3, row 0 col 2 gives day 0, a blank cell, and row 1 col 0
		// gives 7 - 3 + 1 = 5.
		int day = row * TOTAL_COL + col - firstColumn() + 1;
		if (day < 1 || day > daysOfMonth()) return;// 空白格子
		// The shared selection is replaced, so the circle only appears on a page showing that
		// month.
		mClickDate = new CustomDate(mYear, mMonth, day);
		invalidate();
		mCellClickListener.clickDate(mClickDate);
	}
}
