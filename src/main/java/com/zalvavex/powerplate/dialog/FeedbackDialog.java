/*
 * Message dialog built on alert_dialog_layout that shows the given text and closes when the image
 * with id tv_title is tapped. It has no callback to the caller.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.powerplate.R;

public class FeedbackDialog extends Dialog implements View.OnClickListener {


	private String content;
	private Context mContext;

	public FeedbackDialog(Activity context,String content ,int position) {
		super(context,R.style.MyDialog2);
		this.content = content;
		this.mContext = context.getApplicationContext();
	}

	public FeedbackDialog(Activity context,String content) {
		super(context,R.style.MyDialog2);
		this.content = content;
		this.mContext = context.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		View view = getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	private ImageView tv_title;

	/**
	 * The view with id tv_title is cast to ImageView, so in alert_dialog_layout it must be an
	 * ImageView or this line throws ClassCastException.
	 */
	private void initView() {
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(content);
		tv_title = (ImageView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(this);
	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		// The image is the only view given this listener, so it is the only close control the
		// dialog sets up itself.
		case R.id.tv_title:
			dismiss();
			break;
		default:
			break;
		}
	}

}
