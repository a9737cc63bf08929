/*
 * Robolectric tests of MainActivity's stop list: loading it from the prefs file; adding, editing
 * and deleting stops through the dialogs; the sort menu; the backup file; the consent dialog ahead
 * of the ad banner; sharing; and the storage permission request. save plants stops under the same
 * keys MainActivity writes on pause, and the static helpers here are shared with ArrivalsTest.
 * idle runs what is queued on the main looper, while settle first waits for background AsyncTasks,
 * so menu actions and lookups are checked only after it.
 */
package com.ixremex.esperabusmadrid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixremex.esperabusmadrid.item.Item;
import com.ixremex.esperabusmadrid.item.ItemAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Saves stops as MainActivity.onPause does: name, number, priority for each; later ones more recent. */
	static void save(Object... stops) {
		// Keys per stop i are textoParada, parada, prioridadParada and date, plus the count
		// numparadas; date is 1000 times i, so the last stop passed is the newest.
		SharedPreferences.Editor e = app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < stops.length / 3; i++) {
			e.putString("textoParada" + i, (String) stops[3 * i]).putString("parada" + i, (String) stops[3 * i + 1])
					.putInt("prioridadParada" + i, (Integer) stops[3 * i + 2]).putLong("date" + i, 1000L * i);
		}
		e.putInt("numparadas", stops.length / 3).commit();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static List<String> names(MainActivity a) {
		ItemAdapter adapter = (ItemAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (Item i : adapter.getList()) {
			names.add(i.nombre);
		}
		return names;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the UI thread. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this latch counts down only
		// after every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Waits at most 20 seconds and goes on either way, so a hung task shows up as a failed
		// assert.
		done.await(20, TimeUnit.SECONDS);
		// What the tasks posted back to the main thread, such as toasts and list updates, runs
		// only when the looper is idled.
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static Dialog openAddDialog(MainActivity a) {
		a.findViewById(R.id.button1).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void longPressThenChoose(MainActivity a, int pos, int option) {
		ListView list = a.findViewById(R.id.list);
		// Calls the listener directly, with a null view and the position also passed as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		idle();
		// option is the index in the options list: 0 edits and 1 deletes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		idle();
	}

	private static int shade(ListView list, int pos) {
		// getCurrent takes the drawable for the row's present state, whose colour is compared
		// between rows.
		return ((ColorDrawable) list.getAdapter().getView(pos, null, list).getBackground().getCurrent()).getColor();
	}

	@Test
	public void openingListsTheSavedStopsByPriorityShadedByIt() {
		// Priorities 20, 80 and 50 list as Atocha (80), Cibeles (50), Sol (20), highest first.
		save("Sol", "1", 20, "Atocha", "2", 80, "Cibeles", "3", 50);
		MainActivity a = start();
		assertEquals(asList("Atocha", "Cibeles", "Sol"), names(a));
		ListView list = a.findViewById(R.id.list);
		assertNotEquals(shade(list, 0), shade(list, 2));
	}

	@Test
	public void consentDialogFirstThenTheBanner() {
		MainActivity a = start();
		View banner = a.findViewById(R.id.startAppBanner);
		assertEquals(View.GONE, banner.getVisibility());
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		// Declining is enough to show the banner; the stub saves either answer and calls the
		// activity.
		consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());

		// The saved answer is read on the next start: the banner shows at once and no new dialog
		// appears, since the latest alert is still the first one.
		assertEquals(View.VISIBLE, start().findViewById(R.id.startAppBanner).getVisibility());
		assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
		Activity time = ArrivalsTest.time(ArrivalsTest.arrivals());
		assertEquals(View.VISIBLE, time.findViewById(R.id.startAppBanner).getVisibility());
	}

	@Test
	public void asksForTheStoragePermissionsUntilGranted() {
		// The first start requests both permissions in one request; once both are granted, the
		// next start requests nothing.
		assertEquals(asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				asList(shadowOf(start()).getLastRequestedPermission().requestedPermissions));
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertNull(shadowOf(start()).getLastRequestedPermission());
	}

	@Test
	public void addsAStopThroughTheDialog() {
		save("Sol", "1", 20, "Atocha", "2", 80);
		MainActivity a = start();
		Dialog d = openAddDialog(a);
		TextView label = d.findViewById(R.id.textView2);
		// A new stop starts at priority 50, and the label follows the seek bar.
		assertEquals("50", label.getText().toString());
		((EditText) d.findViewById(R.id.editText1)).setText("Cibeles");
		((EditText) d.findViewById(R.id.editText2)).setText("3");
		((SeekBar) d.findViewById(R.id.seekBar1)).setProgress(60);
		assertEquals("60", label.getText().toString());
		d.findViewById(R.id.button1).performClick();
		idle();
		// Cibeles at 60 sorts between Atocha (80) and Sol (20).
		assertEquals(asList("Atocha", "Cibeles", "Sol"), names(a));
	}

	@Test
	public void picksTheNumberFromTheListOfStops() {
		Dialog add = openAddDialog(start());
		// imageButton1 opens ListaDeParadasDialog, whose rows read number, " - ", name.
		add.findViewById(R.id.imageButton1).performClick();
		idle();
		AlertDialog stops = ShadowAlertDialog.getLatestAlertDialog();
		String second = (String) stops.getListView().getAdapter().getItem(1);
		shadowOf(stops).clickOnItem(1);
		idle();
		String number = ((EditText) add.findViewById(R.id.editText2)).getText().toString();
		assertTrue(number.matches("\\d+"));
		assertTrue(second.startsWith(number + " - "));
	}

	@Test
	public void editsAStopFromItsOptionsAndResorts() {
		save("Sol", "1", 20, "Atocha", "2", 80);
		MainActivity a = start();
		longPressThenChoose(a, 1, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("Sol", ((EditText) edit.findViewById(R.id.editText1)).getText().toString());
		((SeekBar) edit.findViewById(R.id.seekBar1)).setProgress(90);
		edit.findViewById(R.id.button1).performClick();
		idle();
		// Raising Sol from 20 to 90 puts it above Atocha at 80.
		assertEquals(asList("Sol", "Atocha"), names(a));
	}

	@Test
	public void dialogsOutliveARotation() {
		save("Sol", "1", 20);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		openAddDialog(c.get()).findViewById(R.id.imageButton1).performClick();
		idle();
		// Rebuilt like a rotation while the stop list is open, so that dialog has no EditText and
		// must find the add dialog by its tag "app".
		c.recreate();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// The add dialog is rebuilt too and keeps the chosen number.
		Dialog add = ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("app")).getDialog();
		assertTrue(((EditText) add.findViewById(R.id.editText2)).getText().toString().matches("\\d+"));
		((EditText) add.findViewById(R.id.editText1)).setText("Atocha");
		add.findViewById(R.id.button1).performClick();
		idle();
		// Atocha, added at the default 50, sorts above Sol at 20.
		assertEquals(asList("Atocha", "Sol"), names(c.get()));

		ListView list = c.get().findViewById(R.id.list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		idle();
		// Rebuilt with the options menu open: OpcionesDialog must take the adapter from the new
		// activity and pos from its saved state.
		c.recreate();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Rebuilt again with the edit dialog open, so its save must still reach the new activity's
		// list.
		c.recreate();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.editText1)).setText("Gran Vía");
		edit.findViewById(R.id.button1).performClick();
		idle();
		assertEquals(asList("Atocha", "Gran Vía"), names(c.get()));
	}

	@Test
	public void deletesAStopForGood() {
		save("Sol", "1", 20, "Atocha", "2", 80);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		longPressThenChoose(c.get(), 0, 1);
		assertEquals(asList("Sol"), names(c.get()));
		// Pausing writes the list to prefs, so the deleted stop is also gone from the next start.
		c.pause();
		assertEquals(asList("Sol"), names(start()));
	}

	@Test
	public void stopsWrittenOnPauseAreReadOnTheNextStart() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Dialog d = openAddDialog(c.get());
		((EditText) d.findViewById(R.id.editText1)).setText("Moncloa");
		((EditText) d.findViewById(R.id.editText2)).setText("3115");
		d.findViewById(R.id.button1).performClick();
		// onPause writes the list, and start() reads it back into a new activity with the default
		// priority 50.
		c.pause();
		Item saved = (Item) ((ListView) start().findViewById(R.id.list)).getAdapter().getItem(0);
		assertEquals(asList("Moncloa", "3115", 50), asList(saved.nombre, saved.numParada, saved.prioridad));
	}

	@Test
	public void sharesTheAppLinkFromBothScreens() {
		Activity[] screens = { start(), ArrivalsTest.time(ArrivalsTest.arrivals()) };
		for (Activity a : screens) {
			a.findViewById(R.id.button2).performClick();
			Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.ixremex.esperabusmadrid"));
		}
	}

	@Test
	public void sortsByEachOrderAndKeepsTheChoice() {
		// Number order is numeric, with unparsable numbers as 0; recent order puts the newest first.
		save("b", "100", 10, "A", "27", 90, "c", "x", 50);
		MainActivity a = start();
		// Default order is priority: A 90, c 50, b 10.
		assertEquals(asList("A", "c", "b"), names(a));
		shadowOf(a).clickMenuItem(R.id.ordenar_por_orden_alfabetico);
		assertEquals(asList("A", "b", "c"), names(a));
		shadowOf(a).clickMenuItem(R.id.ordenar_por_orden_numero);
		// c's number x counts as 0, ahead of 27 and 100; compared as text, "100" would come before
		// "27".
		assertEquals(asList("c", "A", "b"), names(a));
		shadowOf(a).clickMenuItem(R.id.ordenar_por_orden_prioridad);
		assertEquals(asList("A", "c", "b"), names(a));
		shadowOf(a).clickMenuItem(R.id.ordenar_por_orden_reciente);
		// Dates 0, 1000 and 2000 were saved for b, A and c, so c is the newest.
		assertEquals(asList("c", "A", "b"), names(a));
		assertEquals(asList("c", "A", "b"), names(start()));
	}

	@Test
	public void backupIsSavedThenLoadedBack() throws Exception {
		save("Sol", "1", 20, "Atocha", "2", 80);
		shadowOf(start()).clickMenuItem(R.id.guardar_paradas);
		settle();
		assertEquals(app().getString(R.string.guardando_copiadeseguridad), toast());
		File backup = new File(Environment.getExternalStorageDirectory(), "bus.backup");
		// The stop count comes first, then each stop's number, name, priority and date; Sol is
		// written before Atocha, although the list shows Atocha first.
		assertEquals(asList("2", "1", "Sol", "20", "0", "2", "Atocha", "80", "1000"), Files.readAllLines(backup.toPath()));

		// Clearing prefs leaves the backup file as the only source.
		app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
		MainActivity b = start();
		shadowOf(b).clickMenuItem(R.id.cargar_paradas);
		settle();
		assertEquals(app().getString(R.string.cargando_copiadeseguridad), toast());
		assertEquals(asList("Sol", "Atocha"), names(b));
		// Loading the same file a second time still leaves two stops, not four.
		shadowOf(b).clickMenuItem(R.id.cargar_paradas);
		settle();
		assertEquals(asList("Sol", "Atocha"), names(b));
	}

	@Test
	public void backupErrorsShowTheErrorToast() throws Exception {
		File backup = new File(Environment.getExternalStorageDirectory(), "bus.backup");
		// A directory where the file should be makes the save fail.
		backup.mkdirs();
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.guardar_paradas);
		settle();
		assertEquals(app().getString(R.string.error_al_guardar), toast());

		backup.delete();
		shadowOf(a).clickMenuItem(R.id.cargar_paradas);
		settle();
		assertEquals(app().getString(R.string.error_al_cargar), toast());

		// A priority that is not a number makes the load fail, and no stop is added.
		Files.write(backup.toPath(), asList("1", "5", "Sol", "alta", "0"));
		// Reset so that the assert below sees this load's toast, not the earlier one with the same
		// text.
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.cargar_paradas);
		settle();
		assertEquals(app().getString(R.string.error_al_cargar), toast());
		assertEquals(asList(), names(a));
	}
}
