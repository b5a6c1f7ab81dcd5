/*
 * Robolectric tests of the Discovery tab of MainActivity, whose three feed pages are addressed by
 * index. Page 0 is the recommended feed, with banners, recommended users, a top grid of featured
 * posts and a list of more. Page 1 is the following feed and page 2 the favourites. Each test
 * builds users, posts, follows, likes and favourites on the test server, logs a user in and opens
 * the tab. It waits until the pages reach the expected counts before it taps rows or checks text.
 * The list and count helpers at the end read a page's views and adapters, so the waits poll loaded
 * data and not just drawn rows.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.powerplate.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.powerplate.activity.DiscoveryNotificationActivity;
import com.zalvavex.powerplate.activity.DiscoveryRecommendationUsersActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.activity.MySettingActivity;
import com.zalvavex.powerplate.activity.WebViewActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.unit.Urls;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Discovery tab: its three feeds, what their rows do, and the buttons of the tab itself. */
public class MenuDiscoveryFragmentTest extends FeedHost {

	@Test
	public void recommendedFeedShowsBannersUsersAndPosts() throws Exception {
		User bob = user("13800000002");
		for (String text : new String[] {"one", "two", "three"}) {
			publish(bob, text);
		}
		logIn(user("13800000001"));
		MainActivity main = openTab(R.id.mbm_discover_btn);
		// The posts come newest first: the top grid shows three and then two, and one appears at
		// row 1 of the more list below.
		GridView top = featured(main, 2);
		View page = page(main, 0);

		ViewPager banners = (ViewPager) page.findViewById(R.id.top_viewpager);
		assertEquals(2, banners.getAdapter().getCount());
		ViewGroup users = (ViewGroup) page.findViewById(R.id.recommendation_user_layout);
		assertEquals(bob.nickName, text(users.getChildAt(0), R.id.recommendation_user_item_name));
		assertEquals("three", text(top.getChildAt(0), R.id.content));
		assertEquals("two", text(top.getChildAt(1), R.id.content));
		View last = row((ListView) page.findViewById(R.id.recommendation_gridview_more), 1);
		assertEquals("one", text(last, R.id.content));
		assertEquals(View.INVISIBLE, last.findViewById(R.id.listview_right).getVisibility());

		// A tap at 100,50 lands on the current banner, whose link the test expects to open in
		// WebViewActivity.
		tap(banners, 100, 50);
		Intent web = started(main, WebViewActivity.class);
		assertEquals("http://www.company.example", web.getStringExtra("url"));
	}

	@Test
	public void pullDownReloadsTheRecommendedFeed() throws Exception {
		postForAlice("first");
		MainActivity main = openTab(R.id.mbm_discover_btn);
		GridView top = featured(main, 1);

		// A post published after the tab opened shows up only after the pull-down, and then it
		// heads the grid as the newest.
		publish(bob, "second");
		pullDown(page(main, 0).findViewById(R.id.swipeRefreshLayout));
		featured(main, 2);
		assertEquals("second", text(top.getChildAt(0), R.id.content));
	}

	@Test
	public void feedsAreShownAgainFromTheDatabaseBeforeTheNetworkAnswers() throws Exception {
		String post = postForAlice("kept");
		follow(alice, bob);
		api("method", "addDiscoverCollection", "msgToken", alice.token, "id", post);
		MainActivity first = openTab(R.id.mbm_discover_btn);
		// All three pages must hold the post before the network is cut, so each feed has it stored
		// from the first visit.
		waitFor("all three feeds", () -> count(first, 0) == 1 && count(first, 1) == 1 && count(first, 2) == 1);

		Urls.address = "http://127.0.0.1:1/api"; // the network no longer answers
		// With the address unreachable, the reopened tab can fill its pages only from what was
		// stored, and 50 frames suffice because no request has to answer.
		MainActivity again = openTab(R.id.mbm_discover_btn);
		frames(50);
		assertEquals(1, count(again, 0));
		assertEquals("kept", text(((GridView) page(again, 0).findViewById(R.id.recommendation_gridview)).getChildAt(0), R.id.content));
		assertEquals("kept", text(row(list(again, 1), 0), R.id.content));
		assertEquals("kept", text(row(list(again, 2), 0), R.id.content));
	}

	@Test
	public void recommendedFeedEmptiesWhenItsPostsAreGone() throws Exception {
		String[] posts = {postForAlice("one"), publish(bob, "two"), publish(bob, "three")};
		MainActivity main = openTab(R.id.mbm_discover_btn);
		GridView top = featured(main, 2);

		for (String post : posts) {
			// All three posts are deleted on the server, so the reload must leave the top grid
			// empty rather than keep its old items.
			api("method", "deleteDiscover", "msgToken", bob.token, "id", post);
		}
		pullDown(page(main, 0).findViewById(R.id.swipeRefreshLayout));
		// waitForCalls lets the reload requests finish before the frames run and the grid is
		// counted.
		waitForCalls();
		frames(50);
		assertEquals(0, top.getChildCount());
	}

	@Test
	public void feedsLoadTheirFirstPageAfterALogout() throws Exception {
		String post = postForAlice("new login");
		follow(alice, bob);
		api("method", "addDiscoverCollection", "msgToken", alice.token, "id", post);
		for (String feed : new String[] {"DISCOVER_ONE", "DISCOVER_TWO", "DISCOVER_THREE"}) {
			PreferenceUtil.setInt(app, feed, 2); // as a pull-up on each feed leaves them
		}
		// Logging out and back in happens between storing page 2 and opening the tab, and each
		// feed must still show its single post, which only a first page holds.
		MySettingActivity settings = open(MySettingActivity.class);
		click(settings, R.id.my_setting_quitere);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		logIn(alice);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		waitFor("all three feeds", () -> count(main, 0) == 1 && count(main, 1) == 1 && count(main, 2) == 1);
	}

	@Test
	public void favouritesAreTheAccountsWhileAFamilyMemberIsChosen() throws Exception {
		String post = postForAlice("kept by the account");
		api("method", "addDiscoverCollection", "msgToken", alice.token, "id", post);
		String kid = addMember(alice.token, "Lily", "150").optString("msgToken");
		PreferenceUtil.setString(app, "KEY_TOKEN", kid); // as UserManagerActivity leaves it
		// GVariable.msgToken is set as well, so the tab runs with the member's token while the
		// favourite belongs to the account.
		GVariable.msgToken = kid;
		MainActivity main = openTab(R.id.mbm_discover_btn);
		waitFor("the favourite", () -> count(main, 2) == 1);

		row(list(main, 2), 0).findViewById(R.id.collect_box).performClick();
		// The uncollect must reach the account's post, which is read back through alice.
		waitFor("uncollected", () -> !field(alice, post, "isCollection"));
	}

	@Test
	public void followingFeedShowsFollowedAuthorsAndLoadsMoreOnPullUp() throws Exception {
		User carol = user("13800000003");
		publish(carol, "not followed");
		User bob = user("13800000002");
		// Twelve posts by bob against one by carol, who is not followed, so only bob's posts may
		// appear in the feed.
		for (int i = 0; i < 12; i++) {
			publish(bob, "bob " + i);
		}
		User alice = user("13800000001");
		follow(alice, bob);
		logIn(alice);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		click(main, R.id.discovery_concern_btn);
		ListView following = list(main, 1);
		// The first page holds ten posts, and the pull-up below loads the remaining two.
		waitFor("first page", () -> count(main, 1) == 10);

		pullUp(page(main, 1).findViewById(R.id.swipeRefreshLayout), following);
		waitFor("second page", () -> count(main, 1) == 12);
		// The feed is newest first: bob 11 is at the top and bob 0 is last, at index 11.
		assertEquals("bob 11", text(row(following, 0), R.id.content));
		assertEquals("bob 0", text(row(following, 11), R.id.content));
	}

	@Test
	public void followingFeedShowsItsEmptyStateWhenNothingIsLeft() throws Exception {
		String post = postForAlice("soon gone");
		follow(alice, bob);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		waitFor("the followed post", () -> count(main, 1) == 1);

		api("method", "deleteDiscover", "msgToken", bob.token, "id", post);
		pullDown(page(main, 1).findViewById(R.id.swipeRefreshLayout));
		// Once the only followed post is gone, the list empties and no_lab shows the no-attention
		// text.
		waitFor("empty feed", () -> count(main, 1) == 0);
		TextView empty = (TextView) page(main, 1).findViewById(R.id.no_lab);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(string(R.string.no_attention), empty.getText().toString());
	}

	@Test
	public void guestIsAskedToLogInToPublishOrLike() throws Exception {
		publish(user("13800000002"), "hello");
		logInAsGuest("guest-install");
		MainActivity main = openTab(R.id.mbm_discover_btn);
		GridView top = featured(main, 1);

		// For a guest, the share button raises ComNoLoginDialog instead of publishing, and its ok
		// button starts LoginActivity.
		tab(main, 2).findViewById(R.id.share_btn).performClick();
		Dialog askLogin = ShadowDialog.getLatestDialog();
		assertTrue(askLogin instanceof ComNoLoginDialog);
		askLogin.findViewById(R.id.btn_ok).performClick();
		started(main, LoginActivity.class);

		View card = top.getChildAt(0);
		card.findViewById(R.id.click_like).performClick();
		// Liking raises a new login dialog, distinct from the one already handled, and the like
		// count stays at 0.
		assertTrue(ShadowDialog.getLatestDialog() != askLogin && ShadowDialog.getLatestDialog() instanceof ComNoLoginDialog);
		assertEquals("0", text(card, R.id.likes_num));
	}

	@Test
	public void likeFromTheFeedTogglesOnTheServer() throws Exception {
		String post = postForAlice("hello");
		MainActivity main = openTab(R.id.mbm_discover_btn);
		View card = featured(main, 1).getChildAt(0);

		card.findViewById(R.id.click_like).performClick();
		// The card's count changes at once on click, while the server's count is polled
		// afterwards.
		assertEquals("1", text(card, R.id.likes_num));
		waitFor("like saved", () -> ups(alice, post) == 1);
		card.findViewById(R.id.click_like).performClick();
		assertEquals("0", text(card, R.id.likes_num));
		waitFor("like taken back", () -> ups(alice, post) == 0);
	}

	@Test
	public void collectFromFollowingAndUncollectFromFavourites() throws Exception {
		String post = postForAlice("worth keeping");
		follow(alice, bob);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		click(main, R.id.discovery_concern_btn);
		waitFor("the followed post", () -> count(main, 1) == 1);

		row(list(main, 1), 0).findViewById(R.id.collect_box).performClick();
		waitFor("collected", () -> field(alice, post, "isCollection"));
		click(main, R.id.discovery_collection_btn);
		pullDown(page(main, 2).findViewById(R.id.swipeRefreshLayout));
		waitFor("favourite shown", () -> count(main, 2) == 1);

		row(list(main, 2), 0).findViewById(R.id.collect_box).performClick();
		waitFor("favourites emptied", () -> !field(alice, post, "isCollection") && count(main, 2) == 0);
		TextView empty = (TextView) page(main, 2).findViewById(R.id.no_lab);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(string(R.string.no_collect_go_to_collect), empty.getText().toString());
	}

	@Test
	public void likeAndCollectFromARowStayAfterScrolling() throws Exception {
		String post = postForAlice("mine to keep");
		// Five newer posts push alice's post down to row 5 of the following list.
		for (int i = 0; i < 5; i++) {
			publish(bob, "newer " + i);
		}
		follow(alice, bob);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		click(main, R.id.discovery_concern_btn);
		waitFor("the followed posts", () -> count(main, 1) == 6);
		ListView following = list(main, 1);

		View mine = row(following, 5);
		mine.findViewById(R.id.like_click).performClick();
		mine.findViewById(R.id.collect_box).performClick();
		waitFor("liked and collected", () -> ups(alice, post) == 1 && field(alice, post, "isCollection"));
		row(following, 0); // scrolled away and back: the row is drawn again from its data
		mine = row(following, 5);
		// The redrawn row must still show the like, so its state comes from the row's data, and
		// the second pair of clicks undoes both on the server.
		assertEquals("1", text(mine, R.id.likes_num));
		mine.findViewById(R.id.like_click).performClick();
		mine.findViewById(R.id.collect_box).performClick();
		waitFor("both taken back", () -> ups(alice, post) == 0 && !field(alice, post, "isCollection"));
	}

	@Test
	public void replyIconOpensThePostReadyToComment() throws Exception {
		String post = postForAlice("say something");
		follow(alice, bob);
		api("method", "addDiscoverCollection", "msgToken", alice.token, "id", post);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		waitFor("all three feeds", () -> count(main, 0) == 1 && count(main, 1) == 1 && count(main, 2) == 1);

		// The reply icon in each of the three feeds opens the detail with the comment flag set.
		featured(main, 1).getChildAt(0).findViewById(R.id.click_reply).performClick();
		assertTrue(started(main, DiscoveryDynamicInfoActivity.class).getBooleanExtra("comment", false));
		row(list(main, 1), 0).findViewById(R.id.reply_click).performClick();
		assertTrue(started(main, DiscoveryDynamicInfoActivity.class).getBooleanExtra("comment", false));
		row(list(main, 2), 0).findViewById(R.id.reply_click).performClick();
		assertTrue(started(main, DiscoveryDynamicInfoActivity.class).getBooleanExtra("comment", false));
	}

	@Test
	public void tappingAPostOpensItsDetail() throws Exception {
		String older = postForAlice("older");
		String newer = publish(bob, "newer");
		follow(alice, bob);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		waitFor("the followed posts", () -> count(main, 1) == 2);
		GridView top = featured(main, 2);

		// Grid item 0 is the newer post; the detail gets the post id, the source feed's name and
		// the tapped index 0.
		top.performItemClick(top.getChildAt(0), 0, 0);
		assertDetail(started(main, DiscoveryDynamicInfoActivity.class), newer, "DiscoveryRecommendationFragment", 0);
		click(main, R.id.discovery_concern_btn);
		ListView following = list(main, 1);
		// Row 1 of the following list is the older post, so the detail gets index 1 and the
		// following feed's name.
		following.performItemClick(row(following, 1), 1, 1);
		assertDetail(started(main, DiscoveryDynamicInfoActivity.class), older, "DiscoveryConcernFragment", 1);
	}

	@Test
	public void badgeCountsWhatIsNewAndOpensTheNotifications() throws Exception {
		User alice = user("13800000001");
		String post = publish(alice, "mine");
		User bob = user("13800000002");
		// One like and one comment by bob give alice a badge count of 2.
		api("method", "praiseDiscover", "msgToken", bob.token, "id", post);
		api("method", "comment", "msgToken", bob.token, "id", post, "txt", "nice");
		logIn(alice);
		MainActivity main = openTab(R.id.mbm_discover_btn);
		TextView badge = (TextView) tab(main, 2).findViewById(R.id.msg_num);
		waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());

		tab(main, 2).findViewById(R.id.left_btn).performClick();
		started(main, DiscoveryNotificationActivity.class);
	}

	@Test
	public void moreRecommendedUsersListsThemAll() throws Exception {
		// This makes six users besides the one logged in; the row shows five users plus a more
		// entry, six children in all, and the full list has all six.
		for (int i = 2; i <= 7; i++) {
			user("1380000000" + i);
		}
		logIn(user("13800000001"));
		MainActivity main = openTab(R.id.mbm_discover_btn);
		ViewGroup users = (ViewGroup) page(main, 0).findViewById(R.id.recommendation_user_layout);
		waitFor("five users and more", () -> users.getChildCount() == 6);

		users.getChildAt(5).performClick();
		DiscoveryRecommendationUsersActivity all = open(DiscoveryRecommendationUsersActivity.class,
				started(main, DiscoveryRecommendationUsersActivity.class));
		assertEquals(6, ((ListView) all.findViewById(R.id.listview)).getAdapter().getCount());
	}

	/** The intent that opened a post's detail from a feed (started(...) has checked the screen). */
	private static void assertDetail(Intent detail, String postId, String feed, int index) {
		// A default of -1 for INDEX makes the check fail when the extra is missing, since every
		// expected index is 0 or more.
		assertEquals(postId, detail.getStringExtra("id"));
		assertEquals(feed, detail.getStringExtra("DisCover"));
		assertEquals(index, detail.getIntExtra("INDEX", -1));
	}

	/**
	 * Used for pages 1 and 2; page 0 keeps its grid and list under other ids.
	 */
	private static ListView list(MainActivity main, int page) {
		return (ListView) page(main, page).findViewById(R.id.listview);
	}

	/** Posts shown by a feed page (the recommended page: the featured posts of its top grid). */
	private static int count(MainActivity main, int page) {
		View v = page(main, page);
		// For page 0 only the featured grid is counted, not its more list, so count(main, 0) waits
		// refer to the top grid.
		if (page == 0) {
			GridView top = (GridView) v.findViewById(R.id.recommendation_gridview);
			return top.getAdapter().getCount();
		}
		// The adapter's count covers every loaded item, including rows not yet drawn on screen.
		return ((ListView) v.findViewById(R.id.listview)).getAdapter().getCount();
	}
}
