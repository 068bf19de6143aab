/*
 * Reads a script of actions from a system property and maps each word to an AppDriver call. It
 * prints the app's state after every step, so one test becomes a scriptable run of the app.
 */
package com.melrolin.contakm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens MainActivity in Robolectric, lets the timer draw, prints the screen, then runs
 * the actions given in -Dactions, separated by ';', printing what the app shows after each:
 * start, stop, reset, yes, no, sats SEEN USED, fix LAT LON SPEED_M_S ALTITUDE_M,
 * menu TITLE, choose N, tap N, back. The name keeps it out of a plain 'mvn test'.
 */
@RunWith(RobolectricTestRunner.class)
public class ContaKmStart {

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver().open();
		System.out.println(app.screen());
		// Without -Dactions the empty string gives one empty action, which is skipped, so only the
		// first screen is printed.
		for (String action : System.getProperty("actions", "").split(";")) {
			// The limit of 2 keeps the rest of the action whole, so a menu title with spaces such
			// as "Units of measure" stays intact.
			String[] word = action.trim().split("\\s+", 2);
			String arg = word.length > 1 ? word[1] : "";
			// A number that is missing throws and ends the run: "sats 4" has no n[1].
			String[] n = arg.split("\\s+");
			switch (word[0]) {
			// Empty pieces, as from a trailing ';', print nothing.
			case "": continue;
			// Both words press the same button, whose effect depends on the service's state.
			case "start": case "stop": app.press(R.id.StartStop); break;
			case "reset": app.press(R.id.Reset); break;
			case "yes": case "no": app.answer(word[0].equals("yes")); break;
			case "sats": app.satellites(Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
			case "fix": app.fix(Double.parseDouble(n[0]), Double.parseDouble(n[1]),
					Float.parseFloat(n[2]), Double.parseDouble(n[3])); break;
			case "menu": app.menu(arg); break;
			case "choose": app.choose(Integer.parseInt(arg)); break;
			case "tap": app.tap(Integer.parseInt(arg)); break;
			case "back": app.back(); break;
			default: throw new IllegalArgumentException("unknown action: " + action);
			}
			System.out.println("\n> " + action.trim());
			if (app.history != null) {
				// The latest toast is printed too, and may be null when none was shown.
				System.out.println("History: " + app.rows() + "\ntoast: " + ShadowToast.getTextOfLatestToast());
			} else if (app.main.get().isDestroyed()) {
				// The main screen can no longer be read, so the saved trip distance is printed and
				// any remaining actions are skipped.
				System.out.println("MainActivity finished; saved trip: " + ContaKmService.tripData.getTripPath() + " m");
				return;
			} else {
				System.out.println(app.screen());
			}
		}
	}
}
