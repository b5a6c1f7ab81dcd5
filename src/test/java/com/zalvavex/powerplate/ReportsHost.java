package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONException;
import org.robolectric.shadows.ShadowLooper;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the ranking, feedback, report and orphan screens' tests share. */
abstract class ReportsHost extends AppHost {

	/** Setup only: one call of the server's API (form POST); returns the whole answer. */
	protected JSONObject api(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Setup only: an account logged in by SMS (what LoginActivity makes); its main member. */
	protected JSONObject account(String mobile) {
		return api("method", "register", "platForm", "SMS", "mobile", mobile).optJSONObject("result")
				.optJSONArray("appUserInfoResults").optJSONObject(0);
	}

	/** Setup only: this phone logged in as that member, as LoginActivity leaves it. */
	protected void loggedIn(JSONObject member) {
		String token = member.optString("msgToken");
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", token);
		PreferenceUtil.setString(app, "KEY_TOKEN", token);
		PreferenceUtil.setString(app, "ID", member.optString("id"));
		PreferenceUtil.setString(app, "NICKNAME", member.optString("nickName"));
		PreferenceUtil.setBoolean(app, "ISTourise", false);
		GVariable.msgTokenMain = token;
		GVariable.msgToken = token;
	}

	/** Setup only: a finished session of that member (what the home screen records). */
	protected void session(JSONObject member, int calorie, int minutes) {
		api("method", "record", "msgToken", member.optString("msgToken"), "calorie", String.valueOf(calorie), "time",
				String.valueOf(minutes));
	}

	/** Waits for the screen to start another one, checks which, and returns its intent. */
	protected Intent started(Activity from, Class<? extends Activity> expected) {
		Intent[] next = new Intent[1];
		waitFor(from.getClass().getSimpleName() + " to start a screen",
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** A finger moving from y1 to y2 on the view. */
	protected static void drag(View v, int y1, int y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (y1 + y2) / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y2, 0));
	}

	/** Lets the screen lay itself out again (a frame), as it does after its data changed. */
	protected static void idleFrames() {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** The texts a custom view draws (its lettering), read from a canvas that records them. */
	protected static String drawn(View v) {
		List<String> texts = new ArrayList<>();
		v.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return String.join(" | ", texts);
	}
}
