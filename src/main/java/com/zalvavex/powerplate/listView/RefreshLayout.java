/*
 * Wraps a SwipeRefreshLayout around a single ListView or ScrollView child and adds load-more at
 * the bottom on top of the inherited pull-to-refresh. The child is found lazily in onLayout. A
 * ListView child gets this layout as its scroll listener, so onScroll and the touch release in
 * dispatchTouchEvent both run canLoad and then loadData. loadData sets the shared isLoading flag
 * through setLoading, which attaches a footer, and then calls the OnLoadListener. The caller must
 * later call setLoading(false) to detach the footer and reset the gesture values; noMore and
 * clearNoMore switch the footers' spinner and text.
 */
package com.zalvavex.powerplate.listView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener{

    private ListView mListView;//实际的listview
    private ScrollView mScrollView;
    private OnLoadListener mOnLoadListener;
    /**
     * Inflated once in the constructor and reused; setLoading attaches and detaches these same
     * instances each time.
     */
    private View mListViewFooter;
    private View mScrollViewFooter;

    private int mYDown; //按下时的Y值
    /**
     * Set on every ACTION_MOVE, so it holds the most recent raw Y of the gesture rather than a
     * release position; setLoading(false) puts both Y values back to 0.
     */
    private int mLastY; //抬起时的Y值
    
    /**
     * Checked by canLoad so scroll callbacks do not start a second load; only setLoading changes
     * it.
     */
    private boolean isLoading = false; //是否在加载中
    private Context context;
    /**
     * Optional view whose alpha onScrollStateChanged lowers to 0.2 while the ListView is dragged
     * and puts back to 1 when scrolling stops.
     */
    private LinearLayout share_btn;
    
    private Resources res;
    /**
     * Minimum upward finger travel in pixels that isPullUp requires, taken from the platform's
     * scaled touch slop.
     */
    private int mTouchSlop;

	public RefreshLayout(Context context){
		this(context, null);
	}

    @SuppressLint("InflateParams")
	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.res = context.getResources();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Inflated with a null parent so the views can later be added either as a ListView footer
        // or into the ScrollView's content.
        mListViewFooter = LayoutInflater.from(context).inflate(R.layout.listview_footer, null, false);
        mScrollViewFooter = LayoutInflater.from(context).inflate(R.layout.scrollview_footer, null, false);
    }

    public LinearLayout getShare_btn() {
		return share_btn;
	}

	public void setShare_btn(LinearLayout share_btn) {
		this.share_btn = share_btn;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Each lookup is retried on every layout until a matching child exists, so a child added
		// after the first layout is still picked up. Only child 0 is checked, and it can match at
		// most one of the two types.
		if (mListView == null) {
            getListView();
        }
		
		if (mScrollView == null) {
            getScrollView();
        }
	}

    /**
     * 获取用户等自定义的VIEW
     */
    private void getListView() {
        int childs = getChildCount();
        if (childs > 0) {
            View childView = getChildAt(0);
            // This registration replaces any scroll listener set on the list before, and a later
            // setOnScrollListener on the list would stop auto-loading and share_btn dimming.
            if (childView instanceof ListView) {
                mListView = (ListView) childView;
                //设置滚动监听器给ListView，使得滚动的情况下也可以自动加载
                mListView.setOnScrollListener(this);
                Log.d(VIEW_LOG_TAG, "### 找到listview");
            } 
        }
    }
    
    /**
     * 获取用户等自定义的VIEW
     */
    private void getScrollView() {
        int childs = getChildCount();
        if (childs > 0) {
            View childView = getChildAt(0);
            // No listener is attached here; for a ScrollView, loading is decided only on touch
            // release in dispatchTouchEvent.
            if (childView instanceof ScrollView) {
                mScrollView = (ScrollView) childView;
                Log.d(VIEW_LOG_TAG, "### 找到listview");
            }
        }
    }

    /*
     * 将事件分发给ListView时，可以通过获取ACTION_DOWN,
     * ACTION_UP来判断当前滑动状态。
     * 满足我们加载数据的条件时，调用加载数据的接口，并使上拉加载的
     * footerView显示出来，加载完毕后隐藏就行了。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            //按下时的Y值
            mYDown = (int) event.getRawY();
            break;

        case MotionEvent.ACTION_MOVE:
            //移动时的Y值
            mLastY = (int) event.getRawY();
            break;

        case MotionEvent.ACTION_UP:
            // ListView case: canLoad needs the last item visible, no load running and an upward
            // drag of at least the touch slop.
            if (canLoad()) {
                //加载数据
                loadData();
            }
            
            if(mScrollView != null) {
                // ScrollView case: loads when the visible bottom is within 200 px of the scroll
                // range; scrollY 0, height 800 and range 950 give 800 >= 750, so loadData runs.
                if (RefreshLayout.this.getScrollY() + RefreshLayout.this.getHeight() >= RefreshLayout.this.computeVerticalScrollRange() - 200) {
                	//加载数据
                    loadData();
                }
            }
            
            break;
        }
        // The event is always passed on after inspection, so refresh gestures and child scrolling
        // keep working.
        return super.dispatchTouchEvent(event);
    }

    /**
    * 判断是否满足加载数据的条件：
    * 1、没有在加载中;
    * 2、处于ListView的底部;
    * 3、是上拉状态
    * @return
    */
    private boolean canLoad() {
        // isBottom runs first and is false when no ListView was found, which keeps ScrollView
        // layouts out of this path.
        return isBottom() && !isLoading && isPullUp();
    }

    /**
     * 判断ListView是否处于底部
     * @return
     */
    private boolean isBottom() {
    	// Needs at least 5 adapter items with the last one on screen: with 20 items, last visible
    	// position 19 passes and 18 does not, and a 4-item list never loads more.
    	return mListView != null && mListView.getAdapter() != null && mListView.getAdapter().getCount() >= 5 && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1;
    }

    /**
     * 判断是否是上拉状态
     * @return
     */
    private boolean isPullUp() {
    	// Screen Y grows downward, so a positive difference means the finger moved up; mYDown 900,
    	// mLastY 860 and slop 16 give 40 px, which counts as a pull-up.
    	return (mYDown - mLastY) >= mTouchSlop;
    }
    
    /**
     * 对ListView添加上拉加载的FooterView，并且调用上拉加载的回调方法
     */
    private void loadData() {
        // Without a listener nothing happens, not even the footer. setLoading(true) runs before
        // onLoad so the footer shows and isLoading blocks repeat calls while the listener works.
        if (mOnLoadListener != null) {
            // 设置状态
            setLoading(true);
            //接口实现类，响应此方法加载数据
            mOnLoadListener.onLoad();
        }
    }

    /**
     * The host calls this with false once its load ends; true attaches the footers, false detaches
     * them. Each view step has its own try so a failure in the ListView part does not skip the
     * ScrollView part.
     */
    public void setLoading(boolean loading) {
        try {
        	isLoading = loading;
        	// On false, both Y values go back to 0, which makes isPullUp false (0 - 0 is below any
        	// positive slop) until a new gesture records fresh values.
        	if(!isLoading) {
        		try {
	        		// removeFooterView is skipped when the list has no footers at all.
	        		if(mListView != null && mListView.getFooterViewsCount() > 0) {
	            			mListView.removeFooterView(mListViewFooter);
	            		}
        		}catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		try {
	        		if(mScrollView != null) {
	        			LinearLayout mLinearLayout;
	        			// Expects the ScrollView's only child to be a LinearLayout; any other type
	        			// throws ClassCastException, which is caught and printed.
	        			mLinearLayout = (LinearLayout) mScrollView.getChildAt(0);
	        			mLinearLayout.removeView(mScrollViewFooter);
	        		}
        		}catch (Exception e) {
        			e.printStackTrace();
        		}
        		// Footer消失就恢复到未上拉状态.
        		mYDown = 0;
        		mLastY = 0;
        	}else {
        		try {
	        		if(mListView != null) {
	    				// The attached footer is the listview_footer layout whose spinner and text
	    				// noMore and clearNoMore change.
	    				mListView.addFooterView(mListViewFooter);
	    			}
        		}catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		try {
            		if(mScrollView != null) {
            			LinearLayout mLinearLayout;
            			mLinearLayout = (LinearLayout) mScrollView.getChildAt(0);
            			// Remove first avoiding a same view shown more than one time.
            			mLinearLayout.removeView(mScrollViewFooter);
            			// addView will raise exception: The specified child already has a parent. You must call removeView() on the child's parent first.
            			mLinearLayout.addView(mScrollViewFooter);
        			}
        		}catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }catch (Exception e) {
			e.printStackTrace();
		}
    }

    public boolean getLoading() {
        return isLoading;
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }
    
    /**
     * 加载更多的回调接口
     *
     */
    public interface OnLoadListener {
        /**
         * Called on the UI thread from touch or scroll handling, right after isLoading becomes
         * true.
         */
        public void onLoad();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // 当不滚动时
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        	// Only the idle state restores full opacity; a fling leaves the alpha the drag set.
        	if(share_btn != null && share_btn.getAlpha() != 1) {
        		share_btn.setAlpha(1);
        	}
        	
            break;
        // 滚动时
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        	// The alpha check keeps repeated touch-scroll callbacks from setting the same value
        	// again.
        	if(share_btn != null && share_btn.getAlpha() == 1) {
        		share_btn.setAlpha((float) 0.2);
			}
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Runs on every scroll callback, so reaching the last item by scrolling can trigger a
        // load; isLoading inside canLoad stops another call until setLoading(false).
        if (canLoad()) {
            loadData();
        }
    }
    
    /**
     * 设置刷新动画，并配置显示的颜色等信息
     * 
     * @param binding
     *            srl对象
     * @param refreshing
     *            是否显示
     * @param notify
     *            是否通知监听器
     */
    public static void setRefreshing(final SwipeRefreshLayout binding, boolean refreshing, boolean notify) {
        // getDeclaredMethod searches only the exact runtime class of binding, not its
        // superclasses, so that class must itself declare setRefreshing(boolean, boolean);
        // otherwise NoSuchMethodException is printed and the state stays as it was. setAccessible
        // lets a non-public method be called.
        Class<? extends SwipeRefreshLayout> clazz = binding.getClass();
        if (clazz != null) {
            try {
                Method methodNote = clazz.getDeclaredMethod("setRefreshing",
                        new Class[] { boolean.class, boolean.class });
                methodNote.setAccessible(true);
                methodNote.invoke(binding, refreshing, notify);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

	public void noMore() {
		try{
			// Hides the spinner and shows the no_more string in both footers; the footers stay
			// attached, so the hint shows until clearNoMore or setLoading(false).
			if(mListViewFooter != null) {
				ProgressBar pb = (ProgressBar)mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
				pb.setVisibility(View.INVISIBLE);
				TextView tv = (TextView)mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
				tv.setText(res.getString(R.string.no_more));
			}
		}catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}
		
		try{
			if(mScrollViewFooter != null) {
				ProgressBar pb = (ProgressBar)mScrollViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
				pb.setVisibility(View.INVISIBLE);
				TextView tv = (TextView)mScrollViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
				tv.setText(res.getString(R.string.no_more));
			}
		}catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void clearNoMore() {
		try{
			// Reverses noMore: the spinner is visible again and the ready hint comes back, so the
			// next load shows progress.
			if(mListViewFooter != null) {
				ProgressBar pb = (ProgressBar)mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
				pb.setVisibility(View.VISIBLE);
				TextView tv = (TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
				tv.setText(res.getString(R.string.xlistview_footer_hint_ready));
			}
		}catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}
		
		try{
			if(mScrollViewFooter != null) {
				ProgressBar pb = (ProgressBar)mScrollViewFooter.findViewById(R.id.pull_to_refresh_load_progress);
				pb.setVisibility(View.VISIBLE);
				TextView tv = (TextView) mScrollViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text);
				tv.setText(res.getString(R.string.xlistview_footer_hint_ready));
			}
		}catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
}
