/*
 * Confirmation dialog built on com_delect_member_dialog with a caller-supplied title and message.
 * OK invokes the deleted callback and closes; cancel only closes. It does not change the
 * outside-touch setting, so that follows the dialog's defaults.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class ComOperateDialog extends Dialog implements View.OnClickListener {
	
	private String mTitle;
	private String mContent;
	private DelectListener mDelectListener;
	
	
	
	/**
	 * delectListener must be non-null because onClick calls it unchecked; title and content are
	 * read only in initView.
	 */
	public ComOperateDialog(Context context,String title,String content,DelectListener delectListener) {
		super(context,R.style.MyDialog2);
		this.mDelectListener = delectListener;
		this.mTitle = title;
		this.mContent = content;
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.com_delect_member_dialog, null);
		setContentView(view);
		initView();
	}
	
	private TextView btn_ok;
	private TextView btn_cancle;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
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
	
	/**
	 * The text is set once here, so changing mTitle or mContent afterwards would not update the
	 * views.
	 */
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		TextView text_content = (TextView) findViewById(R.id.text_content);
		tv_title.setText(mTitle);
		text_content.setText(mContent);
		
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}



	public interface DelectListener {
		public void deleted();
	}
}
