/*
 * Drives the home tab against the replacement plate and the test server. Taps on the home page
 * make the app write 11-byte frames that the plate records. waitForFrame and waitForSent poll
 * those frames and check their checksum, while status() builds frames for the plate to send back.
 * tick() runs the app's one-second ticker by hand, so session time passes at once. Sessions
 * stopped after at least a minute are uploaded and read back through the detailSport call.
 */
package com.zalvavex.powerplate.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvavex.powerplate.AppHost;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.activity.MySettingActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.dialog.HomeDialog;
import com.zalvavex.powerplate.dialog.LoadingDialog;
import com.zalvavex.powerplate.dialog.TipDialog;
import com.zalvavex.powerplate.receive.RefreshDataTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

import replacement.Plate;

/** The home tab: driving the plate, sessions and their upload, the member list. */
public class MainpageFragmentTest extends AppHost {
	/**
	 * Replaced before each test by plateInReach.
	 */
	private Plate plate;

	@Before
	public void phoneAndPlate() {
		plate = plateInReach();
	}

	@Test
	public void startWritesTheRunningFrame() {
		View home = connectedHome();
		tap(home, R.id.quick_start_btn);
		// Byte 2 is 1 in frames sent while running; the header bytes and the other fields are
		// fixed for a plain start at speed 1.
		byte[] f = waitForFrame("a running frame", b -> b[2] == 1);
		// & 0xFF compares the signed byte as a value from 0 to 255.
		assertEquals(0x5A, f[0] & 0xFF);
		assertEquals(0x90, f[1] & 0xFF);
		assertEquals(1, f[4]);
		assertEquals(0x80, f[5] & 0xFF);
		assertEquals(0, f[9]);
		assertEquals(string(R.string.quick_stop), text(home, R.id.quick_start_btn));
		assertEquals("1", text(home, R.id.speed_lab));
	}

	@Test
	public void timeAndSpeedChangesReachThePlate() {
		View home = connectedHome();
		View plus = home.findViewById(R.id.add_time_btn);
		// The long press, 20 s of frames and a releasing click leave the timer at 15:00.
		plus.performLongClick();
		frames(20000);
		plus.performClick();
		assertEquals("15:00", text(home, R.id.time_lab));
		tap(home, R.id.quick_start_btn);
		// One second off 15:00 leaves 14:59, so byte 3 carries 14 whole minutes.
		tick(1);
		waitForFrame("14 whole minutes left", b -> b[2] == 1 && b[3] == 14);
		tap(home, R.id.add_speed_btn);
		tap(home, R.id.add_speed_btn);
		// Two taps from speed 1 give 3 in byte 4.
		waitForFrame("speed 3", b -> b[4] == 3);
		tap(home, R.id.reduce_speed_btn);
		tap(home, R.id.reduce_speed_btn);
		// Three taps down from 3 stop at 1, so the speed goes no lower than 1.
		tap(home, R.id.reduce_speed_btn);
		assertEquals("1", text(home, R.id.speed_lab));
		waitForFrame("speed 1, not below", b -> b[4] == 1);
	}

	@Test
	public void programChangesSpeedEachMinute() throws Exception {
		String token = logIn("13800000001").optString("msgToken");
		View home = connectedHome();
		tap(home, R.id.auto_mode_radiobtn);
		AdapterView<?> programs = home.findViewById(R.id.speed_gridview);
		// The program grid has 21 entries, and item 6 is shown as P7.
		assertEquals(21, programs.getChildCount());
		((ShadowAdapterView<?>) Shadow.extract(programs)).performItemClick(6);
		assertEquals("P7", text(home, R.id.speed_lab));
		tap(home, R.id.quick_start_btn);
		tick(1);
		// Byte 5 carries the program number and byte 4 its current speed, which is 5 in the first
		// minute of P7.
		waitForFrame("P7 at its first speed", b -> b[2] == 1 && b[5] == 7 && b[4] == 5);
		// Sixty more ticks move P7 on to its second speed, 25.
		tick(60);
		waitForFrame("P7 at its second speed", b -> b[4] == 25);
		tap(home, R.id.quick_start_btn);
		waitForToast(string(R.string.addrecord));
		// The uploaded session carries the automatic type string that the server stores.
		assertEquals("自动", todaysSessions(token).getJSONObject(0).getString("type"));
	}

	@Test
	public void programHelpOpensAndCloses() {
		View home = tab(open(MainActivity.class), 0);
		tap(home, R.id.auto_mode_radiobtn);
		tap(home, R.id.home_mark);
		HomeDialog help = (HomeDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// Tapping the dialog's image closes it.
		help.findViewById(R.id.home_image).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void musicKeysReachThePlate() {
		View home = connectedHome();
		assertFalse(home.findViewById(R.id.music_three).isShown());
		tap(home, R.id.main_music);
		assertTrue(home.findViewById(R.id.music_three).isShown());
		tap(home, R.id.music_nextview);
		// The next-track tap sends a frame with 2 in byte 6 and then a later frame with 0;
		// searching from next + 1 makes sure the release comes after the press.
		int next = waitForSent("the next-track key", 0, b -> b[6] == 2);
		waitForSent("the key released", next + 1, b -> b[6] == 0);
		tap(home, R.id.music_three);
		// Byte 7 follows play and pause.
		waitForFrame("playing", b -> b[7] == 1);
		tap(home, R.id.music_three);
		waitForFrame("paused", b -> b[7] == 0);
		tap(home, R.id.music_three);
		// A fault frame from the plate shows the tip; afterwards one tap plays, so the fault left
		// the music stopped.
		assertTrue(plate.send(status(0xA3)));
		waitFor("the tip", () -> ShadowDialog.getLatestDialog() instanceof TipDialog);
		tap(home, R.id.music_three);
		waitForFrame("a fault stopped the music; one tap plays it", b -> b[7] == 1);
	}

	@Test
	public void stopAfterAMinuteUploadsTheSession() throws Exception {
		String token = logIn("13800000001").optString("msgToken");
		View home = connectedHome();
		tap(home, R.id.quick_start_btn);
		tick(60);
		// Read before stopping, so it can be matched against the calories of the uploaded session.
		String calories = text(home, R.id.heat_lab);
		assertNotEquals("0", calories);
		tap(home, R.id.quick_start_btn);
		waitForToast(string(R.string.addrecord));
		waitForFrame("the plate stopped", b -> b[2] == 0);
		JSONArray today = todaysSessions(token);
		assertEquals(1, today.length());
		assertEquals(calories, today.getJSONObject(0).getString("calorie"));
		// Sixty ticks are uploaded as 1 minute.
		assertEquals(1, today.getJSONObject(0).getInt("time"));
		assertEquals("手动", today.getJSONObject(0).getString("type"));
		tap(home, R.id.quick_start_btn);
		tap(home, R.id.quick_start_btn);
		// An immediate start and stop adds no second dialog, so nothing under a minute is
		// uploaded.
		assertEquals("start then stop uploads nothing", 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aStoppedSessionIsNotRecordedAgainWhenThePlateGoes() throws Exception {
		String token = logIn("13800000001").optString("msgToken");
		View home = connectedHome();
		tap(home, R.id.quick_start_btn);
		tick(120);
		tap(home, R.id.quick_start_btn);
		waitForToast(string(R.string.addrecord));
		// Losing the plate after a session was stopped and uploaded must not upload it again.
		plate.disconnect();
		waitFor("the plate lost", () -> string(R.string.unconnect).equals(text(home, R.id.connecteext)));
		// Still the single dialog from the first upload.
		assertEquals("no second upload", 1, ShadowDialog.getShownDialogs().size());
		assertEquals(1, todaysSessions(token).length());
	}

	@Test
	public void sessionUnderAMinuteIsNotUploaded() throws Exception {
		String token = logIn("13800000001").optString("msgToken");
		View home = connectedHome();
		tap(home, R.id.quick_start_btn);
		tick(30);
		tap(home, R.id.quick_start_btn);
		// No loading dialog appears, so no upload began.
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		waitForFrame("the plate stopped", b -> b[2] == 0);
		assertEquals(0, todaysSessions(token).length());
	}

	@Test
	public void sessionEndsWhenTheTimeRunsOut() throws Exception {
		String token = logIn("13800000001").optString("msgToken");
		View home = connectedHome();
		View minus = home.findViewById(R.id.reduce_time_btn);
		// A long press, 30 s of frames and a releasing click bring the time down to 01:00.
		minus.performLongClick();
		frames(30000);
		minus.performClick();
		assertEquals("01:00", text(home, R.id.time_lab));
		tap(home, R.id.quick_start_btn);
		tick(1);
		// After one tick the label reads 00:5x, whatever the exact second.
		assertTrue(text(home, R.id.time_lab).matches("00:5\\d"));
		// The remaining 59 ticks use up the minute, so the session ends, uploads and resets the
		// button without a stop tap.
		tick(59);
		waitForToast(string(R.string.addrecord));
		assertEquals(string(R.string.quick_start), text(home, R.id.quick_start_btn));
		waitForFrame("the plate stopped", b -> b[2] == 0);
		// Today's summary counts that session as 1 minute.
		JSONObject sum = api("method", "detailSport", "type", "day", "msgToken", token).getJSONObject("result")
				.getJSONObject("sumRecordToday");
		assertEquals(1, sum.getInt("time"));
	}

	@Test
	public void afterLogOutAndLogInTheNewHomeDrivesThePlate() {
		logIn("13800000001");
		// Built through a controller so the old page can be destroyed later, as a finished
		// activity would be.
		ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
		connect(plate, tab(old.get(), 0));
		click(open(MySettingActivity.class), R.id.my_setting_quitere);
		// Logging out through the settings and confirming finishes the old main screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		frames(100);
		assertTrue(old.get().isFinishing());
		old.pause().stop().destroy(); // Android destroys the finished home page
		logIn("13800000001");
		// The new main screen must find and drive the plate on its own.
		View home = connectedHome();
		tap(home, R.id.quick_start_btn);
		waitForFrame("a running frame", b -> b[2] == 1);
	}

	@Test
	public void withoutThePlateStartIsRefused() {
		View home = tab(open(MainActivity.class), 0);
		View start = home.findViewById(R.id.quick_start_btn);
		// Scrolls the start button into view so that it is visible on screen before the tap, as
		// the next assertion checks.
		start.requestRectangleOnScreen(new Rect(0, 0, start.getWidth(), start.getHeight()));
		frames(500);
		assertTrue(start.getGlobalVisibleRect(new Rect()));
		tap(home, R.id.quick_start_btn);
		assertEquals(string(R.string.pleaseconnection), ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.quick_start), text(home, R.id.quick_start_btn));
	}

	@Test
	public void standbyRefusesStart() {
		View home = connectedHome();
		// main_buttom_end toggles standby, which sets byte 9.
		tap(home, R.id.main_buttom_end);
		waitForFrame("standby", b -> b[9] == 1);
		tap(home, R.id.quick_start_btn);
		assertEquals(string(R.string.pleasestandby), ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.quick_start), text(home, R.id.quick_start_btn));
		tap(home, R.id.main_buttom_end);
		// A second tap wakes the plate, and start then runs.
		tap(home, R.id.quick_start_btn);
		waitForFrame("awake and running", b -> b[9] == 0 && b[2] == 1);
	}

	@Test
	public void errorFrameShowsTheTipAndStopsTheSession() {
		View home = connectedHome();
		tap(home, R.id.quick_start_btn);
		waitForFrame("running", b -> b[2] == 1);
		byte[] error = status(0xA3);
		// Breaks the checksum: the plate sends the frame, but the app must ignore it, so the
		// session keeps running.
		error[10]++;
		assertTrue(plate.send(error));
		ShadowLooper.idleMainLooper();
		assertEquals(string(R.string.quick_stop), text(home, R.id.quick_start_btn));
		// The same status with a valid checksum is acted on: the tip shows mainerrorfour and the
		// session stops.
		assertTrue(plate.send(status(0xA3)));
		waitFor("the tip", () -> ShadowDialog.getLatestDialog() instanceof TipDialog);
		TipDialog tip = (TipDialog) ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals(string(R.string.mainerrorfour), ((TextView) tip.findViewById(R.id.text_fault)).getText().toString());
		assertEquals(string(R.string.quick_start), text(home, R.id.quick_start_btn));
		waitForFrame("the plate stopped", b -> b[2] == 0);
	}

	@Test
	public void twoErrorFramesAtOnceShowTheLatest() {
		connectedHome();
		// Two faults are sent back to back, and the tip must show the text of the later one.
		assertTrue(plate.send(status(0xA3)));
		assertTrue(plate.send(status(0xA4)));
		waitFor("the tip", () -> ShadowDialog.getLatestDialog() instanceof TipDialog);
		TextView fault = ShadowDialog.getLatestDialog().findViewById(R.id.text_fault);
		assertEquals(string(R.string.mainerrorfive), fault.getText().toString());
	}

	@Test
	public void timeReleasedUnderAMinuteIsSetToOne() {
		View home = tab(open(MainActivity.class), 0);
		SeekBar time = home.findViewById(R.id.time_seekbar);
		// Releasing the seek bar at its left edge means under a minute, so the time is raised to
		// 01:00 and the minminute tip is shown.
		tap(time, 0, time.getHeight() / 2f);
		assertEquals("01:00", text(home, R.id.time_lab));
		TipDialog tip = (TipDialog) ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals(string(R.string.minminute), ((TextView) tip.findViewById(R.id.text_fault)).getText().toString());
		assertFalse(((TextView) tip.findViewById(R.id.btn_ok)).getText().toString().isEmpty());
	}

	@Test
	public void choosingAMemberStoresItsTokenAndProfile() throws Exception {
		String main = logIn("13800000001").optString("msgToken");
		JSONObject kid = addMember(main, "Kid", "120");
		View home = tab(open(MainActivity.class), 0);
		// On start the main member is chosen and its id is stored.
		waitFor("the main member chosen", () -> main.equals(pref("KEY_TOKEN")) && !pref("ID").isEmpty());
		ListView members = home.findViewById(R.id.main_listieimage);
		assertFalse(members.isShown());
		tap(home, R.id.head_view_btn);
		// head_view_btn shows the overlay and the member list.
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_over).getVisibility());
		waitFor("two members", () -> members.getCount() == 2);
		// Picking Kid hides both and makes the kid current.
		shadowOf(members).clickFirstItemContainingText("Kid");
		assertEquals(View.GONE, home.findViewById(R.id.main_over).getVisibility());
		assertFalse(members.isShown());
		assertEquals(kid.getString("msgToken"), pref("KEY_TOKEN"));
		assertEquals(kid.getString("id"), pref("ID"));
		assertEquals("Kid", pref("NICKNAME"));
		assertEquals("120", pref("user_height"));
		assertFalse(PreferenceUtil.getBoolean(app, "user", true));
		assertEquals(kid.getString("msgToken"), GVariable.msgToken);
	}

	@Test
	public void theStoredMemberIsKeptOnStart() throws Exception {
		String main = logIn("13800000001").optString("msgToken");
		JSONObject kid = addMember(main, "Kid", "120");
		// Only ID is preset; on start the app looks the member up and stores its token and name.
		PreferenceUtil.setString(app, "ID", kid.getString("id"));
		open(MainActivity.class);
		waitFor("the kid's token", () -> pref("KEY_TOKEN").equals(kid.optString("msgToken")));
		assertEquals("Kid", pref("NICKNAME"));
	}

	// ---------------------------------------------------------------- helpers

	/** MainActivity with the plate found, bound and connected; returns the home page. */
	private View connectedHome() {
		View home = tab(open(MainActivity.class), 0);
		connect(plate, home);
		return home;
	}

	/** The sessions the server holds for today. */
	private JSONArray todaysSessions(String token) throws Exception {
		return api("method", "detailSport", "type", "day", "msgToken", token).getJSONObject("result")
				.getJSONArray("playRecords");
	}

	/** Seconds of the app's one-second ticker, without waiting for them. */
	private void tick(int seconds) {
		// One task instance stands for the ticker, and each run() is one second.
		RefreshDataTask ticker = new RefreshDataTask(app);
		for (int i = 0; i < seconds; i++) {
			ticker.run();
			// Runs what the tick posted to the main thread before the next second.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits until the app has written a frame (from the given one on) that meets the condition; returns its index. */
	private int waitForSent(String what, int from, Predicate<byte[]> condition) {
		// A one-element array lets the lambda set the result, and the loop stops at the first
		// match.
		int[] found = {-1};
		waitFor("frame: " + what, () -> {
			List<byte[]> frames = plate.frames();
			for (int i = from; i < frames.size() && found[0] < 0; i++) {
				// A miss resets the value to -1, so found holds an index only once the condition
				// is met; each poll rescans from the given index.
				found[0] = condition.test(frames.get(i)) ? i : -1;
			}
			return found[0] >= 0;
		});
		return found[0];
	}

	private byte[] waitForFrame(String what, Predicate<byte[]> condition) {
		// Only the latest frame is tested, so an earlier frame that matched is not enough.
		waitFor("frame: " + what, () -> plate.lastFrame() != null && condition.test(plate.lastFrame()));
		byte[] f = plate.lastFrame();
		byte sum = 0;
		// The checksum is the byte sum of bytes 0 to 9, wrapping past 255.
		for (int i = 0; i < 10; i++) {
			sum += f[i];
		}
		assertEquals("checksum", sum, f[10]);
		return f;
	}

	/** A status frame of the plate. */
	private static byte[] status(int code) {
		// Byte 10 starts at 0 and becomes the wrapping sum of bytes 0 to 9; for code 0xA3 that is
		// 90 + 144 + 163 = 397, stored as 141 (0x8D).
		byte[] f = {0x5A, (byte) 0x90, (byte) code, 0, 0, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < 10; i++) {
			f[10] += f[i];
		}
		return f;
	}
}
