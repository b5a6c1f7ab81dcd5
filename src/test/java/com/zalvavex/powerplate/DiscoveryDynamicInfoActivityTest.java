/*
 * Robolectric tests for a post's detail screen, run against the test server through FeedHost
 * helpers. Each test first seeds posts, likes, favourites or comments with direct API calls. It
 * then opens the screen either by intent or from the Discover tab's featured grid or favourites
 * page, and taps its buttons. Afterwards it checks both the screen's text and the server state,
 * queried again with api, result, ups or field. The screen loads and updates asynchronously, so
 * every check of a new state polls with waitFor.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryLikesListActivity;
import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.activity.ShowImageActivity;
import com.zalvavex.powerplate.dialog.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A post's detail page: what it shows and what the reader does on it. */
public class DiscoveryDynamicInfoActivityTest extends FeedHost {

	@Test
	public void showsThePostAndPublishesMyComment() throws Exception {
		String post = postForAlice("look at this");
		DiscoveryDynamicInfoActivity detail = openPost(post);
		assertEquals("look at this", text(detail, R.id.content));
		// Before any comment exists, the empty label shows no_comments_yet.
		assertEquals(string(R.string.no_comments_yet), text(detail, R.id.no_lab));

		// Focusing the comment box is what reveals the send button.
		detail.findViewById(R.id.edit_comment).requestFocus();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.send_btn).getVisibility());
		type(detail, R.id.edit_comment, "nice one");
		click(detail, R.id.send_btn);
		ListView comments = (ListView) detail.findViewById(R.id.listview);
		// The new comment appears only after the server round trip. The frames let the list create
		// its child views, so that getChildAt(0) is not null.
		waitFor("my comment", () -> comments.getAdapter().getCount() == 1);
		frames(50);
		assertEquals("nice one", text(comments.getChildAt(0), R.id.comment_content));
		assertEquals(alice.nickName, text(comments.getChildAt(0), R.id.nickname));
		// The header counter reads the all_comments string, a space and the count.
		assertEquals(string(R.string.all_comments) + " 1", text(detail, R.id.comments));
		// Querying with Bob's token checks that the comment was stored on the server, not only
		// listed on the screen.
		assertEquals(1, api("method", "detailDiscover", "msgToken", bob.token, "id", post)
				.getJSONObject("result").getJSONArray("comments").length());
	}

	@Test
	public void likeTogglesAndTheFeedRowFollows() throws Exception {
		String post = postForAlice("hello");
		MainActivity main = openTab(R.id.mbm_discover_btn);
		// The first cell of this featured grid is the post, and the detail is opened from it so
		// the test can see the grid follow the like.
		GridView top = featured(main, 1);
		top.performItemClick(top.getChildAt(0), 0, 0);
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class,
				started(main, DiscoveryDynamicInfoActivity.class));
		// The likes label reading "0" marks that the post has loaded.
		waitFor("the post", () -> "0".equals(text(detail, R.id.likes_nums_lab)));

		click(detail, R.id.likes_click_btn);
		// All three must hold together: the screen's label, the server's like count, and the grid
		// cell the detail was opened from.
		waitFor("liked", () -> "1".equals(text(detail, R.id.likes_nums_lab)) && ups(alice, post) == 1
				&& "1".equals(text(top.getChildAt(0), R.id.likes_num)));
		click(detail, R.id.likes_click_btn);
		// A second tap takes the like back in all three places.
		waitFor("like taken back", () -> "0".equals(text(detail, R.id.likes_nums_lab)) && ups(alice, post) == 0
				&& "0".equals(text(top.getChildAt(0), R.id.likes_num)));
	}

	@Test
	public void likeInTheDetailOfAFavouriteLandsOnItsRow() throws Exception {
		String dropped = postForAlice("dropped");
		String kept = publish(bob, "kept");
		api("method", "addDiscoverCollection", "msgToken", alice.token, "id", kept);
		api("method", "addDiscoverCollection", "msgToken", alice.token, "id", dropped);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		ListView favourites = (ListView) page(main, 2).findViewById(R.id.listview);
		waitFor("two favourites", () -> favourites.getAdapter().getCount() == 2);
		// Dropped was collected last and is expected on row 0.
		assertEquals("dropped", text(row(favourites, 0), R.id.content));

		favourites.performItemClick(row(favourites, 0), 0, 0);
		DiscoveryDynamicInfoActivity first = open(DiscoveryDynamicInfoActivity.class,
				started(main, DiscoveryDynamicInfoActivity.class));
		waitFor("the post", () -> !text(first, R.id.nickname).isEmpty());
		// Uncollecting removes dropped from the list, so kept moves up to row 0. Its detail must
		// then update the row where kept now sits, not the index it had before.
		click(first, R.id.collect_image); // its stored row stays, no longer listed
		waitFor("one favourite left", () -> favourites.getAdapter().getCount() == 1);
		favourites.performItemClick(row(favourites, 0), 0, 0);
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class,
				started(main, DiscoveryDynamicInfoActivity.class));
		waitFor("the post", () -> "0".equals(text(detail, R.id.likes_nums_lab)));
		click(detail, R.id.likes_click_btn);
		// Only kept's row may show the like, and the server must count it for kept.
		waitFor("liked on its row", () -> ups(alice, kept) == 1 && "1".equals(text(row(favourites, 0), R.id.likes_num)));
	}

	@Test
	public void collectTogglesMyCollection() throws Exception {
		String post = postForAlice("hello");
		DiscoveryDynamicInfoActivity detail = openPost(post);

		click(detail, R.id.collect_image);
		// field reads the isCollection flag back from the server.
		waitFor("collected", () -> field(alice, post, "isCollection"));
		click(detail, R.id.collect_image);
		waitFor("uncollected", () -> !field(alice, post, "isCollection"));
		// The post is uncollected at this point. If the failed tap had still flipped the screen's
		// state, the retry would send an uncollect and "collected again" would never hold.
		offline(() -> {
			click(detail, R.id.collect_image); // collecting fails
			waitForToast(string(R.string.getinfo_failed_check_network));
		});
		click(detail, R.id.collect_image); // tried again
		waitFor("collected again", () -> field(alice, post, "isCollection"));
	}

	@Test
	public void followTheAuthorAndUnfollow() throws Exception {
		String post = postForAlice("hello");
		DiscoveryDynamicInfoActivity detail = openPost(post);
		// Before following, the button reads concern.
		assertEquals(string(R.string.concern), text(detail, R.id.concern_text));

		click(detail, R.id.concern_btn);
		waitFor("following", () -> string(R.string.concerned).equals(text(detail, R.id.concern_text)));
		// The server's isFollower flag must agree with the button.
		assertTrue(field(alice, post, "isFollower"));
		click(detail, R.id.concern_btn);
		waitFor("not following", () -> string(R.string.concern).equals(text(detail, R.id.concern_text)));
		assertTrue(!field(alice, post, "isFollower"));
	}

	@Test
	public void deleteMyPostAfterConfirming() throws Exception {
		User alice = user("13800000001");
		String post = publish(alice, "mine");
		logIn(alice);
		Intent mine = new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post)
				.putExtra("fromMine", true).putExtra("position", 3);
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class, mine);
		waitFor("the post", () -> alice.nickName.equals(text(detail, R.id.nickname)));
		// On my own post the follow button is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.concern_btn).getVisibility());

		click(detail, R.id.delete_btn);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof AlertDialog);
		confirm.findViewById(R.id.btn_ok).performClick();
		waitFor("closed", detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// The result carries DELETED and the same position, which the list needs to remove the
		// row.
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("DELETED", false));
		assertEquals(3, shadowOf(detail).getResultIntent().getIntExtra("position", -1));
		// Once the post is deleted, the server answers detailDiscover with an error.
		assertTrue(api("method", "detailDiscover", "msgToken", alice.token, "id", post).has("error"));
	}

	@Test
	public void onlyMyOwnCommentOffersDelete() throws Exception {
		String post = postForAlice("hello");
		// The id of Bob's comment is kept so he can delete it later through the API.
		String bobs = result("comment", "msgToken", bob.token, "id", post, "txt", "by bob").getString("id");
		api("method", "comment", "msgToken", alice.token, "id", post, "txt", "by alice");
		DiscoveryDynamicInfoActivity detail = openPost(post);
		ListView comments = (ListView) detail.findViewById(R.id.listview);
		waitFor("comments", () -> comments.getAdapter().getCount() == 2);
		frames(50);
		// Alice commented after Bob, so her comment is at row 0.
		assertEquals("by alice", text(comments.getChildAt(0), R.id.comment_content)); // newest first

		// Tapping Bob's comment opens no dialog; only Alice's own comment offers delete.
		comments.performItemClick(comments.getChildAt(1), 1, 1);
		assertNull(ShadowDialog.getLatestDialog());
		comments.performItemClick(comments.getChildAt(0), 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof AlertDialog);
		confirm.findViewById(R.id.btn_ok).performClick();
		waitFor("my comment removed", () -> comments.getAdapter().getCount() == 1);
		frames(50);
		assertEquals("by bob", text(comments.getChildAt(0), R.id.comment_content));
		// The header counter drops with the list.
		assertEquals(string(R.string.all_comments) + " 1", text(detail, R.id.comments));
		assertEquals("by bob", api("method", "detailDiscover", "msgToken", bob.token, "id", post)
				.getJSONObject("result").getJSONArray("comments").getJSONObject(0).getString("txt"));
		// A deletion made by someone else does not show by itself, so onRefresh reloads the
		// comments.
		result("deleteComment", "msgToken", bob.token, "id", bobs); // Bob takes his back
		detail.onRefresh();
		waitFor("no comment left", () -> comments.getAdapter().getCount() == 0);
		assertEquals(string(R.string.all_comments) + " 0", text(detail, R.id.comments));
	}

	@Test
	public void authorLikersAndPictureOpenTheirScreens() throws Exception {
		User bob = user("13800000002");
		String post = publish(bob, "picture");
		User carol = user("13800000003");
		api("method", "praiseDiscover", "msgToken", carol.token, "id", post);
		logIn(user("13800000001"));
		DiscoveryDynamicInfoActivity detail = openPost(post);
		// head_icon1 becoming visible marks that the likers row has been filled in.
		waitFor("likers", () -> detail.findViewById(R.id.head_icon1).getVisibility() == View.VISIBLE);

		// The avatar opens the author's page, the first liker icon opens Carol's page, and
		// more_likes_btn opens the likers list with the post id.
		assertEquals(bob.id, next(detail, R.id.head_icon, DiscoveryPersonalActivity.class).getStringExtra("id"));
		assertEquals(carol.id, next(detail, R.id.head_icon1, DiscoveryPersonalActivity.class).getStringExtra("id"));
		assertEquals(post, next(detail, R.id.more_likes_btn, DiscoveryLikesListActivity.class).getStringExtra("id"));
		// The picture opens ShowImageActivity with its full address on the test server.
		assertEquals(server.baseUrl() + "/files/picture.jpg",
				next(detail, R.id.content_image, ShowImageActivity.class).getStringExtra("url"));
	}

	@Test
	public void aDeletedPostClosesTheScreen() throws Exception {
		String post = postForAlice("gone");
		// Bob deletes the post before it is opened, so loading it fails. The screen then shows the
		// no_content toast and finishes.
		api("method", "deleteDiscover", "msgToken", bob.token, "id", post);
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class,
				new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post));

		waitForToast(string(R.string.no_content));
		assertTrue(detail.isFinishing());
	}

	/** Opens a post as the notification lists do (only its id) and waits until it is shown. */
	private DiscoveryDynamicInfoActivity openPost(String post) {
		DiscoveryDynamicInfoActivity detail = open(DiscoveryDynamicInfoActivity.class,
				new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post));
		// A non-empty nickname is the marker that the post has loaded.
		waitFor("the post", () -> !text(detail, R.id.nickname).isEmpty());
		return detail;
	}

	/** Taps the view and returns what it started, checked to be that screen. */
	private Intent next(Activity a, int id, Class<? extends Activity> expected) {
		// started checks that the intent targets the expected screen before it is returned.
		click(a, id);
		return started(a, expected);
	}
}
