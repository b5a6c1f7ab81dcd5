/*
 * ViewPager that calls onPageScrolled(current, 0, 0) once after its first layout with a non-empty
 * adapter. It calls it again after each non-animated setCurrentItem that changes the page.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 标尺用的 ViewPager（资料向导的体重、腰围标尺）。support-v4 r7 的 ViewPager 在首次布局和
 * 不带动画的 setCurrentItem 跳页时不回调 onPageScrolled，后来的版本会回调（标尺靠它写出选中的值），
 * 这里按后来版本的做法补上这次回调。
 */
public class RulerViewPager extends ViewPager {
	/**
	 * This is set once. Until then, setCurrentItem reports nothing, because the first layout will
	 * report the page.
	 */
	private boolean laidOut;

	public RulerViewPager(Context context) {
		super(context);
	}

	public RulerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!laidOut && getAdapter() != null && getAdapter().getCount() > 0) {
			laidOut = true;
			onPageScrolled(getCurrentItem(), 0, 0);
		}
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		int before = getCurrentItem();
		super.setCurrentItem(item, smoothScroll);
		// Smooth scrolls report through normal scrolling, and a jump to the same page has nothing
		// to report.
		if (laidOut && !smoothScroll && getCurrentItem() != before) {
			onPageScrolled(getCurrentItem(), 0, 0);
		}
	}
}
