/*
 * Checks three things on MySettingActivity. Clearing empties both the app's ACache and Glide's
 * disk cache and resets the size shown. The version check on opening asks for a download before a
 * DownloadService is started, or starts it at once when the version is forced. About us opens
 * ContactUsActivity.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalvavex.powerplate.activity.ContactUsActivity;
import com.zalvavex.powerplate.activity.MySettingActivity;
import com.zalvavex.powerplate.service.DownloadService;
import com.zalvavex.powerplate.unit.ACache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Settings: clearing the caches, the update check, "about us". */
public class MySettingActivityTest extends AppHost {

	/**
	 * The download address handed to the fake server's version answer; the tests only compare it
	 * with the extra passed to DownloadService.
	 */
	private static final String APK = "http://127.0.0.1:1/powerplate-2.apk";

	@Test
	public void clearEmptiesTheDataCacheAndGlidesImageCache() throws Exception {
		// An entry under "my" gives the data cache something to clear.
		ACache.get(app).put("my", new JSONObject("{\"appUserInfoResults\":[]}"));
		// This is the folder Glide uses for its disk cache, so a 3 KB file there is shown as
		// 3.00KB.
		File images = new File(app.getCacheDir(), "image_manager_disk_cache");
		images.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(images, "picture.0"))) {
			out.write(new byte[3 * 1024]);
		}
		MySettingActivity settings = open(MySettingActivity.class);
		assertEquals("3.00KB", text(settings, R.id.setting_size));

		click(settings, R.id.my_setting_clear);
		assertEquals(string(R.string.clearsuccess), ShadowToast.getTextOfLatestToast());
		// Once everything is cleared, the size shown falls below a kilobyte.
		assertEquals("<1KB", text(settings, R.id.setting_size));
		assertNull(ACache.get(app).getAsJSONObject("my"));
		// Glide clears its disk cache off the main thread, so the file is polled until it is gone.
		waitFor("Glide's disk cache to be cleared", () -> !new File(images, "picture.0").exists());
	}

	@Test
	public void newVersionIsAnnouncedAndDownloadedOnRequest() {
		// A new version, not forced: it is announced, but nothing is downloaded until the user
		// asks.
		server.setNewVersion(APK, "Faster plate control", false);
		MySettingActivity settings = open(MySettingActivity.class);
		waitForToast(string(R.string.updatelastuser));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.clickgetnew).getVisibility());
		// No service has been started before the update row is tapped.
		assertNull(shadowOf(settings).getNextStartedService());

		click(settings, R.id.my_setting_update);
		Intent download = shadowOf(settings).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(APK, download.getStringExtra("url"));
		assertEquals(string(R.string.updatelastdown), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedVersionIsDownloadedAtOnce() {
		// Forced: the download service starts as soon as the screen opens, with no tap.
		server.setNewVersion(APK, "Required fix", true);
		MySettingActivity settings = open(MySettingActivity.class);
		waitForToast(string(R.string.updatelastuser));
		Intent download = shadowOf(settings).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(APK, download.getStringExtra("url"));
	}

	@Test
	public void aboutUsOpensContactUs() {
		MySettingActivity settings = open(MySettingActivity.class);
		click(settings, R.id.my_setting_aboutus);
		started(settings, ContactUsActivity.class);
	}
}
