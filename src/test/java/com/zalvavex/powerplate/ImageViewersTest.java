/*
 * Robolectric tests of the two full-screen picture viewers, driven the way a user reaches them.
 * Each test stores data on the test server through the host's helpers and opens bob's page. It
 * clicks through to a viewer and checks the extras of the intent that was launched. It then opens
 * the viewer with that same intent and taps the picture to close it. Loading is awaited with
 * waitFor polls and frames, so each assertion runs only once the screen has settled.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.ImagePagerActivity;
import com.zalvavex.powerplate.activity.ShowImageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Pictures full screen: one picture (ShowImageActivity) and a user's pictures (ImagePagerActivity). */
public class ImageViewersTest extends PeopleHost {

	@Test
	public void avatarShownFullScreenAndTapCloses() {
		String avatar = uploadPicture(40, 30);
		// The uploaded picture becomes bob's avatar before his page opens, so the avatar view has
		// a real picture to load.
		result("editUserInfo", "msgToken", bob.token, "userImg", avatar);
		DiscoveryPersonalActivity page = openPage(bob);
		View photo = page.findViewById(R.id.fragment_my_photo);
		// The click listener is the sign that the avatar finished loading; a click before then
		// would start no viewer.
		waitFor("avatar loaded", photo::hasOnClickListeners);
		photo.performClick();
		Intent next = started(page, ShowImageActivity.class);
		assertEquals(avatar, next.getStringExtra("url"));
		Activity picture = open(ShowImageActivity.class, next);
		// The layout turning invisible marks a finished load, and the next line checks that no
		// toast, and so no error, was shown.
		waitFor("picture loaded", () -> picture.findViewById(R.id.show_layout).getVisibility() == View.INVISIBLE);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		tapMiddle(picture.findViewById(R.id.show_imageview));
		assertTrue(picture.isFinishing());
	}

	@Test
	public void missingPictureSaysSoAndCloses() {
		Activity picture = open(ShowImageActivity.class, new Intent(app, ShowImageActivity.class)
				.putExtra("url", server.baseUrl() + "/files/gone.png"));
		waitForToast(string(R.string.photoerror));
		// The screen closes some time after the toast appears, so a thousand frames pass before
		// finishing is checked.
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
		// Position 1 is the second tile, and the assertion below checks that image_index points at
		// the second upload inside image_urls.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent next = started(page, ImagePagerActivity.class);
		ArrayList<String> urls = next.getStringArrayListExtra("image_urls");
		assertEquals(second, urls.get(next.getIntExtra("image_index", -1)));
		Activity pager = open(ImagePagerActivity.class, next);
		// The indicator reads page 2 of 2 because the pager opens at index 1, the tapped picture.
		assertEquals(string(R.string.viewpager_indicator, 2, 2), text(pager, R.id.indicator));
		ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(1, pages.getCurrentItem());
		// A drag from x 20 to x 270 at mid height moves the pager from index 1 back to 0.
		swipe(pages, 20, pages.getHeight() / 2f, 270, pages.getHeight() / 2f, 10, 110); // the previous page in
		frames(1000);
		assertEquals(string(R.string.viewpager_indicator, 1, 2), text(pager, R.id.indicator));
		ImageView shown = (ImageView) pages.getChildAt(0).findViewById(R.id.image);
		waitFor("picture loaded", () -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() > 0);
		tapMiddle(shown);
		assertTrue(pager.isFinishing());
	}

	/** A finger tapping the middle of the view; then the single-tap wait and the zoom-out run. */
	private static void tapMiddle(View v) {
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
		frames(500);
		frames(500);
	}
}
