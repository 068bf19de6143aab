/*
 * Follows tracking from the Start button through ContaKmService and the location listeners into
 * the shared static TripData, and checks the trip file read at open. Each test drives a fresh
 * driver with simulated satellite reports and fixes, then reads TripData or the screen. Screens
 * are closed after each test so no timer carries over.
 */
package com.melrolin.contakm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@After
	public void closeScreens() {
		AppDriver.closeAll();
	}

	/**
	 * JUnit makes a new instance per test, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver();

	private static int notifications() {
		NotificationManager manager = (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().size();
	}

	/**
	 * Three used satellites of four are enough for fixes to count. The two fixes are 0.01 degree
	 * of latitude apart, about 1111 m, both at 10 m/s, at altitudes 100 m and 120 m.
	 */
	private void startAndDrive() {
		app.press(R.id.StartStop);
		app.satellites(4, 3);
		app.fix(45.0, 9.0, 10, 100);
		app.fix(45.01, 9.0, 10, 120);
	}

	@Test
	public void startRunsTheServiceWithANotificationAndStopEndsBoth() throws Exception {
		app.open().press(R.id.StartStop);
		assertTrue(ContaKmService.isServiceActive());
		assertEquals(1, notifications());
		assertTrue(app.screen().startsWith("[Reset] [Stop]"));

		app.press(R.id.StartStop);
		assertFalse(ContaKmService.isServiceActive());
		assertEquals(0, notifications());
		assertTrue(app.screen().startsWith("[Reset] [Start]"));
	}

	@Test
	public void stopEndsTheWorkerThreadAndTheSatelliteReportsEvenAfterTwoStartRequests() throws Exception {
		app.open().press(R.id.StartStop);
		// A second start request with startId 2, so two starts are outstanding when stop comes.
		app.service.startCommand(0, 2);
		// The worker thread is reached through the service's private looper field.
		Thread worker = ((Looper) ReflectionHelpers.getField(app.service.get(), "mServiceLooper")).getThread();
		app.press(R.id.StartStop);
		worker.interrupt();		// ends the 20 s wait between checks
		worker.join(3000);
		assertFalse(worker.isAlive());

		app.satellites(6, 5);
		// Still 0 as open set it, so the report after stop reached no listener.
		assertEquals(0, MyLocationListener.totalSat);
	}

	@Test
	public void startWithTheGpsOffOpensTheLocationSettings() throws Exception {
		app.open();
		// Turned off after open, because open turns it on.
		shadowOf(AppDriver.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app.press(R.id.StartStop);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.main.get()).getNextStartedActivity().getAction());
		assertTrue(app.screen().contains("GPS: OFF FIX"));
	}

	@Test
	public void positionsWithAFixAddDistanceAndAverages() throws Exception {
		app.open();
		startAndDrive();
		assertEquals(1111.2, ContaKmService.tripData.getTripPath(), 1.0);
		assertEquals(2, ContaKmService.tripData.getTripSpeedAverageSamples());
		// This holds the sum 100 + 120; the screen divides it by the 2 samples and shows 110,00 m.
		assertEquals(220, ContaKmService.tripData.getTripAltitudeAverage(), 0.001);
		String screen = app.screen();
		assertTrue(screen, screen.contains("GPS: ON FIX: 3/4 (5,00m)\nLAT: 45,01000°"));
		// 10 m/s is 36 km/h.
		assertTrue(screen, screen.contains("1,111\nkm\nSTATISTICS:\nAverage speed: 36,00 km/h\nAverage altitude: 110,00 m"));
	}

	@Test
	public void fewerThanThreeUsedSatellitesMoveThePointButAddNothing() {
		app.open().press(R.id.StartStop);
		app.satellites(4, 2);
		app.fix(45.0, 9.0, 10, 100);
		// With only 2 used satellites, both fixes just move the point.
		app.fix(45.01, 9.0, 10, 100);
		assertEquals(0, ContaKmService.tripData.getTripPath(), 0);
		assertEquals(0, ContaKmService.tripData.getTripSpeedAverageSamples());

		app.satellites(4, 3);
		app.fix(45.02, 9.0, 10, 100);	// measured from the last untrusted point, not the first
		assertEquals(1111.2, ContaKmService.tripData.getTripPath(), 1.0);
	}

	@Test
	public void aRepeatedPositionAddsNothing() {
		app.open();
		startAndDrive();
		app.fix(45.01, 9.0, 10, 120);
		// Same point as the last fix: zero distance and no new speed sample.
		assertEquals(1111.2, ContaKmService.tripData.getTripPath(), 1.0);
		assertEquals(2, ContaKmService.tripData.getTripSpeedAverageSamples());
	}

	@Test
	public void theTripIsReadBackAfterARestart() throws Exception {
		app.open();
		startAndDrive();
		// Set before stop, so the unit field of the saved line is checked when it is read back.
		ContaKmService.tripData.setMeasureSys(1);
		app.press(R.id.StartStop);	// the service's onDestroy writes "Contakm"

		new AppDriver().open();		// a new process reads it back
		TripData trip = ContaKmService.tripData;
		assertEquals(1111.2, trip.getTripPath(), 1.0);
		// 72 is the sum of two 36 km/h samples, not their average.
		assertEquals(72, trip.getTripSpeedAverage(), 0.01);
		assertEquals(2, trip.getTripSpeedAverageSamples());
		assertEquals(220, trip.getTripAltitudeAverage(), 0.001);
		assertEquals(2, trip.getTripAltitudeAverageSamples());
		assertEquals(45.01, trip.getCurrLat(), 0);
		assertEquals(9.0, trip.getCurrLon(), 0);
		assertEquals(1, trip.getMeasureSys());
	}

	private static void save(String line) throws Exception {
		// Writes the file that open reads, replacing any earlier one.
		FileOutputStream out = AppDriver.context().openFileOutput(ContaKmService.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		out.write(line.getBytes());
		out.close();
	}

	@Test
	public void aSavedLineOfFewerThanNineFieldsChangesNothingAndABadNumberStopsOnlyTheParse() throws Exception {
		// Eight fields: the line is ignored and the trip stays empty.
		save("TripPath,500.0,36.0,1,100.0,1,45.0,9.0");
		app.open();
		assertEquals(0, ContaKmService.tripData.getTripPath(), 0);
		assertEquals(0, ContaKmService.tripData.getTripSpeedAverageSamples());

		// Nine fields with a bad third: the distance of 500 read before it is kept, the later
		// fields are not read, and the service still starts.
		save("TripPath,500.0,bad,1,100.0,1,45.0,9.0,0");
		app.open().press(R.id.StartStop);
		assertTrue(ContaKmService.isServiceActive());
		assertEquals(500, ContaKmService.tripData.getTripPath(), 0);
		assertEquals(0, ContaKmService.tripData.getTripSpeedAverageSamples());
	}
}
