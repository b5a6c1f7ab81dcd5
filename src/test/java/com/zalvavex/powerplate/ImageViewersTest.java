package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.ImagePagerActivity;
import com.zalvavex.powerplate.activity.ShowImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Pictures full screen: one picture (ShowImageActivity) and a user's pictures (ImagePagerActivity). */
public class ImageViewersTest extends PeopleHost {

	private User bob;

	@Before
	public void users() {
		loginInApp(user("13800000001", "Alice"));
		bob = user("13800000002", "Bob");
	}

	@Test
	public void avatarShownFullScreenAndTapCloses() {
		String avatar = uploadPicture(40, 30);
		api("editUserInfo", "msgToken", bob.token, "userImg", avatar);
		DiscoveryPersonalActivity page = openPage(bob);
		View photo = page.findViewById(R.id.fragment_my_photo);
		waitFor("avatar loaded", photo::hasOnClickListeners);
		photo.performClick();
		Intent next = started(page, ShowImageActivity.class);
		assertEquals(avatar, next.getStringExtra("url"));
		Activity picture = open(ShowImageActivity.class, next);
		waitFor("picture loaded", () -> picture.findViewById(R.id.show_layout).getVisibility() == View.INVISIBLE);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		tap(picture.findViewById(R.id.show_imageview));
		assertTrue(picture.isFinishing());
	}

	@Test
	public void missingPictureSaysSoAndCloses() {
		Activity picture = open(ShowImageActivity.class, new Intent(app, ShowImageActivity.class)
				.putExtra("url", server.baseUrl() + "/files/gone.png"));
		waitForToast(string(R.string.photoerror));
		frames(1000);
		assertTrue(picture.isFinishing());
	}

	@Test
	public void usersPicturesOpenAtTheTappedOneAndSwipe() {
		String first = uploadPicture(40, 30);
		String second = uploadPicture(30, 40);
		post(bob, "two pictures", first, second);
		DiscoveryPersonalActivity page = openPage(bob);
		GridView grid = (GridView) page.findViewById(R.id.photo_gridview);
		waitFor("2 pictures", () -> {
			frames(20);
			return grid.getChildCount() == 2;
		});
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent next = started(page, ImagePagerActivity.class);
		ArrayList<String> urls = next.getStringArrayListExtra("image_urls");
		assertEquals(second, urls.get(next.getIntExtra("image_index", -1)));
		Activity pager = open(ImagePagerActivity.class, next);
		assertEquals("2/2", text(pager, R.id.indicator));
		ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(1, pages.getCurrentItem());
		swipeRight(pages);
		assertEquals("1/2", text(pager, R.id.indicator));
		ImageView shown = (ImageView) pages.getChildAt(0).findViewById(R.id.image);
		waitFor("picture loaded", () -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() > 0);
		tap(shown);
		assertTrue(pager.isFinishing());
	}

	private DiscoveryPersonalActivity openPage(User u) {
		DiscoveryPersonalActivity page = open(DiscoveryPersonalActivity.class,
				new Intent(app, DiscoveryPersonalActivity.class).putExtra("id", u.id));
		waitFor("page of " + u.nickName, () -> text(page, R.id.fragment_my_name).equals(u.nickName));
		return page;
	}

	/** A finger tapping the middle of the view; then the single-tap wait and the zoom-out run. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f);
		frames(500);
		frames(500);
	}

	/** A finger dragging across the pager to bring the previous page in. */
	private static void swipeRight(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 20);
		for (int i = 1; i <= 10; i++) {
			touch(v, t, t + 10 * i, MotionEvent.ACTION_MOVE, 20 + 25 * i);
		}
		touch(v, t, t + 110, MotionEvent.ACTION_UP, 270);
		frames(1000);
	}

	private static void touch(View v, long down, long at, int action, float x) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
