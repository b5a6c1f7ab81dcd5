/*
 * Draws a horizontally scrollable bar chart of calorie values from a list of HistoryItemData, with
 * one column per item. initSources must run before setData, because the column width (one seventh
 * of the given width) and the chart height come only from it. onDraw draws the horizontal guide
 * lines, a date label under each column, a gradient bar scaled against a rounded-up maximum, and a
 * value label with the kcal suffix above each bar. Horizontal drags move the view's scroll
 * position, bounded by the content width and tracked in currentPositon; clear resets the scroll
 * and empties the data list.
 */
package com.zalvavex.powerplate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.bean.HistoryItemData;
import com.zalvavex.powerplate.unit.LogUtil;

import java.util.ArrayList;

public class MyChartsMainView extends View {
    private final String TAG = "MyChartsMainView";
    private Context mContext;
    private Paint paintText;
    private Paint paintRect;
    /**
     * height is the chart height passed to initSources, not the view's measured height;
     * widthSingle is one column; widthAll is the total content width used for the guide lines and
     * the scroll limit.
     */
    private int height, widthSingle, widthAll;
    /**
     * currentPositon is the summed accepted drag offset, which is 0 at rest and negative once the
     * content is dragged left.
     */
    private int currentPositon = 0, resh;

    private int rawX, lastX;
    private Rect ractLeft;
    private ArrayList<HistoryItemData> history = new ArrayList<HistoryItemData>();
    private Boolean isTime = true;

    public MyChartsMainView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MyChartsMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public MyChartsMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }


    private void init() {
        paintRect = new Paint();
        paintRect.setColor(Color.parseColor("#FFA070"));
        paintRect.setAntiAlias(true);

        paintText = new Paint();
        paintText.setColor(Color.GRAY);
        paintText.setAntiAlias(true);
        paintText.setTextSize(20);
    }


    public void setTimeOrCalorie(Boolean istime) {
        this.isTime = istime;
        invalidate();
    }

    /**
     * @param width  view 宽度
     * @param height view 高度
     */
    public void initSources(int width, int height) {
        setWillNotDraw(false);
        // For example, a width of 700 gives columns 100 pixels wide, so seven columns fit across
        // the view.
        widthSingle = width / 7;
        this.height = height;
        widthAll = width;
        invalidate();
    }

    public void setData(ArrayList<HistoryItemData> data) {
        this.history = data;
        // The content is at least six columns wide: with 100-pixel columns, ten items give 1000
        // and three items give 600. widthSingle must already be set by initSources.
        widthAll = data.size() > 6 ? data.size() * widthSingle : 6 * widthSingle;
        invalidate();
    }

    public void setWidth(int width) {
        this.widthAll = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ractLeft = new Rect();
        int maxCalorie = getMaxCalorie();

        LogUtil.i(TAG, "onDraw" + history.size());
        // Seven guide lines start at height/10 and are spaced height/6 apart; with a height of 600
        // they fall at y = 60, 160, and so on up to 660. Each line runs 50 pixels past widthAll.
        canvas.drawLine(0, height * 1 / 10f, widthAll + 50, height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 1 / 6f + height * 1 / 10f, widthAll + 50, height * 1 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 2 / 6f + height * 1 / 10f, widthAll + 50, height * 2 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 3 / 6f + height * 1 / 10f, widthAll + 50, height * 3 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 4 / 6f + height * 1 / 10f, widthAll + 50, height * 4 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height * 5 / 6f + height * 1 / 10f, widthAll + 50, height * 5 / 6f + height * 1 / 10f, paintText);
        canvas.drawLine(0, height + height * 1 / 10f, widthAll + 50, height + height * 1 / 10f, paintText);
        Rect ract = new Rect();
        String date = null;
        String kacl = mContext.getResources().getString(R.string.kcal);
        for (int i = 0; i < history.size(); i++) {
            HistoryItemData data = history.get(i);
            // The label is the part of the date after its first space; when a date has no space,
            // date keeps the previous item's label.
            String[] time = data.getDate().split(" ");
            if (time.length > 1) {
                date = time[1];
            }
            paintText.getTextBounds(date, 0, date.length(), ract);
            // Centres the label under column i and places it one and a half text heights below the
            // bar baseline at height/10 + 5/6 of height.
            canvas.drawText(date, widthSingle * i + widthSingle * 0.5f - ract.width() / 2f,
                    height * 1 / 10f + height - height * (1 / 6f) + ract.height() * 1.5f, paintText);
        }

        for (int i = 0; i < history.size(); i++) {

            String calorie = history.get(i).getCalorie();
            float left = widthSingle * i + widthSingle * 0.5f - (widthSingle / 4f);
            float right = widthSingle * (i + 1);
            // The bar baseline is height/10 + 5/6 of height, and the bar rises in proportion to
            // value/max; with height 600, max 250 and calorie 200, the baseline is 560, the bar is
            // 400 tall and top is 160.
            float top = height / 10f + (5f / 6f) * height
                    - ((Integer.parseInt(history.get(i).getCalorie()) * 1f / maxCalorie) * height) * 5f / 6f;
            // The gradient runs vertically from the accent colour at the bar's top to white at its
            // baseline.
            LinearGradient lg = new LinearGradient(widthSingle * i + widthSingle / 2f, top, left + (widthSingle / 4f),
                    height * 1 / 10f + (5f / 6f) * height, Color.parseColor("#FFA070"), Color.WHITE, Shader.TileMode.CLAMP);
            paintRect.setShader(lg);

            // Each bar is half a column wide and centred in its column, so its left edge is
            // i*widthSingle plus a quarter column.
            canvas.drawRect(left, top, left + widthSingle * 0.5f, height * 1 / 10f + (5f / 6f) * height, paintRect);

            String cal = calorie + kacl;

            paintText.getTextBounds(cal, 0, cal.length(), ract);
            if (!TextUtils.isEmpty(cal))
                canvas.drawText(cal, widthSingle * i + (widthSingle - ract.width()) / 2f, top - ract.height() / 2,
                        paintText);
        }
        super.onDraw(canvas);
    }

    /**
     * Finds the largest non-empty calorie value, then rounds it up to the next multiple of 50 that
     * is strictly greater: 200 gives 250, 237 gives 250 and 0 gives 50. This keeps the tallest bar
     * below the top guide line and avoids dividing by zero.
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


    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view consumes every touch event, and only ACTION_DOWN and ACTION_MOVE change state.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                rawX = (int) event.getRawX();
                lastX = rawX;
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = (int) event.getRawX();
                int offsetX = rawX - lastX;
                currentPositon = currentPositon + offsetX;
                // A move is accepted only while the content is not dragged right of its start and
                // the left drag plus seven columns minus 50 stays within widthAll. With 100-pixel
                // columns and widthAll 1000, the drag can reach 350 pixels. Rejected moves are
                // undone and leave lastX unchanged, so the next offset is measured from the last
                // accepted point.
                if (currentPositon <= 0 && Math.abs(currentPositon) + widthSingle * 7 - 50 <= Math.abs(widthAll)) {
                    // Scrolling by the negative offset moves the content along with the finger.
                    scrollBy(-offsetX, 0);
                    invalidate();
                    lastX = rawX;
                } else {
                    currentPositon = currentPositon - offsetX;
                }
                break;
        }
        return true;
    }

    public void clear() {
        resh = 0;
        currentPositon = 0;
        scrollTo(0, 0);
        // setData keeps the caller's list rather than a copy, so this also empties the list that
        // the caller passed in.
        history.clear();
        invalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
