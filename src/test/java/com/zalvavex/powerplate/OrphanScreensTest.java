/*
 * Exercises screens with no caller of their own, opening each one with an explicit intent.
 * HealthyReportActivity draws a member's measurements and indices. UserAddActivity builds a new
 * member through its row dialogs, a date pick and a gallery-plus-crop photo. ContactUsActivity
 * opens the company site. For the bug report, an uncaught exception on a worker thread makes the
 * app start BugReportActivity, which sends the report and then exits.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.zalvavex.powerplate.activity.BugReportActivity;
import com.zalvavex.powerplate.activity.ContactUsActivity;
import com.zalvavex.powerplate.activity.HealthyReportActivity;
import com.zalvavex.powerplate.activity.UserAddActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

/** Screens nothing in the code starts, started by an explicit intent (or, the bug report, by the crash handler). */
public class OrphanScreensTest extends ReportsHost {

	@Test
	public void healthyReportShowsTheProfileWithItsLabelledBars() {
		// A weight of 65 with the profile's 170 cm gives a BMI of 65 / 1.70², which is 65 / 2.89,
		// or 22.49, shown as 22.5.
		JSONObject me = profiled(account("13800000002"), "65");
		result("editUserInfo", "msgToken", me.optString("msgToken"), "nickName", "Dad");
		logIn(me);
		HealthyReportActivity report = open(HealthyReportActivity.class);
		frames(500);
		// The report loads in the background, so the test waits until the nickname appears.
		waitFor("the report", () -> text(report, R.id.nickname).equals("Dad"));

		assertEquals("65.0", text(report, R.id.current_weight_text));
		assertEquals("22.5", text(report, R.id.current_bmi_text));
		assertEquals("60.0", text(report, R.id.weight_lab));
		assertEquals("170cm", text(report, R.id.height_lab));
		assertEquals("80cm", text(report, R.id.waist_lab));
		assertEquals("95cm", text(report, R.id.hipline_lab));
		assertTrue(drawn(report.findViewById(R.id.bmi_progress)).contains("22.5(Normal)"));
		assertTrue(drawn(report.findViewById(R.id.bmi_progress)).contains(string(R.string.bmi)));
		// The waist-to-hip ratio is 80 / 95, or 0.842, shown as 0.84.
		assertTrue(drawn(report.findViewById(R.id.bfr_progress)).contains("17.7%(Normal)"));
		assertTrue(drawn(report.findViewById(R.id.whr_progress)).contains("0.84(Normal)"));
		assertTrue(drawn(report.findViewById(R.id.bmr_progress)).contains("1568.0kcal(Normal)"));
		// The trend axis is labelled in steps of 5 from 70.0 downward.
		assertTrue(drawn(report.findViewById(R.id.chart_weight_trend)).startsWith("70.0 | 65.0 | 60.0 | 55.0"));
		// Opening the report also stores the target weight in preferences.
		assertEquals("60.0", pref("target_weight"));
	}

	@Test
	public void userAddAddsAMemberWithPhotoNameGenderAndBirthday() {
		new Instrumentation().setInTouchMode(true); // the finger's touch mode, in which lists scroll
		JSONObject main = logIn("13800000002");
		UserAddActivity form = open(UserAddActivity.class);

		// Each row opens its own dialog; the name is typed into its input and confirmed.
		click(form, R.id.fragment_my_nameAll);
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.input_edit)).setText("Grandpa");
		name.findViewById(R.id.btn_ok).performClick();
		click(form, R.id.fragment_my_sexAll);
		frames(100);
		Dialog sex = ShadowDialog.getLatestDialog();
		swipe(sex.findViewById(R.id.unit_listview), 100, 150, 100, 50, 100, 1000); // the wheel dragged to its end
		sex.findViewById(R.id.btn_ok).performClick();
		click(form, R.id.fragment_my_ageAll);
		// The month is zero-based, so 0 means January.
		pickDate(1950, 0, 1);
		click(form, R.id.fragment_my_infoAll);
		click(form, R.id.layout_photo_by_album_taken_container);
		Intent pick = shadowOf(form).getNextStartedActivity();
		// The gallery answers with a content URI, and the form then asks the camera app to crop
		// it.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(form).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result comes back as a bitmap in the "data" extra, and that bitmap is what gets
		// uploaded.
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

		click(form, R.id.right);
		waitFor("the member added", form::isFinishing);
		Intent added = shadowOf(form).getResultIntent();
		// The form's result carries CHANGE along with the new member's name, sex, token and photo
		// URL, and these must match what the server saved.
		assertTrue(added.getBooleanExtra("CHANGE", false));
		assertEquals("Grandpa", added.getStringExtra("name"));
		// The gender wheel was dragged to its end, which selects woman.
		assertEquals(string(R.string.woman), added.getStringExtra("sex"));
		assertTrue(added.getStringExtra("url").startsWith(server.baseUrl() + "/files/"));
		JSONObject member = members(main.optString("msgToken")).optJSONObject(1);
		assertEquals(added.getStringExtra("msgToken"), member.optString("msgToken"));
		// Here the age is the difference of years only, which matches for a 1 January birthday.
		assertEquals(String.valueOf(LocalDate.now().getYear() - 1950), member.optString("age"));
		assertEquals(added.getStringExtra("url"), member.optString("userImg"));
	}

	@Test
	public void userAddSendsALongNameAndSignatureWholeAndTheAgeToTheDay() {
		JSONObject main = logIn("13800000002");
		UserAddActivity form = open(UserAddActivity.class);
		int[] rows = {R.id.fragment_my_nameAll, R.id.fragment_my_singleAll};
		String[] typed = {"Grandfather Wang", "Walks every morning"};
		for (int i = 0; i < rows.length; i++) {
			// The name and the signature rows share the same input dialog layout.
			click(form, rows[i]);
			Dialog input = ShadowDialog.getLatestDialog();
			((TextView) input.findViewById(R.id.input_edit)).setText(typed[i]);
			input.findViewById(R.id.btn_ok).performClick();
		}
		assertEquals("Grandfath...", text(form, R.id.my_infocation_name)); // shortened on screen only
		LocalDate birthday = LocalDate.now().plusDays(1).minusYears(70); // 70 tomorrow
		click(form, R.id.fragment_my_ageAll);
		pickDate(birthday.getYear(), birthday.getMonthValue() - 1, birthday.getDayOfMonth());

		click(form, R.id.right);
		waitFor("the member added", form::isFinishing);
		JSONObject member = members(main.optString("msgToken")).optJSONObject(1);
		assertEquals("Grandfather Wang", member.optString("nickName"));
		assertEquals("Walks every morning", member.optString("userSignature"));
		// The birthday is tomorrow seventy years ago, so the age to the day is 69, where
		// subtracting years alone would give 70.
		assertEquals(String.valueOf(Period.between(birthday, LocalDate.now()).getYears()), member.optString("age"));
	}

	@Test
	public void contactUsOpensTheCompanySite() {
		ContactUsActivity contact = open(ContactUsActivity.class);
		// The site row opens the browser with ACTION_VIEW rather than a screen inside the app.
		click(contact, R.id.layout_guanwang);
		Intent site = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.company.example", site.getDataString());
	}

	@Test
	public void aCrashOnAnotherThreadOpensTheBugReportWhichSendsIt() throws InterruptedException {
		logIn("13800000002");
		// The exception is left uncaught on purpose, so the app's handler for uncaught exceptions
		// runs.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("plate lost");
		});
		worker.start();
		worker.join();
		// The handler starts the bug report from the application, not from an activity, with the
		// stack trace in "error".
		Intent crash = shadowOf(app).getNextStartedActivity();
		assertEquals(BugReportActivity.class.getName(), crash.getComponent().getClassName());
		assertTrue(crash.getStringExtra("error").contains("IllegalStateException: plate lost"));

		BugReportActivity report = open(BugReportActivity.class, crash);
		assertTrue(text(report, R.id.text_bug).contains("plate lost"));
		exitThrows(() -> { // the bug report closes the app (System.exit) once the report is in
			click(report, R.id.btn_submit);
			// The condition is never true, so the wait only ends when the report's exit reaches
			// the test as a SecurityException carrying the exit status 0.
			SecurityException exit = assertThrows(SecurityException.class, () -> waitFor("the app to close", () -> false));
			assertEquals("exit 0", exit.getMessage());
		});
		// The upload success toast is shown before the exit, and the screen is already finishing.
		assertEquals(string(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		assertTrue(report.isFinishing());
	}
}
