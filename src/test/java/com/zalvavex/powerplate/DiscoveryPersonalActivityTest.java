/*
 * Drives DiscoveryPersonalActivity, another member's page, through the PeopleHost helpers against
 * the test server. Each test first sets up server state as bob or me with result, post, follow or
 * uploadPicture, then opens the page with openPage and checks its views or the server. Loads
 * happen asynchronously, so they are awaited with waitFor rather than asserted at once. followIcon
 * reads which mipmap the follow button was inflated from, so follow state is compared by resource
 * id.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A user's page: profile and pictures, follow / unfollow, report. */
public class DiscoveryPersonalActivityTest extends PeopleHost {

	@Test
	public void showsProfileAndPictures() {
		result("editUserInfo", "msgToken", bob.token, "age", "31", "comeFrom", "Lyon", "userSignature", "Stay strong");
		String picture = uploadPicture(40, 30);
		String first = post(bob, "first", picture);
		// One picture in the first post plus two in the second gives the three grid items awaited
		// below.
		String second = post(bob, "second", picture, picture);
		DiscoveryPersonalActivity page = openPage(bob);
		assertEquals("Bob" + string(R.string.my_people_dynamic), text(page, R.id.title));
		assertEquals("31", text(page, R.id.my_age));
		assertEquals("Lyon", text(page, R.id.my_city));
		assertEquals("Stay strong", text(page, R.id.my_single));
		GridView pictures = (GridView) page.findViewById(R.id.photo_gridview);
		waitFor("3 pictures", () -> pictures.getCount() == 3);
		assertEquals(View.VISIBLE, page.findViewById(R.id.right_btn).getVisibility());
		result("deleteDiscover", "msgToken", bob.token, "id", first); // Bob takes his posts back
		result("deleteDiscover", "msgToken", bob.token, "id", second);
		// The page is refreshed by hand so the grid reloads from the server, which by now holds
		// none of bob's posts.
		page.onRefresh();
		waitFor("no pictures", () -> pictures.getCount() == 0);
	}

	@Test
	public void followThenUnfollow() {
		DiscoveryPersonalActivity page = openPage(bob);
		assertEquals(R.mipmap.persion_uncontent, followIcon(page));
		click(page, R.id.fragment_my_info);
		// The wait checks the server and the icon together, so it ends only once both the follow
		// call and the icon swap have happened.
		waitFor("following Bob", () -> follows(me, bob) && followIcon(page) == R.mipmap.persion_content);
		click(page, R.id.fragment_my_info);
		waitFor("no longer following Bob", () -> !follows(me, bob) && followIcon(page) == R.mipmap.persion_uncontent);
	}

	@Test
	public void pageOfSomeoneIFollowShowsFollowing() {
		follow(me, bob);
		DiscoveryPersonalActivity page = openPage(bob);
		assertEquals(R.mipmap.persion_content, followIcon(page));
	}

	@Test
	public void reportIsSentAfterConfirming() {
		DiscoveryPersonalActivity page = openPage(bob);
		click(page, R.id.right_btn);
		// The confirmation dialog that the report button opens is fetched as the last dialog
		// Robolectric recorded.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_ok).performClick();
		waitForToast(string(R.string.reportsuccess));
		assertEquals(bob.id, server.reports().get(0).get("userid"));
	}

	@Test
	public void myOwnPageOffersNoReport() {
		DiscoveryPersonalActivity page = openPage(me);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.right_btn).getVisibility());
	}

	/**
	 * getCreatedFromResId gives the resource the ImageView's drawable was loaded from, so tests
	 * compare R.mipmap ids instead of bitmaps.
	 */
	private static int followIcon(DiscoveryPersonalActivity page) {
		return shadowOf(((ImageView) page.findViewById(R.id.fragment_my_info)).getDrawable()).getCreatedFromResId();
	}
}
