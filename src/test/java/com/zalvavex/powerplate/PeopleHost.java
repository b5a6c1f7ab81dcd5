package com.zalvavex.powerplate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Setup for the people screens: Alice (me, logged in on this phone) and Bob, the pictures, posts, likes and
 * follows made on the replacement server (state other jobs would have made), and finding people in the lists.
 */
abstract class PeopleHost extends AppHost {

	protected User me;
	protected User bob;

	@Before
	public void aliceAndBob() {
		me = user("13800000001", "Alice");
		bob = user("13800000002", "Bob");
		logIn(me);
	}

	/** Setup only: an SMS user of this mobile (made the first time), named so. */
	protected User user(String mobile, String nickName) {
		// The first lookup creates the account if needed; the second returns it with the new
		// nickname.
		result("editUserInfo", "msgToken", user(mobile).token, "nickName", nickName);
		return user(mobile);
	}

	/** Setup only: Fan4 … Fan9 follow me, and I them when `followedBack`: more rows than a list shows at once. */
	protected void sixFans(boolean followedBack) {
		// Mobiles 13800000004 to 13800000009, clear of Alice's and Bob's; six rows are more than
		// fit on screen.
		for (int i = 4; i <= 9; i++) {
			User fan = user("1380000000" + i, "Fan" + i);
			follow(fan, me);
			if (followedBack) {
				follow(me, fan);
			}
		}
	}

	/** Uploads a PNG of the given size as the app would; returns its URL. */
	protected String uploadPicture(int width, int height) {
		try {
			return upload("p.png", "image/png", png(width, height));
		} catch (IOException e) {
			throw new AssertionError("upload", e);
		}
	}

	/** Whether `who` follows `whom`, as the server sees it. */
	protected boolean follows(User who, User whom) {
		// Only `who`'s followed list is searched; an empty list gives false.
		JSONArray list = result("listAttentionUser", "msgToken", who.token).optJSONArray("appUserInfoResults");
		for (int i = 0; i < list.length(); i++) {
			if (whom.id.equals(list.optJSONObject(i).optString("id"))) {
				return true;
			}
		}
		return false;
	}

	/** The member `u` as `my` reports it (unread counts included). */
	protected JSONObject my(User u) {
		return result("my", "msgToken", u.token).optJSONArray("appUserInfoResults").optJSONObject(0);
	}

	/** The user's page, opened by id as the lists open it, once it shows their name. */
	protected DiscoveryPersonalActivity openPage(User u) {
		DiscoveryPersonalActivity page = open(DiscoveryPersonalActivity.class,
				new Intent(app, DiscoveryPersonalActivity.class).putExtra("id", u.id));
		waitFor("page of " + u.nickName, () -> text(page, R.id.fragment_my_name).equals(u.nickName));
		return page;
	}

	/** Waits for the list to hold a row showing `text`, scrolls to it as the user would; returns that row. */
	protected View waitForRow(Activity a, int listId, String text) {
		ListView list = (ListView) a.findViewById(listId);
		// An array, because the lambda cannot assign a local variable.
		View[] row = new View[1];
		waitFor("row " + text, () -> (row[0] = row(list, text)) != null);
		return row[0];
	}

	/** Scrolls through the list for a row showing `text`; null when no row shows it. */
	protected static View row(ListView list, String text) {
		// Each pass selects the first row after the last one seen, so every row is laid out at
		// least once.
		for (int first = 0; first < list.getCount(); first = list.getLastVisiblePosition() + 1) {
			list.setSelection(first);
			// Lets the list lay out its rows at the new selection before they are read.
			frames(20);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (shows(list.getChildAt(i), text)) {
					return list.getChildAt(i);
				}
			}
			// The list did not move past `first`, so further passes would repeat forever.
			if (list.getLastVisiblePosition() < first) {
				break;
			}
		}
		return null;
	}

	private static boolean shows(View v, String text) {
		// Matches the whole text exactly, searching depth-first through nested layouts.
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
		// Rows are recycled, so the child index is not the adapter position; the position is asked
		// of the list.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** A plain PNG: the server reads its size from the header. */
	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Each scanline is filter byte 0 and 3 zero bytes per pixel, all black; a 2 × 2 image is 2
		// × (1 + 6) = 14 bytes.
		for (int y = 0; y < height; y++) {
			raw.write(0);
			raw.write(new byte[width * 3]);
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib stream that IDAT requires.
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		// 13 bytes: width, height, 8 bits per channel, colour type 2 (RGB), then compression,
		// filter and interlace all 0.
		ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed PNG signature.
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(out, "IHDR", ihdr.array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		// The length counts the data only; the CRC covers type and data, not the length.
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		// The CRC's 32 bits, kept as they are by the int cast.
		d.writeInt((int) crc.getValue());
	}
}
