/*
 * Two-button prompt that runs the caller's AlertListener when OK is pressed and closes without a
 * callback on cancel. Touches outside the dialog do not close it.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {

	public interface AlertListener {
		public void alert();
	}

	private AlertListener listener;

	private TextView btn_ok;
	private TextView btn_cancel;

	public UpdateDialog(Activity context, AlertListener listener) {
		super(context, R.style.MyDialog2);
		this.listener = listener;
		this.setCanceledOnTouchOutside(false);// 点击对话框外部不取消
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.update_dialog, null);
		setContentView(view);
		initView();
	}

	private void initView() {

		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			if (listener != null) {
				// A null listener is allowed; OK then only dismisses the dialog.
				listener.alert();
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

}
