/*
 * Drives MainActivity's history tab after storing sessions on the server with record(token, kcal,
 * minutes), then checks the labels and the texts the chart draws. Tests reach other chart states
 * by clicking the period radio buttons, by answering the CalendarActivity request with a chosen
 * day through Robolectric's receiveResult, and by dragging the chart with synthetic touch events
 * in drag. The fields main and history are set by openHistory and must be filled before any helper
 * that reads them runs.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavex.powerplate.activity.CalendarActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.unit.Urls;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** MainActivity's second tab: the chart of a member's stored sessions per day, "week" (month) and year. */
public class HistoryFragmentTest extends AppHost {

	private final LocalDate today = LocalDate.now();
	private MainActivity main;
	private View history;

	@Test
	public void chartShowsTheMinutesOrCaloriesOfEachDay() throws Exception {
		String token = logIn("13800000001").optString("msgToken");
		// Two sessions today add up to 20 + 15 = 35 minutes and 150 + 100 = 250 kcal, shown
		// together as today's bar.
		record(token, 150, 20);
		record(token, 100, 15);
		openHistory();
		waitFor("today's minutes", () -> "35".equals(text(history, R.id.history_time)));
		assertEquals(today.toString(), text(history, R.id.history_date));
		assertEquals("250", text(history, R.id.history_co));
		assertEquals(string(R.string.minute), text(history, R.id.fragment_history_minute));
		// The label reading 50 on the minutes chart reads 300 once the right button switches the
		// chart to kilocalories.
		assertEquals("50", text(history, R.id.fragment_history_one));
		assertEquals(View.VISIBLE, history.findViewById(R.id.mychartView).getVisibility());
		assertTrue(chartTexts().containsAll(List.of(dayLabel(today), "35")));

		click(history, R.id.right);
		assertEquals(string(R.string.kcal), text(history, R.id.fragment_history_minute));
		assertEquals("300", text(history, R.id.fragment_history_one));
		assertTrue(chartTexts().contains("250"));
	}

	@Test
	public void weekButtonChartsMonthsAndYearButtonYears() throws Exception {
		openHistoryOfOneSession();

		click(history, R.id.chart_week_rb);
		// The week button charts months, so the date label becomes the year and month, the first
		// seven characters of today's ISO date, and the bar label shows them with '/' for '-'.
		String month = today.toString().substring(0, 7);
		waitFor("this month", () -> month.equals(text(history, R.id.history_date)));
		assertEquals("20", text(history, R.id.history_time));
		assertTrue(chartTexts().contains(month.replace('-', '/')));

		click(history, R.id.chart_year_rb);
		String year = String.valueOf(today.getYear());
		waitFor("this year", () -> year.equals(text(history, R.id.history_date)));
		// The year's total is the single session's 150 kcal.
		assertEquals("150", text(history, R.id.history_co));

		click(history, R.id.chart_day_rb);
		waitFor("today", () -> today.toString().equals(text(history, R.id.history_date)));
	}

	@Test
	public void memberWithoutSessionsSeesZeros() throws Exception {
		logIn("13800000001");
		openHistory();
		waitFor("zero minutes", () -> "0".equals(text(history, R.id.history_time)));
		assertEquals("0", text(history, R.id.history_co));
		assertEquals("50", text(history, R.id.fragment_history_one));
		assertEquals("0", text(history, R.id.fragment_history_six));
		assertEquals(View.GONE, history.findViewById(R.id.mychartView).getVisibility());
	}

	@Test
	public void dayChosenInTheCalendarReloadsTheChartFromThatDay() throws Exception {
		openHistoryOfOneSession();

		// Three days ahead nothing is recorded, so 0 minutes, yet the chart still reaches back to
		// today's bar of 20.
		LocalDate day = today.plusDays(3);
		chooseInCalendar(day);
		waitFor("the chosen day", () -> day.toString().equals(text(history, R.id.history_date)));
		assertEquals("0", text(history, R.id.history_time));
		assertTrue(chartTexts().containsAll(List.of(dayLabel(day), dayLabel(today), "20")));
	}

	@Test
	public void dayChosenAfterDraggingOrBeforeTheFirstSessionIsShownOnTop() throws Exception {
		openHistoryOfOneSession();
		chooseInCalendar(today.plusDays(10));
		waitFor("the chosen day", () -> today.plusDays(10).toString().equals(text(history, R.id.history_date)));
		swipe(history.findViewById(R.id.mychart), 300, 100, 100, 100, 10, 500);
		// A leftward swipe moves the selection more than a day back from the chosen day.
		assertTrue(LocalDate.parse(text(history, R.id.history_date)).isBefore(today.plusDays(9)));

		chooseInCalendar(today); // one bar
		waitFor("today", () -> today.toString().equals(text(history, R.id.history_date)));
		assertEquals("20", text(history, R.id.history_time));

		LocalDate before = today.minusDays(1); // nothing recorded from there back
		chooseInCalendar(before);
		// For a day before the first session the date label keeps the calendar's unpadded Y-M-D
		// form instead of ISO, so the wait builds that string by hand.
		waitFor("the chosen day", () -> (before.getYear() + "-" + before.getMonthValue() + "-" + before.getDayOfMonth())
				.equals(text(history, R.id.history_date)));
		assertEquals("0", text(history, R.id.history_time));
	}

	@Test
	public void draggingFarLoadsTheNextPage() throws Exception {
		openHistoryOfOneSession();
		// page 1 holds the 30 days counted back from the chosen day, today is on page 2
		chooseInCalendar(today.plusDays(40));
		waitFor("the chosen day", () -> today.plusDays(40).toString().equals(text(history, R.id.history_date)));
		// Forty days ahead, today falls outside page 1's 30 days, so its label is not drawn.
		assertTrue(!chartTexts().contains(dayLabel(today)));

		// Before day +11 means the selection has passed page 1's days (+40 back to +11), which
		// loads page 2.
		drag("a bar of page 2 selected", () -> LocalDate.parse(text(history, R.id.history_date)).isBefore(today.plusDays(11)));
		assertTrue(chartTexts().containsAll(List.of(dayLabel(today), "20")));
	}

	@Test
	public void aReloadThatFailedKeepsTheNextPageTheSecond() throws Exception {
		openHistoryOfOneSession();
		chooseInCalendar(today.plusDays(40));
		waitFor("the chosen day", () -> today.plusDays(40).toString().equals(text(history, R.id.history_date)));
		// Drags to a bar still inside page 1 (before day +26), then reloads the tab against an
		// address with no server.
		drag("a bar of page 1", () -> LocalDate.parse(text(history, R.id.history_date)).isBefore(today.plusDays(26)));
		String address = Urls.address;
		Urls.address = "http://127.0.0.1:1/api"; // no server there
		click(main, R.id.mbm_mine_btn);
		click(main, R.id.mbm_history_btn); // the tab reloads its chart, in vain
		Thread.sleep(500);
		// The wait ends only when no OkHttp thread for the dead address is left, so the failed
		// calls are over before the real address is restored.
		waitFor("the failed calls", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("OkHttp http://127.0.0.1:1/")));

		Urls.address = address;
		drag("page 2", () -> chartTexts().contains(dayLabel(today)));
		// Day +40's label drawn exactly once shows the failed reload did not make page 1 load a
		// second time.
		assertEquals(1, Collections.frequency(chartTexts(), dayLabel(today.plusDays(40))));
	}

	/** Drags the chart left (its bars move on to older days) until the condition holds. */
	private void drag(String until, BooleanSupplier condition) {
		View chart = history.findViewById(R.id.mychart);
		long down = SystemClock.uptimeMillis();
		// One ACTION_DOWN at x 300, then each poll of waitFor moves the pointer 20 px further left
		// until the condition holds; no ACTION_UP is sent.
		chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 100, 0));
		// A one-element array lets the lambda change the x position between polls.
		float[] x = {300};
		waitFor(until, () -> {
			x[0] -= 20;
			chart.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x[0], 100, 0));
			return condition.getAsBoolean();
		});
	}

	/** The calendar button starts CalendarActivity for a result; it answers with the day as "Y-M-D". */
	private void chooseInCalendar(LocalDate day) {
		click(history, R.id.analysis_icon_btn);
		Intent calendar = started(main, CalendarActivity.class);
		// The reply gives month and day without zero padding, unlike the chart's labels.
		Intent result = new Intent().putExtra("INDEX", day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth());
		// receiveResult delivers the reply to main as if CalendarActivity had finished with
		// RESULT_OK.
		shadowOf(main).receiveResult(calendar, Activity.RESULT_OK, result);
	}

	/** The logged-in member's history tab. */
	private void openHistory() {
		main = openTab(R.id.mbm_history_btn);
		// Index 1 is the history tab's page.
		history = tab(main, 1);
	}

	/** A member with one session today (150 kcal in 20 minutes), logged in, on the history tab that shows it. */
	private void openHistoryOfOneSession() {
		record(logIn("13800000001").optString("msgToken"), 150, 20);
		openHistory();
		waitFor("today's minutes", () -> "20".equals(text(history, R.id.history_time)));
	}

	/** What the chart writes: the bar labels (dates) and the value of each bar or point. */
	private List<String> chartTexts() {
		return drawnTexts(history.findViewById(R.id.mychart));
	}

	private static String dayLabel(LocalDate day) {
		// Bar labels are MM/dd with zero padding, unlike the calendar's unpadded reply.
		return String.format("%02d/%02d", day.getMonthValue(), day.getDayOfMonth());
	}

}
