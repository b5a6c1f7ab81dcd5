package com.zalvavex.powerplate.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.AppHost;
import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.service.BluetoothLeService;
import com.zalvavex.powerplate.view.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import replacement.Plate;

/** The app's shell: its four tabs, finding and keeping the plate, quitting. */
public class MainActivityTest extends AppHost {
	private Plate plate;

	@Before
	public void phoneAndPlate() {
		// the app starts its 200 ms frame timer and its 1 s ticker only while these are null; AppHost cancels
		// the last test's timer but leaves it here
		GVariable.refreshBle = null;
		GVariable.bleTask = null;
		// the phone: BLE, and Android binding the app's BluetoothLeService
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		plate = new Plate(app);
	}

	@Test
	public void tabsSwitchThePages() {
		MainActivity main = open(MainActivity.class);
		CustomViewPager pages = main.findViewById(R.id.main_container);
		int[] tabs = {R.id.mbm_main_btn, R.id.mbm_history_btn, R.id.mbm_discover_btn, R.id.mbm_mine_btn};
		for (int page : new int[] {1, 2, 3, 0}) {
			View tab = main.findViewById(tabs[page]);
			shadowOf(tab).checkedPerformClick();
			assertEquals(page, pages.getCurrentItem());
		}
	}

	@Test
	public void findsThePlateAndFindsItAgainAfterALoss() {
		MainActivity main = open(MainActivity.class);
		View home = home(main);
		assertEquals(string(R.string.unconnect), label(home));
		waitFor("the app's scan", plate::scanned);
		waitFor("the app's connection", () -> {
			plate.advertise();
			return plate.asked();
		});
		plate.accept();
		waitFor("connected", () -> label(home).equals(string(R.string.connected)));
		waitFor("the scan stopped", () -> !plate.scanned());
		waitFor("frames", () -> plate.lastFrame() != null);

		plate.disconnect();
		waitFor("a new scan", plate::scanned);
		assertEquals(string(R.string.unconnect), label(home));
		waitFor("a new connection", () -> {
			plate.advertise();
			return plate.asked();
		});
		plate.accept();
		waitFor("connected again", () -> label(home).equals(string(R.string.connected)));
	}

	@Test
	public void backTwiceWithinThreeSecondsQuits() {
		MainActivity main = open(MainActivity.class);
		back(main);
		assertEquals(string(R.string.exitapp), ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		ShadowToast.reset();
		back(main);
		assertEquals("a back after 3 s only warns again", string(R.string.exitapp), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager host = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(main);
			fail("the app did not quit");
		} catch (SecurityException quit) {
			assertEquals("exit 0", quit.getMessage());
		} finally {
			System.setSecurityManager(host);
		}
		assertTrue(main.isFinishing());
	}

	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String label(View home) {
		return ((TextView) home.findViewById(R.id.connecteext)).getText().toString();
	}

	private static View home(MainActivity main) {
		View v = main.findViewById(R.id.quick_start_btn);
		while (!(v.getParent() instanceof CustomViewPager)) {
			v = (View) v.getParent();
		}
		return v;
	}
}
