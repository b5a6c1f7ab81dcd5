/*
 * Tests the family-member screen against the server. openManager opens UserManagerActivity and
 * waits for both the adapter and the laid-out rows, storing the screen and its list in fields the
 * test bodies then use. Members are created with addMember. Switching and deleting are checked in
 * the preferences and in GVariable.msgToken, which together hold the current member.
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

import com.zalvavex.powerplate.activity.ModifyMemberInfoActivity;
import com.zalvavex.powerplate.activity.UserManagerActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComOperateDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The family members: list, switch the current one, delete one, add one (up to 7). */
public class UserManagerActivityTest extends AppHost {

	/**
	 * Set by openManager, which each test calls before using either field.
	 */
	private UserManagerActivity manager;
	private ListView list;

	@Test
	public void listsMembersAndSwitchesTheCurrentOne() {
		JSONObject me = logIn("13800000001");
		JSONObject kid = addMember(me.optString("msgToken"), "Lily", "150");
		openManager(2);
		assertEquals("User0001", text(row(list, 0), R.id.fragment_my_name));
		assertEquals(string(R.string.user_manager_main), text(row(list, 0), R.id.home_user_manager_text));
		assertEquals("Lily", text(row(list, 1), R.id.fragment_my_name));
		assertEquals(string(R.string.user_manager_sub), text(row(list, 1), R.id.home_user_manager_text));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.home_user_manager_right).getVisibility());

		// Row 1 is the added member; in these tests the main account is row 0.
		list.performItemClick(row(list, 1), 1, 1);
		// Lets the work posted by the click run before the preferences are read.
		ShadowLooper.idleMainLooper();
		assertEquals(kid.optString("msgToken"), pref("KEY_TOKEN"));
		assertEquals(kid.optString("msgToken"), GVariable.msgToken);
		assertEquals(kid.optString("id"), pref("ID"));
		assertEquals("Lily", pref("NICKNAME"));
		assertEquals("150", pref("user_height"));
		// The "user" flag is false while a sub-member is current and true for the main account.
		assertFalse(PreferenceUtil.getBoolean(app, "user", true));
		// The main token does not move on a switch, so the main account stays reachable.
		assertEquals(me.optString("msgToken"), pref("KEY_TOKENMAIN"));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.home_user_manager_right).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.home_user_manager_right).getVisibility());

		// Leaving after a switch reports RESULT_OK with CHANGE set.
		click(manager, R.id.left);
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
		assertTrue(shadowOf(manager).getResultIntent().getBooleanExtra("CHANGE", false));
	}

	@Test
	public void deletingTheCurrentMemberMakesTheMainOneCurrent() {
		JSONObject me = logIn("13800000001");
		JSONObject kid = addMember(me.optString("msgToken"), "Lily", "150");
		// Makes the kid current by writing its preferences and the global token directly, as a
		// switch would.
		PreferenceUtil.setString(app, "ID", kid.optString("id"));
		PreferenceUtil.setString(app, "KEY_TOKEN", kid.optString("msgToken"));
		PreferenceUtil.setString(app, "user_height", "150");
		PreferenceUtil.setBoolean(app, "user", false);
		GVariable.msgToken = kid.optString("msgToken");
		// The main account's height is set to 180 on the server, so a restored 180 proves its
		// profile is fetched again rather than left at the kid's 150.
		result("editUserInfo", "msgToken", me.optString("msgToken"), "height", "180");
		openManager(2);

		// title_right enters edit mode, which shows the delete text on sub-member rows.
		click(manager, R.id.title_right);
		row(list, 1).findViewById(R.id.home_user_manager_right_text).performClick();
		ComOperateDialog confirm = (ComOperateDialog) ShadowDialog.getLatestDialog();
		assertFalse(text(confirm.getWindow().getDecorView(), R.id.btn_ok).isEmpty());
		confirm.findViewById(R.id.btn_ok).performClick();
		waitForToast(string(R.string.deletesuccess));
		waitFor("the row to go", () -> list.getAdapter().getCount() == 1);
		// The server now lists only the main account.
		assertEquals(1, members(me.optString("msgToken")).length());
		assertEquals(me.optString("msgToken"), pref("KEY_TOKEN"));
		assertEquals(me.optString("id"), pref("ID"));
		assertEquals(me.optString("msgToken"), GVariable.msgToken);
		assertEquals("180", pref("user_height")); // the main member's profile, not the deleted one's
		assertTrue(PreferenceUtil.getBoolean(app, "user", false));
	}

	@Test
	public void editModeOffersNoDeleteForTheMainMember() {
		JSONObject me = logIn("13800000001");
		addMember(me.optString("msgToken"), "Lily", "150");
		openManager(2);
		click(manager, R.id.title_right);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.home_user_manager_right_text).getVisibility());
		// The main row's delete is not visible, and adding is hidden during edit mode.
		assertTrue(row(list, 0).findViewById(R.id.home_user_manager_right_text).getVisibility() != View.VISIBLE);
		assertEquals(View.GONE, manager.findViewById(R.id.user_manager_add_rel).getVisibility());
	}

	@Test
	public void addOpensTheWizardAndListsTheNewMemberAfterwards() {
		JSONObject me = logIn("13800000001");
		openManager(1);
		click(manager, R.id.user_manager_add_rel);
		Intent wizard = started(manager, ModifyMemberInfoActivity.class);
		assertTrue(wizard.getBooleanExtra("add", false));

		// The member is added on the server while the wizard is open; even a cancelled result
		// makes the screen reload, which then finds two rows.
		addMember(me.optString("msgToken"), "Lily", "150");
		shadowOf(manager).receiveResult(wizard, Activity.RESULT_CANCELED, null);
		waitFor("the reloaded list", () -> list.getAdapter().getCount() == 2);
		assertEquals("Lily", text(row(list, 1), R.id.fragment_my_name));
	}

	@Test
	public void aFamilyOfSevenCannotAddAnEighth() {
		JSONObject me = logIn("13800000001");
		// Six added members plus the main account make seven.
		for (int i = 2; i <= 7; i++) {
			addMember(me.optString("msgToken"), "Member " + i, "150");
		}
		openManager(7);
		click(manager, R.id.user_manager_add_rel);
		assertEquals(string(R.string.memberMax), ShadowToast.getTextOfLatestToast());
		// The memberMax toast replaces the wizard, and no activity is started.
		assertNull(shadowOf(manager).getNextStartedActivity());
	}

	private void openManager(int members) {
		manager = open(UserManagerActivity.class);
		list = (ListView) manager.findViewById(R.id.home_user_manager_list);
		// The child count matters because row() reads laid-out row views, which the adapter count
		// alone does not ensure.
		waitFor(members + " members", () -> list.getAdapter().getCount() == members && list.getChildCount() == members);
	}
}
