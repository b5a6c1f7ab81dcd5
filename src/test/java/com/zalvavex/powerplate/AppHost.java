package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;
import com.zalvavex.powerplate.receive.RefreshDataTask;
import com.zalvavex.powerplate.service.BluetoothLeService;
import com.zalvavex.powerplate.unit.Urls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.Plate;
import replacement.PowerPlateServer;

/**
 * What the phone and this machine give the app in the tests: the replacement server that Urls points at,
 * the granted permissions, a device id and a plate; the waiting that the app's network callbacks need;
 * and what the tests of every screen share: the state other jobs leave on the server and the phone
 * (accounts, logins, posts, sessions), the user's taps and gestures, and reading what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	/** A main member as the server knows it. */
	protected static final class User {
		public final String id;
		public final String token;
		public final String nickName;

		public User(JSONObject member) {
			id = member.optString("id");
			token = member.optString("msgToken");
			nickName = member.optString("nickName");
		}
	}

	protected PowerPlateServer server;
	protected Application app;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startHost() throws ReflectiveOperationException {
		server = PowerPlateServer.start();
		// Each test starts a new server on its own address, so the app's static URLs are pointed
		// at it before any screen opens.
		Urls.address = server.baseUrl() + "/api";
		Urls.upload = server.baseUrl() + "/upload";
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		// A fixed device id for the app to read, which the READ_PHONE_STATE permission granted
		// above allows.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// These statics outlive a test in this JVM: reset them so no test inherits an earlier
		// login, connection or running session.
		GVariable.msgToken = null;
		GVariable.msgTokenMain = null;
		GVariable.isConnection = false;
		GVariable.isGoing = false;
		GVariable.bluetoothLeService = null;
		GVariable.deviceAddress = null;
		// a session's counters stay until the next session's first second
		RefreshDataTask.mSumSecond = 0;
		RefreshDataTask.mCountSecond = 0;
		RefreshDataTask.mStateCountSecond = 0;
		// calorie is private, so it is zeroed through reflection; null as the target because the
		// field is static.
		Field calorie = RefreshDataTask.class.getDeclaredField("calorie");
		calorie.setAccessible(true);
		calorie.setFloat(null, 0);
		// Glide's singletons (Glide, its disk cache) live on in this JVM, bound to the cache directory of an
		// earlier test's application: drop them, as a new process would
		Method tearDown = Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		tearDown.invoke(null);
		Field diskCache = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
		diskCache.setAccessible(true);
		diskCache.set(null, null);
		// Clears the share state an earlier test left: the last share shown and each platform's
		// sign-in.
		OnekeyShare.lastShown = null;
		for (String platform : new String[] {QQ.NAME, Wechat.NAME, SinaWeibo.NAME}) {
			ShareSDK.signIn(platform, null, null, null, null);
		}
	}

	@After
	public void stopHost() {
		// Activities the app has already finished make the controller throw; that is ignored so
		// the remaining ones still close.
		for (ActivityController<?> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		// the app starts its 200 ms frame timer and its 1 s ticker only while these are null
		if (GVariable.refreshBle != null) {
			// Cancelled so its timer stops firing into the next test, and nulled so the next
			// test's app starts its own.
			GVariable.refreshBle.cancel();
		}
		GVariable.refreshBle = null;
		GVariable.bleTask = null;
		// Stopped last, after the screens whose calls could still reach it have closed.
		server.stop();
	}

	/** Starts an activity as Android would, and closes it after the test. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, as a real launch
		// does.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(app, type));
	}

	/** Opens the app's main screen and taps one of its tab buttons (R.id.mbm_..._btn), as the user would. */
	protected MainActivity openTab(int tabButton) {
		MainActivity main = open(MainActivity.class);
		click(main, tabButton);
		return main;
	}

	/** The page of MainActivity's tab at that position (0 home, 1 history, 2 discovery, 3 mine). */
	protected static View tab(MainActivity main, int position) {
		return page(main, R.id.main_container, position);
	}

	/** The view of the fragment a FragmentPagerAdapter shows at that position of the pager. */
	protected static View page(FragmentActivity a, int pagerId, int position) {
		// FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>". A page
		// it has not made yet has no fragment, and this throws a NullPointerException.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position).getView();
	}

	/** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// Fails after 10 s. Each pass runs what the main looper holds, then sleeps 20 ms so
		// OkHttp's threads can post their callbacks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more pass runs what the callback that met the condition posted.
		ShadowLooper.idleMainLooper();
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the app's calls to the server are through (OkHttp names its thread after the call's URL until its callback has run). */
	protected void waitForCalls() {
		// Only calls to this server's address count; a call to any other host is not waited for.
		waitFor("the app's calls", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("OkHttp " + server.baseUrl())));
	}

	/** Waits for the screen to start another one, checks which, and returns its intent. */
	protected Intent started(Activity from, Class<? extends Activity> expected) {
		// An array so the lambda can keep the intent: getNextStartedActivity hands each intent out
		// only once.
		Intent[] next = new Intent[1];
		waitFor(from.getClass().getSimpleName() + " to start a screen",
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Runs `step` with the server out of reach, as on a phone without network, then reaches it again. */
	protected static void offline(Runnable step) {
		String address = Urls.address;
		// Nothing listens on port 1, so the app's calls fail at once. The address is restored in
		// finally even if `step` fails an assertion.
		Urls.address = "http://127.0.0.1:1/api"; // no server there
		try {
			step.run();
		} finally {
			Urls.address = address;
		}
	}

	/** A home page opened after a login replaces one left under the login screen, which would keep the plate's timers. */
	protected static void assertClosesTheOldMain(Intent main) {
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** Lets the next frames run (layout, animations, delayed work): the main looper's clock moves on by `ms`. */
	protected static void frames(long ms) {
		// idleFor moves the looper's clock forward and runs every task that falls due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected String pref(String key) {
		// "" when the key was never stored.
		return PreferenceUtil.getString(app, key, "");
	}

	protected String string(int id) {
		return app.getString(id);
	}

	protected String string(int id, Object... formatArgs) {
		return app.getString(id, formatArgs);
	}

	/** Clicks the view (its click listener runs, on screen or not), and lets what it set off run. */
	protected static void click(View root, int id) {
		// performClick runs the listener even on a hidden or disabled view; use tap(View, int) to
		// click as a user can.
		root.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	/** The user's tap on the view: it must be shown and enabled; then what it set off runs. */
	protected static void tap(View root, int id) {
		View v = root.findViewById(id);
		// checkedPerformClick fails the test if the view is not shown or not enabled.
		shadowOf(v).checkedPerformClick();
		ShadowLooper.idleMainLooper();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The row view of a list item, scrolled into view. */
	protected static View row(ListView list, int position) {
		// getChildAt counts only laid-out rows, so the list is scrolled and laid out first. The
		// row is then found at its offset from the first visible position.
		list.setSelection(position);
		frames(50);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger drawn down the list while it is at its top: the pull that refreshes. */
	protected static void pullDown(View refreshLayout) {
		// The finger goes 280 px down (y 20 to 300) in 4 moves over 50 ms.
		swipe(refreshLayout, 50, 20, 50, 300, 4, 50);
		frames(50);
	}

	/** A finger drawn up the list once it shows its last item: the pull that loads the next page. */
	protected static void pullUp(View refreshLayout, ListView list) {
		// The last row is shown first, since the list loads more only from its end; then the
		// finger goes 90 px up.
		row(list, list.getAdapter().getCount() - 1);
		swipe(refreshLayout, 50, 150, 50, 60, 4, 50);
		frames(50);
	}

	/**
	 * A finger on the view from (x1, y1) to (x2, y2): down, `moves` even steps, up `ms` after it went down;
	 * then what it set off runs.
	 */
	protected static void swipe(View v, float x1, float y1, float x2, float y2, int moves, long ms) {
		long t = SystemClock.uptimeMillis();
		// moves + 2 events: one down, `moves` moves, one up. For moves 4 and ms 50 they come at
		// +0, 10, 20, 30, 40 and 50 ms, at 0, ¼, ½, ¾, 1 and 1 of the way.
		for (int i = 0; i <= moves + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i <= moves ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// With moves 0 (a tap), the up comes straight after the down, at the end point.
			float done = i == 0 ? 0 : moves == 0 ? 1 : Math.min(1, (float) i / moves);
			MotionEvent e = MotionEvent.obtain(t, t + ms * i / (moves + 1), action, x1 + (x2 - x1) * done,
					y1 + (y2 - y1) * done, 0);
			v.dispatchTouchEvent(e);
			// The event goes back to MotionEvent's pool once dispatched; it must not be used after
			// this.
			e.recycle();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Sets the date in the date picker the screen shows and taps its OK, as the user would. */
	protected static void pickDate(int year, int month, int day) {
		// The latest dialog must be a DatePickerDialog, or this throws ClassCastException. Its
		// month is zero-based (0 is January).
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A finger tapping the view at (x, y). */
	protected static void tap(View v, float x, float y) {
		// Down, then up at the same point 50 ms later.
		swipe(v, x, y, x, y, 0, 50);
	}

	/** What a custom view draws, on a canvas that records it. */
	protected static ShadowCanvas drawing(View v) {
		// No bitmap behind the canvas: Robolectric's shadow only records the draw calls, and
		// drawing() returns that record.
		Canvas canvas = new Canvas();
		v.draw(canvas);
		return shadowOf(canvas);
	}

	/** The texts a custom view draws (its lettering, a chart's labels and values), in the order it draws them. */
	protected static List<String> drawnTexts(View v) {
		ShadowCanvas drawn = drawing(v);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/** The texts a custom view draws, as one string: "text | text | ...". */
	protected static String drawn(View v) {
		return String.join(" | ", drawnTexts(v));
	}

	/** Runs what quits the app with System.exit made to throw a SecurityException "exit <status>" instead. */
	protected static void exitThrows(Runnable quitting) {
		SecurityManager before = System.getSecurityManager();
		// Every other check is allowed, so the code under test runs as before and only System.exit
		// is stopped.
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
			quitting.run();
		} finally {
			// The earlier manager is put back even when `quitting` throws, as it does on exit.
			System.setSecurityManager(before);
		}
	}

	/** The phone's Bluetooth LE, Android binding the app's BluetoothLeService, and a plate in reach. */
	protected Plate plateInReach() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Makes the app's bindService for this service connect to the instance set up just above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		return new Plate(app);
	}

	/** Lets the plate answer the app's scan and accept the connection it asks for; waits until the home page says so. */
	protected void connect(Plate plate, View home) {
		waitFor("the app's scan", plate::scanned);
		// Advertises again on each poll, so the plate is seen whenever the app's scan starts;
		// polling ends once the app asks to connect.
		waitFor("the app's connection", () -> {
			plate.advertise();
			return plate.asked();
		});
		plate.accept();
		waitFor("connected", () -> text(home, R.id.connecteext).equals(string(R.string.connected)));
	}

	/** Setup only: one call of the server's API, as the app makes it (form POST); returns the whole answer. */
	protected JSONObject api(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		// Arguments go name, value, name, value. An odd count throws
		// ArrayIndexOutOfBoundsException, and only values are URL-encoded. For example ("method",
		// "index", "msgToken", "a b") becomes "method=index&msgToken=a+b".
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
			// An error status makes getInputStream throw, and the test then fails with an
			// AssertionError.
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Setup only: a call of the API's method that must succeed; returns its `result`. */
	protected JSONObject result(String method, String... namesAndValues) {
		List<String> fields = new ArrayList<>(List.of("method", method));
		fields.addAll(Arrays.asList(namesAndValues));
		JSONObject answer = api(fields.toArray(new String[0]));
		// An answer with no "error" counts as success, since optString gives "". Otherwise the
		// failure message shows the server's error.
		assertTrue(method + ": " + answer.optString("error"), answer.optString("error").isEmpty());
		// null when the answer has no "result" object.
		return answer.optJSONObject("result");
	}

	/** Setup only: puts a file on the server as the app uploads one (multipart POST); returns its URL. */
	protected String upload(String fileName, String contentType, byte[] data) {
		try {
			// A boundary made from nanoTime, which the uploaded bytes are taken not to contain.
			String boundary = "----upload" + System.nanoTime();
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/upload").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toByteArray());
			}
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("fileUrl");
		} catch (IOException | JSONException e) {
			throw new AssertionError("upload", e);
		}
	}

	/**
	 * Setup only: the main member of the account a login finds or makes on the server (platForm SMS with a
	 * mobile, or a guest's username; QQ, WEIXIN or SINA with the platform's username).
	 */
	protected JSONObject account(String platForm, String... fields) {
		List<String> login = new ArrayList<>(List.of("platForm", platForm));
		login.addAll(Arrays.asList(fields));
		// The first entry of appUserInfoResults is the main member.
		return result("register", login.toArray(new String[0])).optJSONArray("appUserInfoResults").optJSONObject(0);
	}

	/** Setup only: the main member of the account an SMS login of this mobile finds or makes on the server. */
	protected JSONObject account(String mobile) {
		return account("SMS", "mobile", mobile);
	}

	/** Setup only: the user an SMS login of this mobile finds or makes on the server. */
	protected User user(String mobile) {
		return new User(account(mobile));
	}

	/** Setup only: this phone logged in as that member, as LoginActivity leaves it after an SMS login. */
	protected void logIn(User u) {
		// Both the main and the current token are the main member's, as after a login before any
		// family member is picked.
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", u.token);
		PreferenceUtil.setString(app, "KEY_TOKEN", u.token);
		PreferenceUtil.setString(app, "ID", u.id);
		PreferenceUtil.setString(app, "NICKNAME", u.nickName);
		PreferenceUtil.setBoolean(app, "ISTourise", false);
		PreferenceUtil.setBoolean(app, "ISPHONE", true);
		GVariable.msgTokenMain = u.token;
		GVariable.msgToken = u.token;
	}

	protected void logIn(JSONObject member) {
		logIn(new User(member));
	}

	/** Setup only: an SMS login of this mobile, as LoginActivity leaves it; returns the main member. */
	protected JSONObject logIn(String mobile) {
		JSONObject main = account(mobile);
		logIn(main);
		return main;
	}

	/** Setup only: this phone logged in as the guest of that install (LoginActivity's "skip"). */
	protected void logInAsGuest(String install) {
		logIn(account("SMS", "username", install));
		// Set after logIn, which stores ISTourise false.
		PreferenceUtil.setBoolean(app, "ISTourise", true);
	}

	/** Setup only: a family member (a girl of 12, 40 kg) added to the account; returns it as the server lists it. */
	protected JSONObject addMember(String mainToken, String nickName, String height) {
		JSONArray members = result("register", "msgToken", mainToken, "nickName", nickName, "gender", "女",
				"age", "12", "height", height, "weight", "40").optJSONArray("appUserInfoResults");
		// The new member is the last entry of the list register returns.
		return members.optJSONObject(members.length() - 1);
	}

	/** The members of the account, main member first, as `index` lists them. */
	protected JSONArray members(String mainToken) {
		return result("index", "msgToken", mainToken).optJSONArray("appUserInfoResult");
	}

	/** Setup only: a finished session of the member today, as the home page records it (manual mode). */
	protected void record(String token, int calorie, int minutes) {
		result("record", "msgToken", token, "calorie", String.valueOf(calorie), "time", String.valueOf(minutes),
				"type", "手动");
	}

	/** Setup only: `who` follows `whom`. */
	protected void follow(User who, User whom) {
		result("addAttentionUser", "msgToken", who.token, "id", whom.id);
	}

	/** Setup only: the author publishes a post with the pictures at these URLs; returns its id. */
	protected String post(User author, String text, String... pictures) {
		return result("addDiscover", "msgToken", author.token, "content", text, "imgUrls", String.join(",", pictures))
				.optString("id");
	}
}
