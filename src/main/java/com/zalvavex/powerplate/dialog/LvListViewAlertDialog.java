/*
 * Picker dialog that lists strings in an LvListView and returns the chosen one through
 * LvSelectListener when OK is pressed. selectStr starts as the caller's value and is replaced
 * whenever the list view reports a selected position. On every layout pass the first five visible
 * rows are scaled and faded around the middle one. The list is then scrolled so that the row equal
 * to selectStr sits in that middle slot. The inner adapter reads the same list the dialog holds.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.view.LvListView;

import java.util.ArrayList;

public class LvListViewAlertDialog extends Dialog implements View.OnClickListener {
	private Context context;

	private String title;
	private ArrayList<String> list;

	private LvListView listview;
	private SelectListAdapter adapterS;

	private String selectStr;

	public interface LvSelectListener {
		public void select(String str);
	}

	private LvSelectListener listener;

	public LvListViewAlertDialog(Context context, LvSelectListener listener, String title, ArrayList<String> list, String selectStr) {
		super(context, R.style.MyDialog2);
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.list = list;
		this.selectStr = selectStr;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.lvlistview_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		TextView title_lab = (TextView) findViewById(R.id.title_lab);
		title_lab.setText(title);

		TextView btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		listview = (LvListView) findViewById(R.id.listview);
		adapterS = new SelectListAdapter();
		listview.setAdapter(adapterS);

		LvListView.LvListSelectListener mLvListSelectListener = new LvListView.LvListSelectListener() {
			public void selectedPosition(int position) {
				try {
					// A position outside the list throws here and is caught, leaving the previous
					// selectStr in place.
					selectStr = list.get(position);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
		listview.setmLvListSelectListener(mLvListSelectListener);

		listview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				try {
					// Rows 0 and 4 get scale 0.6 and alpha 0.4, rows 1 and 3 get 0.8 and 0.6, and
					// row 2 is full size. getChildAt returns null for rows that do not exist, and
					// setScale skips those.
					View view = listview.getChildAt(0);
					setScale(view, 0.6f, 0.4f);
					View view1 = listview.getChildAt(1);
					setScale(view1, 0.8f, 0.6f);
					View view2 = listview.getChildAt(2);
					setScale(view2, 1.0f, 1.0f);
					View view3 = listview.getChildAt(3);
					setScale(view3, 0.8f, 0.6f);
					View view4 = listview.getChildAt(4);
					setScale(view4, 0.6f, 0.4f);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					int size = list.size();
					// The first matching entry wins. With a null selectStr the equals call throws,
					// and the outer catch leaves the scroll unchanged.
					for (int i = 0; i < size; i++) {
						if (selectStr.equals(list.get(i))) {
							try {
								// Scrolling to two rows above the match puts the match at child
								// index 2, the full-size row. For example, a match at index 5
								// calls setSelection(3), which shows items 3 to 7 with item 5 in
								// the middle.
								listview.setSelection(i - 2);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Only the vertical scale changes, so rows shrink in height while keeping their width.
	 */
	public void setScale(View view, float ScaleY, float alphato) {
		if (view != null) {
			view.setScaleY(ScaleY);
			view.setAlpha(alphato);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_ok:
			if (listener != null) {
				// Passes the constructor value if the user never changed the selection.
				listener.select(selectStr);
			}
			dismiss();
			break;

		default:
			break;
		}

	}

	private class SelectListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public String getItem(int position) {
			// Positions past the end give null, which getView shows as empty text.
			return list != null && list.size() > position ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;

			// A recycled row reuses the TextView saved in its tag instead of searching its layout
			// again.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_listview, parent, false);
				mViewHolder.label = (TextView) convertView.findViewById(R.id.label);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				String item = getItem(position);
				if (!TextUtils.isEmpty(item)) {
					mViewHolder.label.setText(item);
				} else {
					// Clearing the label keeps a recycled row from showing the text of the item it
					// held before.
					mViewHolder.label.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView label;

		}

	}

}
