/*
 * Lays out every adapter item side by side in one row, scrolls that row with drags and flings, and
 * reports taps as item clicks. An adapter change only sets mDataChanged and requests a layout.
 * onLayout then rebuilds all of the children, reusing the old ones as convertViews, places them
 * left to right, and derives mMaxX. Drags, flings driven by mScroller through computeScroll, and
 * setSelection all go through scrollToX, which clamps the scroll to 0..mMaxX and calls the
 * ScrollCallback.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表（首页 P1~P21 自动模式）：子项从左到右排列，可拖动和惯性滑动，点击回调 OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private boolean mDataChanged = true;
	private int mMaxX;// 最大滚动距离
	private Scroller mScroller;
	private GestureDetector mGesture;
	private ScrollCallback mScrollCallback;

	/** 列表滚动时回调 */
	public interface ScrollCallback {
		void onListen();
	}

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	public void initView(ScrollCallback scrollCallback) {
		mScrollCallback = scrollCallback;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		// The adapter must not be null, because it is registered as an observer right away.
		mAdapter.registerDataSetObserver(mDataObserver);
		// Clears the old children, stops any fling and scrolls back to the start, so the next
		// onLayout builds the new data from scratch.
		removeAllViewsInLayout();
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Every item is a child, so a child index is the same as an adapter position.
		View child = getChildAt(position);
		if (child != null) {
			scrollToX(child.getLeft());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) return;
		if (mDataChanged) {// 数据变化时重新取子项，旧的子项作为 convertView 复用
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Old child i is offered as the convertView for position i.
				View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
			mDataChanged = false;
		}
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The width is unspecified, so each child takes its natural width; the height is the
			// content height unless the child's layout params ask for something else.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, child.getLayoutParams().height));
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// For example, with no padding, children 900 px wide in total inside a 400 px view give
		// mMaxX 500; when the content is narrower than the view, mMaxX is 0 and nothing scrolls.
		mMaxX = Math.max(0, x + getPaddingRight() - (right - left));
		// When the data shrinks, this pulls the scroll back inside the new range.
		if (getScrollX() > mMaxX) {
			scrollTo(mMaxX, 0);
		}
	}

	private void scrollToX(int x) {
		scrollTo(Math.max(0, Math.min(x, mMaxX)), 0);
		if (mScrollCallback != null) {
			mScrollCallback.onListen();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollToX(mScroller.getCurrX());
			postInvalidate();
		}
	}

	// 让外层 ViewPager 等知道本列表还能横向滚动
	@Override
	protected int computeHorizontalScrollRange() {
		return getWidth() + mMaxX;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The non-short-circuit | lets the gesture detector see every event, even ones the
		// children consume.
		return super.dispatchTouchEvent(ev) | mGesture.onTouchEvent(ev);
	}

	private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling, and returning true keeps the detector receiving the
			// rest of the gesture.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, which scrolls the content toward
			// its end.
			scrollToX(getScrollX() + (int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a finger moving right scrolls toward 0, and the
			// range 0..mMaxX keeps the fling inside the content.
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			postInvalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// This converts the touch to content coordinates, because the children keep their
			// unscrolled positions.
			int x = (int) e.getX() + getScrollX();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
			return true;
		}
	};
}
