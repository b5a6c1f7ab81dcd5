package com.zalvavex.powerplate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

/**
 * Setup shared by the Discovery feed tests: users and their posts made on the replacement server (the jobs
 * of other screens), the signed-in phone, and the user's gestures on the feed lists.
 */
abstract class FeedHost extends AppHost {

	/** A phone user's main member as the server knows it. */
	static final class User {
		final String id;
		final String token;
		final String nickName;

		User(JSONObject member) {
			id = member.optString("id");
			token = member.optString("msgToken");
			nickName = member.optString("nickName");
		}
	}

	/** Logs in by SMS on the server, which creates the account the first time. */
	User register(String mobile) throws Exception {
		return new User(api("method", "register", "platForm", "SMS", "mobile", mobile)
				.getJSONObject("result").getJSONArray("appUserInfoResults").getJSONObject(0));
	}

	/** What LoginActivity leaves on the phone after this user logged in. */
	void signIn(User u) {
		PreferenceUtil.setString(app, "KEY_TOKEN", u.token);
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", u.token);
		PreferenceUtil.setString(app, "ID", u.id);
		PreferenceUtil.setString(app, "NICKNAME", u.nickName);
		GVariable.msgToken = u.token;
		GVariable.msgTokenMain = u.token;
	}

	/** The author publishes a post with one picture; returns its id. */
	String publish(User author, String text) throws Exception {
		return api("method", "addDiscover", "msgToken", author.token, "content", text,
				"imgUrls", server.baseUrl() + "/files/" + text.replace(' ', '_') + ".jpg")
				.getJSONObject("result").getString("id");
	}

	void follow(User who, User whom) throws Exception {
		api("method", "addAttentionUser", "msgToken", who.token, "id", whom.id);
	}

	/** The post as the viewer sees it on the server. */
	JSONObject article(User viewer, String postId) throws Exception {
		return api("method", "detailDiscover", "msgToken", viewer.token, "id", postId).getJSONObject("result")
				.getJSONObject("article");
	}

	JSONObject api(String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** Opens the app's main screen on its Discovery tab. */
	MainActivity openDiscovery() {
		MainActivity main = open(MainActivity.class);
		click(main, R.id.mbm_discover_btn);
		return main;
	}

	/** The root view of the Discovery tab's page (0 recommended, 1 following, 2 favourites). */
	static View page(MainActivity main, int position) {
		Fragment f = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.discovery_container + ":" + position);
		return f.getView();
	}

	/** Lets posted work and a layout pass run. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The row view of a list item, scrolled into view. */
	static View row(ListView list, int position) {
		list.setSelection(position);
		settle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger drawn down the list while it is at its top: the pull that refreshes. */
	static void pullDown(View refreshLayout) {
		swipe(refreshLayout, 20, 300);
	}

	/** A finger drawn up the list once it shows its last item: the pull that loads the next page. */
	static void pullUp(View refreshLayout, ListView list) {
		row(list, list.getAdapter().getCount() - 1);
		swipe(refreshLayout, 150, 60);
	}

	private static void swipe(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50,
					fromY + (toY - fromY) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, toY, 0));
		settle();
	}
}
