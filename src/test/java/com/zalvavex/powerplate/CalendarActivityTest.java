package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalvavex.powerplate.activity.CalendarActivity;
import com.zalvavex.powerplate.config.GVariable;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The history's calendar: dots on the days with sessions, year and month wheels, ✓ returns the tapped day, ✕ nothing. */
public class CalendarActivityTest extends AppHost {

	private final LocalDate today = LocalDate.now();
	private CalendarActivity calendar;

	@Test
	public void daysWithSessionsHaveADotAndTickReturnsTheTappedDay() throws Exception {
		openCalendar();
		// Only today has a session, so exactly today's number should carry a dot.
		waitFor("the dot of today", () -> dottedDays().equals(Set.of(today.getDayOfMonth())));

		tapDay(1);
		click(calendar, R.id.sport_calendar_right);
		assertTrue(calendar.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
		// Month and day are not zero-padded, as in "<year>-6-15" below.
		assertEquals(today.getYear() + "-" + today.getMonthValue() + "-1", shadowOf(calendar).getResultIntent().getStringExtra("INDEX"));
	}

	@Test
	public void crossReturnsNoDay() throws Exception {
		openCalendar();
		tapDay(1);
		click(calendar, R.id.sport_calendar_error);
		assertTrue(calendar.isFinishing());
		// ✕ still answers RESULT_OK; it is the empty INDEX that says no day was picked.
		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
		assertEquals("", shadowOf(calendar).getResultIntent().getStringExtra("INDEX"));
	}

	@Test
	public void yearAndMonthWheelsTurnTheCardToThatMonth() throws Exception {
		openCalendar();
		waitFor("the dot of today", () -> !dottedDays().isEmpty());

		ViewPager years = calendar.findViewById(R.id.viewpager_year);
		years.setCurrentItem(years.getCurrentItem() - 1);
		frames(3000); // the wheels turn the card half a second after they stop
		((ViewPager) calendar.findViewById(R.id.viewpager_grraly_month)).setCurrentItem(5);
		frames(3000);
		// The only session is today, a year later, so June of last year shows no dot.
		assertEquals(Set.of(), dottedDays());
		tapDay(15);
		click(calendar, R.id.sport_calendar_right);
		assertEquals((today.getYear() - 1) + "-6-15", shadowOf(calendar).getResultIntent().getStringExtra("INDEX"));
	}

	/** A member (GVariable.msgToken, as MainActivity sets it) with a session today, then the calendar. */
	private void openCalendar() throws Exception {
		String token = account("13800000001").optString("msgToken");
		record(token, 150, 20);
		GVariable.msgToken = token;
		calendar = open(CalendarActivity.class);
	}

	/** The month card on screen (once the pager has scrolled to its current page). */
	private View card() {
		ViewPager pager = calendar.findViewById(R.id.vp_calendar);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager lays its pages side by side, so the page on screen starts at current item
			// × pager width.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no month card on screen");
	}

	/** Where the card writes each day's number. */
	private Map<Integer, float[]> dayNumbers(ShadowCanvas drawn) {
		Map<Integer, float[]> days = new HashMap<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent t = drawn.getDrawnTextEvent(i);
			// Every text the card draws must be a day number, or parseInt throws.
			days.put(Integer.parseInt(t.text), new float[] {t.x, t.y});
		}
		return days;
	}

	/** The days whose number has a dot under it (the small circles; a tapped day also gets a large one). */
	private Set<Integer> dottedDays() {
		ShadowCanvas drawn = drawing(card());
		Map<Integer, float[]> days = dayNumbers(drawn);
		// The card holds 7 columns and 6 rows, and a dot is a circle under a fifth of the smaller
		// cell side. For a 700 × 600 card the cells are 100 × 100, so a dot is under 20 px.
		float dotMax = Math.min(card().getWidth() / 7f, card().getHeight() / 6f) / 5;
		Set<Integer> dotted = new HashSet<>();
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent c = drawn.getDrawnCircle(i);
			if (c.radius >= dotMax) continue;
			int nearest = -1;
			for (Map.Entry<Integer, float[]> d : days.entrySet()) {
				// A dot sits in its number's column (same x), so it goes to the number in that
				// column nearest to it in y. It is -1 if no number shares its x.
				if (d.getValue()[0] == c.centerX && (nearest < 0
						|| Math.abs(d.getValue()[1] - c.centerY) < Math.abs(days.get(nearest)[1] - c.centerY))) {
					nearest = d.getKey();
				}
			}
			dotted.add(nearest);
		}
		return dotted;
	}

	/** Taps the card where it wrote the day's number. */
	private void tapDay(int day) {
		float[] at = dayNumbers(drawing(card())).get(day);
		tap(card(), at[0], at[1]);
	}

}
