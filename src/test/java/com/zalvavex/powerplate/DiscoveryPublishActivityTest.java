/*
 * Tests DiscoveryPublishActivity against the test server by typing text, clicking publish and
 * reading the post back through the listDiscover call in feed. Bimp.bmp and Bimp.drr are static
 * lists that other screens also use, so they are cleared before each test. The screenshot test
 * fills Bimp.bmp before opening the screen with fromDiary set, the way the report screens hand
 * over their picture, and expects publishing to leave the list empty.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalvavex.powerplate.activity.DiscoveryPublishActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.unit.Bimp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Publishing a post: from the Discovery tab, and with the screenshot the report screens share (that their share
 * buttons lead here with it is tested with those screens).
 */
public class DiscoveryPublishActivityTest extends FeedHost {

	@Before
	public void nothingToShareYet() {
		// Bimp's lists are static and outlive a test, so pictures left by an earlier test would
		// otherwise show up in this one.
		Bimp.bmp.clear();
		Bimp.drr.clear();
	}

	@Test
	public void publishFromTheDiscoveryTabReachesTheFeed() throws Exception {
		logIn(user("13800000001"));
		MainActivity main = openTab(R.id.mbm_discover_btn);
		// Index 2 is the Discovery tab's page, whose share button starts the publish screen.
		tab(main, 2).findViewById(R.id.share_btn).performClick();
		// started returns the Intent that main launched, and open builds the activity from it so
		// its extras reach the publish screen.
		DiscoveryPublishActivity publish = open(DiscoveryPublishActivity.class, started(main, DiscoveryPublishActivity.class));

		type(publish, R.id.content_edit, "first workout");
		click(publish, R.id.publish_btn);
		waitForToast(string(R.string.publish_success));
		assertTrue(publish.isFinishing());
		// featured waits until the recommended grid holds one post and has been laid out, so
		// getChildAt(0) exists.
		GridView top = featured(main, 1); // the new post in the feed
		assertEquals("first workout", text(top.getChildAt(0), R.id.content));
	}

	@Test
	public void publishesTheSharedScreenshotWithThePost() throws Exception {
		User alice = user("13800000001");
		logIn(alice);
		Bimp.bmp.add(Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565)); // as the report screens' share leaves it
		DiscoveryPublishActivity publish = open(DiscoveryPublishActivity.class,
				new Intent(app, DiscoveryPublishActivity.class).putExtra("fromDiary", true));
		// The one bitmap in Bimp.bmp gives picture_layout exactly one child before anything is
		// typed.
		assertEquals(1, ((ViewGroup) publish.findViewById(R.id.picture_layout)).getChildCount());

		type(publish, R.id.content_edit, "my report");
		click(publish, R.id.publish_btn);
		waitForToast(string(R.string.publish_success));
		JSONObject post = feed(alice).getJSONObject(0);
		assertEquals("my report", post.getString("txt"));
		String picture = post.getJSONArray("contentPictures").getJSONObject(0).getString("imgPath");
		// The screenshot was uploaded to the test server, so the stored path is a file URL under
		// server.baseUrl().
		assertTrue(picture, picture.startsWith(server.baseUrl() + "/files/"));
		// Publishing empties Bimp.bmp, so the screenshot is not carried into a later post.
		assertTrue(Bimp.bmp.isEmpty());
	}

	@Test
	public void nothingToPublishIsRefused() throws Exception {
		User alice = user("13800000001");
		logIn(alice);
		DiscoveryPublishActivity publish = open(DiscoveryPublishActivity.class);

		click(publish, R.id.publish_btn);
		waitForToast(string(R.string.publish_empty));
		assertFalse(publish.isFinishing());
		// The server's feed is still empty, which shows the refused publish sent nothing.
		assertEquals(0, feed(alice).length());
	}

	/** The recommended feed's posts as the server has them. */
	private JSONArray feed(User viewer) throws Exception {
		// All three flags false with page 1 selects the first page of the recommended feed.
		return result("listDiscover", "msgToken", viewer.token, "page", "1", "isHot", "false",
				"isAttention", "false", "isCollection", "false").getJSONArray("articles");
	}
}
