/*
 * Shows a contact screen where the left control closes it and the website row opens the site
 * through an ACTION_VIEW intent. The back button and row arrow icons are set up through
 * AliIconUtil. Umeng push is told of the start, and analytics of each resume and pause.
 */
package com.zalvavex.powerplate.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.unit.AliIconUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class ContactUsActivity extends Activity implements View.OnClickListener {
	private View left;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.contactus_activity);

		PushAgent.getInstance(this).onAppStart();
		initAliIcon();
		RelativeLayout layout_guanwang = (RelativeLayout)findViewById(R.id.layout_guanwang);
		layout_guanwang.setOnClickListener(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initAliIcon(){
		TextView button_back=(TextView)findViewById(R.id.chat_back);
		// The left view, not the back text, receives the back click.
		left=this.findViewById(R.id.left);
		left.setOnClickListener(this);
		TextView guanwang_right_arrow=(TextView)findViewById(R.id.guanwang_right_arrow);
		AliIconUtil.initIcon(this, button_back);
		AliIconUtil.initIcon(this,guanwang_right_arrow );
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left:
				finish();
				break;
			case R.id.layout_guanwang:
				// ACTION_VIEW leaves the choice of app that opens the link to Android.
				Uri uri = Uri.parse("http://www.company.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			default:
				break;
		}
	}

}
