// Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout
// (not in support-v4 r7), written for the PowerPlate project (not the vendor's
// code), with only the members the app calls. A small working replacement: a
// ViewGroup whose child fills it; a finger pulled down by more than 64dp
// (down, move, up) while the child cannot scroll up starts a refresh and calls
// OnRefreshListener.onRefresh(). setRefreshing(...) never calls the listener.
// The indicator is a bar drawn across the top: growing while pulled, full while
// refreshing, in the first colour given to setColorSchemeColors.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Only ev.getY() of the gesture's first pointer is followed, with no ACTION_POINTER_DOWN or
 * ACTION_POINTER_UP handling, unlike the support library's SwipeRefreshLayout, which tracks the
 * active pointer id so that a second finger can take over the pull.
 */
public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int TRIGGER_DP = 64;
    private static final int BAR_DP = 4;

    private final int touchSlop;
    private final float density;
    private final Paint paint = new Paint();
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float pulled;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(0xff33b5e5);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            paint.setColor(colors[0]);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private boolean canPull() {
        if (!isEnabled() || refreshing || getChildCount() == 0) {
            return false;
        }
        View child = getChildAt(0);
        boolean canScrollUp = child instanceof AbsListView
                ? ((AbsListView) child).canScrollList(-1)
                : child.canScrollVertically(-1);
        return !canScrollUp;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            dragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull() && !dragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                pulled = ev.getY() - downY;
                if (pulled > touchSlop) {
                    dragging = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                pulled = ev.getY() - downY;
                boolean start = dragging && pulled > TRIGGER_DP * density;
                endDrag();
                if (start) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void endDrag() {
        dragging = false;
        pulled = 0;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float part = refreshing ? 1f : dragging ? Math.min(1f, pulled / (TRIGGER_DP * density)) : 0f;
        if (part > 0f) {
            canvas.drawRect(0, 0, getWidth() * part, BAR_DP * density, paint);
        }
    }
}
