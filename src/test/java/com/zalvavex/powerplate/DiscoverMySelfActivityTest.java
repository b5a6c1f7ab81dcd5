/*
 * Robolectric tests that drive DiscoverMySelfActivity against the test server through the
 * PeopleHost helpers. Each test seeds posts for the `me` or `bob` fixtures, opens the list with
 * the intent its caller would build, and checks the title, the list rows and the extras passed on
 * to DiscoveryDynamicInfoActivity. The deletion test hands the detail screen's result back to the
 * list by hand with receiveResult. The list's own result handling is what removes the row, and a
 * fresh server query confirms the post count.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.DiscoverMySelfActivity;
import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A user's posts: another user's (from their page) or mine (from the Mine tab), where a deleted post leaves. */
public class DiscoverMySelfActivityTest extends PeopleHost {

	@Test
	public void theirPostsFromTheirPage() {
		// The older post's id is kept so the test can check that tapping its row passes exactly
		// this id to the detail screen.
		String older = post(bob, "older");
		post(bob, "newer");
		DiscoveryPersonalActivity page = openPage(bob);
		click(page, R.id.persion_dynamic);
		Intent next = started(page, DiscoverMySelfActivity.class);
		// The lookup defaults to true, so this assertion fails if the extra is missing instead of
		// passing on the default.
		assertFalse(next.getBooleanExtra("fromMine", true));
		Activity posts = open(DiscoverMySelfActivity.class, next);
		waitForRow(posts, R.id.listview, "newer");
		View row = waitForRow(posts, R.id.listview, "older");
		// For another user the title is their nickname followed by the my_people_dynamic string;
		// "Bob" is the fixture's nickname.
		assertEquals("Bob" + string(R.string.my_people_dynamic), text(posts, R.id.title));
		clickRow(posts, R.id.listview, row);
		Intent detail = started(posts, DiscoveryDynamicInfoActivity.class);
		assertEquals(older, detail.getStringExtra("id"));
		// The detail screen also gets fromMine as false, again read with a true default so a
		// missing extra fails.
		assertFalse(detail.getBooleanExtra("fromMine", true));
	}

	@Test
	public void myDeletedPostLeavesTheList() {
		post(me, "keep");
		post(me, "delete me");
		DiscoverMySelfActivity posts = openMine();
		ListView list = (ListView) posts.findViewById(R.id.listview);
		clickRow(posts, R.id.listview, waitForRow(posts, R.id.listview, "delete me"));
		Intent opened = started(posts, DiscoveryDynamicInfoActivity.class);
		// The default here is false, so only an explicit true passes.
		assertTrue(opened.getBooleanExtra("fromMine", false));
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class, opened);
		// The nickname reading "Alice" (me) shows the detail has loaded the post from the server
		// before delete is tapped.
		waitFor("post loaded", () -> text(detail, R.id.nickname).equals("Alice"));
		click(detail, R.id.delete_btn);
		// Delete goes through a confirmation dialog; btn_ok is its confirm button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor("post deleted", detail::isFinishing);
		// The finished detail's result code and intent go to the list as if returned to it. The
		// list must drop the row from that result alone, because nothing reloads it.
		shadowOf(posts).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// Two posts were seeded, so one row is left.
		assertEquals(1, list.getAdapter().getCount());
		assertNull(row(list, "delete me"));
		// The server's discoverCount for me confirms the deletion was stored, not only removed
		// from the screen.
		assertEquals(1, result("listOtherUserInfo", "msgToken", me.token, "id", me.id).optInt("discoverCount"));
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextPage() {
		// 21 posts is one more than the first page of 20, so the second page holds exactly one
		// row.
		for (int i = 1; i <= 21; i++) {
			post(me, "post " + i);
		}
		DiscoverMySelfActivity posts = openMine();
		ListView list = (ListView) posts.findViewById(R.id.listview);
		waitFor("first page", () -> list.getAdapter().getCount() == 20);
		// Selecting row 19, the last loaded, puts the list at its end so that a pull-up counts as
		// loading more. The frames let the list lay out first.
		list.setSelection(19);
		frames(20);
		swipe(posts.findViewById(R.id.swipeRefreshLayout), 50, 300, 50, 100, 2, 0); // a finger pushing the list up by 200px
		// The count reaches 21 only if the next page is appended to the first rather than
		// replacing it.
		waitFor("second page", () -> list.getAdapter().getCount() == 21);
		assertTrue(row(list, "post 1") != null);
	}

	@Test
	public void noPostsSaysSo() {
		DiscoverMySelfActivity posts = openMine();
		// No posts were seeded for me, so the list shows its empty label.
		waitFor("empty state", () -> posts.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.no_dynamic), text(posts, R.id.no_lab));
		// With fromMine the title is the plain my_dynamic string, not the name-prefixed title used
		// for another user.
		assertEquals(string(R.string.my_dynamic), text(posts, R.id.title));
	}

	/** My posts, opened as the Mine tab opens them. */
	private DiscoverMySelfActivity openMine() {
		// These are the id and fromMine extras that the tests treat as the Mine tab's.
		return open(DiscoverMySelfActivity.class, new Intent(app, DiscoverMySelfActivity.class)
				.putExtra("id", me.id).putExtra("fromMine", true));
	}
}
