/*
 * Logs in an account given a weight with profiled, opens a report screen and waits for one loaded
 * value before asserting, since the report arrives from the server asynchronously. Values are read
 * from text views, from text drawn onto custom views with drawn, or through lettering, which takes
 * the first child of a value line. Other tests change the profile on the server (waistline, a new
 * weight) and check the recomputed figures, the share button's hand-off of a screenshot through
 * Bimp.bmp, and both paths without a token.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.zalvavex.powerplate.activity.DiscoveryPublishActivity;
import com.zalvavex.powerplate.activity.HealthReportActivity;
import com.zalvavex.powerplate.activity.HealthyReportActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.unit.Bimp;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The health report (Mine → report): detailWeight over HTTP GET, pull to refresh, share to the publish screen; the body data screen. */
public class HealthReportActivityTest extends ReportsHost {

	@Test
	public void showsWeightBmiBodyFatWhrBmrAndTheTrend() {
		logIn(profiled(account("13800000002"), "65"));
		HealthReportActivity report = open(HealthReportActivity.class);
		// Waiting for the height means the report response has been applied before the other
		// fields are read.
		waitFor("the report", () -> text(report, R.id.healthreport_height).equals("170"));

		assertEquals("80", text(report, R.id.healthreport_yw));
		assertEquals("95", text(report, R.id.healthreport_tw));
		assertEquals("0.0", text(report, R.id.healthreport_diff));
		String circle = drawn(report.findViewById(R.id.weight_Progress_Bar));
		// BMI 22.5 follows from 65 kg at 170 cm: 65 / 1.7² = 65 / 2.89 = 22.49, shown to one
		// decimal.
		assertTrue(circle, circle.contains("BMI 22.5") && circle.contains("65.0"));
		assertTrue(lettering(report, R.id.eraseone).contains("22.5(Normal)"));
		assertTrue(lettering(report, R.id.erasetwo).contains("17.7%(Normal)"));
		// The waist-hip ratio is waist 80 over hip 95: 80 / 95 = 0.842, shown as 0.84.
		assertTrue(lettering(report, R.id.erasethree).contains("0.84(Normal)"));
		assertTrue(lettering(report, R.id.erasefour).contains("1568.0Kcal(Normal)"));
		// The BMI bar holds an int, 22 for a BMI of 22.49.
		assertEquals(22, ((ProgressBar) report.findViewById(R.id.report_bmibar)).getProgress());
		assertEquals(string(R.string.report_bottom_four) + "(63.6)", text(report, R.id.report_bottom_weight));
		String trend = drawn(report.findViewById(R.id.chart_weight_trend));
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd"));
		assertTrue(trend, trend.startsWith("70.0 | 65.0 | 60.0 | 55.0") && trend.contains(today));
	}

	@Test
	public void aWaistWiderThanTheHipsShowsItsRatio() {
		JSONObject me = profiled(account("13800000002"), "65");
		result("editUserInfo", "msgToken", me.optString("msgToken"), "waistline", "100");
		logIn(me);
		HealthReportActivity report = open(HealthReportActivity.class);
		waitFor("the report", () -> text(report, R.id.healthreport_yw).equals("100"));
		// With the waist raised to 100 and the hip still 95, the ratio is 100 / 95 = 1.05, rated
		// High.
		assertTrue(lettering(report, R.id.erasethree).contains("1.05(High)"));
	}

	@Test
	public void theBodyDataScreensCircleShowsTheWeightAndBmi() {
		logIn(profiled(account("13800000002"), "65"));
		HealthyReportActivity report = open(HealthyReportActivity.class);
		// frames(500) lets this screen's startup run before its weight is awaited.
		frames(500);
		waitFor("the report", () -> text(report, R.id.current_weight_text).equals("65.0"));
		String circle = drawn(report.findViewById(R.id.circleview));
		assertTrue(circle, circle.contains("BMI 22.5") && circle.contains("65.0"));
	}

	@Test
	public void pullingDownShowsTheNewWeight() {
		JSONObject me = profiled(account("13800000002"), "65");
		logIn(me);
		HealthReportActivity report = open(HealthReportActivity.class);
		waitFor("the report", () -> text(report, R.id.healthreport_height).equals("170"));

		profiled(me, "72.5");
		// A drag from y 100 down to y 400 on the swipe layout is the pull-down that reloads the
		// report.
		swipe(report.findViewById(R.id.swipeRefreshLayout), 100, 100, 100, 400, 2, 150);
		// The new weight gives 72.5 / 2.89 = 25.09, so BMI 25.1, rated Overweight.
		waitFor("the new weight", () -> lettering(report, R.id.eraseone).contains("25.1(Overweight)"));
		assertTrue(drawn(report.findViewById(R.id.weight_Progress_Bar)).contains("72.5"));
	}

	@Test
	public void shareTakesThePictureOfTheReportToThePublishScreen() {
		logIn(profiled(account("13800000002"), "65"));
		HealthReportActivity report = open(HealthReportActivity.class);
		waitFor("the report", () -> text(report, R.id.healthreport_height).equals("170"));
		// Bimp.bmp is emptied after the report loads, so the one bitmap found after the click is
		// the one taken by the share button.
		Bimp.bmp.clear();

		click(report, R.id.head_view_btnright);
		Intent publish = started(report, DiscoveryPublishActivity.class);
		assertTrue(publish.getBooleanExtra("fromDiary", false));
		assertEquals(1, Bimp.bmp.size());
	}

	@Test
	public void withoutATokenTheReportAsksToLogIn() {
		HealthReportActivity report = open(HealthReportActivity.class);
		waitForToast(string(R.string.login_invalid));
		assertEquals("", text(report, R.id.healthreport_height));
	}

	@Test
	public void mineOpensLoginInsteadOfTheReportWithoutAToken() {
		MainActivity main = openTab(R.id.mbm_mine_btn);
		click(main, R.id.fragment_my_intoreport);
		started(main, LoginActivity.class);
	}

	/** What one of the report's value lines (value, comment, label) reads. */
	private static String lettering(HealthReportActivity report, int id) {
		// A value line's first child is the TextView holding the value followed by its rating in
		// brackets.
		android.view.ViewGroup line = report.findViewById(id);
		return ((android.widget.TextView) line.getChildAt(0)).getText().toString();
	}
}
