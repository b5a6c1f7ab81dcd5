/*
 * Checks MainActivity's fourth tab from the user's side. Before its tab button is tapped, the tab
 * shows the nickname and age stored in preferences. Tapping the button loads my counts from the
 * server, and a pull on the refresh layout loads them again. The tab's rows open their screens
 * with the extras each needs. Guests get a login dialog on some rows, and a user with no login at
 * all is sent straight to LoginActivity.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalvavex.powerplate.activity.DiscoverMySelfActivity;
import com.zalvavex.powerplate.activity.DiscoveryAttentionListActivity;
import com.zalvavex.powerplate.activity.DiscoveryFansListActivity;
import com.zalvavex.powerplate.activity.FeedBackHeadActivity;
import com.zalvavex.powerplate.activity.HealthReportActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.activity.ModifyMemberInfoActivity;
import com.zalvavex.powerplate.activity.MySettingActivity;
import com.zalvavex.powerplate.activity.RankingActivity;
import com.zalvavex.powerplate.activity.UserManagerActivity;
import com.zalvavex.powerplate.activity.WebViewActivity;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's fourth tab: my profile and counts, pull to refresh, and the rows leading to my screens. */
public class MineFragmentTest extends AppHost {

	/**
	 * Set either by the first test directly or by openMine; each test uses it to find the
	 * activities its rows started.
	 */
	private MainActivity main;
	/**
	 * The fragment's root view; it is looked up again after each open, because every test starts a
	 * fresh MainActivity.
	 */
	private View mine;

	@Test
	public void showsStoredProfileThenMyCountsAndRefreshesOnPull() {
		JSONObject me = logIn("13800000001");
		JSONObject fan = account("13800000002");
		result("addAttentionUser", "msgToken", fan.optString("msgToken"), "id", me.optString("id"));
		result("addAttentionUser", "msgToken", me.optString("msgToken"), "id", fan.optString("id"));
		result("addDiscover", "msgToken", me.optString("msgToken"), "content", "first post");
		result("addDiscover", "msgToken", me.optString("msgToken"), "content", "second post");
		// These preferences are only what the tab shows before its load; the assertions at the tap
		// show them being replaced.
		PreferenceUtil.setString(app, "NICKNAME", "Anna");
		PreferenceUtil.setString(app, "user_age", "33");

		main = open(MainActivity.class);
		mine = tab(main, 3);
		assertEquals("Anna", text(mine, R.id.fragment_my_name));
		assertEquals("33", text(mine, R.id.my_age));
		// Tapping the tab button starts the load, so the values read before it come from
		// preferences alone.
		click(main, R.id.mbm_mine_btn);
		// The post count is polled because the load answers off the main thread; once it reads 2,
		// the other fields have been filled as well.
		waitFor("my", () -> "2".equals(text(mine, R.id.my_discover)));
		// The server's default nickname has now replaced the one stored in preferences.
		assertEquals("User0001", text(mine, R.id.fragment_my_name));
		assertEquals("1", text(mine, R.id.my_attentionCount));
		assertEquals("1", text(mine, R.id.my_followerCount));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.mine_main).getVisibility());

		// This third follow is made after the first load, so the follower count only goes from 1
		// to 2 if the pull really reloads.
		JSONObject other = account("13800000003");
		result("addAttentionUser", "msgToken", other.optString("msgToken"), "id", me.optString("id"));
		swipe(mine.findViewById(R.id.swipeRefreshLayout), 50, 10, 50, 210, 2, 0); // a finger pulling the list down
		waitFor("my after the pull", () -> "2".equals(text(mine, R.id.my_followerCount)));
	}

	@Test
	public void rowsOpenTheirScreensWithTheirExtras() {
		JSONObject me = logIn("13800000001");
		openMine();
		// Each row is tapped in turn and checked against the activity it started; started also
		// returns the intent, so its extras can be read.
		click(mine, R.id.fragment_my_intosetting);
		started(main, MySettingActivity.class);
		click(mine, R.id.fragment_my_user);
		started(main, UserManagerActivity.class);
		click(mine, R.id.fragment_my_hank);
		started(main, RankingActivity.class);
		click(mine, R.id.fragment_my_feedbook);
		started(main, FeedBackHeadActivity.class);
		click(mine, R.id.fragment_my_intoreport);
		started(main, HealthReportActivity.class);
		click(mine, R.id.fragment_my_dynamic);
		Intent posts = started(main, DiscoverMySelfActivity.class);
		// My posts page is opened by my own id, with fromMine set.
		assertEquals(me.optString("id"), posts.getStringExtra("id"));
		assertTrue(posts.getBooleanExtra("fromMine", false));
		click(mine, R.id.fragment_my_attention);
		Intent follows = started(main, DiscoveryAttentionListActivity.class);
		assertEquals(me.optString("msgToken"), follows.getStringExtra("msgToken"));
		// Both follow lists get my token and isAdmin true, since they are my own lists.
		assertTrue(follows.getBooleanExtra("isAdmin", false));
		click(mine, R.id.fragment_my_fans);
		Intent fans = started(main, DiscoveryFansListActivity.class);
		assertEquals(me.optString("msgToken"), fans.getStringExtra("msgToken"));
		assertTrue(fans.getBooleanExtra("isAdmin", false));
		click(mine, R.id.fragment_my_infoclick);
		// The profile row opens the wizard in edit mode.
		assertTrue(started(main, ModifyMemberInfoActivity.class).getBooleanExtra("edit", false));
		click(mine, R.id.fragment_my_intoguite);
		Intent manual = started(main, WebViewActivity.class);
		// The manual opens in the web view, titled with the instructions string and pointed at a
		// fixed page address.
		assertEquals(string(R.string.instructions), manual.getStringExtra("title"));
		assertEquals("http://www.vendor.example/wm/203651.jhtml?", manual.getStringExtra("url"));
	}

	@Test
	public void guestIsAskedToLogInInsteadOfMembersRankingFeedbackAndProfile() {
		logInAsGuest("install-1");
		openMine();
		// The visibility is only checked once the boolean preference "user" reads true.
		waitFor("my", () -> PreferenceUtil.getBoolean(app, "user", false));
		// A guest never sees the profile block.
		assertEquals(View.GONE, mine.findViewById(R.id.mine_main).getVisibility());
		for (int row : new int[] {R.id.fragment_my_user, R.id.fragment_my_hank, R.id.fragment_my_feedbook,
				R.id.fragment_my_infoclick}) {
			click(mine, row);
			// None of these rows starts an activity directly; each one shows the login dialog
			// instead.
			assertNull(shadowOf(main).getNextStartedActivity());
			ComNoLoginDialog gate = (ComNoLoginDialog) ShadowDialog.getLatestDialog();
			assertTrue(gate.isShowing());
			// Confirming the dialog is what leads to LoginActivity.
			gate.findViewById(R.id.btn_ok).performClick();
			started(main, LoginActivity.class);
		}
	}

	@Test
	public void withoutLoginMyPostsFollowsFansAndReportOpenLogin() {
		// No login at all, unlike the guest test: these rows go straight to LoginActivity, with no
		// dialog in between.
		openMine();
		for (int row : new int[] {R.id.fragment_my_dynamic, R.id.fragment_my_attention, R.id.fragment_my_fans,
				R.id.fragment_my_intoreport}) {
			click(mine, row);
			started(main, LoginActivity.class);
		}
	}

	/** Opens MainActivity and its fourth tab as the user would. */
	private void openMine() {
		// Goes in by tapping the tab button, so the tab's load runs as it would for a user.
		main = openTab(R.id.mbm_mine_btn);
		mine = tab(main, 3);
	}
}
