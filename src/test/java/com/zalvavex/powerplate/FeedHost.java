package com.zalvavex.powerplate;

import android.view.View;
import android.widget.GridView;

import com.zalvavex.powerplate.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** What the Discovery feed tests share: posts with a picture named after them, the feed pages, a post as a reader sees it. */
abstract class FeedHost extends AppHost {

	/** Bob (13800000002) writes, Alice (13800000001) reads on this phone: as postForAlice() makes them. */
	User bob;
	/**
	 * Both stay null until postForAlice() has run.
	 */
	User alice;

	/** Setup only: Bob's post with this text, and Alice logged in on this phone; returns the post's id. */
	String postForAlice(String text) {
		bob = user("13800000002");
		String post = publish(bob, text);
		alice = user("13800000001");
		// Bob is created and posts first. Logging Alice in last leaves her session on the phone.
		logIn(alice);
		return post;
	}

	/** Setup only: the author publishes a post with one picture (named after the text); returns its id. */
	String publish(User author, String text) {
		// Spaces become underscores: "first workout" gives /files/first_workout.jpg.
		return post(author, text, server.baseUrl() + "/files/" + text.replace(' ', '_') + ".jpg");
	}

	/** The root view of the Discovery tab's page (0 recommended, 1 following, 2 favourites). */
	static View page(MainActivity main, int position) {
		return page(main, R.id.discovery_container, position);
	}

	/** The recommended page's grid of featured posts, once it shows that many and has laid them out. */
	GridView featured(MainActivity main, int posts) {
		GridView top = (GridView) page(main, 0).findViewById(R.id.recommendation_gridview);
		waitFor(posts + " featured posts", () -> top.getAdapter().getCount() == posts);
		// Lets the grid lay out its children so callers can read them with getChildAt.
		frames(50);
		return top;
	}

	/** The post as the viewer sees it on the server. */
	private JSONObject article(User viewer, String postId) throws JSONException {
		return result("detailDiscover", "msgToken", viewer.token, "id", postId).getJSONObject("article");
	}

	/** The post's likes as the viewer sees them on the server. */
	int ups(User viewer, String post) {
		try {
			return article(viewer, post).getInt("ups");
		} catch (JSONException e) {
			// A missing field fails the test as an assertion, not as a checked exception.
			throw new AssertionError(e);
		}
	}

	/** A flag of the post (or, for isFollower, of its author) as the viewer sees it on the server. */
	boolean field(User viewer, String post, String name) {
		try {
			JSONObject article = article(viewer, post);
			// isFollower sits in the author's info nested in the article. Every other flag is on
			// the article itself.
			return name.equals("isFollower") ? article.getJSONObject("appUserInfoResult").getBoolean(name)
					: article.getBoolean(name);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
}
