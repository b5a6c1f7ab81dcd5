/*
 * ScrollView that tells a MyScrollViewListener when a touch is released near the bottom and dims
 * an optional share button while the finger drags. Each event is inspected and then handed to
 * ScrollView unchanged.
 */
package com.zalvavex.powerplate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

@SuppressLint("NewApi")
public class MyScrollView extends ScrollView {

	private MyScrollViewListener listener;
	private float downY = 0;
	private LinearLayout share_btn;

	public MyScrollView(Context context) {
		super(context);
	}
	
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if(share_btn != null && share_btn.getAlpha() != 1) {
				share_btn.setAlpha(1);
			}
			
			if(listener != null) {
				// Fires on release when the visible bottom is within 400 px of the scroll range;
				// with height 1000 and range 2000 it fires from scrollY 600 on, on every such
				// release.
				if (this.getScrollY() + this.getHeight() >= this.computeVerticalScrollRange() - 400) {
					listener.scrollToBottom();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY != ev.getX()) {
				int pastY = 20;
				// Dims the button once the finger is more than 20 px from the down position; the
				// release case above restores full opacity.
				if(Math.abs(ev.getY() - downY) > pastY) {
					if(share_btn != null && share_btn.getAlpha() == 1) {
						share_btn.setAlpha((float) 0.2);
					}
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public LinearLayout getShare_btn() {
		return share_btn;
	}

	public void setShare_btn(LinearLayout share_btn) {
		this.share_btn = share_btn;
	}

	public MyScrollViewListener getListener() {
		return listener;
	}

	public void setListener(MyScrollViewListener listener) {
		this.listener = listener;
	}
	
	public interface MyScrollViewListener {
		public void scrollToBottom();
	}
}
