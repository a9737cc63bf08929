/*
 * Robolectric tests of the arrivals path, from a tap on a saved stop to the rows TimeActivity
 * lists. Before each test a temporary bus file is written and BusApiServer is started on it, and
 * its address reaches the app through the busapi.url system property. The helpers either build
 * TimeActivity straight from an Intent or tap stop 72 in MainActivity and wait through settle for
 * the background lookup.
 */
package com.ixremex.esperabusmadrid;

import static com.ixremex.esperabusmadrid.MainActivityTest.app;
import static com.ixremex.esperabusmadrid.MainActivityTest.save;
import static com.ixremex.esperabusmadrid.MainActivityTest.settle;
import static com.ixremex.esperabusmadrid.MainActivityTest.start;
import static com.ixremex.esperabusmadrid.MainActivityTest.toast;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixremex.esperabusmadrid.timeitem.TimeItem;

import busapi.BusApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest {

	/**
	 * Rewriting this file mid-test changes the next answer, because the server rereads it on every
	 * request.
	 */
	private File buses;

	/** The Intent that MainActivity opens TimeActivity with, for stop 72 "Colón". */
	static Intent arrivals(TimeItem... items) {
		// Mirrors the extras MainActivity sends: numdatos counts the data0, data1, ... extras that
		// follow.
		Intent i = new Intent(app(), TimeActivity.class).putExtra("numdatos", items.length)
				.putExtra("numParada", "72").putExtra("nombre", "Colón");
		for (int j = 0; j < items.length; j++) {
			i.putExtra("data" + j, items[j]);
		}
		return i;
	}

	static TimeActivity time(Intent i) {
		return Robolectric.buildActivity(TimeActivity.class, i).setup().get();
	}

	private static List<String> rows(TimeActivity t) {
		ListView list = t.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = "";
			// Line button, time, destination and distance, each followed by "|", so an arrival
			// reads "27|02min 05s|Destino: Plaza de Castilla|450m|".
			for (int id : new int[] { R.id.button1, R.id.tiempoTextView, R.id.destinoTextView, R.id.distanciaTextView }) {
				text += ((TextView) row.findViewById(id)).getText() + "|";
			}
			rows.add(text);
		}
		return rows;
	}

	private static MainActivity tapStop72() throws InterruptedException {
		save("Colón", "72", 50);
		// Granted up front so that start() raises no permission request.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity a = start();
		ListView list = a.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		settle();
		return a;
	}

	@Before
	public void startServer() throws Exception {
		buses = File.createTempFile("buses", ".txt");
		// Two buses at stop 72 and one at stop 69, which the lookup for stop 72 must leave out.
		Files.write(buses.toPath(), asList("72;27;Plaza de Castilla;125;450", "72;N1;Sanchinarro;1500;2345", "69;5;Sol;60;100"));
		System.setProperty("busapi.url", BusApiServer.start(buses));
	}

	@Test
	public void tappingAStopOpensItsArrivals() throws Exception {
		TimeActivity t = time(shadowOf(tapStop72()).getNextStartedActivity());
		assertEquals("Parada 72", ((TextView) t.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Colón", ((TextView) t.findViewById(R.id.textView2)).getText().toString());
		// 125 s shows as 02min 05s and 450 m as 450m; 1500 s is past twenty minutes, so it shows
		// as +20min, and 2345 m shows as 2.3km.
		assertEquals(asList("27|02min 05s|Destino: Plaza de Castilla|450m|", "N1|+20min|Destino: Sanchinarro|2.3km|"), rows(t));
	}

	@Test
	public void refreshRebuildsTheRowsFromTheServer() throws Exception {
		// The starting row comes from the Intent; the refresh button asks the server for stop 72
		// and replaces that row.
		TimeActivity t = time(arrivals(new TimeItem("Sol", "5", 60, 100)));
		t.findViewById(R.id.button1).performClick();
		settle();
		assertEquals(asList("27|02min 05s|Destino: Plaza de Castilla|450m|", "N1|+20min|Destino: Sanchinarro|2.3km|"), rows(t));
	}

	@Test
	public void failedLookupsShowNoBusesOpenNothingAndKeepTheRows() throws Exception {
		TimeActivity t = time(arrivals(new TimeItem("Sol", "5", 60, 100)));
		// A seconds field that is not a number makes the server's Integer.parseInt throw, so this
		// lookup fails.
		Files.write(buses.toPath(), asList("72;27;Plaza de Castilla;pronto;450"));
		t.findViewById(R.id.button1).performClick();
		settle();
		assertEquals(app().getString(R.string.nopasanautobuses), toast());
		assertEquals(asList("5|01min 00s|Destino: Sol|100m|"), rows(t));

		// Nothing is expected to listen on port 1, so the lookup started from MainActivity fails
		// too.
		System.setProperty("busapi.url", "http://localhost:1");
		MainActivity a = tapStop72();
		assertEquals(app().getString(R.string.nopasanautobuses), toast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void withoutANetworkTappingShowsTheNoConnectionAlert() throws Exception {
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MainActivity a = tapStop72();
		assertEquals(app().getString(R.string.sin_conexion),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void timeAndDistanceRulesAtTheirEdges() {
		// 1200 s is still 20min 00s while 1201 s is +20min; 999 m stays in metres, 1000 m becomes
		// 1.0km, and 10000 m drops the decimal as 10km.
		TimeActivity t = time(arrivals(new TimeItem("A", "1", 1200, 999), new TimeItem("B", "2", 1201, 1000),
				new TimeItem("C", "3", 0, 10000)));
		assertEquals(asList("1|20min 00s|Destino: A|999m|", "2|+20min|Destino: B|1.0km|", "3|00min 00s|Destino: C|10km|"),
				rows(t));
	}
}
