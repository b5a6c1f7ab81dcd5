package com.zalvavex.powerplate.view.DatePicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
	/**
	 * Callback for when the date has been set
	 */
	public abstract void onDateTimeSet(Date date);

	/**
	 * Optional hook; subclasses override it only to react to a cancel.
	 */
	public void onDateTimeCancel() {
		// Do nothing by default
	};
}
