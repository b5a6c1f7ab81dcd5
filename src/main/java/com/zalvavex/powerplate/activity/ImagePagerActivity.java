/*
 * Full-screen image viewer: a ViewPager holds one ImageDetailFragment per URL from the intent, and
 * a text indicator shows the current position. The adapter gives each fragment its URL and whether
 * it should play the opening zoom. When the caller supplied them, it also passes the thumbnail's
 * on-screen bounds.
 */
package com.zalvavex.powerplate.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.TextView;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.fragment.ImageDetailFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片浏览：左右滑动查看 image_urls，从第 image_index 张开始；imgLocList 是每张缩略图在屏幕上的位置，用于放大/缩回动画
 */
public class ImagePagerActivity extends FragmentActivity {

	private ArrayList<String> urls;
	private ArrayList<HashMap<String, Object>> imgLocList;
	private int index;
	private boolean opened;
	private TextView indicator;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_pager);

		urls = getIntent().getStringArrayListExtra("image_urls");
		index = getIntent().getIntExtra("image_index", 0);
		// Optional; when it is absent, the fragments get no location arguments.
		imgLocList = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("imgLocList");

		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.size()));
			}
		});
		pager.setCurrentItem(index);
		// Set here as well because the listener may not fire for the starting page, such as index
		// 0. Values are 1-based, so index 2 of 5 images gives 3 and 5.
		indicator.setText(getString(R.string.viewpager_indicator, index + 1, urls.size()));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		ImagePagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putString("url", urls.get(position));
			// 只有最先打开的那张从缩略图位置放大
			args.putBoolean("open", position == index && !opened);
			// Fragments are recreated as pages scroll back into range; this flag keeps the open
			// animation from replaying when the first page is built again.
			opened |= position == index;
			// Locations are matched by position, and URLs beyond the end of the list get none.
			// Each value must be an Integer or the cast fails.
			if (imgLocList != null && position < imgLocList.size()) {
				HashMap<String, Object> loc = imgLocList.get(position);
				args.putInt("locationX", (Integer) loc.get("locationX"));
				args.putInt("locationY", (Integer) loc.get("locationY"));
				args.putInt("width", (Integer) loc.get("width"));
				args.putInt("height", (Integer) loc.get("height"));
			}
			Fragment fragment = new ImageDetailFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}
}
