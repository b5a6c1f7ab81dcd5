/*
 * Shows a date-only picker. A Builder collects a FragmentManager, a listener and an initial date
 * (the Builder's creation time by default), and build() copies them into the picker. Each show()
 * creates a new DateDialogFragment, passes it the listener and date, and shows it under the tag
 * SlideDateTimePicker. The fragment opens a DatePickerDialog on the initial date and reports
 * either the chosen date or a cancel to the listener.
 */
package com.zalvavex.powerplate.view.DatePicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期选择：用 Builder 设置监听和初始日期后 show()，选好的日期通过 SlideDateTimeListener 返回
 */
public class SlideDateTimePicker {
	private static final String TAG = "SlideDateTimePicker";
	private FragmentManager mFragmentManager;
	private SlideDateTimeListener mListener;
	private Date mInitialDate;

	private SlideDateTimePicker(Builder builder) {
		mFragmentManager = builder.fragmentManager;
		mListener = builder.listener;
		mInitialDate = builder.initialDate;
	}

	public void show() {
		DateDialogFragment fragment = new DateDialogFragment();
		fragment.listener = mListener;
		fragment.initialDate = mInitialDate;
		fragment.show(mFragmentManager, TAG);
	}

	public static class Builder {
		private FragmentManager fragmentManager;
		private SlideDateTimeListener listener;
		/**
		 * Defaults to the moment the Builder is created, so show() works without a call to
		 * setInitialDate.
		 */
		private Date initialDate = new Date();

		public Builder(FragmentManager fm) {
			fragmentManager = fm;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		/** 本选择器只选日期，24 小时制对它没有影响，保留以兼容调用 */
		public Builder setIs24HourTime(boolean is24HourTime) {
			return this;
		}

		public SlideDateTimePicker build() {
			return new SlideDateTimePicker(this);
		}
	}

	/** 承载 DatePickerDialog 的 DialogFragment */
	public static class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		SlideDateTimeListener listener;
		Date initialDate;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(initialDate);
			// Calendar months are zero-based, as DatePickerDialog expects, so the values pass
			// through without an offset.
			return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			// Starting from the initial date keeps its time of day and replaces only year, month
			// and day: an initial date at 14:30 gives the picked day at 14:30.
			calendar.setTime(initialDate);
			calendar.set(year, month, dayOfMonth);
			listener.onDateTimeSet(calendar.getTime());
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// A listener must have been set, because both onDateSet and onCancel call it without a
			// null check.
			listener.onDateTimeCancel();
		}
	}
}
