/*
 * ViewPager whose swipe handling can be switched off with setCanScroll(false); the page can then
 * change only through setCurrentItem.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关闭手势滑动的 ViewPager，关闭后只能用 setCurrentItem 切换页面
 */
public class TouchViewPager extends ViewPager {
	private boolean canScroll = true;

	public TouchViewPager(Context context) {
		super(context);
	}

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When swiping is off, touches are neither intercepted nor consumed here, so they reach
		// the page's children or go unhandled.
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}
}
