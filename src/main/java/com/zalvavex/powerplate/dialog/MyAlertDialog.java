/*
 * Two-button alert whose constructor chooses which of three callback interfaces gets called.
 * AlertListener receives the position given at construction, AlertListener2 takes no argument, and
 * AlertListener3 is told about both OK and cancel. The message is always set. The title is
 * replaced by the notice_title string only when isNotice is true, and the OK label only when a
 * non-empty okStr was given. Each constructor sets exactly one listener, so the checks in onClick
 * run at most one of them.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class MyAlertDialog extends Dialog implements View.OnClickListener {

	public interface AlertListener {
		public void alert(int position);
	}

	private AlertListener listener;

	public interface AlertListener2 {
		public void alert();
	}

	private AlertListener2 listener2;

	public interface AlertListener3 {
		public void sure();

		public void cancel();
	}

	private AlertListener3 listener3;

	private String content;
	/**
	 * Only the AlertListener constructor sets this; other instances hold 0.
	 */
	private int position;
	private TextView btn_ok;
	private TextView btn_cancel;
	private String okStr;
	private String titleStr;
	private boolean isNotice = false;

	public MyAlertDialog(Context context, AlertListener2 listener2, String content, String okStr) {
		super(context, R.style.MyDialog2);
		this.listener2 = listener2;
		this.content = content;
		this.okStr = okStr;

	}

	public MyAlertDialog(Context context, AlertListener2 listener2, String content, boolean isNotice) {
		super(context, R.style.MyDialog2);
		this.listener2 = listener2;
		this.content = content;
		this.isNotice = isNotice;
		this.titleStr = context.getResources().getString(R.string.notice_title);

	}

	public MyAlertDialog(Context context, AlertListener3 listener3, String content, boolean isNotice) {
		super(context, R.style.MyDialog2);
		this.listener3 = listener3;
		this.content = content;
		this.isNotice = isNotice;
		this.titleStr = context.getResources().getString(R.string.notice_title);

	}

	public MyAlertDialog(Context context, AlertListener listener, String content, String okStr, int position) {
		super(context, R.style.MyDialog2);
		this.listener = listener;
		this.content = content;
		this.position = position;
		this.okStr = okStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.my_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// The two boolean constructors load titleStr even when isNotice is false, but the title is
		// shown only when it is true.
		if (isNotice) {
			tv_title.setText(titleStr);
		}

		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(content);

		btn_ok = (TextView) findViewById(R.id.btn_ok);
		if (!TextUtils.isEmpty(okStr)) {
			btn_ok.setText(okStr);
		}
		btn_ok.setOnClickListener(this);

		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The dialog is dismissed before the callback runs, while the cancel branch calls back
			// first and then dismisses.
			dismiss();
			if (listener != null) {
				listener.alert(position);
			}
			if (listener2 != null) {
				listener2.alert();
			}
			if (listener3 != null) {
				listener3.sure();
			}
			break;
		case R.id.btn_cancel:
			// Instances built with AlertListener or AlertListener2 only close on cancel, with no
			// callback.
			if (listener3 != null) {
				listener3.cancel();
			}
			dismiss();
			break;

		default:
			break;
		}

	}

}
