package com.zalvavex.powerplate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavex.powerplate.activity.WarningActivity;

import org.junit.Test;

/**
 * The README's start command: the app in Robolectric with the replacement server on this machine.
 * Opens the launcher and prints what its screen shows. Not part of the test run (no Test in its name).
 */
public class StartApp extends AppHost {

	@Test
	public void start() {
		System.out.println("PowerPlate server: " + server.baseUrl());
		Activity launcher = open(WarningActivity.class);
		System.out.println("Screen: " + launcher.getClass().getSimpleName());
		print(launcher.getWindow().getDecorView(), "  ");
	}

	private void print(View v, String indent) {
		// Hidden or gone views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids with 0x7f in the top byte, the app's own resources, are named; other ids are
		// left out rather than looked up.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Bare containers with neither id nor text are not printed.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + id + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list.
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
