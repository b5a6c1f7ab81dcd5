/*
 * Picker dialog that uses the same layout and ComListAdapter as ComSelectDialog, but is driven by
 * row taps instead of scrolling. mIndex starts as the caller's index, is shifted by two once the
 * list is positioned, and each tap replaces it with the tapped position and pushes that to the
 * adapter. OK reports the adapter item at mIndex together with mIndex; cancel closes without
 * calling the listener.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.adapter.ComListAdapter;
import com.zalvavex.powerplate.unit.LogUtil;

import java.util.ArrayList;

public class ComSelectDialogSex extends Dialog implements View.OnClickListener,AdapterView.OnItemClickListener  {
	private final String TAG = "ComSelectDialog";

	private Activity mActivity;
	private SelectListener mSelectListener;
	
	private ComListAdapter mUnitListAdapter;
	
	private ArrayList<String> mItemList = new ArrayList<String>();
	
	private int mIndex = 0;
	
	private String mTitle = "";
	
	private String mUnit = "";
	
	

	public ComSelectDialogSex(Activity activity,String title,ArrayList<String> itemList,int index,String unit,SelectListener selectListener) {
		super(activity, R.style.MyDialog2);
		this.mActivity = activity;
		this.mSelectListener  = selectListener;
		this.mItemList  = itemList;
		this.mIndex = index;
		this.mTitle = title;
		this.mUnit = unit;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		View view = getLayoutInflater().inflate(R.layout.com_select_dialog,null);
		setContentView(view);
		
		TextView text_title = (TextView) findViewById(R.id.text_title);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		unit_listview = (ListView) findViewById(R.id.unit_listview);
		// Only the scrollbar is hidden; the list still scrolls.
		unit_listview.setVerticalScrollBarEnabled(false);
		text_title.setText(mTitle);
		
		btn_ok.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
		
		this.setCanceledOnTouchOutside(false);
		
		initListView();
		
	}

	private ListView unit_listview;

	private TextView btn_ok;
	private TextView btn_cancle;

	private void initListView() {
		mUnitListAdapter = new ComListAdapter(mActivity,mItemList, mIndex,mUnit);
		unit_listview.setAdapter(mUnitListAdapter);
		// setSelection gets the caller's index before the shift below is applied.
		unit_listview.setSelection(mIndex);
		// For example, a caller index of 1 brings row 1 into view and leaves mIndex at 3 until a
		// tap.
		mIndex = mIndex + 2;// 选中的行号：列表前面有两行空白
		unit_listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.btn_ok:
			// With no tap, this reads the row two past the caller's index; after a tap, it reads
			// the tapped row itself.
			String name = (String) mUnitListAdapter.getItem(mIndex);
			if (mSelectListener != null) {
				mSelectListener.unitName(name,mIndex);
			}
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtil.i(TAG, "onItemClick");
		// position is the adapter position as given by the ListView, and no two-row offset is
		// added to it here.
		mIndex = position;
		mUnitListAdapter.setIndex(mIndex);
	}

	public interface SelectListener {
		public void unitName(String name,int index);
	}

}
