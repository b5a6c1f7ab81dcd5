/*
 * Tests the main shell: tab switching through the view pager, finding the replacement plate (scan,
 * connect, loss, new scan), and the double-back exit with its three-second window. The plate is
 * brought into reach before each test so the home page can find it.
 */
package com.zalvavex.powerplate.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.zalvavex.powerplate.AppHost;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.view.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import replacement.Plate;

/** The app's shell: its four tabs, finding and keeping the plate, quitting. */
public class MainActivityTest extends AppHost {
	private Plate plate;

	@Before
	public void phoneAndPlate() {
		plate = plateInReach();
	}

	@Test
	public void tabsSwitchThePages() {
		MainActivity main = open(MainActivity.class);
		CustomViewPager pages = main.findViewById(R.id.main_container);
		int[] tabs = {R.id.mbm_main_btn, R.id.mbm_history_btn, R.id.mbm_discover_btn, R.id.mbm_mine_btn};
		assertTrue(((RadioButton) main.findViewById(R.id.mbm_main_btn)).isChecked());
		// Visits pages 1, 2, 3 and then 0, so every click moves off the current page and the loop
		// ends back on home.
		for (int page : new int[] {1, 2, 3, 0}) {
			View tab = main.findViewById(tabs[page]);
			assertFalse(text(main, tabs[page]).isEmpty());
			shadowOf(tab).checkedPerformClick();
			assertEquals(page, pages.getCurrentItem());
		}
	}

	@Test
	public void findsThePlateAndFindsItAgainAfterALoss() {
		MainActivity main = open(MainActivity.class);
		View home = tab(main, 0);
		assertEquals(string(R.string.unconnect), text(home, R.id.connecteext));
		connect(plate, home);
		// Connecting ends the scan, and the app then starts sending frames to the plate.
		waitFor("the scan stopped", () -> !plate.scanned());
		waitFor("frames", () -> plate.lastFrame() != null);

		plate.disconnect();
		// Losing the plate starts a fresh scan, and the status falls back to unconnected.
		waitFor("a new scan", plate::scanned);
		assertEquals(string(R.string.unconnect), text(home, R.id.connecteext));
		connect(plate, home);
	}

	@Test
	public void backTwiceWithinThreeSecondsQuits() {
		MainActivity main = open(MainActivity.class);
		back(main);
		assertEquals(string(R.string.exitapp), ShadowToast.getTextOfLatestToast());
		// Three seconds pass, so the window opened by the first back has closed.
		frames(3000);
		// Clears the old toast so the next assertion sees a new warning.
		ShadowToast.reset();
		back(main);
		assertEquals("a back after 3 s only warns again", string(R.string.exitapp), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Inside exitThrows, quitting surfaces as a SecurityException with the message "exit 0";
		// reaching fail means the third back did not quit.
		exitThrows(() -> {
			try {
				back(main);
				fail("the app did not quit");
			} catch (SecurityException quit) {
				assertEquals("exit 0", quit.getMessage());
			}
		});
		assertTrue(main.isFinishing());
	}

	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
