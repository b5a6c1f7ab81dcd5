package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

/** MainActivity's fourth tab: my profile and counts, pull to refresh, and the rows leading to my screens. */
public class MineFragmentTest extends MineHost {

	private MainActivity main;
	private View mine;

	@Test
	public void showsStoredProfileThenMyCountsAndRefreshesOnPull() {
		JSONObject me = logIn("13800000001");
		JSONObject fan = account("mobile", "13800000002");
		api("addAttentionUser", "msgToken", fan.optString("msgToken"), "id", me.optString("id"));
		api("addAttentionUser", "msgToken", me.optString("msgToken"), "id", fan.optString("id"));
		api("addDiscover", "msgToken", me.optString("msgToken"), "content", "first post");
		api("addDiscover", "msgToken", me.optString("msgToken"), "content", "second post");
		PreferenceUtil.setString(app, "NICKNAME", "Anna");
		PreferenceUtil.setString(app, "user_age", "33");

		main = open(MainActivity.class);
		mine = mineView();
		assertEquals("Anna", shown(R.id.fragment_my_name));
		assertEquals("33", shown(R.id.my_age));
		click(main, R.id.mbm_mine_btn);
		waitFor("my", () -> "2".equals(shown(R.id.my_discover)));
		assertEquals("User0001", shown(R.id.fragment_my_name));
		assertEquals("1", shown(R.id.my_attentionCount));
		assertEquals("1", shown(R.id.my_followerCount));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.mine_main).getVisibility());

		JSONObject other = account("mobile", "13800000003");
		api("addAttentionUser", "msgToken", other.optString("msgToken"), "id", me.optString("id"));
		pull(mine.findViewById(R.id.swipeRefreshLayout));
		waitFor("my after the pull", () -> "2".equals(shown(R.id.my_followerCount)));
	}

	@Test
	public void rowsOpenTheirScreensWithTheirExtras() {
		JSONObject me = logIn("13800000001");
		openMine();
		tap(R.id.fragment_my_intosetting);
		started(main, MySettingActivity.class);
		tap(R.id.fragment_my_user);
		started(main, UserManagerActivity.class);
		tap(R.id.fragment_my_hank);
		started(main, RankingActivity.class);
		tap(R.id.fragment_my_feedbook);
		started(main, FeedBackHeadActivity.class);
		tap(R.id.fragment_my_intoreport);
		started(main, HealthReportActivity.class);
		tap(R.id.fragment_my_dynamic);
		Intent posts = started(main, DiscoverMySelfActivity.class);
		assertEquals(me.optString("id"), posts.getStringExtra("id"));
		assertTrue(posts.getBooleanExtra("fromMine", false));
		tap(R.id.fragment_my_attention);
		Intent follows = started(main, DiscoveryAttentionListActivity.class);
		assertEquals(me.optString("msgToken"), follows.getStringExtra("msgToken"));
		assertTrue(follows.getBooleanExtra("isAdmin", false));
		tap(R.id.fragment_my_fans);
		Intent fans = started(main, DiscoveryFansListActivity.class);
		assertEquals(me.optString("msgToken"), fans.getStringExtra("msgToken"));
		assertTrue(fans.getBooleanExtra("isAdmin", false));
		tap(R.id.fragment_my_infoclick);
		assertTrue(started(main, ModifyMemberInfoActivity.class).getBooleanExtra("edit", false));
		tap(R.id.fragment_my_intoguite);
		Intent manual = started(main, WebViewActivity.class);
		assertEquals(string(R.string.instructions), manual.getStringExtra("title"));
		assertEquals("http://www.vendor.example/wm/203651.jhtml?", manual.getStringExtra("url"));
	}

	@Test
	public void guestIsAskedToLogInInsteadOfMembersRankingFeedbackAndProfile() {
		JSONObject guest = account("username", "install-1");
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", guest.optString("msgToken"));
		PreferenceUtil.setString(app, "KEY_TOKEN", guest.optString("msgToken"));
		PreferenceUtil.setString(app, "ID", guest.optString("id"));
		PreferenceUtil.setBoolean(app, "ISTourise", true);
		openMine();
		waitFor("my", () -> PreferenceUtil.getBoolean(app, "user", false));
		assertEquals(View.GONE, mine.findViewById(R.id.mine_main).getVisibility());
		for (int row : new int[] {R.id.fragment_my_user, R.id.fragment_my_hank, R.id.fragment_my_feedbook,
				R.id.fragment_my_infoclick}) {
			tap(row);
			assertNull(shadowOf(main).getNextStartedActivity());
			ComNoLoginDialog gate = (ComNoLoginDialog) ShadowDialog.getLatestDialog();
			assertTrue(gate.isShowing());
			gate.findViewById(R.id.btn_ok).performClick();
			started(main, LoginActivity.class);
		}
	}

	@Test
	public void withoutLoginMyPostsFollowsFansAndReportOpenLogin() {
		openMine();
		for (int row : new int[] {R.id.fragment_my_dynamic, R.id.fragment_my_attention, R.id.fragment_my_fans,
				R.id.fragment_my_intoreport}) {
			tap(row);
			started(main, LoginActivity.class);
		}
	}

	/** Opens MainActivity and its fourth tab as the user would. */
	private void openMine() {
		main = open(MainActivity.class);
		click(main, R.id.mbm_mine_btn);
		mine = mineView();
	}

	private View mineView() {
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_container + ":3")
				.getView();
	}

	private void tap(int id) {
		mine.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String shown(int id) {
		return ((TextView) mine.findViewById(id)).getText().toString();
	}

	/** A finger pulling the list down by 200px: down, move, up. */
	private static void pull(View refresh) {
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
				{MotionEvent.ACTION_MOVE, 210}, {MotionEvent.ACTION_UP, 210}}) {
			MotionEvent e = MotionEvent.obtain(t, t, step[0], 50, step[1], 0);
			refresh.dispatchTouchEvent(e);
			e.recycle();
		}
		ShadowLooper.idleMainLooper();
	}
}
