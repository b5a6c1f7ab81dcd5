/*
 * Tests the analysis screen against the server. Sessions are recorded for the logged-in account,
 * the screen is opened directly or from the home page's button, and its sums, chart and share menu
 * are checked. Sharing goes through OnekeyShare's custom logo and leaves a screenshot in the
 * static Bimp.bmp list, which is why the list is cleared before each test.
 */
package com.zalvavex.powerplate.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalvavex.powerplate.AppHost;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.AnalysisMotionActivity;
import com.zalvavex.powerplate.activity.DiscoveryPublishActivity;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.ComNoLoginDialog;
import com.zalvavex.powerplate.unit.Bimp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** Today's analysis: reached from home, today's sums and sessions, sharing it to Discover. */
public class AnalysisMotionActivityTest extends AppHost {

	@Before
	public void nothingShared() {
		// Bimp.bmp is static and would otherwise carry a bitmap from one test into the next.
		Bimp.bmp.clear();
	}

	@Test
	public void homeButtonShowsTodaysSessions() throws Exception {
		String token = logIn("13800000002").optString("msgToken");
		// Two sessions, 5 kcal in 2 minutes and 9 kcal in 3, give 5 minutes, 14 kcal and a maximum
		// of 9.
		record(token, 5, 2);
		record(token, 9, 3);
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class,
				started(tapAnalysisOnHome(), AnalysisMotionActivity.class));
		waitFor("today's minutes", () -> text(analysis, R.id.analysis_minute).equals("5"));
		assertEquals("14", text(analysis, R.id.analysis_colarie));
		assertEquals("9", text(analysis, R.id.analysis_max_calorie));
		View chart = analysis.findViewById(R.id.analysis_hellowchat);
		// Draws the chart onto an off-screen bitmap so the Robolectric canvas records each
		// rectangle it paints.
		Canvas canvas = new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		assertEquals("a bar per session", 2, ((ShadowCanvas) Shadow.extract(canvas)).getRectPaintHistoryCount());
	}

	@Test
	public void homeButtonAsksToLogInFirst() {
		// Without a login, the home button starts LoginActivity instead.
		started(tapAnalysisOnHome(), LoginActivity.class);
	}

	@Test
	public void dayWithoutSessionsSaysNoData() throws Exception {
		logIn("13800000002");
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class);
		waitForToast(string(R.string.rankerror));
		assertEquals("0", text(analysis, R.id.analysis_minute));
	}

	@Test
	public void shareToDiscoverPublishesAScreenshot() throws Exception {
		String token = logIn("13800000002").optString("msgToken");
		record(token, 7, 4);
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class);
		waitFor("today's minutes", () -> text(analysis, R.id.analysis_minute).equals("4"));
		click(analysis, R.id.head_view_btnright);
		assertEquals(string(R.string.discover), OnekeyShare.lastShown.customerLogoLabel);
		// Calls the Discover entry's listener directly, as a tap in the share sheet would.
		OnekeyShare.lastShown.customerLogoListener.onClick(null);
		Intent publish = started(analysis, DiscoveryPublishActivity.class);
		assertTrue(publish.getBooleanExtra("fromDiary", false));
		// Exactly one screenshot is handed on to the publish screen.
		assertEquals(1, Bimp.bmp.size());
	}

	@Test
	public void guestMustLogInToShare() throws Exception {
		logIn("13800000002");
		// A guest session (ISTourise) may view the analysis but not share it.
		PreferenceUtil.setBoolean(app, "ISTourise", true);
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class);
		click(analysis, R.id.head_view_btnright);
		OnekeyShare.lastShown.customerLogoListener.onClick(null);
		ComNoLoginDialog ask = (ComNoLoginDialog) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btn_ok).performClick();
		started(analysis, LoginActivity.class);
		assertTrue(analysis.isFinishing());
		// The refused share leaves no screenshot behind.
		assertTrue(Bimp.bmp.isEmpty());
	}

	/** Taps the analysis button of the home page; returns the main screen, which starts what it leads to. */
	private MainActivity tapAnalysisOnHome() {
		MainActivity main = open(MainActivity.class);
		// Page 0 is the home page.
		click(tab(main, 0), R.id.analysis_icon_btn);
		return main;
	}
}
