package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Setup for the people screens: users, posts, likes, comments and follows made on the replacement server
 * over HTTP (state other jobs would have made), and the login a LoginActivity run leaves behind.
 */
abstract class PeopleHost extends AppHost {

	/** A main member as the server knows it. */
	static final class User {
		final String id, token, nickName;

		User(String id, String token, String nickName) {
			this.id = id;
			this.token = token;
			this.nickName = nickName;
		}
	}

	/** Calls the API as a client would; returns `result`, fails the test on an error. */
	protected JSONObject api(String method, String... fields) {
		try {
			StringBuilder form = new StringBuilder("method=").append(method);
			for (int i = 0; i < fields.length; i += 2) {
				form.append('&').append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject response = new JSONObject(read(c.getInputStream()));
			assertTrue(method + ": " + response.optString("error"), response.optString("error").isEmpty());
			return response.getJSONObject("result");
		} catch (Exception e) {
			throw new AssertionError(method, e);
		}
	}

	/** Uploads a PNG of the given size as the app would; returns its URL. */
	protected String uploadPicture(int width, int height) {
		try {
			String boundary = "----people" + System.nanoTime();
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/upload").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"p.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(png(width, height));
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toByteArray());
			}
			return new JSONObject(read(c.getInputStream())).getString("fileUrl");
		} catch (Exception e) {
			throw new AssertionError("upload", e);
		}
	}

	/** Logs in with an SMS account (created on first use) and names it. */
	protected User user(String mobile, String nickName) {
		JSONObject member = api("register", "platForm", "SMS", "mobile", mobile)
				.optJSONArray("appUserInfoResults").optJSONObject(0);
		String token = member.optString("msgToken");
		api("editUserInfo", "msgToken", token, "nickName", nickName);
		return new User(member.optString("id"), token, nickName);
	}

	/** What LoginActivity leaves behind for this user. */
	protected void loginInApp(User u) {
		PreferenceUtil.setString(app, "KEY_TOKEN", u.token);
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", u.token);
		PreferenceUtil.setString(app, "ID", u.id);
		PreferenceUtil.setString(app, "NICKNAME", u.nickName);
		GVariable.msgToken = u.token;
		GVariable.msgTokenMain = u.token;
	}

	/** Publishes a post with the given picture URLs; returns its id. */
	protected String post(User author, String text, String... pictures) {
		return api("addDiscover", "msgToken", author.token, "content", text, "imgUrls", String.join(",", pictures))
				.optString("id");
	}

	protected void follow(User who, User whom) {
		api("addAttentionUser", "msgToken", who.token, "id", whom.id);
	}

	/** Whether `who` follows `whom`, as the server sees it. */
	protected boolean follows(User who, User whom) {
		JSONArray list = api("listAttentionUser", "msgToken", who.token).optJSONArray("appUserInfoResults");
		for (int i = 0; i < list.length(); i++) {
			if (whom.id.equals(list.optJSONObject(i).optString("id"))) {
				return true;
			}
		}
		return false;
	}

	/** The member `u` as `my` reports it (unread counts included). */
	protected JSONObject my(User u) {
		return api("my", "msgToken", u.token).optJSONArray("appUserInfoResults").optJSONObject(0);
	}

	/** Waits for the list to hold a row showing `text`, scrolls to it as the user would; returns that row. */
	protected View waitForRow(Activity a, int listId, String text) {
		ListView list = (ListView) a.findViewById(listId);
		View[] row = new View[1];
		waitFor("row " + text, () -> (row[0] = row(list, text)) != null);
		return row[0];
	}

	/** Lets the next frames run (layout, animations): the main looper's clock moves on by `ms`. */
	protected static void frames(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Scrolls through the list for a row showing `text`; null when no row shows it. */
	protected static View row(ListView list, String text) {
		for (int first = 0; first < list.getCount(); first = list.getLastVisiblePosition() + 1) {
			list.setSelection(first);
			frames(20);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (shows(list.getChildAt(i), text)) {
					return list.getChildAt(i);
				}
			}
			if (list.getLastVisiblePosition() < first) {
				break;
			}
		}
		return null;
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps a list row as the user would. */
	protected void clickRow(Activity a, int listId, View row) {
		ListView list = (ListView) a.findViewById(listId);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The next activity the given one started, checked to be of the given class. */
	protected static Intent started(Activity from, Class<? extends Activity> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String read(InputStream in) throws java.io.IOException {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A plain PNG: the server reads its size from the header. */
	private static byte[] png(int width, int height) throws java.io.IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			raw.write(new byte[width * 3]);
		}
		java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height)
				.put(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", ihdr.array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		java.io.DataOutputStream d = new java.io.DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		d.write(t);
		d.write(data);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
