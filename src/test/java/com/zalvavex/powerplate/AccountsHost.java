package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What the account screens' tests share: setting up accounts on the server, reading the SMS, following a screen. */
abstract class AccountsHost extends AppHost {

	/** Setup only: one call of the server's API, as the app makes it (form POST); returns the whole answer. */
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

	/** Setup only: a phone account registered with a password (what RegisterActivity makes); its register result. */
	protected JSONObject registeredPhone(String mobile, String password) {
		String code = api("method", "sendSms", "mobile", mobile).optJSONObject("result").optString("info");
		return api("method", "register", "mobile", mobile, "password", password, "verifycode", code)
				.optJSONObject("result");
	}

	/** Setup only: this phone logged in to that account as LoginActivity leaves it (main member selected). */
	protected void loggedIn(JSONObject account, boolean phone) {
		String token = account.optString("msgToken");
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", token);
		PreferenceUtil.setString(app, "KEY_TOKEN", token);
		PreferenceUtil.setString(app, "ID", account.optJSONArray("appUserInfoResults").optJSONObject(0).optString("id"));
		PreferenceUtil.setBoolean(app, "ISTourise", false);
		PreferenceUtil.setBoolean(app, "ISPHONE", phone);
		GVariable.msgTokenMain = token;
		GVariable.msgToken = token;
	}

	/**
	 * The code the SMS brings to this mobile, once the app that asked for it has its answer too (the app's
	 * OkHttp thread carries the call's URL in its name until its callback has run).
	 */
	protected String smsCode(String mobile) {
		waitFor("the code sent to " + mobile, () -> server.lastSmsCode(mobile) != null && Thread.getAllStackTraces()
				.keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp " + server.baseUrl())));
		return server.lastSmsCode(mobile);
	}

	/** Waits for the screen to start another one, checks which, and returns its intent. */
	protected Intent started(Activity from, Class<? extends Activity> expected) {
		Intent[] next = new Intent[1];
		waitFor(from.getClass().getSimpleName() + " to start a screen",
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}
}
