/*
 * Confirmation dialog that runs the caller's LogoutListener when OK is pressed and simply closes
 * on cancel. An optional message replaces the layout's default text. The buttons are looked up and
 * wired after setContentView, because findViewById on the dialog only finds views once its content
 * has been set.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class LogoutDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView btn_cancle;
	private TextView btn_ok;
	private LogoutListener mUnbindListener;
	private String mContent;

	public LogoutDialog(Activity context, LogoutListener unbindListener) {
		super(context, R.style.MyDialog2);
		this.mUnbindListener = unbindListener;
	}

	public LogoutDialog(Activity context, LogoutListener unbindListener, String content) {
		super(context, R.style.MyDialog2);
		this.mUnbindListener = unbindListener;
		this.mContent = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.logout_dialog, null);
		TextView contnet = (TextView) view.findViewById(R.id.contnet);
		// With the two-argument constructor mContent stays null, so the text from the layout is
		// kept.
		if (!TextUtils.isEmpty(mContent)) {
			contnet.setText(mContent);
		}
		setContentView(view);
		initView();
	}

	private void initView() {
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The listener runs before dismiss, while the dialog is still open.
			mUnbindListener.logout();
			dismiss();
			break;

		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}

	}

	public interface LogoutListener {
		void logout();
	}
}
