package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.powerplate.activity.CalendarActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** MainActivity's second tab: the chart of a member's stored sessions per day, "week" (month) and year. */
public class HistoryFragmentTest extends AppHost {

	private final LocalDate today = LocalDate.now();
	private MainActivity main;
	private View history;

	@Test
	public void chartShowsTheMinutesOrCaloriesOfEachDay() throws Exception {
		String token = member();
		record(token, 150, 20);
		record(token, 100, 15);
		openHistory(token);
		waitFor("today's minutes", () -> "35".equals(text(R.id.history_time)));
		assertEquals(today.toString(), text(R.id.history_date));
		assertEquals("250", text(R.id.history_co));
		assertEquals(string(R.string.minute), text(R.id.fragment_history_minute));
		assertEquals("50", text(R.id.fragment_history_one));
		assertEquals(View.VISIBLE, history.findViewById(R.id.mychartView).getVisibility());
		assertTrue(chartTexts().containsAll(List.of(dayLabel(today), "35")));

		click(R.id.right);
		assertEquals(string(R.string.kcal), text(R.id.fragment_history_minute));
		assertEquals("300", text(R.id.fragment_history_one));
		assertTrue(chartTexts().contains("250"));
	}

	@Test
	public void weekButtonChartsMonthsAndYearButtonYears() throws Exception {
		String token = member();
		record(token, 150, 20);
		openHistory(token);
		waitFor("today's minutes", () -> "20".equals(text(R.id.history_time)));

		click(R.id.chart_week_rb);
		String month = today.toString().substring(0, 7);
		waitFor("this month", () -> month.equals(text(R.id.history_date)));
		assertEquals("20", text(R.id.history_time));
		assertTrue(chartTexts().contains(month.replace('-', '/')));

		click(R.id.chart_year_rb);
		String year = String.valueOf(today.getYear());
		waitFor("this year", () -> year.equals(text(R.id.history_date)));
		assertEquals("150", text(R.id.history_co));

		click(R.id.chart_day_rb);
		waitFor("today", () -> today.toString().equals(text(R.id.history_date)));
	}

	@Test
	public void memberWithoutSessionsSeesZeros() throws Exception {
		openHistory(member());
		waitFor("zero minutes", () -> "0".equals(text(R.id.history_time)));
		assertEquals("0", text(R.id.history_co));
		assertEquals("50", text(R.id.fragment_history_one));
		assertEquals("0", text(R.id.fragment_history_six));
		assertEquals(View.GONE, history.findViewById(R.id.mychartView).getVisibility());
	}

	@Test
	public void dayChosenInTheCalendarReloadsTheChartFromThatDay() throws Exception {
		String token = member();
		record(token, 150, 20);
		openHistory(token);
		waitFor("today's minutes", () -> "20".equals(text(R.id.history_time)));

		LocalDate day = today.plusDays(3);
		chooseInCalendar(day);
		waitFor("the chosen day", () -> day.toString().equals(text(R.id.history_date)));
		assertEquals("0", text(R.id.history_time));
		assertTrue(chartTexts().containsAll(List.of(dayLabel(day), dayLabel(today), "20")));
	}

	@Test
	public void draggingFarLoadsTheNextPage() throws Exception {
		String token = member();
		record(token, 150, 20);
		openHistory(token);
		waitFor("today's minutes", () -> "20".equals(text(R.id.history_time)));
		// page 1 holds the 30 days counted back from the chosen day, today is on page 2
		chooseInCalendar(today.plusDays(40));
		waitFor("the chosen day", () -> today.plusDays(40).toString().equals(text(R.id.history_date)));
		assertTrue(!chartTexts().contains(dayLabel(today)));

		View chart = history.findViewById(R.id.mychart);
		long down = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 100, 0));
		float[] x = {300};
		waitFor("a bar of page 2 selected", () -> {
			x[0] -= 20;
			chart.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x[0], 100, 0));
			return LocalDate.parse(text(R.id.history_date)).isBefore(today.plusDays(11));
		});
		assertTrue(chartTexts().containsAll(List.of(dayLabel(today), "20")));
	}

	/** The calendar button starts CalendarActivity for a result; it answers with the day as "Y-M-D". */
	private void chooseInCalendar(LocalDate day) {
		click(R.id.analysis_icon_btn);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), started.getComponent().getClassName());
		Intent result = new Intent().putExtra("INDEX", day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
	}

	private void openHistory(String token) {
		PreferenceUtil.setString(app, "KEY_TOKEN", token);
		PreferenceUtil.setString(app, "KEY_TOKENMAIN", token);
		main = open(MainActivity.class);
		AppHost.click(main, R.id.mbm_history_btn);
		Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_container + ":1");
		history = fragment.getView();
	}

	private void click(int id) {
		history.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) history.findViewById(id)).getText().toString();
	}

	/** What the chart writes: the bar labels (dates) and the value of each bar or point. */
	private List<String> chartTexts() {
		Canvas canvas = new Canvas();
		history.findViewById(R.id.mychart).draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	private static String dayLabel(LocalDate day) {
		return String.format("%02d/%02d", day.getMonthValue(), day.getDayOfMonth());
	}

	private String member() throws Exception {
		return call("method", "register", "platForm", "SMS", "mobile", "13800000001")
				.getJSONObject("result").getString("msgToken");
	}

	private void record(String token, int calorie, int minutes) throws Exception {
		call("method", "record", "msgToken", token, "calorie", String.valueOf(calorie), "time", String.valueOf(minutes), "type", "manual");
	}

	private JSONObject call(String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}
}
