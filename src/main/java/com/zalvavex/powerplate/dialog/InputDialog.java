/*
 * Shows a titled text field with OK and cancel buttons. OK hands the trimmed text to the
 * MyInputDialog callback and then closes the dialog; cancel just closes it.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

/**
 * 输入框对话框（昵称、个性签名），确定后把输入的文字回调给调用方
 */
public class InputDialog extends Dialog implements View.OnClickListener {

	private String mTitle;
	private MyInputDialog mInputListener;
	private EditText input_edit;

	public InputDialog(Context context, String title, MyInputDialog inputListener) {
		super(context, R.style.MyDialog2);
		this.mTitle = title;
		this.mInputListener = inputListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.input_dialog, null);
		setContentView(view);
		TextView input_title = (TextView) findViewById(R.id.input_title);
		input_title.setText(mTitle);
		// Kept in a field because onClick reads its text later, after onCreate has run.
		input_edit = (EditText) findViewById(R.id.input_edit);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancle).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The text is trimmed, so whitespace-only input arrives as an empty string; the
			// callback runs before dismiss.
			mInputListener.setText(input_edit.getText().toString().trim());
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Receives the entered text once per OK press. It is never called on cancel, or when the
	 * dialog is closed by back-press or any other route.
	 */
	public interface MyInputDialog {
		void setText(String text);
	}
}
