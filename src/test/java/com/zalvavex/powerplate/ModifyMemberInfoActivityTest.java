/*
 * Drives ModifyMemberInfoActivity's three-page wizard in its three modes, each chosen by an intent
 * extra: "add" for a new family member, "edit" for my own profile, and "threadLogin" for the first
 * profile after a third-party login. Each test fills the first page, taps through all three pages
 * with finishSteps, and then reads the saved member back from the server. Pages and fields the
 * test leaves alone must still be sent with their defaults or with the stored values. The last two
 * tests check that the wizard stays open when the name or age is missing, and when the family is
 * already full.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.activity.ModifyMemberInfoActivity;
import com.zalvavex.powerplate.bean.ThreadLogin;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The three-step profile wizard: add a member, edit my profile, the first profile after a first login. */
public class ModifyMemberInfoActivityTest extends AppHost {

	/**
	 * Set by openWizard; the helpers below all act on the latest wizard.
	 */
	private ModifyMemberInfoActivity wizard;

	@Test
	public void addsAMemberWithPhotoThroughTheThreeSteps() throws Exception {
		JSONObject me = logIn("13800000001");
		// Only the extra is given here; openWizard fills in the component.
		openWizard(new Intent().putExtra("add", true));
		assertEquals(string(R.string.addmember), text(wizard, R.id.title_lab));
		type(wizard, R.id.name_text, "Lily");
		pickBirthday(2010, Calendar.JANUARY, 1);
		click(wizard, R.id.female_radiobtn);
		type(wizard, R.id.relationship_text, "daughter");
		// The photo has to be picked and uploaded before the steps are finished, because pickPhoto
		// waits for the upload dialog to close.
		pickPhoto();
		finishSteps();
		waitFor("the wizard to close", wizard::isFinishing);

		JSONArray members = members(me.optString("msgToken"));
		// The logged-in account is member 0, so the new member appears at index 1.
		assertEquals(2, members.length());
		JSONObject lily = members.optJSONObject(1);
		assertEquals("Lily", lily.optString("nickName"));
		assertEquals(string(R.string.woman), lily.optString("gender"));
		assertEquals("2010-01-01", lily.optString("birthday"));
		// The age is the plain difference between this year and the birth year; month and day play
		// no part.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2010), lily.optString("age"));
		assertEquals("daughter", lily.optString("userSignature"));
		// The body pages were never touched, so these are the values the wizard sends when nothing
		// is entered.
		assertEquals("170", lily.optString("height"));
		assertEquals("65", lily.optString("weight"));
		assertEquals("75", lily.optString("waistline"));
		assertEquals("75", lily.optString("hipline"));
		assertEquals("50", lily.optString("targetWeight"));
		// The saved photo URL must actually serve the picture, not merely be present.
		HttpURLConnection photo = (HttpURLConnection) new URL(lily.optString("userImg")).openConnection();
		assertEquals(200, photo.getResponseCode());
	}

	@Test
	public void editsMyProfileFromTheStoredOne() {
		JSONObject me = logIn("13800000001");
		// The birthday is set on the server only; no preference holds it, so the wizard has none
		// to send.
		result("editUserInfo", "msgToken", me.optString("msgToken"), "birthday", "1996-03-04");
		PreferenceUtil.setString(app, "user_age", "30");
		PreferenceUtil.setString(app, "SEX", string(R.string.woman));
		PreferenceUtil.setString(app, "user_single", "keep going");
		// Each row is a preference key, the server field it should end up in, and the value.
		String[][] body = {{"user_height", "height", "180"}, {"user_weight", "weight", "80"},
				{"user_waist", "waistline", "88"}, {"user_hipline", "hipline", "99"}, {"target_weight", "targetWeight", "70"}};
		for (String[] stored : body) {
			PreferenceUtil.setString(app, stored[0], stored[2]);
		}
		openWizard(new Intent().putExtra("edit", true));
		// The name field shows the account's server nickname, while the age shown comes from the
		// user_age preference.
		assertEquals("User0001", text(wizard, R.id.name_text));
		assertEquals("30", text(wizard, R.id.age_text));
		type(wizard, R.id.name_text, "Anna");
		finishSteps();
		waitFor("the wizard to close", wizard::isFinishing);
		// In edit mode the wizard reports RESULT_OK to whatever opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

		JSONObject edited = members(me.optString("msgToken")).optJSONObject(0);
		assertEquals("Anna", edited.optString("nickName"));
		assertEquals("30", edited.optString("age"));
		assertEquals(string(R.string.woman), edited.optString("gender"));
		assertEquals("keep going", edited.optString("userSignature"));
		assertEquals("1996-03-04", edited.optString("birthday")); // not picked again, so not sent
		for (String[] stored : body) {
			// The field name is used as the failure message, so a mismatch says which field is
			// wrong.
			assertEquals(stored[1], stored[2], edited.optString(stored[1]));
		}
	}

	@Test
	public void clearingMySignatureSavesItEmpty() {
		JSONObject me = logIn("13800000001");
		// The server and the preference both start with a signature, so an empty result can only
		// come from the cleared field.
		result("editUserInfo", "msgToken", me.optString("msgToken"), "userSignature", "keep going");
		PreferenceUtil.setString(app, "user_age", "30");
		PreferenceUtil.setString(app, "user_single", "keep going");
		openWizard(new Intent().putExtra("edit", true));
		type(wizard, R.id.relationship_text, "");
		finishSteps();
		waitFor("the wizard to close", wizard::isFinishing);
		// The cleared field is saved as an empty string; the old signature is not kept.
		assertEquals("", members(me.optString("msgToken")).optJSONObject(0).optString("userSignature"));
	}

	@Test
	public void firstProfileAfterAFirstLoginIsSavedAndOpensMain() {
		JSONObject me = logIn("13800000001");
		// Carries the profile a third-party login brings along. The wizard is prefilled from it,
		// and the empty avatar means no photo is sent.
		ThreadLogin fromLogin = new ThreadLogin();
		fromLogin.setName("Wei");
		fromLogin.setSex(string(R.string.man));
		fromLogin.setAge("28");
		fromLogin.setBirthday("1998-05-06");
		fromLogin.setAvter("");
		openWizard(new Intent().putExtra("threadLogin", fromLogin));
		assertEquals(string(R.string.profile_title), text(wizard, R.id.title_lab));
		assertEquals("Wei", text(wizard, R.id.name_text));
		finishSteps();
		// In this mode finishing starts a fresh MainActivity rather than returning a result.
		assertClosesTheOldMain(started(wizard, MainActivity.class));
		assertTrue(wizard.isFinishing());
		// The save completes after MainActivity has already started, so the test polls the server
		// until the nickname arrives.
		waitFor("the saved profile", () -> "Wei".equals(members(me.optString("msgToken")).optJSONObject(0).optString("nickName")));
		JSONObject saved = members(me.optString("msgToken")).optJSONObject(0);
		assertEquals("28", saved.optString("age"));
		assertEquals("1998-05-06", saved.optString("birthday"));
		assertEquals("170", saved.optString("height"));
	}

	@Test
	public void stepOneNeedsNameAndAge() {
		logIn("13800000001");
		openWizard(new Intent().putExtra("add", true));
		ViewPager steps = (ViewPager) wizard.findViewById(R.id.container);
		// The name is checked before the age, so the first tap fails on the name even though the
		// age is empty too.
		click(wizard, R.id.next_step_btn);
		assertEquals(string(R.string.inputname), ShadowToast.getTextOfLatestToast());
		// A refused tap leaves the pager on page 0.
		assertEquals(0, steps.getCurrentItem());
		type(wizard, R.id.name_text, "Lily");
		click(wizard, R.id.next_step_btn);
		assertEquals(string(R.string.inputage), ShadowToast.getTextOfLatestToast());
		assertEquals(0, steps.getCurrentItem());
		pickBirthday(2010, Calendar.JANUARY, 1);
		click(wizard, R.id.next_step_btn);
		assertEquals(1, steps.getCurrentItem());
	}

	@Test
	public void anEighthMemberIsRefusedAndTheWizardStaysOpen() throws Exception {
		JSONObject me = logIn("13800000001");
		// Six members are added to the account's own one, making seven, which is the family's
		// limit.
		for (int i = 2; i <= 7; i++) {
			addMember(me.optString("msgToken"), "Member " + i, "150");
		}
		openWizard(new Intent().putExtra("add", true));
		type(wizard, R.id.name_text, "Lily");
		pickBirthday(2010, Calendar.JANUARY, 1);
		pickPhoto();
		finishSteps();
		// The refusal comes from the server, after the wizard has sent the member.
		waitForToast("A family can have at most 7 members");
		// The call's thread is let to finish, so the count below cannot change after it is read.
		waitForCalls();
		assertFalse(wizard.isFinishing());
		assertEquals(7, members(me.optString("msgToken")).length());
		// Both the upload and the saving dialogs must be dismissed even though the save failed.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue("no dialog left open", shadowOf(d).hasBeenDismissed());
		}
	}

	private void openWizard(Intent intent) {
		// setClass adds the component to the caller's extras, so each test only has to state its
		// mode.
		wizard = open(ModifyMemberInfoActivity.class, intent.setClass(app, ModifyMemberInfoActivity.class));
		// Lets the wizard settle before any view is touched.
		frames(2000);
	}

	private void pickBirthday(int year, int month, int day) {
		click(wizard, R.id.age_text);
		// The month is zero-based, as Calendar's constants are, so Calendar.JANUARY is 0.
		pickDate(year, month, day);
	}

	/** Taps the avatar and picks a small picture in the gallery. */
	private void pickPhoto() throws Exception {
		click(wizard, R.id.person_photo);
		Intent gallery = shadowOf(wizard).getNextStartedActivity();
		// The avatar tap must open the gallery picker.
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picture = new File(app.getCacheDir(), "gallery.png");
		// A 400 by 400 black PNG is written to the app's cache, so the returned file URI points at
		// a real image.
		ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(wizard).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The newest dialog at this point is the upload's, and the wait ends when it closes.
		android.app.Dialog uploading = ShadowDialog.getLatestDialog();
		waitFor("the photo upload", () -> !uploading.isShowing());
	}

	/** Next, next, complete. */
	private void finishSteps() {
		click(wizard, R.id.next_step_btn);
		// The pause between taps lets the pager finish changing page before the next tap.
		frames(1000);
		click(wizard, R.id.next_step_btn);
		frames(1000);
		click(wizard, R.id.next_step_btn);
	}
}
