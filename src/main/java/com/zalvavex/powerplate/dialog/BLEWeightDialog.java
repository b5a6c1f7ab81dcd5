/*
 * Shows a dialog with a weight reading that arrives by broadcast. The constructor registers a
 * receiver on the owning activity, and onCreate builds the views that the receiver later fills. OK
 * passes the shown text to a BleListener and dismisses the dialog. Cancel only dismisses it.
 */
package com.zalvavex.powerplate.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.MyInfomationActivity;

public class BLEWeightDialog extends Dialog implements
		android.view.View.OnClickListener {
	private String title;
	private TextView tv_title;
	private TextView contnet;
	private TextView btn_ok;
	private TextView btn_cancle;
	private BleListener mUnbindListener;
	
	/**
	 * Updates the text only once onCreate has set the views; broadcasts that arrive earlier are
	 * dropped by the null checks.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			final String action = intent.getAction();
			if ("com.zalvavex.powerplate.MyInfomationActivity".equals(action)) {

				// A missing extra gives 0.0f, the same as a zero reading, so both leave the text
				// unchanged; a reading of 72.5 shows "72.5".
				final float weight_l =  intent.getFloatExtra(
                        "CONTENT", 0.0f);
				Log.i("TAG", weight_l+"");
				if (weight_l!=0.0f&&contnet!=null&&tv_title!=null) {
				
					contnet.setText(String.valueOf(weight_l));
					tv_title.setText(title);
					
				}
			}
		}
	};
	
	
	public BLEWeightDialog(MyInfomationActivity content,BleListener mUnbindListener) {
		super(content, R.style.MyDialog2);
		this.mUnbindListener=mUnbindListener;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalvavex.powerplate.MyInfomationActivity");
		content.registerReceiver(mGattUpdateReceiver, intentFilter);
		// The title is read here but set only when a non-zero weight arrives.
		title=content.getResources().getString(R.string.my_weight_blenoconnectin);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.ble_dialog, null);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		contnet = (TextView) view.findViewById(R.id.contnet);
		Log.i("TAG", "onCreate");
		setContentView(view);
		initView();
	}

	private void initView() {
		// These lookups go through the dialog window, so they work only after setContentView has
		// run in onCreate.
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			
			// Sends whatever text is shown, which is the layout's own text if no weight has
			// arrived.
			mUnbindListener.ble(contnet.getText().toString());
			
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;
		}
	}

	public interface BleListener {
		public void ble(String value);
	}

}
