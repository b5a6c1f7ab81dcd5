package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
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
import com.zalvavex.powerplate.activity.WebViewActivity;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.unit.Urls;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Discovery tab: its three feeds, what their rows do, and the buttons of the tab itself. */
public class MenuDiscoveryFragmentTest extends FeedHost {

	@Test
	public void recommendedFeedShowsBannersUsersAndPosts() throws Exception {
		User bob = register("13800000002");
		for (String text : new String[] {"one", "two", "three"}) {
			publish(bob, text);
		}
		signIn(register("13800000001"));
		MainActivity main = openDiscovery();
		View page = page(main, 0);
		GridView top = (GridView) page.findViewById(R.id.recommendation_gridview);
		waitFor("recommended posts", () -> top.getAdapter().getCount() == 2);
		settle();

		ViewPager banners = (ViewPager) page.findViewById(R.id.top_viewpager);
		assertEquals(2, banners.getAdapter().getCount());
		ViewGroup users = (ViewGroup) page.findViewById(R.id.recommendation_user_layout);
		assertEquals(bob.nickName, text(users.getChildAt(0), R.id.recommendation_user_item_name));
		assertEquals("three", text(top.getChildAt(0), R.id.content));
		assertEquals("two", text(top.getChildAt(1), R.id.content));
		View last = row((ListView) page.findViewById(R.id.recommendation_gridview_more), 1);
		assertEquals("one", text(last, R.id.content));
		assertEquals(View.INVISIBLE, last.findViewById(R.id.listview_right).getVisibility());

		tap(banners);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.company.example", web.getStringExtra("url"));
	}

	@Test
	public void pullDownReloadsTheRecommendedFeed() throws Exception {
		User bob = register("13800000002");
		publish(bob, "first");
		signIn(register("13800000001"));
		MainActivity main = openDiscovery();
		View page = page(main, 0);
		GridView top = (GridView) page.findViewById(R.id.recommendation_gridview);
		waitFor("first post", () -> top.getAdapter().getCount() == 1);

		publish(bob, "second");
		pullDown(page.findViewById(R.id.swipeRefreshLayout));
		waitFor("second post", () -> top.getAdapter().getCount() == 2);
		settle();
		assertEquals("second", text(top.getChildAt(0), R.id.content));
	}

	@Test
	public void feedsAreShownAgainFromTheDatabaseBeforeTheNetworkAnswers() throws Exception {
		User bob = register("13800000002");
		String post = publish(bob, "kept");
		User alice = register("13800000001");
		follow(alice, bob);
		api("method", "addDiscoverCollection", "msgToken", alice.token, "id", post);
		signIn(alice);
		MainActivity first = openDiscovery();
		waitFor("all three feeds", () -> count(first, 0) == 1 && count(first, 1) == 1 && count(first, 2) == 1);

		Urls.address = "http://127.0.0.1:1/api"; // the network no longer answers
		MainActivity again = openDiscovery();
		settle();
		assertEquals(1, count(again, 0));
		assertEquals("kept", text(((GridView) page(again, 0).findViewById(R.id.recommendation_gridview)).getChildAt(0), R.id.content));
		assertEquals("kept", text(row(list(again, 1), 0), R.id.content));
		assertEquals("kept", text(row(list(again, 2), 0), R.id.content));
	}

	@Test
	public void followingFeedShowsFollowedAuthorsAndLoadsMoreOnPullUp() throws Exception {
		User carol = register("13800000003");
		publish(carol, "not followed");
		User bob = register("13800000002");
		for (int i = 0; i < 12; i++) {
			publish(bob, "bob " + i);
		}
		User alice = register("13800000001");
		follow(alice, bob);
		signIn(alice);
		MainActivity main = openDiscovery();
		click(main, R.id.discovery_concern_btn);
		ListView following = list(main, 1);
		waitFor("first page", () -> count(main, 1) == 10);

		pullUp(page(main, 1).findViewById(R.id.swipeRefreshLayout), following);
		waitFor("second page", () -> count(main, 1) == 12);
		assertEquals("bob 11", text(row(following, 0), R.id.content));
		assertEquals("bob 0", text(row(following, 11), R.id.content));
	}

	@Test
	public void followingFeedShowsItsEmptyStateWhenNothingIsLeft() throws Exception {
		User bob = register("13800000002");
		String post = publish(bob, "soon gone");
		User alice = register("13800000001");
		follow(alice, bob);
		signIn(alice);
		MainActivity main = openDiscovery();
		waitFor("the followed post", () -> count(main, 1) == 1);

		api("method", "deleteDiscover", "msgToken", bob.token, "id", post);
		pullDown(page(main, 1).findViewById(R.id.swipeRefreshLayout));
		waitFor("empty feed", () -> count(main, 1) == 0);
		TextView empty = (TextView) page(main, 1).findViewById(R.id.no_lab);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(string(R.string.no_attention), empty.getText().toString());
	}

	@Test
	public void guestIsAskedToLogInToPublishOrLike() throws Exception {
		publish(register("13800000002"), "hello");
		signIn(new User(api("method", "register", "platForm", "SMS", "username", "guest-install")
				.getJSONObject("result").getJSONArray("appUserInfoResults").getJSONObject(0)));
		PreferenceUtil.setBoolean(app, "ISTourise", true);
		MainActivity main = openDiscovery();
		GridView top = (GridView) page(main, 0).findViewById(R.id.recommendation_gridview);
		waitFor("the post", () -> top.getAdapter().getCount() == 1);
		settle();

		discovery(main).findViewById(R.id.share_btn).performClick();
		Dialog askLogin = ShadowDialog.getLatestDialog();
		assertTrue(askLogin instanceof ComNoLoginDialog);
		askLogin.findViewById(R.id.btn_ok).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		View card = top.getChildAt(0);
		card.findViewById(R.id.click_like).performClick();
		assertTrue(ShadowDialog.getLatestDialog() != askLogin && ShadowDialog.getLatestDialog() instanceof ComNoLoginDialog);
		assertEquals("0", text(card, R.id.likes_num));
	}

	@Test
	public void likeFromTheFeedTogglesOnTheServer() throws Exception {
		String post = publish(register("13800000002"), "hello");
		User alice = register("13800000001");
		signIn(alice);
		MainActivity main = openDiscovery();
		GridView top = (GridView) page(main, 0).findViewById(R.id.recommendation_gridview);
		waitFor("the post", () -> top.getAdapter().getCount() == 1);
		settle();
		View card = top.getChildAt(0);

		card.findViewById(R.id.click_like).performClick();
		assertEquals("1", text(card, R.id.likes_num));
		waitFor("like saved", () -> ups(alice, post) == 1);
		card.findViewById(R.id.click_like).performClick();
		assertEquals("0", text(card, R.id.likes_num));
		waitFor("like taken back", () -> ups(alice, post) == 0);
	}

	@Test
	public void collectFromFollowingAndUncollectFromFavourites() throws Exception {
		User bob = register("13800000002");
		String post = publish(bob, "worth keeping");
		User alice = register("13800000001");
		follow(alice, bob);
		signIn(alice);
		MainActivity main = openDiscovery();
		click(main, R.id.discovery_concern_btn);
		waitFor("the followed post", () -> count(main, 1) == 1);

		row(list(main, 1), 0).findViewById(R.id.collect_box).performClick();
		waitFor("collected", () -> collected(alice, post));
		click(main, R.id.discovery_collection_btn);
		pullDown(page(main, 2).findViewById(R.id.swipeRefreshLayout));
		waitFor("favourite shown", () -> count(main, 2) == 1);

		row(list(main, 2), 0).findViewById(R.id.collect_box).performClick();
		waitFor("favourites emptied", () -> !collected(alice, post) && count(main, 2) == 0);
		TextView empty = (TextView) page(main, 2).findViewById(R.id.no_lab);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(string(R.string.no_collect_go_to_collect), empty.getText().toString());
	}

	@Test
	public void tappingAPostOpensItsDetail() throws Exception {
		User bob = register("13800000002");
		String older = publish(bob, "older");
		String newer = publish(bob, "newer");
		User alice = register("13800000001");
		follow(alice, bob);
		signIn(alice);
		MainActivity main = openDiscovery();
		GridView top = (GridView) page(main, 0).findViewById(R.id.recommendation_gridview);
		waitFor("the posts", () -> top.getAdapter().getCount() == 2 && count(main, 1) == 2);
		settle();

		top.performItemClick(top.getChildAt(0), 0, 0);
		assertDetail(shadowOf(main).getNextStartedActivity(), newer, "DiscoveryRecommendationFragment", 0);
		click(main, R.id.discovery_concern_btn);
		ListView following = list(main, 1);
		following.performItemClick(row(following, 1), 1, 1);
		assertDetail(shadowOf(main).getNextStartedActivity(), older, "DiscoveryConcernFragment", 1);
	}

	@Test
	public void badgeCountsWhatIsNewAndOpensTheNotifications() throws Exception {
		User alice = register("13800000001");
		String post = publish(alice, "mine");
		User bob = register("13800000002");
		api("method", "praiseDiscover", "msgToken", bob.token, "id", post);
		api("method", "comment", "msgToken", bob.token, "id", post, "txt", "nice");
		signIn(alice);
		MainActivity main = openDiscovery();
		TextView badge = (TextView) discovery(main).findViewById(R.id.msg_num);
		waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());

		discovery(main).findViewById(R.id.left_btn).performClick();
		assertEquals(DiscoveryNotificationActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void moreRecommendedUsersListsThemAll() throws Exception {
		for (int i = 2; i <= 7; i++) {
			register("1380000000" + i);
		}
		signIn(register("13800000001"));
		MainActivity main = openDiscovery();
		ViewGroup users = (ViewGroup) page(main, 0).findViewById(R.id.recommendation_user_layout);
		waitFor("five users and more", () -> users.getChildCount() == 6);

		users.getChildAt(5).performClick();
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals(DiscoveryRecommendationUsersActivity.class.getName(), more.getComponent().getClassName());
		DiscoveryRecommendationUsersActivity all = open(DiscoveryRecommendationUsersActivity.class, more);
		assertEquals(6, ((ListView) all.findViewById(R.id.listview)).getAdapter().getCount());
	}

	private static void assertDetail(Intent detail, String postId, String feed, int index) {
		assertEquals(DiscoveryDynamicInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(postId, detail.getStringExtra("id"));
		assertEquals(feed, detail.getStringExtra("DisCover"));
		assertEquals(index, detail.getIntExtra("INDEX", -1));
	}

	private int ups(User viewer, String post) {
		try {
			return article(viewer, post).getInt("ups");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private boolean collected(User viewer, String post) {
		try {
			return article(viewer, post).getBoolean("isCollection");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The Discovery tab's own view (title bar and sub-tab pager). */
	private static View discovery(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_container + ":2").getView();
	}

	private static ListView list(MainActivity main, int page) {
		return (ListView) page(main, page).findViewById(R.id.listview);
	}

	/** Posts shown by a feed page (the recommended page: its two featured posts plus its rows of two). */
	private static int count(MainActivity main, int page) {
		View v = page(main, page);
		if (page == 0) {
			GridView top = (GridView) v.findViewById(R.id.recommendation_gridview);
			return top.getAdapter().getCount();
		}
		return ((ListView) v.findViewById(R.id.listview)).getAdapter().getCount();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 50, 0));
	}
}
