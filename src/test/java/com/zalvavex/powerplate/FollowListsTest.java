/*
 * Exercises the follow lists through PeopleHost. Each test sets up follows or likes on the server,
 * then opens a list either as MineFragment does (openMine, with my token and isAdmin true) or from
 * the Intent another screen started. It waits for a named row, presses its concern_btn, and checks
 * both the row's label and the server's follow state. Rows are fetched again with waitForRow after
 * scrolling or reloading, so labels are checked on what the list draws now. server.stop() covers
 * the offline path, which toasts getno.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.DiscoveryAttentionListActivity;
import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryFansListActivity;
import com.zalvavex.powerplate.activity.DiscoveryLikesListActivity;
import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.DiscoveryRecommendationUsersActivity;
import com.zalvavex.powerplate.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Lists of people with a follow button on each row: whom I follow, my fans, another user's follows and fans
 * (from their page), a post's likers (from the post) and the recommended users (from the feed).
 */
public class FollowListsTest extends PeopleHost {

	/**
	 * A third user, created before each test, so lists can hold someone other than me and bob.
	 */
	private User carol;

	@Before
	public void carol() {
		carol = user("13800000003", "Carol");
	}

	@Test
	public void myFollowsUnfollowFromRowAndOpenPage() {
		follow(me, bob);
		Activity list = openMine(DiscoveryAttentionListActivity.class);
		View row = waitForRow(list, R.id.listview, "Bob");
		assertEquals(string(R.string.concerned), text(row, R.id.concern_text));
		row.findViewById(R.id.concern_btn).performClick();
		assertEquals(string(R.string.concern), text(row, R.id.concern_text));
		waitFor("Bob unfollowed", () -> !follows(me, bob));
		clickRow(list, R.id.listview, row);
		// A row click starts DiscoveryPersonalActivity with that row's user id as the id extra.
		assertEquals(bob.id, started(list, DiscoveryPersonalActivity.class).getStringExtra("id"));
	}

	@Test
	public void rowsKeepTheirFollowButtonWhenScrolledBack() {
		follow(me, bob);
		follow(bob, me);
		sixFans(true);
		Activity follows = openMine(DiscoveryAttentionListActivity.class);
		waitForRow(follows, R.id.listview, "Bob").findViewById(R.id.concern_btn).performClick();
		waitFor("Bob unfollowed", () -> !follows(me, bob));
		// Bob's row is looked up again instead of reusing the clicked view, so the label checked
		// is the one the list currently draws.
		assertEquals(string(R.string.concern), text(waitForRow(follows, R.id.listview, "Bob"), R.id.concern_text));
		Activity fans = openMine(DiscoveryFansListActivity.class);
		waitForRow(fans, R.id.listview, "Bob").findViewById(R.id.concern_btn).performClick();
		waitFor("Bob followed back", () -> follows(me, bob));
		assertEquals(string(R.string.concerned), text(waitForRow(fans, R.id.listview, "Bob"), R.id.concern_text));
	}

	@Test
	public void followingNobodySaysSo() {
		Activity list = openMine(DiscoveryAttentionListActivity.class);
		// The list loads asynchronously, so the empty label is awaited until it turns visible.
		waitFor("empty state", () -> list.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.no_attention), text(list, R.id.no_lab));
	}

	@Test
	public void myFanFollowedBack() {
		follow(bob, me);
		Activity list = openMine(DiscoveryFansListActivity.class);
		View row = waitForRow(list, R.id.listview, "Bob");
		assertEquals(string(R.string.concern), text(row, R.id.concern_text));
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Bob followed back", () -> follows(me, bob));
		assertEquals(string(R.string.concerned), text(row, R.id.concern_text));
	}

	@Test
	public void fanWhoLeftIsGoneOnPullDown() {
		follow(bob, me);
		Activity list = openMine(DiscoveryFansListActivity.class);
		waitForRow(list, R.id.listview, "Bob");
		// Bob unfollows me directly on the server; the open list is expected to drop him only
		// after the pull-down refresh.
		result("removeAttentionUser", "msgToken", bob.token, "id", me.id);
		pullDown(list.findViewById(R.id.swipeRefreshLayout));
		waitFor("empty state", () -> list.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		// The adapter must be empty too, not only the empty label shown.
		assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void offlineMyListsShowMyOwnPeople() {
		follow(bob, me);
		follow(carol, bob);
		waitForRow(openMine(DiscoveryFansListActivity.class), R.id.listview, "Bob");
		DiscoveryPersonalActivity page = openPage(bob);
		click(page, R.id.persion_fans);
		waitForRow(open(DiscoveryFansListActivity.class, started(page, DiscoveryFansListActivity.class)), R.id.listview, "Carol");
		// With the server down, my reopened fans list toasts getno yet still shows bob from the
		// earlier load, and not carol from bob's list; my follows list, never loaded online, has
		// no rows.
		server.stop();
		Activity fans = openMine(DiscoveryFansListActivity.class);
		waitForToast(string(R.string.getno));
		assertEquals(1, ((ListView) fans.findViewById(R.id.listview)).getAdapter().getCount());
		waitForRow(fans, R.id.listview, "Bob");
		// Clears recorded toasts so the next waitForToast can only match the toast from the
		// follows list.
		ShadowToast.reset();
		Activity follows = openMine(DiscoveryAttentionListActivity.class);
		waitForToast(string(R.string.getno));
		assertEquals(0, ((ListView) follows.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void noFansSaysSo() {
		Activity list = openMine(DiscoveryFansListActivity.class);
		waitFor("empty state", () -> list.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.no_fans), text(list, R.id.no_lab));
	}

	@Test
	public void othersFollowsFromTheirPageFollowFromRow() {
		follow(bob, carol);
		DiscoveryPersonalActivity page = openPage(bob);
		click(page, R.id.persion_connection);
		Intent next = started(page, DiscoveryAttentionListActivity.class);
		// The default true means the test passes only if isAdmin is present and false, unlike
		// openMine, which passes true.
		assertFalse(next.getBooleanExtra("isAdmin", true));
		Activity list = open(DiscoveryAttentionListActivity.class, next);
		View row = waitForRow(list, R.id.listview, "Carol");
		assertEquals(string(R.string.concern), text(row, R.id.concern_text));
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Carol followed", () -> follows(me, carol));
	}

	@Test
	public void othersFollowsStayTheirsWhenIFollowOneOnTheirPage() {
		User dave = user("13800000004", "Dave");
		follow(bob, carol);
		follow(bob, dave);
		DiscoveryPersonalActivity page = openPage(bob);
		click(page, R.id.persion_connection);
		Activity list = open(DiscoveryAttentionListActivity.class, started(page, DiscoveryAttentionListActivity.class));
		waitForRow(list, R.id.listview, "Dave");
		click(openPage(carol), R.id.fragment_my_info);
		waitFor("Carol followed", () -> follows(me, carol));
		waitForCalls();
		assertEquals(string(R.string.concern), text(waitForRow(list, R.id.listview, "Dave"), R.id.concern_text));
	}

	@Test
	public void othersFansFromTheirPageUnfollowFromRow() {
		follow(carol, bob);
		follow(me, carol);
		DiscoveryPersonalActivity page = openPage(bob);
		click(page, R.id.persion_fans);
		Activity list = open(DiscoveryFansListActivity.class, started(page, DiscoveryFansListActivity.class));
		View row = waitForRow(list, R.id.listview, "Carol");
		assertEquals(string(R.string.concerned), text(row, R.id.concern_text));
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Carol unfollowed", () -> !follows(me, carol));
	}

	@Test
	public void postLikersFollowFromRow() {
		DiscoveryDynamicInfoActivity detail = openPostLikedBySevenIncludingCarol();
		Activity likers = openLikers(detail);
		View row = waitForRow(likers, R.id.listview, "Carol");
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Carol followed", () -> follows(me, carol));
		assertEquals(string(R.string.concerned), text(row, R.id.concern_text));
		// The row is fetched again to show the list itself, not just the clicked view, keeps the
		// new label.
		assertEquals(string(R.string.concerned), text(waitForRow(likers, R.id.listview, "Carol"), R.id.concern_text));
	}

	@Test
	public void likerFollowedOfflineSaysItFailed() {
		Activity likers = openLikers(openPostLikedBySevenIncludingCarol());
		View row = waitForRow(likers, R.id.listview, "Carol");
		server.stop();
		row.findViewById(R.id.concern_btn).performClick();
		// With the server stopped the follow request fails, and only the failure toast is awaited.
		waitForToast(string(R.string.getno));
	}

	@Test
	public void likerFollowedThenUnfollowedShowsFollowWhenListReopened() {
		DiscoveryDynamicInfoActivity detail = openPostLikedBySevenIncludingCarol();
		Activity likers = openLikers(detail);
		View row = waitForRow(likers, R.id.listview, "Carol");
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Carol followed", () -> follows(me, carol));
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Carol unfollowed", () -> !follows(me, carol));
		// Closing the likers list and opening it again from the same detail page reloads its rows
		// from the server, where carol is no longer followed.
		likers.finish();
		View again = waitForRow(openLikers(detail), R.id.listview, "Carol");
		assertEquals(string(R.string.concern), text(again, R.id.concern_text));
	}

	/** Bob's post liked by Carol and six others, open in its detail page once the "more likers" button shows. */
	private DiscoveryDynamicInfoActivity openPostLikedBySevenIncludingCarol() {
		String postId = post(bob, "like me");
		result("praiseDiscover", "msgToken", carol.token, "id", postId);
		// Six more users, Fan4 to Fan9, like the post: seven likers with carol, after which the
		// detail page's more likers button is awaited.
		for (int i = 4; i <= 9; i++) {
			result("praiseDiscover", "msgToken", user("1380000000" + i, "Fan" + i).token, "id", postId);
		}
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class,
				new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", postId));
		waitFor("more likers", () -> detail.findViewById(R.id.more_likes_btn).getVisibility() == View.VISIBLE);
		return detail;
	}

	private Activity openLikers(DiscoveryDynamicInfoActivity detail) {
		click(detail, R.id.more_likes_btn);
		return open(DiscoveryLikesListActivity.class, started(detail, DiscoveryLikesListActivity.class));
	}

	@Test
	public void recommendedUsersFromFeedFollowFromRow() {
		// Four extra users; the wait expects six children in the recommended users strip, and the
		// one at index 5 opens the full list.
		for (int i = 4; i <= 7; i++) {
			user("1380000000" + i, "Fan" + i);
		}
		MainActivity main = openTab(R.id.mbm_discover_btn);
		ViewGroup users = (ViewGroup) main.findViewById(R.id.recommendation_user_layout);
		waitFor("more users tile", () -> users.getChildCount() == 6);
		users.getChildAt(5).performClick();
		Activity list = open(DiscoveryRecommendationUsersActivity.class,
				started(main, DiscoveryRecommendationUsersActivity.class));
		View row = waitForRow(list, R.id.listview, "Carol");
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Carol followed", () -> follows(me, carol));
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// Selecting the last row scrolls carol's row away; frames(50) lets the list redraw before
		// her row is looked up again.
		rows.setSelection(rows.getCount() - 1); // scrolled away and back: the row is drawn again
		frames(50);
		row = waitForRow(list, R.id.listview, "Carol");
		assertEquals(string(R.string.concerned), text(row, R.id.concern_text));
		clickRow(list, R.id.listview, row);
		assertEquals(carol.id, started(list, DiscoveryPersonalActivity.class).getStringExtra("id"));
	}

	/** Opens my own list as MineFragment does. */
	private Activity openMine(Class<? extends Activity> type) {
		// Passes my own token and isAdmin true, the extras of a list opened for the logged-in
		// user.
		return open(type, new Intent(app, type).putExtra("msgToken", me.token).putExtra("isAdmin", true));
	}
}
