/*
 * Robolectric tests for the notification centre and its likes, comments and new-fans lists, run
 * against the test server through PeopleHost helpers. A @Before step gives `me` a fresh post with
 * a picture, which `bob` likes, comments on or follows the author of. The tests then check the
 * unread badges, the rows each list shows and where their taps lead. They also check that opening
 * a list resets its count on the server, read back through my(me). openCentre seeds the cached
 * `my` answer that the centre shows its badges from.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryNotiCommentListActivity;
import com.zalvavex.powerplate.activity.DiscoveryNotiFansListActivity;
import com.zalvavex.powerplate.activity.DiscoveryNotiLikesListActivity;
import com.zalvavex.powerplate.activity.DiscoveryNotificationActivity;
import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.unit.ACache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The notification centre (unread badges) and its three lists: likes, comments, new fans. */
public class DiscoveryNotificationTest extends PeopleHost {

	/**
	 * The id of my post, created again before each test.
	 */
	private String myPost;

	@Before
	public void myPost() {
		myPost = post(me, "my post", uploadPicture(40, 30));
	}

	@Test
	public void badgesFromTheDiscoveryTabGoOnceTheListIsRead() {
		// One like and two comments make three unread, summed on the tab's badge.
		result("praiseDiscover", "msgToken", bob.token, "id", myPost);
		result("comment", "msgToken", bob.token, "id", myPost, "txt", "one");
		result("comment", "msgToken", bob.token, "id", myPost, "txt", "two");
		MainActivity main = openTab(R.id.mbm_discover_btn);
		View tab = tab(main, 2);
		TextView total = (TextView) tab.findViewById(R.id.msg_num);
		waitFor("3 unread", () -> "3".equals(total.getText().toString()));
		tab.findViewById(R.id.left_btn).performClick();
		Intent opened = started(main, DiscoveryNotificationActivity.class);
		Activity centre = open(DiscoveryNotificationActivity.class, opened);
		assertBadge(centre, R.id.likes_num_lab, "1");
		assertBadge(centre, R.id.comments_num_lab, "2");
		assertEquals(View.GONE, centre.findViewById(R.id.fans_num_lab).getVisibility());
		// Tapping the comments row hides its badge at once, before the list has even opened.
		click(centre, R.id.comments_left_arrow_layout);
		assertEquals(View.GONE, centre.findViewById(R.id.comments_num_lab).getVisibility());
		Activity comments = open(DiscoveryNotiCommentListActivity.class,
				started(centre, DiscoveryNotiCommentListActivity.class));
		waitForRow(comments, R.id.listview, "Bob");
		// Going back finishes the centre with RESULT_OK.
		click(centre, R.id.left_btn);
		assertTrue(centre.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(centre).getResultCode());
		// The centre's result is handed to the main screen by hand; on receiving it, the tab
		// counts unread again.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
		// The two comments are now read, so 3 − 2 leaves the one like.
		waitFor("only the like unread", () -> "1".equals(total.getText().toString()));
	}

	@Test
	public void likesListShowsWhoLikedWhatAndResetsTheCount() {
		result("praiseDiscover", "msgToken", bob.token, "id", myPost);
		Activity centre = openCentre();
		assertBadge(centre, R.id.likes_num_lab, "1");
		click(centre, R.id.likes_left_arrow_layout);
		Intent next = started(centre, DiscoveryNotiLikesListActivity.class);
		// The centre passes my token on to the likes list as an extra.
		assertEquals(me.token, next.getStringExtra("msgToken"));
		Activity likes = open(DiscoveryNotiLikesListActivity.class, next);
		View row = waitForRow(likes, R.id.listview, "Bob");
		// Opening the likes list resets newPraiseCount on the server.
		assertEquals(0, my(me).optInt("newPraiseCount"));
		// The avatar opens the liker's page, while tapping the row body opens the liked post.
		row.findViewById(R.id.head_icon).performClick();
		assertEquals(bob.id, started(likes, DiscoveryPersonalActivity.class).getStringExtra("id"));
		clickRow(likes, R.id.listview, row);
		assertEquals(myPost, started(likes, DiscoveryDynamicInfoActivity.class).getStringExtra("id"));
	}

	@Test
	public void nobodyLikedSaysSo() {
		// With no likes seeded, the list opens straight into its empty state.
		Activity likes = open(DiscoveryNotiLikesListActivity.class);
		waitFor("empty state", () -> likes.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.no_one_praise), text(likes, R.id.no_lab));
	}

	@Test
	public void commentsListShowsTheCommentAndOpensCommenterAndPost() {
		result("comment", "msgToken", bob.token, "id", myPost, "txt", "Nice one");
		Activity centre = openCentre();
		click(centre, R.id.comments_left_arrow_layout);
		Activity comments = open(DiscoveryNotiCommentListActivity.class,
				started(centre, DiscoveryNotiCommentListActivity.class));
		// A row reads the comment_on_you text followed by the comment itself.
		View row = waitForRow(comments, R.id.listview, "commented on you: Nice one");
		assertEquals(0, my(me).optInt("newCommentCount"));
		row.findViewById(R.id.head_icon).performClick();
		assertEquals(bob.id, started(comments, DiscoveryPersonalActivity.class).getStringExtra("id"));
		clickRow(comments, R.id.listview, row);
		assertEquals(myPost, started(comments, DiscoveryDynamicInfoActivity.class).getStringExtra("id"));
	}

	@Test
	public void longPressDeletesAComment() {
		result("comment", "msgToken", bob.token, "id", myPost, "txt", "keep");
		result("comment", "msgToken", bob.token, "id", myPost, "txt", "rude");
		Activity comments = open(DiscoveryNotiCommentListActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listview);
		deleteByLongPress(list, waitForRow(comments, R.id.listview, string(R.string.comment_on_you) + "rude"));
		// Both the server's comment list and the screen's list must be down to one.
		waitFor("comment deleted", () -> result("listComment", "msgToken", me.token).optJSONArray("comments").length() == 1
				&& list.getAdapter().getCount() == 1);
		assertEquals(null, row(list, string(R.string.comment_on_you) + "rude"));
	}

	@Test
	public void deletingACommentAlreadyGoneSaysSoAndDeletingTheLastEmptiesTheList() {
		String gone = result("comment", "msgToken", bob.token, "id", myPost, "txt", "gone").optString("id");
		result("comment", "msgToken", bob.token, "id", myPost, "txt", "rude");
		Activity comments = open(DiscoveryNotiCommentListActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listview);
		View row = waitForRow(comments, R.id.listview, string(R.string.comment_on_you) + "gone");
		result("deleteComment", "msgToken", bob.token, "id", gone);
		deleteByLongPress(list, row);
		// The server's "does not exist" answer is shown in the no_lab label.
		waitFor("the server's answer", () -> text(comments, R.id.no_lab).contains("does not exist"));
		deleteByLongPress(list, waitForRow(comments, R.id.listview, string(R.string.comment_on_you) + "rude"));
		waitFor("no comment left", () -> list.getAdapter().getCount() == 0);
		// Deleting the last comment empties the list, and the label switches back to
		// no_comments_yet.
		assertEquals(string(R.string.no_comments_yet), text(comments, R.id.no_lab));
	}

	@Test
	public void aPullUpThatFailedLoadsTheSameCommentsPageNextTime() {
		// 21 comments: the first page holds 20, leaving one for the second.
		for (int i = 0; i < 21; i++) {
			result("comment", "msgToken", bob.token, "id", myPost, "txt", "c" + i);
		}
		Activity comments = open(DiscoveryNotiCommentListActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listview);
		waitFor("the first page", () -> list.getAdapter().getCount() == 20);
		// The offline pull-up fails with the getno toast. The retry must then ask for the same
		// second page, so the count lands on exactly 21.
		offline(() -> {
			pullUp(comments.findViewById(R.id.swipeRefreshLayout), list);
			waitForToast(string(R.string.getno));
		});
		pullUp(comments.findViewById(R.id.swipeRefreshLayout), list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 21);
	}

	@Test
	public void noCommentsSaysSo() {
		Activity comments = open(DiscoveryNotiCommentListActivity.class);
		waitFor("empty state", () -> comments.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.no_comments_yet), text(comments, R.id.no_lab));
	}

	@Test
	public void newFanFollowedBackAndTheCountResets() {
		// Bob follows me, which makes him one new fan.
		follow(bob, me);
		Activity centre = openCentre();
		assertBadge(centre, R.id.fans_num_lab, "1");
		click(centre, R.id.fans_left_arrow_layout);
		Activity fans = open(DiscoveryNotiFansListActivity.class, started(centre, DiscoveryNotiFansListActivity.class));
		View row = waitForRow(fans, R.id.listview, "Bob");
		assertEquals(0, my(me).optInt("newFollowerCount"));
		assertEquals(string(R.string.concern), text(row, R.id.concern_text));
		row.findViewById(R.id.concern_btn).performClick();
		waitFor("Bob followed back", () -> follows(me, bob));
	}

	@Test
	public void newFanFollowedBackStaysFollowedWhenScrolledBack() {
		follow(bob, me);
		// sixFans adds more fans, so the list is longer than Bob's row alone.
		sixFans(false);
		Activity fans = open(DiscoveryNotiFansListActivity.class);
		waitForRow(fans, R.id.listview, "Bob").findViewById(R.id.concern_btn).performClick();
		waitFor("Bob followed back", () -> follows(me, bob));
		// Bob's row is looked up again and must still read concerned rather than going back to its
		// loaded state.
		assertEquals(string(R.string.concerned), text(waitForRow(fans, R.id.listview, "Bob"), R.id.concern_text));
	}

	@Test
	public void noNewFansSaysSo() {
		Activity fans = open(DiscoveryNotiFansListActivity.class);
		waitFor("empty state", () -> fans.findViewById(R.id.no_lab).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.no_fans), text(fans, R.id.no_lab));
	}

	/** The notification centre, with `my` cached as the discovery tab leaves it. */
	private Activity openCentre() {
		// The centre's badges come from this cached `my` answer, stored as the discovery tab
		// stores it.
		ACache.get(app).put("my", result("my", "msgToken", me.token));
		return open(DiscoveryNotificationActivity.class);
	}

	/** Long-presses the comment's row and picks "delete" in the options that open. */
	private void deleteByLongPress(ListView list, View row) {
		int position = list.getPositionForView(row);
		// The long-press listener is called directly, with the row's position passed as both
		// position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		// The options open in a dialog that holds its own list.
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		View delete = row(choices, string(R.string.delete));
		choices.performItemClick(delete, choices.getPositionForView(delete), 0);
	}

	private static void assertBadge(Activity a, int id, String count) {
		// A badge counts only when it is visible and shows the given number.
		assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		assertEquals(count, text(a, id));
	}
}
