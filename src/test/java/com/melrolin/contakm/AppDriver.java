/*
 * Drives the app under Robolectric for the tests and the start runner. Opening resets the app's
 * static trip and satellite state, then builds MainActivity. Every action is followed by idling
 * the main looper, so posted work, dialogs and location callbacks take effect before the caller
 * looks. Robolectric only records the services and activities the app asks to start, so the driver
 * reads those requests and builds the service or the History screen itself. Every main screen it
 * opens goes into a static list, which closeAll ends after each test.
 */
package com.melrolin.contakm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the phone for the start and the tests: opens MainActivity as the launcher does, runs the
 * services and activities that the app starts, presses its buttons and menus, answers its dialogs
 * and feeds GPS reports through the host's LocationManager.
 */
class AppDriver {

	/**
	 * Replaced by each open; ContaKmStart checks it for isDestroyed after Exit.
	 */
	ActivityController<MainActivity> main;
	/**
	 * Non-null only while History is open, and top() and the list helpers use it then.
	 */
	ActivityController<DatabaseManager> history;
	/**
	 * Set when a start request is seen and cleared when a stop request destroys it.
	 */
	ServiceController<ContaKmService> service;
	/**
	 * fix adds 1000 before each use, so the first fix is stamped 2000 ms and each later one a
	 * second after the one before.
	 */
	private long fixTime = 1000;
	/**
	 * Static so closeAll can reach every screen opened in a test, including ones left behind by a
	 * second open.
	 */
	private static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

	/** A new process: the app's static state is as at a cold start. */
	AppDriver open() {
		// Static fields keep their values from an earlier open or test, so they are set back here
		// before MainActivity is built and reads its saved trip.
		ContaKmService.tripData = new TripData();
		ContaKmService.isServiceActive = false;
		MyLocationListener.totalSat = 0;
		MyLocationListener.totalSatFix = 0;
		// GPS is on by default; a test that wants it off turns it off after open.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		opened.add(main);
		return this;
	}

	/** Ends the test's main screens, so no timer of theirs ticks into the next test. */
	static void closeAll() {
		for (ActivityController<MainActivity> screen : opened) {
			// Skips screens that menu already destroyed after Exit, so none goes through destroy
			// twice.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		opened.clear();
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	static LocationManager locationManager() {
		return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
	}

	static void idle() {
		// Runs the tasks now due on the main looper; nothing posted there runs until this is
		// called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Activity top() {
		return history != null ? history.get() : main.get();
	}

	/** Waits for MainActivity's timer to redraw the screen once, then returns what it shows. */
	String screen() throws InterruptedException {
		TextView data = main.get().findViewById(R.id.ViewData);
		// Clearing the field lets the loop tell when the timer has written it again.
		data.setText("");
		// At most 300 rounds of 10 ms, about 3 s; after that it returns whatever is shown, even if
		// the timer never redrew.
		for (int i = 0; i < 300 && data.getText().length() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		// Example shape: "[Reset] [Start]", then the GPS line, the data field and the averages,
		// one per line.
		return "[" + text(R.id.Reset) + "] [" + text(R.id.StartStop) + "]\n" + text(R.id.textViewGps)
				+ "\n" + text(R.id.ViewData) + "\n" + text(R.id.textViewAverage);
	}

	String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	/** Clicks a main screen button, then starts or stops the service as the system would. */
	void press(int buttonId) {
		main.get().findViewById(buttonId).performClick();
		idle();
		// The start request is only recorded, so the service is built here and given one start
		// command with startId 1.
		Intent started = shadowOf(context()).getNextStartedService();
		if (started != null) {
			service = Robolectric.buildService(ContaKmService.class, started).create().startCommand(0, 1);
		}
		// Checking the queue takes the stop request off it even when no service was built.
		if (shadowOf(context()).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
	}

	void satellites(int seen, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < seen; i++) {
			// Each satellite is GPS with svid i+1, C/N0 30, elevation 45, azimuth 90, ephemeris
			// and almanac, and is used in the fix only among the first `used`. So satellites(4, 3)
			// leads MyGPSListener to count 4 and 3.
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < used,
					false, 0, false, 0);
		}
		shadowOf(locationManager()).simulateGnssStatus(builder.build());
		idle();
	}

	void fix(double lat, double lon, float speed, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setAltitude(altitude);
		// The screen shows this accuracy as "(5,00m)".
		location.setAccuracy(5);
		location.setTime(fixTime += 1000);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	static AlertDialog dialog() {
		// answer and choose act on whichever dialog the app showed last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void answer(boolean yes) {
		dialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** Picks the options menu item of the top activity with this title. */
	void menu(String title) {
		Activity activity = top();
		// A fresh menu is filled by the activity itself, as opening the options menu would do.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// There is no break, so if two items share a title the last one is picked.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				item = menu.getItem(i);
			}
		}
		if (item == null) {
			throw new IllegalArgumentException("no menu item '" + title + "' on " + activity.getLocalClassName());
		}
		activity.onOptionsItemSelected(item);
		idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Only a History start gets an activity built; other activities started from a menu stay
		// recorded and unbuilt.
		if (next != null && DatabaseManager.class.getName().equals(next.getComponent().getClassName())) {
			history = Robolectric.buildActivity(DatabaseManager.class, next).setup();
		}
		// Exit only finishes the screen, so its pause, stop and destroy are run here and
		// ContaKmStart can see isDestroyed.
		if (activity == main.get() && activity.isFinishing()) {
			main.pause().stop().destroy();
		}
	}

	void back() {
		// The main screen was never paused while History was open, so nothing is resumed.
		history.pause().stop().destroy();
		history = null;
	}

	ListView list() {
		return history.get().getListView();
	}

	/** The History rows as drawn: title, then description. */
	List<String> rows() {
		ListAdapter adapter = list().getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build each row anew.
			android.view.View row = adapter.getView(i, null, list());
			rows.add(((TextView) row.findViewById(R.id.titleListItem)).getText() + "\n"
					+ ((TextView) row.findViewById(R.id.descriptionListItem)).getText());
		}
		return rows;
	}

	void tap(int position) {
		// No row view is passed, and the position also serves as the id.
		list().performItemClick(null, position, position);
		idle();
	}
}
