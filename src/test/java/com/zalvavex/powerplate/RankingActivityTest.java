/*
 * Drives the ranking screen against the test server: each test seeds accounts and sessions through
 * the host's helpers, logs one user in, opens RankingActivity and waits on the list adapter before
 * reading rows and the my-rank header. Rows are checked by position, so the calories seeded decide
 * the order asserted. The paging tests share a twelve-user setup and a pull-up gesture, and rows()
 * must run before cell() so the adapter is filled.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.RankingActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The leaderboard (Mine → ranking): listRank by period, my own rank, paging, a row opens that user's page. */
public class RankingActivityTest extends ReportsHost {

	@Test
	public void showsTheDaysRankingWithMyRankAndARowOpensThatUsersPage() {
		// best records more calories than me (300 against 100), so best sorts first and my rank
		// reads 2.
		JSONObject best = account("13800000001");
		JSONObject me = account("13800000002");
		record(best.optString("msgToken"), 300, 30);
		record(me.optString("msgToken"), 100, 75);
		logIn(me);

		RankingActivity ranking = open(RankingActivity.class);
		ListView list = rows(ranking, 2);
		assertEquals(best.optString("nickName"), cell(list, 0, R.id.rank_item_name));
		// The calorie cell is the number followed by the kcal string, and the time cell shows the
		// third record argument as hh:mm, so 30 gives 00:30.
		assertEquals("300" + string(R.string.kcal), cell(list, 0, R.id.rank_item_co));
		assertEquals("00:30", cell(list, 0, R.id.rank_item_time));
		assertEquals(me.optString("nickName"), cell(list, 1, R.id.rank_item_name));
		assertEquals("2", text(ranking, R.id.rank_myrank));
		// The 75 minutes recorded for me show as 01:15 in my own header line.
		assertEquals("01:15", text(ranking, R.id.rank_time));
		assertEquals("100", text(ranking, R.id.rank_value));
		assertEquals(me.optString("nickName"), text(ranking, R.id.rank_name));

		// Tapping row 0 must start DiscoveryPersonalActivity with that row's user id in the "id"
		// extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(best.optString("id"), started(ranking, DiscoveryPersonalActivity.class).getStringExtra("id"));
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextTen() {
		RankingActivity ranking = twelveRanked();
		ListView list = rows(ranking, 10);
		assertEquals("12", text(ranking, R.id.rank_myrank));

		pullUp(ranking, list);
		// At least 12: the wait ends once the second page has arrived, and the checks below pin
		// row 11.
		waitFor("page 2", () -> list.getAdapter().getCount() >= 12);
		// Row 11 is the twelfth user, whose phone ends in 22; nicknames are User plus the phone's
		// last four digits.
		assertEquals("User0022", cell(list, 11, R.id.rank_item_name));
		assertEquals("12", cell(list, 11, R.id.rank_item_rank));
	}

	@Test
	public void aPullUpThatFailedLoadsTheSamePageNextTime() {
		RankingActivity ranking = twelveRanked();
		ListView list = rows(ranking, 10);
		// The pull-up made while offline fails with the getno toast, so the next one, made online,
		// must ask for the same page again.
		offline(() -> {
			pullUp(ranking, list);
			waitForToast(string(R.string.getno));
		});
		pullUp(ranking, list);
		// Exactly 12: had the failed attempt advanced the page, this pull-up would fetch nothing
		// new and the count would stay at 10.
		waitFor("page 2", () -> list.getAdapter().getCount() == 12);
		assertEquals("User0022", cell(list, 11, R.id.rank_item_name));
	}

	@Test
	public void aRankingEmptiedSinceTheLastVisitShowsNoRows() {
		JSONObject me = logIn("13800000002");
		// The ranking counts a member's sessions, so the kid's one record gives one row.
		JSONObject kid = addMember(me.optString("msgToken"), "Kid", "150");
		record(kid.optString("msgToken"), 100, 10);
		rows(open(RankingActivity.class), 1);

		// Deleting the relation removes the kid, so the reopened ranking has nobody in it: it
		// shows the rankerror toast and an empty adapter.
		result("deleteRelation", "msgToken", me.optString("msgToken"), "childToken", kid.optString("msgToken"));
		RankingActivity ranking = open(RankingActivity.class);
		waitForToast(string(R.string.rankerror));
		assertEquals(0, ((ListView) ranking.findViewById(R.id.rank_list)).getAdapter().getCount());
	}

	@Test
	public void anotherPeriodReloadsTheRanking() {
		JSONObject me = account("13800000002");
		record(me.optString("msgToken"), 100, 10);
		logIn(me);
		RankingActivity ranking = open(RankingActivity.class);
		rows(ranking, 1);

		// A second user records after the first load, so only the reload set off by the period tap
		// can show them.
		record(account("13800000003").optString("msgToken"), 900, 60);
		click(ranking, R.id.rank_sum);
		ListView list = rows(ranking, 2);
		assertEquals("User0003", cell(list, 0, R.id.rank_item_name));
		assertEquals("2", text(ranking, R.id.rank_myrank));
	}

	@Test
	public void withoutAnySessionTheRankingSaysNoData() {
		logIn("13800000002");
		RankingActivity ranking = open(RankingActivity.class);
		waitForToast(string(R.string.rankerror));
		assertEquals(0, ((ListView) ranking.findViewById(R.id.rank_list)).getAdapter().getCount());
		// With no sessions at all, my rank stays empty rather than reading 0.
		assertEquals("", text(ranking, R.id.rank_myrank));
	}

	@Test
	public void withoutMySessionMyRankIsZero() {
		record(account("13800000001").optString("msgToken"), 300, 30);
		logIn("13800000002");
		RankingActivity ranking = open(RankingActivity.class);
		rows(ranking, 1);
		assertEquals("0", text(ranking, R.id.rank_myrank));
		assertEquals("0", text(ranking, R.id.rank_value));
	}

	/** Twelve users with a session today, the last one logged in (12th), on the ranking. */
	private RankingActivity twelveRanked() {
		for (int i = 1; i <= 12; i++) {
			// "138000000" + (10 + i) gives the numbers 13800000011 through 13800000022.
			JSONObject user = account("138000000" + (10 + i));
			// Calories fall as i rises (499 down to 488), so user i ranks i-th and the logged-in
			// twelfth user ranks last.
			record(user.optString("msgToken"), 500 - i, 20);
			if (i == 12) {
				logIn(user);
			}
		}
		return open(RankingActivity.class);
	}

	/** Drags the list up at its last row, as for the next page. */
	private void pullUp(RankingActivity ranking, ListView list) {
		// Position 9 is the last row of a ten-row page, so the swipe starts at the end of the
		// list.
		list.setSelection(9);
		frames(100);
		swipe(ranking.findViewById(R.id.swipeRefreshLayout), 100, 300, 100, 100, 2, 150);
	}

	/** Waits until the list shows that many rows. */
	private ListView rows(RankingActivity ranking, int count) {
		ListView list = ranking.findViewById(R.id.rank_list);
		// The count must equal the one asked for; a list with more rows keeps waiting.
		waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
		frames(100);
		return list;
	}

	/** A cell of a row, by the row's position in the list (scrolled into view). */
	private static String cell(ListView list, int position, int id) {
		return text(row(list, position), id);
	}
}
