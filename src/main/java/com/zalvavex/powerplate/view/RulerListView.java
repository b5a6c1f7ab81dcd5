/*
 * Vertical ruler built on a ListView, where each row is a tick with a numeric label and the middle
 * visible row is the selection. It is its own scroll listener: onScroll re-highlights the middle
 * row whenever the first visible row changes, and a touch drag notifies RulerSelectStart. When
 * scrolling stops, the middle position is scrolled to, highlighted and passed to RulerSelect.
 * last_select_layout holds the highlighted row so setRestore can put it back to the normal tick
 * style first.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class RulerListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Row now drawn highlighted; rows are RelativeLayouts holding the tick and label ids used
	 * below.
	 */
	private RelativeLayout last_select_layout;
	private RulerSelectStart rulerstart;	//禁用主界面的滑动事件
	/**
	 * Holds the first visible position seen by onScroll; starting at -1 makes the first callback
	 * with items always restyle.
	 */
	private int last_select_position = -1;	//判断当前滑动到哪一行
	private RulerSelect rulerselect;	//将选中的值传到Ruler
	private Resources res;

	public RulerListView(Context context) {
		super(context);
		res = getResources();
		// Registering through super makes this the list's only scroll listener; an outside
		// setOnScrollListener call replaces it.
		super.setOnScrollListener(this);
	}

	public RulerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		res = getResources();
		super.setOnScrollListener(this);
	}

	public RulerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		res = getResources();
		super.setOnScrollListener(this);
	}

	public interface RulerSelect {
		public void rulerSelectPosition(int height);
	}

	public interface RulerSelectStart {
		public void rulerSelectStart(Boolean flag);
	}

	public void setRulerselect(RulerSelect rulerselect) {
		this.rulerselect = rulerselect;
	}

	public void setRulerstart(RulerSelectStart rulerstart) {
		this.rulerstart = rulerstart;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// The middle child is first visible + (childCount - 1) / 2; first visible 10 with 7
		// children gives 13, which is scrolled to, highlighted and reported. Both listeners are
		// called without null checks, so they must be set before the user scrolls.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 停止滚动
			int select_position = getFirstVisiblePosition() + (getChildCount() - 1) / 2;
			smoothScrollToPosition(select_position);
			changeStyle();
			rulerselect.rulerSelectPosition(select_position);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// 开始滚动
			rulerstart.rulerSelectStart(true);
			// Resets the top line of the row highlighted before as soon as a drag begins.
			if (last_select_layout != null) {
				View left_top_line = last_select_layout.findViewById(R.id.left_top_line);
				left_top_line.setBackgroundColor(getResources().getColor(R.color.ruler_normal_color));
			}
			break;
		default:
			break;
		}
	}

	private void changeStyle() {
		if (last_select_layout != null) {
			setRestore();
		}
		// getChildAt counts on-screen children, not adapter positions, so (childCount - 1) / 2 is
		// the middle of what is visible.
		RelativeLayout item_layout = (RelativeLayout) getChildAt((getChildCount() - 1) / 2);
		last_select_layout = item_layout;
		item_layout.findViewById(R.id.left_top_line);
		View middle_line_long = item_layout.findViewById(R.id.middle_line_long);
		View middle_line_short = item_layout.findViewById(R.id.middle_line_short);
		TextView height_lab = (TextView) item_layout.findViewById(R.id.height_lab);
		middle_line_long.setVisibility(View.VISIBLE);
		middle_line_long.setBackgroundColor(getResources().getColor(R.color.ruler_checked_color));
		middle_line_short.setVisibility(View.GONE);
		height_lab.setVisibility(View.VISIBLE);
		height_lab.setTextColor(getResources().getColor(R.color.ruler_checked_color));
		height_lab.getPaint().setFakeBoldText(true);
	}
	

	/**
	 * Same highlight as changeStyle, plus resetting the new row's top line; onScroll uses it while
	 * the list moves.
	 */
	private void changingStyle() {
		if (last_select_layout != null) {
			setRestore();
		}
		RelativeLayout item_layout = (RelativeLayout) getChildAt((getChildCount() - 1) / 2);
		last_select_layout = item_layout;
		View top_line = item_layout.findViewById(R.id.left_top_line);
		View middle_line_long = item_layout.findViewById(R.id.middle_line_long);
		View middle_line_short = item_layout.findViewById(R.id.middle_line_short);
		TextView height_lab = (TextView) item_layout.findViewById(R.id.height_lab);
		top_line.setBackgroundColor(getResources().getColor(R.color.ruler_normal_color));
		middle_line_long.setVisibility(View.VISIBLE);
		middle_line_long.setBackgroundColor(getResources().getColor(R.color.ruler_checked_color));
		middle_line_short.setVisibility(View.GONE);
		height_lab.setVisibility(View.VISIBLE);
		height_lab.setTextColor(getResources().getColor(R.color.ruler_checked_color));
		height_lab.getPaint().setFakeBoldText(true);
	}

	private void setRestore() {
		View top_line = last_select_layout.findViewById(R.id.left_top_line);
		View middle_line_long = last_select_layout.findViewById(R.id.middle_line_long);
		View middle_line_short = last_select_layout.findViewById(R.id.middle_line_short);
		TextView height_lab = (TextView) last_select_layout.findViewById(R.id.height_lab);
		top_line.setBackgroundColor(getResources().getColor(R.color.ruler_normal_color));
		height_lab.setTextColor(getResources().getColor(R.color.ruler_normal_color));
		TextPaint tp = height_lab.getPaint();
		tp.setFakeBoldText(false);
		middle_line_long.setBackgroundColor(getResources().getColor(R.color.ruler_normal_color));
		String str = height_lab.getText().toString();
		// The label text must parse as an integer; multiples of 5 keep the long tick and label, so
		// 170 keeps both while 172 shows only the short tick.
		int height = Integer.parseInt(str);
		if (height % 5 == 0) {
			middle_line_long.setVisibility(View.VISIBLE);
			middle_line_short.setVisibility(View.GONE);
			height_lab.setVisibility(View.VISIBLE);
		} else {
			middle_line_long.setVisibility(View.GONE);
			middle_line_short.setVisibility(View.VISIBLE);
			height_lab.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 滑动时只要包含元素就修改item的样式。下面加一个判断，仅在滑动的行改变时再修改
		if (totalItemCount > 0) {
			// Restyles only when the first visible row changes, so small moves within one row do
			// no work.
			if (last_select_position != firstVisibleItem) {
				changingStyle();
				last_select_position = firstVisibleItem;
			}
		}
	}
}
