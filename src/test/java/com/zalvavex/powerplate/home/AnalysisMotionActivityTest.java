package com.zalvavex.powerplate.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.zalvavex.powerplate.view.CustomViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

import cn.sharesdk.onekeyshare.OnekeyShare;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Today's analysis: reached from home, today's sums and sessions, sharing it to Discover. */
public class AnalysisMotionActivityTest extends AppHost {

	@Before
	public void nothingShared() {
		OnekeyShare.lastShown = null;
		Bimp.bmp.clear();
	}

	@Test
	public void homeButtonShowsTodaysSessions() throws Exception {
		String token = logIn();
		record(token, 5, 2);
		record(token, 9, 3);
		Intent next = tapAnalysisOnHome();
		assertEquals(AnalysisMotionActivity.class.getName(), next.getComponent().getClassName());
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class, next);
		waitFor("today's minutes", () -> text(analysis, R.id.analysis_minute).equals("5"));
		assertEquals("14", text(analysis, R.id.analysis_colarie));
		assertEquals("9", text(analysis, R.id.analysis_max_calorie));
		View chart = analysis.findViewById(R.id.analysis_hellowchat);
		Canvas canvas = new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		assertEquals("a bar per session", 2, ((ShadowCanvas) Shadow.extract(canvas)).getRectPaintHistoryCount());
	}

	@Test
	public void homeButtonAsksToLogInFirst() {
		assertEquals(LoginActivity.class.getName(), tapAnalysisOnHome().getComponent().getClassName());
	}

	@Test
	public void dayWithoutSessionsSaysNoData() throws Exception {
		logIn();
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class);
		waitForToast(string(R.string.rankerror));
		assertEquals("0", text(analysis, R.id.analysis_minute));
	}

	@Test
	public void shareToDiscoverPublishesAScreenshot() throws Exception {
		String token = logIn();
		record(token, 7, 4);
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class);
		waitFor("today's minutes", () -> text(analysis, R.id.analysis_minute).equals("4"));
		click(analysis, R.id.head_view_btnright);
		assertEquals(string(R.string.discover), OnekeyShare.lastShown.customerLogoLabel);
		OnekeyShare.lastShown.customerLogoListener.onClick(null);
		Intent publish = shadowOf(analysis).getNextStartedActivity();
		assertEquals(DiscoveryPublishActivity.class.getName(), publish.getComponent().getClassName());
		assertTrue(publish.getBooleanExtra("fromDiary", false));
		assertEquals(1, Bimp.bmp.size());
	}

	@Test
	public void guestMustLogInToShare() throws Exception {
		logIn();
		PreferenceUtil.setBoolean(app, "ISTourise", true);
		AnalysisMotionActivity analysis = open(AnalysisMotionActivity.class);
		click(analysis, R.id.head_view_btnright);
		OnekeyShare.lastShown.customerLogoListener.onClick(null);
		ComNoLoginDialog ask = (ComNoLoginDialog) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btn_ok).performClick();
		Intent login = shadowOf(analysis).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(analysis.isFinishing());
		assertTrue(Bimp.bmp.isEmpty());
	}

	/** Taps the analysis button of the home page; returns what it starts. */
	private Intent tapAnalysisOnHome() {
		MainActivity main = open(MainActivity.class);
		View button = main.findViewById(R.id.quick_start_btn);
		while (!(button.getParent() instanceof CustomViewPager)) {
			button = (View) button.getParent();
		}
		button.findViewById(R.id.analysis_icon_btn).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** An account logged in on this phone (as LoginActivity leaves it); returns its token. */
	private String logIn() throws Exception {
		String token = api("method", "register", "platForm", "SMS", "mobile", "13800000002").getJSONObject("result")
				.getString("msgToken");
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", token);
		PreferenceUtil.setString(app, "KEY_TOKEN", token);
		return token;
	}

	/** A session the plate recorded today (as the home page uploads it). */
	private void record(String token, int calorie, int minutes) throws Exception {
		api("method", "record", "msgToken", token, "calorie", String.valueOf(calorie), "time", String.valueOf(minutes),
				"type", "手动");
	}

	private JSONObject api(String... fields) throws Exception {
		FormBody.Builder form = new FormBody.Builder();
		for (int i = 0; i < fields.length; i += 2) {
			form.add(fields[i], fields[i + 1]);
		}
		Request request = new Request.Builder().url(server.baseUrl() + "/api").post(form.build()).build();
		try (Response response = new OkHttpClient().newCall(request).execute()) {
			return new JSONObject(response.body().string());
		}
	}
}
