/*
 * Asks the user to confirm a report: OK calls ReportListener.report() and closes the dialog, while
 * cancel only closes it. The layout is report_dialog, shown with the MyDialog2 style.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalvavex.powerplate.R;

/**
 * 举报用户确认对话框，确定后回调 report()
 */
public class ReportDialog extends Dialog implements View.OnClickListener {

	private ReportListener mReportListener;

	public ReportDialog(Context context, ReportListener reportListener) {
		super(context, R.style.MyDialog2);
		this.mReportListener = reportListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.report_dialog, null);
		setContentView(view);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancle).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// Runs only on OK and before dismiss; dismissals by cancel or back-press never reach
			// the listener.
			mReportListener.report();
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
	}

	public interface ReportListener {
		void report();
	}
}
