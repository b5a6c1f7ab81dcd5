/*
 * Draws a line chart inside a framed plot area: horizontal grid lines labelled from the yLine
 * scale, two dashed reference lines with their values at the right edge, a vertical grid line and
 * date label for each dateArr entry, a filled curve for lineData, a stroked curve for lineData2,
 * and a label bubble at the last lineData point. setData stores all inputs and invalidates. onDraw
 * then calls drawLine, which reads the width and height recorded in onMeasure. Every
 * value-to-pixel conversion in drawLine uses the y_max and mydensity derived from yLine, so the
 * grid, the reference lines and the curves line up only through that shared scale.
 */
package com.zalvavex.powerplate.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalvavex.powerplate.R;

import java.util.ArrayList;

public class GraphChartView2 extends View {
	
	private float density = 0;	//屏像素比例
	
	private int width = 0;		//view宽度
	
	private int height = 0;		//view高度
	
	/**
	 * Values for the filled area. Point i sits in grid column i+1, and the last value is printed
	 * in the label bubble.
	 */
	private ArrayList<Float> lineData;		//折线数据集合
	
	/**
	 * Values for the stroked curve, drawn over the same columns. The last value follows "BMI" in
	 * the bubble.
	 */
	private ArrayList<Float> lineData2;		//折线数据集合2
	
	private ArrayList<String> dateArr;		//日期数据集合
	
	/**
	 * Scale labels from top to bottom. The gap between the first two entries pads the range above
	 * and below, so tick lines and plotted values agree when the array descends in equal steps.
	 */
	private float[] yLine;					//y刻度线
	
	private float standardValue;			//标准值1
	
	private float standardValue2;			//标准值2
	
	private int backgroundColor;			//背景线颜色
	
	private int normalLabColor;				//标签颜色
	
	private int lineColor;					//折线颜色
	
	private int typeLine = 0;
	
	private int rawX = 0;						
	
	private int rawY = 0;						
	
	private int lastX = 0;					
	
	private int lastY = 0;	
	
	private Resources res;

	public GraphChartView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public GraphChartView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GraphChartView2(Context context) {
		super(context);
		initView();
	}
	
	/**
	 * View初始化
	 */
	private void initView() {
		res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// Density turns the constants in drawLine into pixels. The three colors are read once here
		// and reused for every frame.
		density = dm.density;
		backgroundColor = res.getColor(R.color.line);
		normalLabColor = res.getColor(R.color.circle_bg_color);
		lineColor = res.getColor(R.color.themeColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// An exception thrown while drawing, such as a null dateArr or a yLine with one entry, is
		// printed and ends the frame early, keeping whatever was already drawn.
		try {
			drawLine(canvas);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		super.onDraw(canvas);
	}
	private void drawLine(Canvas canvas) {
		//paint
		Paint paintLine = new Paint();
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setColor(normalLabColor);
		paintLine.setAntiAlias(true);
		
		//画坐标线
		int hCount = 2;				//纵坐标个数  2+y刻度数量
		int vCount = 6;				//横坐标个数
		// Each margin is a dp count times density. The plot spans x from 35 dp to width minus 35
		// dp, and y from 0 to height minus 25 dp.
		int marginRight = (int)(35 * density);		//右侧留白
		int marginLeft = (int)(35 * density);		//左侧留白	
		int marginBottom = (int) (25 * density);	//下侧留白，存放x轴标尺
		int x_margin = marginLeft;
		// The plot width is cut into six equal columns. A 360 px plot gives x_interval 60, and the
		// first data point sits at x_margin + 60, not on the left border.
		int x_margin_r = width - marginRight;
		int y_margin = 0;
		int y_margin_b = height - marginBottom;
		
		//横坐标间隔
		int x_interval = (x_margin_r - x_margin) / vCount; 
		
		//上侧横线
		canvas.drawLine(x_margin, y_margin, x_margin_r, y_margin, paintLine);
		//左侧纵线
		canvas.drawLine(x_margin, y_margin, x_margin, y_margin_b, paintLine);
		//右侧纵线
		canvas.drawLine(x_margin_r, y_margin, x_margin_r, y_margin_b, paintLine);
		//下侧横线
		canvas.drawLine(x_margin, y_margin_b, x_margin_r, y_margin_b, paintLine);
		
		//没有y刻度的时候直接返回 ，不画
		if(yLine == null || yLine.length <= 0)
			return;
		
		//y轴取值范围
		int y_line_count = hCount + yLine.length; 
		// Pads the range by one step on each side. For yLine {80,70,60,50} the step is 10, so
		// y_max is 90 and y_min is 40.
		float y_max = yLine[0] + (yLine[0] - yLine[1]);
		float y_min = yLine[yLine.length-1] - (yLine[0] - yLine[1]);
		// Pixels per unit of value. A value v is drawn at (y_max - v) * mydensity, so with a 300
		// px plot and the range 90 to 40 this is 6, and 70 lands at 120 px.
		float mydensity = (float)(y_margin_b - y_margin) / (y_max - y_min);
		
		//标尺文字画笔
		Paint paintText = new Paint();
		paintText.setStyle(Paint.Style.FILL);
	    paintText.setAntiAlias(true);
	    paintText.setColor(normalLabColor);
	    float textSize = 11 * density;
	    paintText.setTextSize(textSize);
	    paintText.setFakeBoldText(true);
	    
	    //依据y刻度的个数多少画y标尺
	    int y_interval = (y_margin_b - y_margin) / (yLine.length + 1);
	    // The label baseline sits 5 dp below its tick line, which roughly centres the text on the
	    // line.
	    int textLeftYMargin_int = (int)(5 * density);
	    int textLeftMargin = (int)(5 * density);
	    int textBottomYMargin_int = (int)(y_margin_b + 20 * density);
	    for(int y=0,y_max_int = yLine.length; y < y_max_int; y ++)
	    {
	    	// Ticks split the height into yLine.length + 1 gaps. With four labels and 300 px,
	    	// y_interval is 60, so label 70 lands at 120, where the value mapping also puts 70.
	    	int y_int = y_margin + y_interval * (y + 1);
	    	//横向刻度线
	    	canvas.drawLine(x_margin, y_int, x_margin_r, y_int, paintLine);
	    	//刻度值
	    	canvas.drawText(String.valueOf(yLine[y]), textLeftMargin, y_int + textLeftYMargin_int, paintText); 
	    }
	    
	    //标准线m1
	    int standardValuey = (int)((y_max - standardValue ) * mydensity);
	    // The reference-line row uses the same value mapping as the curves. Values outside the
	    // yLine range are not clamped here.
	    Paint paintstandard = new Paint(Paint.ANTI_ALIAS_FLAG);  
	    // Switches the whole view to a software layer before the dashed line is drawn.
	    setLayerType(View.LAYER_TYPE_SOFTWARE, paintstandard);
	    paintstandard.setStyle(Paint.Style.STROKE);
	    paintstandard.setColor(res.getColor(R.color.analysis_gray));
	    paintstandard.setStrokeWidth(density);
	    float denDashPathEffect = density * 3;
	    float denDashGrapEffect = density * 5;
	    // Dashes of 3 dp with 5 dp gaps, starting 1 px into the pattern.
	    PathEffect effects = new DashPathEffect(new float[]{denDashPathEffect,denDashGrapEffect,denDashPathEffect,denDashGrapEffect},1);  
	    paintstandard.setPathEffect(effects);
	    canvas.drawLine(x_margin, standardValuey, x_margin_r, standardValuey, paintstandard);
	    
	    //标准值m1
	    paintText.setColor(res.getColor(R.color.analysis_gray));
	    // The value is written just right of the plot, 5 dp below its line.
	    canvas.drawText(String.valueOf(standardValue), x_margin_r+ 3*density, standardValuey + 5 * density, paintText); 
	    
	    //标准线m2
	    int standardValuey2 = (int)((y_max - standardValue2 ) * mydensity);
	    // Same as the first reference line except for its theme color.
	    Paint paintstandard2 = new Paint(Paint.ANTI_ALIAS_FLAG);  
	    setLayerType(View.LAYER_TYPE_SOFTWARE, paintstandard2);
	    paintstandard2.setStyle(Paint.Style.STROKE);
	    paintstandard2.setColor(res.getColor(R.color.themeColor));
	    paintstandard2.setStrokeWidth(density);
	    float denDashPathEffect2 = density * 3;
	    float denDashGrapEffect2 = density * 5;
	    PathEffect effects2 = new DashPathEffect(new float[]{denDashPathEffect2,denDashGrapEffect2,denDashPathEffect2,denDashGrapEffect2},1);  
	    paintstandard2.setPathEffect(effects2);
	    canvas.drawLine(x_margin, standardValuey2, x_margin_r, standardValuey2, paintstandard2);
	  //标准值m2
	    paintText.setColor(res.getColor(R.color.themeColor));
	    canvas.drawText(String.valueOf(standardValue2), x_margin_r + 3*density, standardValuey2 + 5 * density, paintText); 
	   
	    //x坐标标尺
	    paintText.setColor(normalLabColor);
	    paintText.setFakeBoldText(false);
	    int d_size = dateArr.size();
	    for(int d=0; d < d_size; d ++)
	    {
	    	// Date d gets a grid line in column d+1. With more than six dates the extra lines run
	    	// past the right border, because x_interval stays fixed. Each label starts 15 dp left
	    	// of its line.
	    	int x_int = x_margin + x_interval * (d + 1);
	    	canvas.drawLine(x_int, y_margin, x_int, y_margin_b, paintLine);
	    	// A failing label loses only that one label, not the rest of the axis.
	    	try {
	    		canvas.drawText(dateArr.get(d), x_int - 15 * density, textBottomYMargin_int, paintText); 
	    	} catch(Exception exc) {
	    		exc.printStackTrace();
	    	}
	    }
	    
	    // Curves are drawn only when both series hold values.
	    if(lineData != null && lineData2 != null && lineData.size() > 0 && lineData2.size() > 0)
	    {
	    	paintLine.setColor(res.getColor(R.color.transthemeColor));
	    	paintLine.setStrokeWidth(1 * density);
	    	paintLine.setStyle(Paint.Style.FILL);

	    	// For n values the loop runs n-2 times, and each step bends toward value i+1 and ends
	    	// on value i+2. With four values it draws p0 to p2 with p1 as control, then p2 to p3
	    	// with p2 as control, which is a straight segment.
	    	int data_size = lineData.size() - 2;
	    	if(data_size > 0)
	    	{
	    		Path path = new Path();
	    		float y = (y_max - lineData.get(0)) * mydensity;
	    		int x = x_margin + x_interval * 1;
	    		// Values below y_min are clamped to the bottom axis, so the fill never reaches
	    		// into the date labels.
	    		if(y > y_margin_b)
	    			y = y_margin_b;
	    		
	    		path.moveTo(x, y);
	    		
	    		for(int i=0; i < data_size; i ++)
	    		{
	        		float y_c1 = (y_max - lineData.get(i + 1)) * mydensity;
	        		int x_c1 = x_margin + x_interval * (i + 2);
	        		if(y_c1 > y_margin_b)
	        			y_c1 = y_margin_b;
	        		float y_c2 = (y_max - lineData.get(i + 2)) * mydensity;
	        		int x_c2 = x_margin + x_interval * (i + 3);
	        		if(y_c2 > y_margin_b)
	        			y_c2 = y_margin_b;
	        		path.quadTo(x_c1, y_c1, x_c2, y_c2);
	        		
	        		//封住曲线阴影部分
	        		if(i == data_size - 1)
	        		{
	        			// On the last step the path drops to the bottom axis and runs back under
	        			// the first point. FILL closes the remaining edge to the start.
	        			path.lineTo(x_c2, y_margin_b);
	        			path.lineTo(x, y_margin_b);
	        		}
	    		}
	    		
	    		canvas.drawPath(path, paintLine);
	    	}
	    	
		    //只有两个数据点的时候，画一块填充区域；
		    if(2 == lineData.size()){
		    	
		    	// With exactly two values the loop above runs zero times, so this fills the area
		    	// under a straight line between columns 1 and 2 instead.
		    	float firstY = (y_max - lineData.get(0)) * mydensity;
	    		int firstX = x_margin + x_interval * (1);
	    		if(firstY > y_margin_b)
	    			firstY = y_margin_b;
	    		
	    		float nextY = (y_max - lineData.get(1)) * mydensity;
	    		int nextX = x_margin + x_interval * (2);
	    		if(nextY > y_margin_b)
	    			nextY = y_margin_b;
	    		
		    	Path path = new Path();
		    	path.moveTo(firstX, y_margin_b);
		    	path.lineTo(firstX, y_margin_b);
		    	path.lineTo(firstX, firstY);
		    	path.lineTo(nextX, nextY);
		    	path.lineTo(nextX, y_margin_b);
		    	canvas.drawPath(path, paintLine);
		    }
	    	
		    paintLine.setStyle(Paint.Style.STROKE);
	    	paintLine.setStrokeWidth(1 * density);
	    	paintLine.setColor(res.getColor(R.color.themeColor));
	    	// The loop count comes from lineData, so lineData2 must hold at least as many values.
	    	int data2_size = lineData.size() - 2;
	    	if(data2_size > 0)
	    	{
	    		Path path = new Path();
	    		
	    		float y = (y_max - lineData2.get(0)) * mydensity;
	    		int x = x_margin + x_interval * 1;
	    		if(y > y_margin_b)
	    			y = y_margin_b;
	    		
	    		path.moveTo(x, y);
	    		
	    		for(int i=0; i < data2_size; i ++)
	    		{
	        		float y_c1 = (y_max - lineData2.get(i + 1)) * mydensity;
	        		int x_c1 = x_margin + x_interval * (i + 2);
	        		if(y_c1 > y_margin_b)
	        			y_c1 = y_margin_b;
	        		float y_c2 = (y_max - lineData2.get(i + 2)) * mydensity;
	        		int x_c2 = x_margin + x_interval * (i + 3);
	        		if(y_c2 > y_margin_b)
	        			y_c2 = y_margin_b;
	        		
	        		path.quadTo(x_c1, y_c1, x_c2, y_c2);
	    		}
	    		
	    		canvas.drawPath(path, paintLine);
	    	}
	    	
	    	
	    	// With exactly two values the stroked curve is replaced by a straight line.
	    	if(2 == lineData2.size()){
	    		float firstY = (y_max - lineData2.get(0)) * mydensity;
	    		int firstX = x_margin + x_interval * (1);
	    		if(firstY > y_margin_b)
	    			firstY = y_margin_b;
	    		
	    		float nextY = (y_max - lineData2.get(1)) * mydensity;
	    		int nextX = x_margin + x_interval * (2);
	    		if(nextY > y_margin_b)
	    			nextY = y_margin_b;
		    	canvas.drawLine(firstX, firstY, nextX, nextY, paintLine);
	    	}
	    	
	    	//画数值区域
			try {
				// Index size-1 sits in column size, so x1 uses lineData.size() directly to reach
				// the last point.
				float y1 = (y_max - lineData.get(lineData.size() - 1)) * mydensity;
				int x1 = x_margin + x_interval * lineData.size();
				
				if(y1 > y_margin_b)
	        	{
	        		y1 = y_margin_b;
	        	}
				
	            Bitmap mBitmap = ((BitmapDrawable)res.getDrawable(R.drawable.weight_lab_bg)).getBitmap();
	            // The bitmap is scaled to 90 by 30 dp and drawn 42 dp left of and 25 dp above the
	            // point, so the point sits under the bubble's middle.
	            mBitmap = Bitmap.createScaledBitmap(mBitmap,(int)(90*density),(int)(30*density), true);
	            Paint mPaint = new Paint();
	            canvas.drawBitmap(mBitmap, x1 - 42*density , y1 - 25*density , mPaint);
	            
	            paintText.setColor(res.getColor(R.color.white));
	            // Reads the last weight, then "KG|BMI", then the last lineData2 value, each in
	            // Float's default string form, such as 65.5.
	            String labStr = String.valueOf(lineData.get(lineData.size() - 1)) + "KG|BMI " + String.valueOf(lineData2.get(lineData2.size() - 1));
	            canvas.drawText(labStr, x1 - 37*density , y1 - 12*density , paintText);
	            
			} catch(Exception exc) {
				// A failure here skips only the bubble, since the curves are already drawn.
				exc.printStackTrace();
			}
	    }
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Records the view's current size, which drawLine reads on every frame.
		width = getWidth();
		height = getHeight();
	}
	
	/**
	 * public 设置图表数据
	 */
	public void setData(ArrayList<Float> lineData,ArrayList<Float> lineData2, ArrayList<String> dateArr,float[] yLine,float standardValue,float standardValue2)
	{
		// The lists and array are kept by reference, so later changes made by the caller appear on
		// the next redraw.
		this.lineData = lineData;
		this.lineData2 = lineData2;
		this.yLine = yLine;
		this.standardValue = standardValue;
		this.standardValue2 = standardValue2;
		this.dateArr = dateArr;
		invalidate();
	}
	
	public void clearData()
	{
		invalidate();
	}
}
