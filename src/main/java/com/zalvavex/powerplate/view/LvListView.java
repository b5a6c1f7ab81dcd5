/*
 * Shows a vertical list whose rows are each sized to a fixed share of the list's height, and
 * styles the first five visible rows so the third one reads as the selected row. At layout time,
 * each row's height is set to the list height divided by the showItemCount attribute. Every scroll
 * callback then gives the five visible slots fixed scaleY and alpha values, with the middle slot
 * at full size and full opacity. When scrolling stops, the list snaps to its first visible
 * position and reports the adapter position of the third child to the LvListSelectListener.
 * scrollToItem steps a counter through the adapter positions and wraps back to the top.
 */
package com.zalvavex.powerplate.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvavex.powerplate.R;

public class LvListView extends ListView implements AbsListView.OnScrollListener {
    private int itemHeight;//Item 的高度
    /**
     * Index of the child shrunk by scrollToItem when the step counter wraps; it stays 0 in this
     * class.
     */
    private int scaleFlagIndex = 0;
    private boolean lastFlag = false;
    /**
     * Target position for scrollToItem; it counts up from 0 and resets to 0 when it reaches
     * stepCount.
     */
    private int step = 0;
    /**
     * Set in onLayout to the adapter count minus 2, so seven items give a stepCount of 5.
     */
    private int stepCount;
    /**
     * Read from the layout attribute with a default of 0, and used as the divisor for the row
     * height in onLayout.
     */
    private int showItemCount;//要显示的item的数量

    private Context context;

    public LvListView(Context context) {
        this(context, null);
        this.context = context;
    }

    public LvListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public LvListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LvListView);
        showItemCount = typedArray.getInt(R.styleable.LvListView_showItemCount, 0);
        typedArray.recycle();
        // Registers the list as its own scroll listener so that onScroll and onScrollStateChanged
        // receive its events.
        setOnScrollListener(this);
    }

    private LvListSelectListener mLvListSelectListener;

    public LvListSelectListener getmLvListSelectListener() {
        return mLvListSelectListener;
    }

    public void setmLvListSelectListener(
            LvListSelectListener mLvListSelectListener) {
        this.mLvListSelectListener = mLvListSelectListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // For example, a height of 500 with showItemCount 5 gives rows 100 pixels tall, so
            // exactly five rows fill the list.
            itemHeight = getHeight() / showItemCount;
            for (int i = 0; i < getChildCount(); i++) {
                // The cast requires each row's root view to be a RelativeLayout; any other root
                // type throws a ClassCastException here.
                RelativeLayout v = (RelativeLayout) getChildAt(i);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
                v.setLayoutParams(params);
            }
            stepCount = getAdapter().getCount() - 2;
        }
    }

    /**
     * Called once scrolling stops, with the adapter position of the centre row (the third visible
     * child).
     */
    public interface LvListSelectListener {
        // 选中你获取位置的回调方法
        public void selectedPosition(int position);
    }

    /**
     * @param view      执行动画的 view
     * @param from      动画执行的 from
     * @param to        动画执行的 to
     * @param alphato   设置 view 的 alpha
     */

    public void startScaleAnimator(View view, float from, float to,
                                   float alphato) {
        if (view == null) return;
        // Each frame maps the animated value c to scaleY = 0.4 + 0.6c, so c = 1 gives 1.0 and c =
        // 0.6 gives 0.76; alpha is held at alphato on every frame.
        ValueAnimator vAnim = ValueAnimator.ofFloat(from, to);
        vAnim.setDuration(500);// 动画时长
        vAnim.start();
        vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = Float.parseFloat(animation.getAnimatedValue().toString());
                view.setScaleY(0.4f + cVal * 0.6f);
                view.setAlpha(alphato);
            }
        });
    }

    public void startScaleAnimator(final View view, float from, float to) {
        // Scales X directly to the animated value and Y through the same 0.4 + 0.6c mapping, over
        // 500 ms; this version does not check view for null.
        ValueAnimator vAnim = ValueAnimator.ofFloat(from, to);
        vAnim.setDuration(500);// 动画时长
        vAnim.start();
        vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = Float.parseFloat(animation.getAnimatedValue().toString());
                view.setScaleX(cVal);
                view.setScaleY(0.4f + cVal * 0.6f);
            }
        });
    }

    public void scrollToItem() {
        // With stepCount 5, successive calls scroll to positions 1, 2, 3 and 4, and the fifth call
        // jumps back to 0 with a slower 1000 ms scroll and shrinks child 0.
        step++;
        if (step == stepCount) {
            step = 0;
            lastFlag = true;
            startScaleAnimator(getChildAt(scaleFlagIndex), 1.0f, 0.6f);
            smoothScrollToPositionFromTop(step, 0, 1000);
        } else {
            smoothScrollToPositionFromTop(step, 0, 500);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            // Slots 0 to 4 get mirrored values: the outer slots get 0.6 scale and 0.4 alpha, the
            // next ones 0.8 and 0.6, and the centre slot 1 and 1. setScale skips children that are
            // not present.
            setScale(view.getChildAt(0), 0.6f, 0.4f);
            setScale(view.getChildAt(1), 0.8f, 0.6f);
            setScale(view.getChildAt(2), 1f, 1f);
            setScale(view.getChildAt(3), 0.8f, 0.6f);
            setScale(view.getChildAt(4), 0.6f, 0.4f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:// 停止滚动

                // Snaps to the first visible child's position so that the rows line up with the
                // fixed slots again after a fling.
                int nearlySelected = view.getPositionForView(view.getChildAt(0));
                // 选择第一个，实际上第一个不显示
                setSelection(nearlySelected);
                // Child 2 is the full-size centre slot, so its position is the one reported as
                // selected.
                View selectView = view.getChildAt(2);// 获得选择的item
                if (selectView != null && mLvListSelectListener != null) {
                    int SelectedPosition = view.getPositionForView(selectView);
                    mLvListSelectListener.selectedPosition(SelectedPosition);
                }
                // The five slots are styled again after setSelection, because the rows may have
                // been rebound during the snap.
                setScale(view.getChildAt(0), 0.6f, 0.4f);
                setScale(view.getChildAt(1), 0.8f, 0.6f);
                setScale(view.getChildAt(2), 1f, 1f);
                setScale(view.getChildAt(3), 0.8f, 0.6f);
                setScale(view.getChildAt(4), 0.6f, 0.4f);

                break;
            default:

                break;
        }

    }

    public void setScale(View view, float scaleY, float alphato) {
        if (view != null) {
            view.setScaleY(scaleY);
            view.setAlpha(alphato);
        }
    }
}
