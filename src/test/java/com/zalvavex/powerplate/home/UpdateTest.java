/*
 * Drives MainActivity under Robolectric against the test server to check the update flow: a new
 * version is published to the server, the activity is opened, and each dialog test waits for the
 * UpdateDialog it shows. The skippable case checks the dialog's text and buttons, that "update
 * now" starts DownloadService with the published URL, and that running that service opens the
 * package installer on a file with the same bytes. Other cases cover declining the update, a
 * forced update that starts downloading without a click, and a download of a missing file that
 * ends in a failure toast.
 */
package com.zalvavex.powerplate.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zalvavex.powerplate.AppHost;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.dialog.UpdateDialog;
import com.zalvavex.powerplate.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The version check at start, the update dialog and the download of the new version. */
public class UpdateTest extends AppHost {
	/**
	 * Contents of the published file; the install test reads the file the installer intent points
	 * to and expects exactly these bytes.
	 */
	private static final byte[] APK = "PK new PowerPlate version".getBytes(StandardCharsets.UTF_8);

	/**
	 * The flag is static, so a download left marked as running by an earlier test is cleared
	 * before each test; the download tests expect it false again once DownloadService ends.
	 */
	@Before
	public void noDownloadRunning() {
		GVariable.isDowning = false;
	}

	@Test
	public void updateNowDownloadsTheNewVersionAndInstallsIt() throws Exception {
		String url = publishApk();
		// false lets the user skip the update, so the dialog is expected to be cancelable.
		server.setNewVersion(url, "Faster programs", false);
		MainActivity main = open(MainActivity.class);
		UpdateDialog dialog = waitForUpdateDialog();
		assertEquals("Faster programs", ((TextView) dialog.findViewById(R.id.update_info)).getText().toString());
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals(string(R.string.update_now), ((TextView) dialog.findViewById(R.id.btn_ok)).getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		// Robolectric records the service start without running it, so the test builds and starts
		// DownloadService itself below.
		Intent download = nextService(main);
		assertEquals(url, download.getStringExtra("url"));

		// startCommand passes flags 0 and start id 1; the test then polls for the installer
		// activity.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertFalse(GVariable.isDowning);
	}

	@Test
	public void laterClosesTheDialogWithoutDownloading() throws Exception {
		server.setNewVersion(publishApk(), "Faster programs", false);
		MainActivity main = open(MainActivity.class);
		UpdateDialog dialog = waitForUpdateDialog();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel must leave no DownloadService start in the activity's queue.
		assertNull(nextService(main));
	}

	@Test
	public void forcedUpdateDownloadsAtOnce() throws Exception {
		String url = publishApk();
		// true forces the update, so the dialog must not be cancelable and the download starts
		// without a click.
		server.setNewVersion(url, "Required fix", true);
		MainActivity main = open(MainActivity.class);
		UpdateDialog dialog = waitForUpdateDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(url, nextService(main).getStringExtra("url"));
		assertEquals(string(R.string.updatelastdown), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadIsReported() {
		Intent download = new Intent(app, DownloadService.class).putExtra("url", server.baseUrl() + "/files/missing.apk");
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		waitForToast(string(R.string.updatefailed));
		// A failed download must not open the installer.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(GVariable.isDowning);
	}

	private UpdateDialog waitForUpdateDialog() {
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (UpdateDialog) ShadowDialog.getLatestDialog();
	}

	/** The DownloadService the app started, or null. */
	private static Intent nextService(MainActivity main) {
		Intent started;
		// Each call removes one entry, so this drains the queue in order, skipping other services;
		// a later call sees only later starts.
		while ((started = shadowOf(main).getNextStartedService()) != null) {
			if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}

	/** Puts the new version on the server, as the vendor publishes it; returns its URL. */
	private String publishApk() {
		return upload("PowerPlate.apk", "application/octet-stream", APK);
	}
}
