/*
 * Backs a scrolling single-choice list whose rows are the values plus PAD blank rows on each side.
 * index is a row number that counts those blanks, and getView styles the row equal to it as
 * selected, so setIndex takes a row number, not a list position.
 */
package com.zalvavex.powerplate.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

import java.util.ArrayList;

/**
 * 滚轮式单选列表（ComSelectDialog）：前后各补两行空白，使第一个和最后一个值也能滚到中间被选中；
 * 选中的行（行号含空白行）放大并用主题色显示，值后面跟单位
 */
public class ComListAdapter extends BaseAdapter {
	private static final int PAD = 2;// 选中行上下各显示两行

	private LayoutInflater inflater;
	private ArrayList<String> list;
	private int index;
	private String unit;
	private int selectedColor, normalColor;

	/** @param index 初始选中的值在 list 中的位置 */
	public ComListAdapter(Context context, ArrayList<String> list, int index, String unit) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		// Shifted by PAD to a row number, so value position 0 becomes row 2.
		this.index = index + PAD;
		this.unit = unit;
		selectedColor = context.getResources().getColor(R.color.themeColor);
		normalColor = context.getResources().getColor(R.color.analysis_gray);
	}

	/** @param index 选中的行号 */
	public void setIndex(int index) {
		this.index = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size() + PAD * 2;
	}

	/** 行对应的值，空白行为 "" */
	@Override
	public Object getItem(int position) {
		// With three values, rows 0-1 and 5-6 are blank, and row 2 maps to list.get(0).
		return position < PAD || position >= list.size() + PAD ? "" : list.get(position - PAD);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_com_list, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.com_list_text);
		String value = (String) getItem(position);
		// Blank rows stay empty instead of showing the unit on its own.
		text.setText(value.length() == 0 ? "" : value + unit);
		// Color and size are set on every call because a recycled row may have been the selected
		// one before.
		text.setTextColor(position == index ? selectedColor : normalColor);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, position == index ? 20 : 16);
		return convertView;
	}
}
