package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.FeedBackHeadActivity;
import com.zalvavex.powerplate.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Feedback (Mine → feedback): my messages after the greeting (myguestbook), sending one (guestbook), the vendor's
 * replies and their red dot until read (guestbookRemind).
 */
public class FeedBackHeadActivityTest extends ReportsHost {

	@Test
	public void aSentMessageAppearsOnMySideAfterTheGreeting() {
		JSONObject me = logIn("13800000002");
		FeedBackHeadActivity feedback = open(FeedBackHeadActivity.class);
		ListView list = feedback.findViewById(R.id.feedback_list);
		// The greeting is a row the server doesn't keep. After sending, the list has 2 rows but
		// the server thread has 1.
		waitFor("the greeting", () -> list.getAdapter().getCount() == 1);

		type(feedback, R.id.edit_comment, "The plate is too loud");
		click(feedback, R.id.send_btn);
		waitFor("my message", () -> list.getAdapter().getCount() == 2);
		// Lets the list lay out the new row before the visibility of its bubbles is checked.
		frames(100);
		// The greeting sits in the left bubble and my message in the right, each with the other
		// side hidden.
		assertEquals(string(R.string.feedback_back_first), shown(list, 0, R.id.feedback_content, R.id.feedback_content_right));
		assertEquals("The plate is too loud", shown(list, 1, R.id.feedback_content_right, R.id.feedback_content));
		// The input is cleared once the message is sent.
		assertEquals("", text(feedback, R.id.edit_comment));
		assertEquals(1, thread(me).length());
	}

	@Test
	public void anEmptyMessageIsRefused() {
		JSONObject me = logIn("13800000002");
		FeedBackHeadActivity feedback = open(FeedBackHeadActivity.class);
		// The loading dialog of the opening. Any send would open a newer one.
		Dialog loading = ShadowDialog.getLatestDialog();

		click(feedback, R.id.send_btn);
		waitForToast(string(R.string.enter_suggestion));
		assertSame("no sending (its loading dialog)", loading, ShadowDialog.getLatestDialog());
		assertEquals(0, thread(me).length());
	}

	@Test
	public void aReplyShowsTheRedDotOnMineUntilItIsRead() {
		JSONObject me = logIn("13800000002");
		result("guestbook", "msgToken", me.optString("msgToken"), "content", "The plate is too loud");
		// The vendor's reply is made through the test server.
		server.replyToFeedback(me.optString("msgToken"), "Try a lower speed");
		MainActivity main = openTab(R.id.mbm_mine_btn);
		View dot = tab(main, 3).findViewById(R.id.main_point);
		waitFor("the red dot", () -> dot.getVisibility() == View.VISIBLE);

		click(tab(main, 3), R.id.fragment_my_feedbook);
		Intent opened = started(main, FeedBackHeadActivity.class);
		ListView list = open(FeedBackHeadActivity.class, opened).findViewById(R.id.feedback_list);
		// Greeting, my message and the reply: 3 rows.
		waitFor("the reply", () -> list.getAdapter().getCount() == 3);
		assertEquals("Try a lower speed", shown(list, 2, R.id.feedback_content, R.id.feedback_content_right));
		// Even a cancelled return from feedback makes the tab recheck and hide the dot.
		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		waitFor("the red dot gone", () -> dot.getVisibility() == View.GONE);
	}

	/** The bubble a row shows (on its side, the other side hidden). */
	private static String shown(ListView list, int position, int bubble, int otherSide) {
		View row = row(list, position);
		assertTrue(row.findViewById(bubble).isShown());
		assertFalse(row.findViewById(otherSide).isShown());
		return text(row, bubble);
	}

	/** The account's feedback as the server keeps it, once the app's calls are through. */
	private org.json.JSONArray thread(JSONObject member) {
		waitForCalls();
		return result("myguestbook", "msgToken", member.optString("msgToken")).optJSONArray("listGuestBook");
	}
}
