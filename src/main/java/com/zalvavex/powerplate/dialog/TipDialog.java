/*
 * One-button message dialog styled with Tip_Style that closes on OK. The text can be given at
 * construction or later through setContent, which works both before and after the dialog is
 * created.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class TipDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView text_fault;
	private TextView btn_ok;
	private String content;

	public TipDialog(Activity context, String content) {
		super(context, R.style.Tip_Style);
		this.content = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.tip_dialog, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		text_fault = (TextView) findViewById(R.id.text_fault);
		// Null or empty content shows a blank label.
		if (TextUtils.isEmpty(content)) {
			text_fault.setText("");
		} else {
			text_fault.setText(content);
		}

		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
	}

	/**
	 * Before onCreate, text_fault is still null, so the value is only stored and initView shows it
	 * later; after onCreate the label is updated at once.
	 */
	public void setContent(String str) {
		content = str;
		if (text_fault != null) {
			text_fault.setText(str);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			dismiss();

			break;

		default:
			break;
		}

	}

}
