/*
 * Draws a horizontally scrollable chart of HistoryItemData in one of two modes: bars of time
 * values when isTime is true, or a line through points of calorie values otherwise. initSources
 * must run first; it sets the column width (one seventh of the width), the chart height and the
 * ScrollNumber callback. setData supplies the items and a type that selects the date label format.
 * Dragging scrolls the content, reports the column index at the left edge on every move, and asks
 * the callback for more data when a leftward drag runs past the end beyond ten columns. clear
 * resets the scroll, the load-more marker and the list.
 */
package com.zalvavex.powerplate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavex.powerplate.bean.HistoryItemData;
import com.zalvavex.powerplate.unit.LogUtil;

import java.util.ArrayList;

public class MyChartsView extends View {
    private final String TAG = "MyChartsView";
    private Context mContext;
    private Paint paintPoint;
    private Paint paintLine;
    private Paint paintText;
    private Paint paintRect;
    /**
     * height is the chart height from initSources; widthSingle is one column; widthAll is the
     * content width that bounds the guide lines and the drag limit.
     */
    private int height, widthSingle, widthAll;
    /**
     * currentPositon is the summed accepted drag offset (0 or negative); resh is the drag position
     * at the last load-more request, with 0 meaning no request has been made yet.
     */
    private int currentPositon = 0, resh;
    /**
     * Selects the label format in onDraw; it must be set through setData before drawing, because
     * it is compared with equals.
     */
    private String type;
    private int rawX, lastX;
    private Rect ractLeft;
    private ArrayList<HistoryItemData> history = new ArrayList<HistoryItemData>();
    private Boolean isTime = true;

    public MyChartsView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MyChartsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public MyChartsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }


    private void init() {
        paintRect = new Paint();
        paintRect.setColor(Color.parseColor("#72c5ff"));
        paintRect.setAntiAlias(true);

        paintText = new Paint();
        paintText.setColor(Color.GRAY);
        paintText.setAntiAlias(true);
        paintText.setTextSize(20);

        paintPoint = new Paint();
        paintPoint.setAntiAlias(true);
        paintPoint.setColor(Color.parseColor("#FFA070"));
        paintPoint.setStrokeWidth(10);
        paintPoint.setStyle(Paint.Style.FILL_AND_STROKE);

        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setColor(Color.GRAY);
        paintLine.setStrokeWidth(3);
        paintLine.setStyle(Paint.Style.STROKE);

    }


    public void setTimeOrCalorie(Boolean istime) {
        this.isTime = istime;
        invalidate();
    }

    /**
     * @param width  view 宽度
     * @param height view 高度
     */
    public void initSources(int width, int height, ScrollNumber scrollNumber) {
        setWillNotDraw(false);
        widthSingle = width / 7;
        this.height = height;
        widthAll = width;
        // onTouchEvent calls this callback on every move, so it has to be set before the user can
        // drag.
        this.scrollNumber = scrollNumber;
        invalidate();
    }

    public void setData(ArrayList<HistoryItemData> data, String type) {
        this.history = data;
        // The content is at least six columns wide; for example, 100-pixel columns with ten items
        // give 1000.
        widthAll = data.size() > 6 ? data.size() * widthSingle : 6 * widthSingle;
        this.type = type;
        invalidate();
    }

    public void setWidth(int width) {
        this.widthAll = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ractLeft = new Rect();
        int max;
        // Scales the chart against the rounded-up maximum of whichever field the current mode
        // plots.
        if (isTime)
            max = getMaxTime();
        else
            max = getMaxCalorie();
        LogUtil.i(TAG, "onDraw" + history.size());
        // Six guide lines start at height/10 and are spaced height/6 apart; this view draws no
        // line below the baseline.
        canvas.drawLine(0, height * 1 / 10f, widthAll + 50, height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 1 / 6f + height * 1 / 10f, widthAll + 50, height * 1 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 2 / 6f + height * 1 / 10f, widthAll + 50, height * 2 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 3 / 6f + height * 1 / 10f, widthAll + 50, height * 3 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 4 / 6f + height * 1 / 10f, widthAll + 50, height * 4 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 5 / 6f + height * 1 / 10f, widthAll + 50, height * 5 / 6f + height * 1 / 10f, paintText);

        Rect ract = new Rect();
        String date = null;
        for (int i = 0; i < history.size(); i++) {
            HistoryItemData data = history.get(i);
            // For "day", a date like y-m-d is labelled m/d; for "month", it is labelled y/m; any
            // other type shows the date unchanged.
            if (type.equals("day")) {
                String time[] = data.getDate().split("-");
                if (time.length > 2) {
                    date = time[1] + "/" + time[2];
                }
            } else if (type.equals("month")) {
                String time[] = data.getDate().split("-");
                if (time.length > 1) {
                    date = time[0] + "/" + time[1];
                }
            } else {
                date = data.getDate();
            }
            // An empty label skips the measurement, so ract keeps the bounds of the previous text.
            if (!TextUtils.isEmpty(date))
                paintText.getTextBounds(date, 0, date.length(), ract);
            canvas.drawText(date, widthSingle * i + widthSingle * 0.5f - ract.width() / 2f,
                    height * 1 / 10f + height - height * (1 / 6f) + ract.height() * 1.5f, paintText);
        }

        if (isTime) {
            for (int i = 0; i < history.size(); i++) {
                String time = history.get(i).getTime();
                float left = widthSingle * i + widthSingle * 0.5f - (widthSingle / 4f);
                float right = widthSingle * (i + 1);
                // The top of the bar is the baseline at height/10 + 5/6 of height, minus value/max
                // of that 5/6 span; with height 600, max 100 and time 50, the top is 560 − 250 =
                // 310.
                float top = height / 10f + (5f / 6f) * height
                        - ((Integer.parseInt(history.get(i).getTime()) * 1f / max) * height) * 5f / 6f;
                canvas.drawRect(left, top, left + widthSingle * 0.5f, height * 1 / 10f + (5f / 6f) * height, paintRect);
                paintText.getTextBounds(time, 0, time.length(), ract);
                if (!TextUtils.isEmpty(time))
                    canvas.drawText(time, widthSingle * i + (widthSingle - ract.width()) / 2f,
                            top - ract.height() / 2, paintText);
            }
        } else {
            // In line mode, each point sits at its column centre, and its y uses the same scaling
            // as a bar top.
            Point[] mPoints = new Point[history.size()];
            for (int i = 0; i < history.size(); i++) {
                mPoints[i] = new Point();
                mPoints[i].x = (int) (widthSingle * i + widthSingle * 0.5f);
                mPoints[i].y = (int) (height / 10f + (5f / 6f) * height
                        - ((Integer.parseInt(history.get(i).getCalorie()) * 1f / max) * height) * 5f / 6f);
            }
            // The connecting lines are drawn before the dots and labels, so the dots and labels
            // appear on top of them.
            drawScrollLine(canvas, mPoints);
            for (int i = 0; i < history.size(); i++) {
                // With FILL_AND_STROKE and a stroke width of 10, a radius of 1 still gives a dot
                // about 12 pixels across.
                canvas.drawCircle(mPoints[i].x, mPoints[i].y, 1f, paintPoint);
                date = history.get(i).getCalorie();
                paintText.getTextBounds(date, 0, date.length(), ract);
                // The value label is centred on the point and drawn one text height above it.
                canvas.drawText(date, mPoints[i].x - ract.width() / 2f, mPoints[i].y - ract.height(), paintText);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Returns the smallest multiple of 50 strictly greater than the largest calorie value, so 0
     * gives 50 and 150 gives 200.
     */
    private int getMaxCalorie() {
        int maxCalorie = 0;
        int gen = 50;
        for (int i = 0; i < history.size(); i++) {
            String calorie = history.get(i).getCalorie();
            if (!TextUtils.isEmpty(calorie) && maxCalorie < Integer.parseInt(calorie)) {
                maxCalorie = Integer.parseInt(calorie);
            }
        }
        for (int i = 1; i < 100000; i++) {
            if (maxCalorie < i * gen) {
                return i * gen;
            }
        }
        return 50;
    }

    /**
     * Applies the same rounding to the time values: 99 gives 100 and 100 gives 150.
     */
    private int getMaxTime() {
        int maxTime = 0;
        int gen = 50;
        for (int i = 0; i < history.size(); i++) {
            String time = history.get(i).getTime();
            if (!TextUtils.isEmpty(time) && maxTime < Integer.parseInt(time)) {
                maxTime = Integer.parseInt(time);
            }
        }

        for (int i = 1; i < 100000; i++) {
            if (maxTime < i * gen) {
                return i * gen;
            }
        }
        return 50;
    }

    /**
     * 画轨迹线
     *
     * @param canvas
     * @param mPoints
     */
    private void drawScrollLine(Canvas canvas, Point mPoints[]) {
        Point startp = new Point();
        Point endp = new Point();
        // Joins each point to the next one; a list with fewer than two points draws no line.
        for (int i = 0; i < mPoints.length - 1; i++) {
            startp = mPoints[i];
            endp = mPoints[i + 1];
            canvas.drawLine(startp.x, startp.y, endp.x, endp.y, paintLine);
        }
    }

    private ScrollNumber scrollNumber;

    /**
     * getIndex receives the index of the column at the left edge after each move; setMoreData is
     * called when a leftward drag pushes past the end of the content.
     */
    public interface ScrollNumber {
        public void getIndex(int index);

        public void setMoreData();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            //手指放下时的点
            case MotionEvent.ACTION_DOWN:
                rawX = (int) event.getRawX();
                lastX = rawX;
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = (int) event.getRawX();
                int offsetX = rawX - lastX;
                currentPositon = currentPositon + offsetX;
                //滑动的位置小于等于0或者小于总长度的时候执行上边上次记录的x与滚动距离同样大小，X方向为滚动(+)执行后是：x-负滚动距离正贴边,y=0
                if (currentPositon <= 0 && Math.abs(currentPositon) + widthSingle * 6 <= Math.abs(widthAll)) {
                    //滑动事件  用户滑动的距离
                    //第一个参数代表的是:用来补充滑动值的不够-----后一个参数是当前的哪一个Y坐标，因为不需要Y坐标就设置为0就可以了
                    scrollBy(-offsetX, 0);//画布平移  view坐标系平移
                    invalidate();
                    lastX = rawX;// 一直滑动
                } else {
                    // A rejected move is undone and lastX is left unchanged, so the next offset
                    // still counts from the last accepted point.
                    currentPositon = currentPositon - offsetX;
                    LogUtil.i(TAG, "resh=" + resh + ",currentPositon=" + currentPositon);
                    //向左滑动距离超过10个数据宽度时加载更多
                    if (offsetX < 0 && Math.abs(currentPositon) > 10 * widthSingle) {
                        // This limits repeat requests: a request fires the first time, or when the
                        // position is at least 100 pixels away from the last request. With resh
                        // −1200, a position of −1250 does not fire, but −1300 does.
                        if (resh == 0 || !(resh > currentPositon - 100 && resh < currentPositon + 100)) {
                            scrollNumber.setMoreData();
                            resh = currentPositon;
                        }
                    }
                }
                // The column index is the drag distance divided by the column width; for example,
                // −250 with 100-pixel columns gives index 2.
                scrollNumber.getIndex(Math.abs(currentPositon) / widthSingle);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // The view redraws after every touch event and consumes all of them.
        invalidate();
        return true;
    }

    public void clear() {
        // Clearing resh lets the first overflow after a reset request more data again.
        resh = 0;
        currentPositon = 0;
        scrollTo(0, 0);
        // setData keeps the caller's list rather than a copy, so the caller's list is emptied as
        // well.
        history.clear();
        invalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
