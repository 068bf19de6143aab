/*
 * Follows trips from the live TripData into the database and out again through the History screen.
 * The reset dialog stores a trip, and History lists, formats, converts units and deletes. Exit
 * writes the trip file. Some trips are driven through the service; others are stored straight
 * through MainActivity.databaseHelper to set ids and titles.
 */
package com.melrolin.contakm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

	@After
	public void closeScreens() {
		AppDriver.closeAll();
	}

	private final AppDriver app = new AppDriver();

	/** Drives 0.01 degree of latitude (1111 m) at a steady speed, then resets and answers yes. */
	private void driveAndReset(double fromLat, float speed) throws Exception {
		// Three used satellites so both fixes add distance.
		app.satellites(4, 3);
		app.fix(fromLat, 9.0, speed, 100);
		app.fix(fromLat + 0.01, 9.0, speed, 100);
		Thread.sleep(2);	// trip ids are the reset's milliseconds
		app.press(R.id.Reset);
		app.answer(true);
	}

	private void store(long id, String title) {
		TripDb trip = new TripDb();
		trip.setId(id);
		trip.setTitleName(title);
		// Every stored trip is 1000 m, so only the ids and titles tell them apart.
		trip.setTripPath(1000);
		MainActivity.databaseHelper.addTrip(trip);
	}

	private static String title(String row) {
		// A row is its title, a newline, then the description.
		return row.substring(0, row.indexOf('\n'));
	}

	@Test
	public void resetStoresTheTripAndStartsANewOneWithTheSameUnits() throws Exception {
		app.open().press(R.id.StartStop);
		ContaKmService.tripData.setMeasureSys(1);
		driveAndReset(45.0, 10);

		List<TripDb> trips = MainActivity.databaseHelper.getAllTrips();
		assertEquals(1, trips.size());
		// The title is the reset's date and time, as yyyy/MM/dd HH:mm:ss.
		assertTrue(trips.get(0).getTitleName().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(1111.2, trips.get(0).getTripPath(), 1.0);
		// The database holds the average, 36 km/h, while TripData holds a sum.
		assertEquals(36, trips.get(0).getSpeedAverage(), 0.01);
		assertEquals(100, trips.get(0).getAltitudeAverage(), 0.01);
		assertEquals(0, ContaKmService.tripData.getTripPath(), 0);
		assertEquals(1, ContaKmService.tripData.getMeasureSys());
	}

	@Test
	public void resetAnsweredNoKeepsTheTripAndAnEmptyTripIsNotStored() throws Exception {
		app.open().press(R.id.Reset);
		app.answer(true);	// 0 m
		assertEquals(0, MainActivity.databaseHelper.getTripsCount());

		ContaKmService.tripData.setTripPath(500);
		app.press(R.id.Reset);
		app.answer(false);
		// Answering no keeps the 500 m and stores nothing.
		assertEquals(500, ContaKmService.tripData.getTripPath(), 0);
		assertEquals(0, MainActivity.databaseHelper.getTripsCount());
	}

	@Test
	public void historyListsTheTripsNewestFirstWithTheAveragesOfTheMainScreen() throws Exception {
		app.open().press(R.id.StartStop);
		driveAndReset(45.0, 10);
		driveAndReset(45.01, 20);	// from where the first trip ended

		app.menu("History");
		List<String> rows = app.rows();
		assertEquals(2, rows.size());
		// The newer trip, at 20 m/s, shows 72,00 km/h and comes first.
		assertTrue(rows.get(0), rows.get(0).endsWith("\nDistance: 1,111 km\nAverage speed: 72,00 km/h"));
		assertTrue(rows.get(1), rows.get(1).endsWith("\nDistance: 1,111 km\nAverage speed: 36,00 km/h"));
	}

	@Test
	public void historyWithoutTripsShowsAToast() {
		app.open().menu("History");
		assertEquals(0, app.rows().size());
		assertEquals("No trips saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tripsAreListedByIdNewestFirst() {
		app.open();
		store(5, "five");
		store(9, "nine");
		store(7, "seven");
		app.menu("History");
		// Inserted as 5, 9, 7 and listed as 9, 7, 5: the order comes from the id, not from
		// insertion.
		assertEquals(Arrays.asList("nine", "seven", "five"), app.rows().stream().map(TripsTest::title).toList());
	}

	@Test
	public void unitsSwitchTheMainScreenAndHistoryToImperial() throws Exception {
		app.open().press(R.id.StartStop);
		driveAndReset(45.0, 10);
		app.fix(45.01, 9.0, 10, 100);	// where the trip ended: adds nothing

		app.menu("Units of measure");
		// Item 1 is the imperial system.
		app.choose(1);
		String screen = app.screen();
		// 10 m/s is 36 km/h, or 22,37 mi/h; 100 m is 328,08 ft.
		assertTrue(screen, screen.contains("SPD: 22,37 mi/h"));
		assertTrue(screen, screen.contains("ALT: 328,08 ft\n0,000\nmi\nSTATISTICS:\nAverage speed: 0,00 mi/h\nAverage altitude: 0,00 ft"));
		app.menu("History");
		// The stored 1111 m shows as 0,691 mi.
		assertTrue(app.rows().get(0), app.rows().get(0).endsWith("\nDistance: 0,691 mi\nAverage speed: 22,37 mi/h"));
	}

	@Test
	public void deletingARowDeletesEveryTripWithItsTitle() {
		app.open();
		store(1, "same");
		store(2, "other");
		store(3, "same");
		app.menu("History");
		// Row 0 is id 3, "same". No keeps all three rows; yes removes ids 3 and 1, both titled
		// "same".
		app.tap(0);
		app.answer(false);
		assertEquals(3, app.rows().size());

		app.tap(0);
		app.answer(true);
		assertEquals(Arrays.asList("other"), app.rows().stream().map(TripsTest::title).toList());
		assertEquals(1, MainActivity.databaseHelper.getTripsCount());
	}

	@Test
	public void deleteAllEmptiesTheList() {
		app.open();
		store(1, "one");
		store(2, "two");
		app.menu("History");
		// History is on top now, so this picks History's own menu item.
		app.menu("Delete All");
		app.answer(true);
		assertEquals(0, app.rows().size());
		assertEquals(0, MainActivity.databaseHelper.getTripsCount());
	}

	@Test
	public void exitFinishesStopsTheTimerAndWritesTheTrip() throws Exception {
		app.open();
		ContaKmService.tripData.setTripPath(1234);
		app.menu("Exit");
		assertTrue(app.main.get().isFinishing());
		AppDriver.idle();
		TextView data = app.main.get().findViewById(R.id.ViewData);
		// Cleared, then waited on past the timer's period; it stays empty only if the timer
		// stopped at Exit.
		data.setText("");
		Thread.sleep(1500);
		AppDriver.idle();
		assertEquals("", data.getText().toString());

		// A fresh TripData proves the 1234 m came from the file that Exit wrote.
		ContaKmService.tripData = new TripData();
		ContaKmService.readConfigFromFile(AppDriver.context());
		assertEquals(1234, ContaKmService.tripData.getTripPath(), 0);
	}
}
