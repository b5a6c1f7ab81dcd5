/*
 * Shows a modal waiting dialog whose text comes from the wating string resource or from the
 * caller, and is placed into the inflated layout when the dialog is created. It keeps its own
 * showing flag, so a repeated show call adds no second display, and a show call on a finishing
 * activity does nothing.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class LoadingDialog extends Dialog {

	private boolean isShowing = false;
	private Context mContext;
	private String mContent;

	public LoadingDialog(Context context) {
		super(context, R.style.MyDialog2);
		mContext = context;
		mContent = context.getString(R.string.wating);
	}

	public LoadingDialog(Context context, String content) {
		super(context, R.style.MyDialog2);
		mContext = context;
		mContent = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.loading_dialog, null);
		TextView loading_context = (TextView) view.findViewById(R.id.loading_context);
		loading_context.setText(mContent);
		setContentView(view);
	}

	/**
	 * Reports the local flag that show sets and cancel clears, not the window's own state.
	 */
	@Override
	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void cancel() {
		try {
			super.cancel();
			isShowing = false;
		} catch (Exception e) {

		}
	}

	@Override
	public void show() {
		// The context is cast to Activity here, so this dialog must be built with an Activity
		// context.
		if (!((Activity) mContext).isFinishing() && !isShowing) {
			super.show();
			isShowing = true;
		}
	}

}
