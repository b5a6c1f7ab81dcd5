/*
 * Cycles a fixed array of views across a page count of Integer.MAX_VALUE. getAllItems returns that
 * same array, so a change to one of its views shows on every position that maps to it.
 */
package com.zalvavex.powerplate.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * “无限”翻页的 PagerAdapter：固定的几个 View 按 position % 个数 循环使用
 */
public class CalendarViewAdapter<V extends View> extends PagerAdapter {
	private V[] views;

	public CalendarViewAdapter(V[] views) {
		this.views = views;
	}

	public V[] getAllItems() {
		return views;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With three views, positions 0, 3 and 6 all get views[0]; an empty array throws
		// ArithmeticException here.
		V view = views[position % views.length];
		// 同一个 View 可能还挂在别的位置上，先取下来
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// View 循环使用，在 instantiateItem 中移除
	}
}
