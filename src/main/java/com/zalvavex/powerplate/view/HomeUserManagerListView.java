/*
 * ListView that measures tall enough for all of its rows, so it can sit inside a scrolling parent
 * and show everything without scrolling itself.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 成员管理列表：按全部成员行的高度测量，列表下方紧接“添加成员”
 */
public class HomeUserManagerListView extends ListView {

	public HomeUserManagerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST of Integer.MAX_VALUE >> 2 leaves the size clear of the bits that MeasureSpec
		// reserves for the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
