package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.DiscoverMySelfActivity;
import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A user's posts: another user's (from their page) or mine (from the Mine tab), where a deleted post leaves. */
public class DiscoverMySelfActivityTest extends PeopleHost {

	private User me;
	private User bob;

	@Before
	public void twoUsers() {
		me = user("13800000001", "Alice");
		bob = user("13800000002", "Bob");
		loginInApp(me);
	}

	@Test
	public void theirPostsFromTheirPage() {
		String older = post(bob, "older");
		post(bob, "newer");
		DiscoveryPersonalActivity page = open(DiscoveryPersonalActivity.class,
				new Intent(app, DiscoveryPersonalActivity.class).putExtra("id", bob.id));
		waitFor("Bob's page", () -> text(page, R.id.fragment_my_name).equals("Bob"));
		click(page, R.id.persion_dynamic);
		Intent next = started(page, DiscoverMySelfActivity.class);
		assertFalse(next.getBooleanExtra("fromMine", true));
		Activity posts = open(DiscoverMySelfActivity.class, next);
		waitForRow(posts, R.id.listview, "newer");
		View row = waitForRow(posts, R.id.listview, "older");
		assertEquals("Bob's posts", text(posts, R.id.title));
		clickRow(posts, R.id.listview, row);
		Intent detail = started(posts, DiscoveryDynamicInfoActivity.class);
		assertEquals(older, detail.getStringExtra("id"));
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
		assertTrue(opened.getBooleanExtra("fromMine", false));
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class, opened);
		waitFor("post loaded", () -> text(detail, R.id.nickname).equals("Alice"));
		click(detail, R.id.delete_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor("post deleted", detail::isFinishing);
		shadowOf(posts).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(1, list.getAdapter().getCount());
		assertNull(row(list, "delete me"));
		assertEquals(1, api("listOtherUserInfo", "msgToken", me.token, "id", me.id).optInt("discoverCount"));
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextPage() {
		for (int i = 1; i <= 21; i++) {
			post(me, "post " + i);
		}
		DiscoverMySelfActivity posts = openMine();
		ListView list = (ListView) posts.findViewById(R.id.listview);
		waitFor("first page", () -> list.getAdapter().getCount() == 20);
		list.setSelection(19);
		frames(20);
		pullUp(posts.findViewById(R.id.swipeRefreshLayout));
		waitFor("second page", () -> list.getAdapter().getCount() == 21);
		assertTrue(row(list, "post 1") != null);
	}

	@Test
	public void noPostsSaysSo() {
		DiscoverMySelfActivity posts = openMine();
		waitFor("empty state", () -> posts.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.no_dynamic), text(posts, R.id.no_lab));
		assertEquals(string(R.string.my_dynamic), text(posts, R.id.title));
	}

	/** My posts, opened as the Mine tab opens them. */
	private DiscoverMySelfActivity openMine() {
		return open(DiscoverMySelfActivity.class, new Intent(app, DiscoverMySelfActivity.class)
				.putExtra("id", me.id).putExtra("fromMine", true));
	}

	/** A finger pushing the list up by 200px. */
	private static void pullUp(View refresh) {
		long t = SystemClock.uptimeMillis();
		int[][] steps = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 100},
				{MotionEvent.ACTION_UP, 100}};
		for (int[] step : steps) {
			MotionEvent e = MotionEvent.obtain(t, t, step[0], 50, step[1], 0);
			refresh.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
