/*
 * Shows a full-screen warning page whose animated image works as its only OK button. Tapping the
 * image reloads the saved token into GVariable.msgToken and opens the login screen or the main
 * screen, then closes this page. The back key exits the app only when pressed twice within three
 * seconds.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

public class WarningActivity extends Activity implements View.OnClickListener{
	private String TAG=WarningActivity.class.getSimpleName();
	/**
	 * Counts pending back presses: at 0 a back press only shows a toast; at 1 a second press
	 * exits.
	 */
	private int if_out;
	/**
	 * 只有一个ok 的按钮
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_warn);
		ImageView button_ok=(ImageView) findViewById(R.id.warn_image);
		button_ok.setOnClickListener(this);
		if_out=0;
		 Animation ani= AnimationUtils.loadAnimation(this, R.drawable.activity_warn);
		 button_ok.setAnimation(ani);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.warn_image:
			
			// The token is read from preferences again on each tap. When none is stored, the ""
			// default makes isEmpty true and the login screen opens.
			GVariable.msgToken=PreferenceUtil.getString(this, "KEY_TOKEN","");
			Intent i=null;
			
			if (TextUtils.isEmpty(GVariable.msgToken)) {
				i=new Intent(this,LoginActivity.class);
				i.putExtra("back",true);
			} else {
				i=new Intent(this,MainActivity.class);
			}
			startActivity(i);
			// Finishing here keeps the warning page out of the back stack.
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=true;
		if (keyCode==KeyEvent.KEYCODE_BACK&&if_out==0) {
			Toast.makeText(this, R.string.exitapp, Toast.LENGTH_SHORT).show();
			if_out++;
			// After 3000 ms the counter drops back to 0, so a later back press only warns again.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if_out--;
					
				}
			},3000);
			// Returning true consumes the key, so the default back handling does not close the
			// activity on the first press.
			return flag;	
		}else if (keyCode==KeyEvent.KEYCODE_BACK&&1==if_out ) {
			 finish();
			 System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

}
