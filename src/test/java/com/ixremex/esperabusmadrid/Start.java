/*
 * The launcher activity is found through the package manager's launch Intent rather than named
 * here, so changing the launcher in the manifest changes what runs. The buses property falls back
 * to stubs/buses.txt, a path relative to the working directory.
 */
package com.ixremex.esperabusmadrid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import busapi.BusApiServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its Android host: starts the bus API stand-in on the data
 * file given by -Dbuses, launches the manifest's launcher activity and prints what its screen
 * shows. Left out of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		System.setProperty("busapi.url", BusApiServer.start(new File(System.getProperty("buses", "stubs/buses.txt"))));
		Application app = RuntimeEnvironment.getApplication();
		// Null when the manifest declares no launcher activity, which makes the next line fail.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class named by the Intent is loaded by reflection and must extend Activity, or
		// asSubclass throws ClassCastException.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(main, launch).setup().get();

		System.out.println("== " + a.getTitle() + " ==");
		ListView list = a.findViewById(R.id.list);
		// Only the time and destination of each row are printed, two spaces apart.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.tiempoTextView)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.destinoTextView)).getText());
		}
		System.out.println(list.getCount() + " paradas");
	}
}
