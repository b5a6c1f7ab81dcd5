package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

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
		Bimp.bmp.clear();
		Bimp.drr.clear();
	}

	@Test
	public void publishFromTheDiscoveryTabReachesTheFeed() throws Exception {
		signIn(register("13800000001"));
		MainActivity main = openDiscovery();
		main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_container + ":2")
				.getView().findViewById(R.id.share_btn).performClick();
		DiscoveryPublishActivity publish = open(DiscoveryPublishActivity.class, started(main));

		type(publish, R.id.content_edit, "first workout");
		click(publish, R.id.publish_btn);
		waitForToast(string(R.string.publish_success));
		assertTrue(publish.isFinishing());
		GridView top = (GridView) page(main, 0).findViewById(R.id.recommendation_gridview);
		waitFor("the new post in the feed", () -> top.getAdapter().getCount() == 1);
		settle();
		assertEquals("first workout", ((TextView) top.getChildAt(0).findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void publishesTheSharedScreenshotWithThePost() throws Exception {
		User alice = register("13800000001");
		signIn(alice);
		Bimp.bmp.add(Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565)); // as the report screens' share leaves it
		DiscoveryPublishActivity publish = open(DiscoveryPublishActivity.class,
				new Intent(app, DiscoveryPublishActivity.class).putExtra("fromDiary", true));
		assertEquals(1, ((ViewGroup) publish.findViewById(R.id.picture_layout)).getChildCount());

		type(publish, R.id.content_edit, "my report");
		click(publish, R.id.publish_btn);
		waitForToast(string(R.string.publish_success));
		JSONObject post = feed(alice).getJSONObject(0);
		assertEquals("my report", post.getString("txt"));
		String picture = post.getJSONArray("contentPictures").getJSONObject(0).getString("imgPath");
		assertTrue(picture, picture.startsWith(server.baseUrl() + "/files/"));
		assertTrue(Bimp.bmp.isEmpty());
	}

	@Test
	public void nothingToPublishIsRefused() throws Exception {
		User alice = register("13800000001");
		signIn(alice);
		DiscoveryPublishActivity publish = open(DiscoveryPublishActivity.class);

		click(publish, R.id.publish_btn);
		waitForToast(string(R.string.publish_empty));
		assertFalse(publish.isFinishing());
		assertEquals(0, feed(alice).length());
	}

	private static Intent started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(DiscoveryPublishActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The recommended feed's posts as the server has them. */
	private JSONArray feed(User viewer) throws Exception {
		return api("method", "listDiscover", "msgToken", viewer.token, "page", "1", "isHot", "false",
				"isAttention", "false", "isCollection", "false").getJSONObject("result").getJSONArray("articles");
	}
}
