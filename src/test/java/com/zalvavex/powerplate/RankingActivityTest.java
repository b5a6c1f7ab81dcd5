package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.zalvavex.powerplate.activity.DiscoveryPersonalActivity;
import com.zalvavex.powerplate.activity.RankingActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The leaderboard (Mine → ranking): listRank by period, my own rank, paging, a row opens that user's page. */
public class RankingActivityTest extends ReportsHost {

	@Test
	public void showsTheDaysRankingWithMyRankAndARowOpensThatUsersPage() {
		JSONObject best = account("13800000001");
		JSONObject me = account("13800000002");
		record(best.optString("msgToken"), 300, 30);
		record(me.optString("msgToken"), 100, 75);
		logIn(me);

		RankingActivity ranking = open(RankingActivity.class);
		ListView list = rows(ranking, 2);
		assertEquals(best.optString("nickName"), cell(list, 0, R.id.rank_item_name));
		assertEquals("300" + string(R.string.kcal), cell(list, 0, R.id.rank_item_co));
		assertEquals("00:30", cell(list, 0, R.id.rank_item_time));
		assertEquals(me.optString("nickName"), cell(list, 1, R.id.rank_item_name));
		assertEquals("2", text(ranking, R.id.rank_myrank));
		assertEquals("01:15", text(ranking, R.id.rank_time));
		assertEquals("100", text(ranking, R.id.rank_value));
		assertEquals(me.optString("nickName"), text(ranking, R.id.rank_name));

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(best.optString("id"), started(ranking, DiscoveryPersonalActivity.class).getStringExtra("id"));
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextTen() {
		for (int i = 1; i <= 12; i++) {
			JSONObject user = account("138000000" + (10 + i));
			record(user.optString("msgToken"), 500 - i, 20);
			if (i == 12) {
				logIn(user);
			}
		}
		RankingActivity ranking = open(RankingActivity.class);
		ListView list = rows(ranking, 10);
		assertEquals("12", text(ranking, R.id.rank_myrank));

		list.setSelection(9);
		frames(100);
		View refresh = ranking.findViewById(R.id.swipeRefreshLayout);
		swipe(refresh, 100, 300, 100, 100, 2, 150);
		waitFor("page 2", () -> list.getAdapter().getCount() >= 12);
		assertEquals("User0022", cell(list, 11, R.id.rank_item_name));
		assertEquals("12", cell(list, 11, R.id.rank_item_rank));
	}

	@Test
	public void anotherPeriodReloadsTheRanking() {
		JSONObject me = account("13800000002");
		record(me.optString("msgToken"), 100, 10);
		logIn(me);
		RankingActivity ranking = open(RankingActivity.class);
		rows(ranking, 1);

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

	/** Waits until the list shows that many rows. */
	private ListView rows(RankingActivity ranking, int count) {
		ListView list = ranking.findViewById(R.id.rank_list);
		waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
		frames(100);
		return list;
	}

	/** A cell of a row, by the row's position in the list (scrolled into view). */
	private static String cell(ListView list, int position, int id) {
		return text(row(list, position), id);
	}
}
