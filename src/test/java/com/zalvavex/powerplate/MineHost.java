package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Setup for the "mine" screens: accounts and family members made on the replacement server over HTTP
 * (what the login and other jobs would have made), and the login state LoginActivity leaves behind.
 */
abstract class MineHost extends AppHost {

	/** Calls the API as a client would; returns `result`, failing the test on an error. */
	protected JSONObject api(String method, String... namesAndValues) {
		try {
			StringBuilder form = new StringBuilder("method=").append(method);
			for (int i = 0; i < namesAndValues.length; i += 2) {
				form.append('&').append(namesAndValues[i]).append('=')
						.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api").openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject response = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(method + ": " + response.optString("error"), response.optString("error").isEmpty());
			return response.getJSONObject("result");
		} catch (Exception e) {
			throw new AssertionError(method, e);
		}
	}

	/** The main member of the account an SMS login (mobile) or guest login (username) finds or makes. */
	protected JSONObject account(String field, String value) {
		return api("register", "platForm", "SMS", field, value).optJSONArray("appUserInfoResults").optJSONObject(0);
	}

	/** An SMS login of this mobile as LoginActivity leaves it; returns the main member. */
	protected JSONObject logIn(String mobile) {
		JSONObject main = account("mobile", mobile);
		String token = main.optString("msgToken");
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", token);
		PreferenceUtil.setString(app, "KEY_TOKEN", token);
		PreferenceUtil.setString(app, "ID", main.optString("id"));
		PreferenceUtil.setString(app, "NICKNAME", main.optString("nickName"));
		PreferenceUtil.setBoolean(app, "ISTourise", false);
		PreferenceUtil.setBoolean(app, "ISPHONE", true);
		GVariable.msgTokenMain = token;
		GVariable.msgToken = token;
		return main;
	}

	/** Adds a family member to the account of mainToken; returns the new member. */
	protected JSONObject addMember(String mainToken, String nickName) {
		JSONArray members = api("register", "msgToken", mainToken, "nickName", nickName, "gender", "女",
				"age", "12", "height", "150", "weight", "40").optJSONArray("appUserInfoResults");
		return members.optJSONObject(members.length() - 1);
	}

	/** The members of the account, main member first, as `index` lists them. */
	protected JSONArray members(String mainToken) {
		return api("index", "msgToken", mainToken).optJSONArray("appUserInfoResult");
	}

	/** The next activity `from` started, which must be `expected`. */
	protected static Intent started(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started, expected " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}
}
