package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.FeedBackHeadActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Feedback (Mine → feedback): my messages after the greeting (myguestbook), sending one (guestbook). */
public class FeedBackHeadActivityTest extends ReportsHost {

	@Test
	public void aSentMessageAppearsOnMySideAfterTheGreeting() {
		JSONObject me = logIn("13800000002");
		FeedBackHeadActivity feedback = open(FeedBackHeadActivity.class);
		ListView list = feedback.findViewById(R.id.feedback_list);
		waitFor("the greeting", () -> list.getAdapter().getCount() == 1);

		type(feedback, R.id.edit_comment, "The plate is too loud");
		click(feedback, R.id.send_btn);
		waitFor("my message", () -> list.getAdapter().getCount() == 2);
		frames(100);
		assertEquals(string(R.string.feedback_back_first), shown(list, 0, R.id.feedback_content, R.id.feedback_content_right));
		assertEquals("The plate is too loud", shown(list, 1, R.id.feedback_content_right, R.id.feedback_content));
		assertEquals("", text(feedback, R.id.edit_comment));
		assertEquals(1, thread(me).length());
	}

	@Test
	public void anEmptyMessageIsRefused() {
		JSONObject me = logIn("13800000002");
		FeedBackHeadActivity feedback = open(FeedBackHeadActivity.class);
		Dialog loading = ShadowDialog.getLatestDialog();

		click(feedback, R.id.send_btn);
		waitForToast(string(R.string.enter_suggestion));
		assertSame("no sending (its loading dialog)", loading, ShadowDialog.getLatestDialog());
		assertEquals(0, thread(me).length());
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
