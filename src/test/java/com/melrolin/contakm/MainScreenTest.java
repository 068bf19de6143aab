/*
 * Checks what MainActivity's timer draws from the shared trip figures, and that the density
 * qualifier picks the layout and its text size.
 */
package com.melrolin.contakm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void closeScreens() {
		AppDriver.closeAll();
	}

	@Test
	public void timerTickShowsTheTripFigures() throws Exception {
		AppDriver app = new AppDriver().open();
		ContaKmService.tripData.setTripPath(2500);
		// The altitude figure is a sum, and the screen divides it by the 2 samples: 300 / 2 shows
		// as 150,00 m. 2500 m shows as 2,500 km.
		ContaKmService.tripData.setTripAltitudeAverage(300);
		ContaKmService.tripData.setTripAltitudeAverageSamples(2);

		String screen = app.screen();

		assertTrue(screen, screen.startsWith("[Reset] [Start]\nGPS: ON FIX: 0/0\nLAT: 0,00000°"));
		assertTrue(screen, screen.contains("\n2,500\nkm\nSTATISTICS:\nAverage speed: 0,00 km/h\nAverage altitude: 150,00 m"));
	}

	@Test
	public void layoutFollowsTheScreenDensity() {
		TextView small = new AppDriver().open().main.get().findViewById(R.id.ViewData);
		assertEquals(28f, small.getTextSize(), 0.1f);			// mdpi: main_activity2

		// Set before the second open so that screen inflates the hdpi layout; its text size is 40
		// times the density of 1.5, or 60 px.
		RuntimeEnvironment.setQualifiers("hdpi");
		TextView large = new AppDriver().open().main.get().findViewById(R.id.ViewData);
		assertEquals(40f * 1.5f, large.getTextSize(), 0.1f);	// hdpi: main_activity
	}
}
