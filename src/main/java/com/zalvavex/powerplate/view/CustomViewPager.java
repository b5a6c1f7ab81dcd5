/*
 * A ViewPager whose touch paging can be turned off from the layout, and which applies its own
 * PageTransformer. After every scroll step and layout, it passes each non-decor child that child's
 * offset from the scroll position, measured in page widths. While a transformer is set, children
 * are drawn in order of their left edge, or in reverse. During measure it adds children without
 * the extra work that a normal addView does.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavex.powerplate.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * ViewPager：布局里 app:scrollable="false" 时关闭手势滑动（主页、发现页的标签切换只用 setCurrentItem），
 * 并补上 support-v4 r7 没有的 setPageTransformer（日历的年、月滚轮）
 */
public class CustomViewPager extends ViewPager {
	private boolean mScrollable;
	private PageTransformer mPageTransformer;
	private boolean mReverseDrawingOrder;
	private boolean mInMeasure;

	public interface PageTransformer {
		/** position：页面相对当前页的位置，0 为当前页，-1 左边一页，1 右边一页 */
		void transformPage(View page, float position);
	}

	public CustomViewPager(Context context) {
		this(context, null);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);
		// Paging stays enabled when the attribute is absent.
		mScrollable = ta.getBoolean(R.styleable.CustomViewPager_scrollable, true);
		ta.recycle();
	}

	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
		mPageTransformer = transformer;
		mReverseDrawingOrder = reverseDrawingOrder;
		// Custom drawing order is switched on only while a transformer exists, so
		// getChildDrawingOrder is consulted only then.
		setChildrenDrawingOrderEnabled(transformer != null);
		// Transforming right away makes the pages look right before the first scroll.
		transformPages();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With scrolling off, swipes pass through to the pages, but setCurrentItem still changes
		// the page.
		return mScrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mScrollable && super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mInMeasure = true;
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} finally {
			// The flag is reset in finally, so an exception during measuring cannot leave later
			// adds stuck on the in-layout path.
			mInMeasure = false;
		}
	}

	// r7 measures a page as soon as onMeasure's populate() adds it; a page holding its own fragment pager
	// (the Discovery tab) then re-enters the FragmentManager's pending transactions. As in later ViewPager
	// versions, leave it to onMeasure, which measures every page right after populate().
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (!mInMeasure) {
			super.addView(child, index, params);
			return;
		}
		// addViewInLayout skips requestLayout. The params are normalised the same way addView
		// would do it.
		addViewInLayout(child, index, checkLayoutParams(params) ? params : generateLayoutParams(params));
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		transformPages();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		transformPages();
	}

	private void transformPages() {
		int clientWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		// clientWidth is zero or less before measuring, so the method returns early and never
		// divides by zero.
		if (mPageTransformer == null || clientWidth <= 0) return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (((LayoutParams) child.getLayoutParams()).isDecor) continue;
			// For example, with clientWidth 1000, child left 2000 and scrollX 1500, the position
			// is 0.5.
			mPageTransformer.transformPage(child, (float) (child.getLeft() - getScrollX()) / clientWidth);
		}
	}

	// 按页面位置排序绘制，reverseDrawingOrder 时左边的页面画在最上层
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The sorted list is rebuilt for every drawing slot i.
		ArrayList<View> children = new ArrayList<View>();
		for (int c = 0; c < childCount; c++) {
			children.add(getChildAt(c));
		}
		Collections.sort(children, new Comparator<View>() {
			@Override
			public int compare(View a, View b) {
				// In ascending order the leftmost page is drawn first, so it ends up at the
				// bottom.
				return mReverseDrawingOrder ? b.getLeft() - a.getLeft() : a.getLeft() - b.getLeft();
			}
		});
		// This maps drawing slot i back to that child's real index.
		return indexOfChild(children.get(i));
	}
}
