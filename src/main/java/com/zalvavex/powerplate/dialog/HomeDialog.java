/*
 * Dialog that shows home_dialog_layout and closes when the view with id home_image is tapped.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalvavex.powerplate.R;

public class HomeDialog extends Dialog implements View.OnClickListener {


	private Context mContext;

	public HomeDialog(Context mContext) {
		super(mContext,R.style.MyDialog2);
		this.mContext = mContext;
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		View view = getLayoutInflater().inflate(R.layout.home_dialog_layout, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		// Any view type works here since only a click listener is attached, but the layout must
		// contain home_image or the next line throws NullPointerException.
		View home_image = findViewById(R.id.home_image);
		home_image.setOnClickListener(this);
	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.home_image:
			dismiss();
			break;
		default:
			break;
		}
	}
}
