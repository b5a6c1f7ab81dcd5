/*
 * A CustomViewPager.PageTransformer that shrinks and fades pages by their distance from the
 * current page and blends their text colour. Scaling and fading stay off until setType turns them
 * on. The colour blend always runs and needs every page to contain a TextView with id text.
 */
package com.zalvavex.powerplate.unit;

import android.animation.ArgbEvaluator;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.view.CustomViewPager;

/**
 * 日历年、月滚轮的翻页效果：两侧的页面缩小、变淡，文字颜色从选中色渐变到普通色
 */
public class ScaleAlphaPageTransformer implements CustomViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.6f;
	private static final float MIN_ALPHA = 0.3f;

	private int selectedTextColor, normalTextColor;
	private boolean scale, alpha;
	private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

	public ScaleAlphaPageTransformer(int selectedTextColor, int normalTextColor) {
		this.selectedTextColor = selectedTextColor;
		this.normalTextColor = normalTextColor;
	}

	/** 是否缩放、是否改变透明度 */
	public void setType(boolean scale, boolean alpha) {
		this.scale = scale;
		this.alpha = alpha;
	}

	@Override
	public void transformPage(View page, float position) {
		float offset = Math.min(1f, Math.abs(position));// 0 为当前页，1 及以上为两侧
		if (scale) {
			// For example, position -0.5 gives offset 0.5, so scale is 1 - 0.4 * 0.5 = 0.8 and
			// alpha is 1 - 0.7 * 0.5 = 0.65. Pages one or more away get 0.6 and 0.3.
			float s = 1 - (1 - MIN_SCALE) * offset;
			page.setScaleX(s);
			page.setScaleY(s);
		}
		if (alpha) {
			page.setAlpha(1 - (1 - MIN_ALPHA) * offset);
		}
		TextView text = (TextView) page.findViewById(R.id.text);
		// ArgbEvaluator blends each channel, so offset 0 gives the selected colour and offset 1
		// gives the normal colour.
		text.setTextColor((Integer) argbEvaluator.evaluate(offset, selectedTextColor, normalTextColor));
	}
}
