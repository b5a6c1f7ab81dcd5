/*
 * Modal prompt with OK and cancel buttons: OK calls the caller's deleted callback and then closes,
 * and cancel only closes. The constructor turns off closing on an outside touch, so the user must
 * press one of the two buttons.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class ComNoLoginDialog extends Dialog implements View.OnClickListener {
	
	private DelectListener mDelectListener;
	
	
	
	/**
	 * delectListener must be non-null, since onClick calls it without a check.
	 */
	public ComNoLoginDialog(Context context,DelectListener delectListener) {
		super(context,R.style.MyDialog2);
		this.mDelectListener = delectListener;
		this.setCanceledOnTouchOutside(false);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.dialog_no_login, null);
		setContentView(view);
		initView();
	}
	
	private TextView btn_ok;
	private TextView btn_cancle;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The callback runs first, so it fires while the dialog is still showing.
			mDelectListener.deleted();
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
		
	}
	
	private void initView() {
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}



	public interface DelectListener {
		public void deleted();
	}
}
