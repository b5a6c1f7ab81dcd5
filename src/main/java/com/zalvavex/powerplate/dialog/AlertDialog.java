/*
 * Confirmation dialog that shows a message, an OK button with caller-chosen text, and a cancel
 * button. Each constructor stores one of two callback types: one is handed back the position given
 * at construction, the other takes no argument. OK runs whichever callback is set and then
 * dismisses; cancel only dismisses.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class AlertDialog extends Dialog implements View.OnClickListener {
	private AlertListener listener;
	private AlertListener2 listener2;
	private String content;
	private int position;
	private String okStr;
	
	
	
	/**
	 * position is stored unchanged and handed to listener.alert on OK; listener2 stays null.
	 */
	public AlertDialog(Activity context,AlertListener listener,String content ,String okStr,int position) {
		super(context,R.style.MyDialog2);
		this.listener = listener;
		this.content = content;
		this.position = position;
		this.okStr = okStr;
	}
	
	/**
	 * position stays 0 and listener stays null, so OK reaches only listener2.
	 */
	public AlertDialog(Activity context,AlertListener2 listener2,String content ,String okStr) {
		super(context,R.style.MyDialog2);
		this.listener2 = listener2;
		this.content = content;
		this.okStr = okStr;
	}
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		View view = getLayoutInflater().inflate(R.layout.alert_dialog, null);
		setContentView(view);
		initView();
	}
	
	private TextView btn_ok;
	private TextView btn_cancel;
	
	/**
	 * Must run after setContentView, because findViewById searches the inflated alert_dialog
	 * layout; an id missing from it gives null and the next call throws.
	 */
	private void initView() {
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(content);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setText(okStr);
		btn_ok.setOnClickListener(this);
		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.btn_ok:
			// Both listeners are checked because each constructor sets only one; callbacks run
			// before dismiss.
			if (listener!=null) {
				listener.alert(position);
			}
			if (listener2!=null) {
				listener2.alert();
			}
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public interface AlertListener{
		public void alert(int position);
	}
	
	public interface AlertListener2{
		public void alert();
	}



}
