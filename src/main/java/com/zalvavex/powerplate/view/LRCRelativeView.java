/*
 * Shows one line of text twice, in two overlapping TextViews: themeColor underneath and white on
 * top. The top copy is narrowed to a fraction of the bottom copy's width, so the left part of the
 * text appears highlighted. setViewChange builds the shared text, setPercent sets the fraction,
 * and becoming visible reapplies the stored fraction.
 */
package com.zalvavex.powerplate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.unit.LogUtil;

@SuppressLint("NewApi")
public class LRCRelativeView extends RelativeLayout {
	private String TAG = "LRCRelativeView";
	private Context mContext;
	private float percent;

	public LRCRelativeView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public LRCRelativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public LRCRelativeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	private void init() {
		tvDefault = new TextView(getContext());
		tvDefault.setTextColor(mContext.getResources().getColor(
				R.color.themeColor));
		tvDefault.setTextSize(12);
		// With ellipsizing off, the narrowed white copy is cut at its edge instead of ending in an
		// ellipsis.
		tvDefault.setEllipsize(null);
		tvDefault.setSingleLine();
		tvSelect = new TextView(getContext());
		tvSelect.setTextColor(mContext.getResources().getColor(
				R.color.white));
		tvSelect.setTextSize(12);
		tvSelect.setEllipsize(null);
		tvSelect.setSingleLine();
		addView(tvDefault);
		// Added second, so it draws above tvDefault. Its width starts at 0, so nothing is
		// highlighted at first.
		addView(tvSelect);
		tvSelect.setWidth(0);
	}

	private TextView tvDefault;
	private TextView tvSelect;

	/**
	 * 设置前后的文字及宽度
	 * 
	 * @param head
	 *            前面显示的文字
	 * @param foot
	 *            后面显示的文字
	 * @param width
	 *            总宽度
	 */
	@SuppressLint("NewApi")
	public void setViewChange(String head, String foot, int width) {
		String str = " ";
		Paint paint = tvDefault.getPaint();
		int widthSpaceT = (int) (width - paint.measureText(foot) - paint
				.measureText(str));
		str += head;
		// Spaces are appended after " " plus head until the text reaches width minus foot and one
		// space, with at most 50 spaces added. The foot therefore ends near the given width.
		for (int i = 0; i < 50; i++) {
			LogUtil.i(TAG, i + ":" + paint.measureText(str));
			if (paint.measureText(str) == widthSpaceT
					|| paint.measureText(str) > widthSpaceT) {
				break;
			}
			str += " ";
		}
		str += foot;
		str += " ";
		tvDefault.setText(str);
		tvSelect.setText(str);
		invalidate();
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reapplies the last fraction, because the widths may have changed while the
					// window was hidden.
					setPercent(percent);
				}
			}, 10);
			
		}
	}

	/**
	 * 设置文字变色百分比
	 * 
	 * @param percent
	 *            范围0.0-1.0
	 */
	public void setPercent(final float percent) {
		this.percent = percent;
		// The 10 ms delay lets tvDefault be laid out first, since getWidth is 0 before layout.
		// With a 200 px width and percent 0.25, the highlight becomes 50 px.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setSelectWidth((int) (getSelectWidth() * percent));
			}
		}, 10);
	}

	private int getSelectWidth() {
		return tvDefault.getWidth();
	}

	@SuppressLint("NewApi")
	private void setSelectWidth(int pixels) {
		// A width beyond tvDefault's, such as from a percent above 1, is ignored and the previous
		// width stays.
		if (pixels <= getSelectWidth())
			tvSelect.setWidth(pixels);
	}
}
