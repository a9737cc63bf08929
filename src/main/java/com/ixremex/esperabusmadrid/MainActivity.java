/*
 * Runs the main screen: a list of bus stops kept in the "prefs" SharedPreferences as numparadas
 * plus, per index, the keys parada, textoParada, prioridadParada and date. onCreate loads those
 * keys into the adapter and sorts it by the ordena_por choice set from the menu; onPause writes
 * the adapter back under the same keys. Tapping a stop stamps it with the time and starts
 * ParadaTaskSOA, which fetches its arrivals and opens TimeActivity. The backup tasks copy the same
 * keys to and from a text file, and the stop dialogs call sort after each change.
 */
package com.ixremex.esperabusmadrid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixremex.esperabusmadrid.item.Item;
import com.ixremex.esperabusmadrid.item.ItemAdapter;
import com.ixremex.esperabusmadrid.timeitem.TimeItem;
import com.ixremex.esperabusmadrid.util.CheckInternet;
import com.ixremex.esperabusmadrid.util.CheckPermissions;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.consentdialog.ConsentDialogFragment;
import com.startapp.consentdialog.ConsentDialogListener;

import io.swagger.client.api.DefaultApi;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ConsentDialogListener{

	/**
	 * When false, onCreate skips the ad SDK setup and the consent dialog altogether.
	 */
	public static boolean SHOW_ADS = true;
	private ListView list;
	private SharedPreferences sp;
	/**
	 * Package-private so the stop dialogs can reach it through the activity when the system
	 * re-creates them.
	 */
	ItemAdapter listAdapter;
	private SharedPreferences.Editor spEditor;
	/**
	 * Filled anew by each ParadaTaskSOA run, on its background thread, with the arrivals it
	 * parsed.
	 */
	private List<TimeItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (SHOW_ADS) {
			// If a consent decision is already saved, the banner is shown at once; otherwise the
			// consent dialog appears, and onConsentDialogDismissed reveals the banner once a
			// decision has been saved.
			if (ConsentDialogFragment.isUserDecisionSaved(this)) {
				StartAppSDK.init(this, getString(R.string.dev_id), getString(R.string.app_id), false);
				StartAppAd.disableSplash();
				StartAppAd.disableAutoInterstitial();
				findViewById(R.id.startAppBanner).setVisibility(View.VISIBLE);
			} else {
				StartAppSDK.init(this, getString(R.string.dev_id), getString(R.string.app_id), false);
				StartAppAd.disableSplash();
				StartAppAd.disableAutoInterstitial();
				// Show in Activity
				ConsentDialogFragment.show(this);
			}
		}

		CheckPermissions.check(this);
		setTitle(getString(R.string.app_name));

		list = (ListView) findViewById(R.id.list);
		listAdapter = new ItemAdapter(this, R.layout.row_item);
		list.setAdapter(listAdapter);

		// The same "prefs" file holds both the stop keys and the ordena_por sort choice.
		sp = getSharedPreferences("prefs", MODE_PRIVATE);
		spEditor = sp.edit();

		cargarParadasUI();

		sort();

		Button addParada = (Button) findViewById(R.id.button1);

		addParada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AgregaParadaDialog di = new AgregaParadaDialog(getApplicationContext(),
						listAdapter);

				di.show(getSupportFragmentManager(), "app");
			}
		});

		Button share = (Button) findViewById(R.id.button2);

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, MainActivity.this.getString(R.string.app_name) + ":\n" + "https://play.google.com/store/apps/details?id=com.ixremex.esperabusmadrid");
				startActivity(Intent.createChooser(sharingIntent,getString(R.string.share)));
			}
		});

		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						// Stamping the tap time before sort moves the stop to the top under the
						// recent order; the task holds the Item itself, so the reordering does not
						// change which stop it queries.
						listAdapter.getItem(position).date = Calendar.getInstance().getTime();

						Item item = listAdapter.getItem(position);
						new ParadaTaskSOA(item, MainActivity.this).execute(item.numParada);
						sort();
					}
				});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int pos, long id) {
				OpcionesDialog di = new OpcionesDialog(pos, listAdapter);
				di.show(getSupportFragmentManager(), "app");

				// Returning true consumes the long press, so the click handler above does not also
				// run.
				return true;
			}
		});
	}

	private void cargarParadasUI() {
		ArrayList<Item> datos = new ArrayList<Item>();

		// On first run no count is stored, so this gives 0 and an empty list.
		int numParadas = sp.getInt("numparadas", 0);

		if (numParadas != 0) {
			for (int i = 0; i < numParadas; i++) {
				// Missing keys fall back to number "0", an empty name, priority 50 and, for the
				// date, the current time.
				String pnum = sp.getString("parada" + i, "0");
				String pnombre = sp.getString("textoParada" + i, "");
				int prioridad = sp.getInt("prioridadParada" + i, 50);
				Date date = new Date(sp.getLong("date" + i,Calendar.getInstance().getTimeInMillis()));
				datos.add(new Item(pnombre, pnum, prioridad, date));
			}
		}

		for (Item i : datos) {
			listAdapter.add(i);
		}
		listAdapter.notifyDataSetChanged();
	}

	// OPCIONES
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cargar_paradas:
				new CargarBackup(this).execute();
				break;
			case R.id.guardar_paradas:
				new GuardarBackup(this).execute();
				break;
			case R.id.ordenar_por_orden_alfabetico:
				// Each choice is committed before the sort call after the switch reads it back;
				// the backup entries also reach that call, which simply reapplies the current
				// order.
				spEditor.putString("ordena_por", "alfa").commit();
				break;
			case R.id.ordenar_por_orden_numero:
				spEditor.putString("ordena_por", "number").commit();
				break;
			case R.id.ordenar_por_orden_prioridad:
				spEditor.putString("ordena_por", "prioridad").commit();
				break;
			case R.id.ordenar_por_orden_reciente:
				spEditor.putString("ordena_por", "reciente").commit();
				break;
		}
		sort();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConsentDialogDismissed() {
		if (ConsentDialogFragment.isUserDecisionSaved(this)) {
			findViewById(R.id.startAppBanner).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onPause() {
		// Indices 0 to count-1 are rewritten each time; keys left over from a longer earlier list
		// stay stored but are never read, because loading stops at numparadas.
		int numParadas = listAdapter.getCount();

		for (int i = 0; i < numParadas; i++) {
			Item item = listAdapter.getItem(i);
			spEditor.putString("parada" + i, item.numParada);
			spEditor.putString("textoParada" + i, item.nombre);
			spEditor.putInt("prioridadParada" + i, item.prioridad);
			spEditor.putLong("date" + i, item.date.getTime());
		}

		spEditor.putInt("numparadas", numParadas);
		// commit writes synchronously, so the data is stored before the activity goes on to be
		// stopped.
		spEditor.commit();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Highest priority comes first: for priorities 80 and 50 compare returns -1, so 80 is placed
	 * before 50; equal priorities return 0.
	 */
	public void sortByPriority() {
		ArrayList<Item> slist = listAdapter.getList();
		Collections.sort(slist, new Comparator<Item>() {

			@Override
			public int compare(Item object1, Item object2) {
				int r = 0;

				if (object1.prioridad < object2.prioridad) {
					r = 1;
				} else if (object1.prioridad > object2.prioridad) {
					r = -1;
				}

				return r;
			}
		});

		listAdapter.setList(slist);
	}

	public void sortByAlphabeticOrder() {
		ArrayList<Item> slist = listAdapter.getList();
		Collections.sort(slist, new Comparator<Item>() {

			@Override
			public int compare(Item object1, Item object2) {
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alfa", because 'Z'
				// has a lower code than 'a'.
				return object1.nombre.compareTo(object2.nombre);
			}
		});

		listAdapter.setList(slist);
	}

	private void sortByRecentOrder() {
		ArrayList<Item> slist = listAdapter.getList();
		Collections.sort(slist, new Comparator<Item>() {

			@Override
			public int compare(Item object1, Item object2) {

				// Negating the date comparison puts the most recently tapped stop first.
				return object1.date.compareTo(object2.date) * -1;
			}
		});

		listAdapter.setList(slist);
	}

	private void sortByNumberOrder() {
		ArrayList<Item> slist = listAdapter.getList();
		Collections.sort(slist, new Comparator<Item>() {

			@Override
			public int compare(Item object1, Item object2) {
				// Stop numbers that can't be parsed count as 0
				int iv1 = 0;

				// For "12" and "X3" the second parse fails, so the values are 12 and 0 and "X3"
				// sorts first.
				try {
					iv1 = Integer.valueOf(object1.numParada);
				} catch (Exception e) {
				}
				int iv2 = 0;
				try {
					iv2 = Integer.valueOf(object2.numParada);
				} catch (Exception e) {
				}
				int r = 0;

				if (iv1 < iv2) {
					r = -1;
				} else if (iv1 > iv2) {
					r = 1;
				}

				return r;
			}

		});

		listAdapter.setList(slist);
	}

	public void sort() {
		String sortBy = "";

		// sp is null only before onCreate assigns it, and in that case the else branch sorts by
		// priority.
		if (sp!= null) {
			sortBy = sp.getString("ordena_por", "prioridad");
		}

		// A stored value other than the four known ones matches no branch and leaves the order
		// unchanged, though the adapter is still refreshed.
		if (sp != null && !sortBy.equalsIgnoreCase("prioridad")) {
			if (sortBy.equalsIgnoreCase("alfa")) {
				sortByAlphabeticOrder();
			} else if (sortBy.equalsIgnoreCase("number")) {
				sortByNumberOrder();
			} else if (sortBy.equalsIgnoreCase("reciente")) {
				sortByRecentOrder();
			}
		} else {
			sortByPriority();
		}

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the arrival times for one stop off the main thread and opens TimeActivity with them;
	 * each path through doInBackground cancels the progress dialog.
	 */
	public class ParadaTaskSOA extends AsyncTask<String, Void, Void> {

		private ProgressDialog pd;
		private Item paradaItem;
		private MainActivity activity;

		public ParadaTaskSOA(Item paradaItem, MainActivity activity) {
			// ProgressDialog.show already displays the dialog when the task is built; onPreExecute
			// then calls show on it again.
			pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading));

			this.activity = activity;

			this.paradaItem = paradaItem;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			// Without a connection, the no-connection dialog takes the place of the error toast
			// and no request is made.
			if (!CheckInternet.checkConn(activity)) {
				CheckInternet.showNoConnectionDialog(activity, false);
				pd.cancel();
				return null;
			}

			String numeroStr = params[0];

			DefaultApi api = new DefaultApi();
			try {
				// LOGIN TOKEN
				String login = api.login("user@mail.example", "YOUR_PASSWORD");
				JSONObject jsonLogin = new JSONObject(login);
				JSONArray jsonLoginArray = jsonLogin.getJSONArray("data");
				JSONObject jsonLoginObject = jsonLoginArray.getJSONObject(0);
				String accessToken = jsonLoginObject.getString("accessToken");

				// ARRIVES
				String arrives = api.arrives(numeroStr, accessToken);

				// Arrivals sit in data[0].Arrive, and each entry gives the line, destination,
				// estimateArrive and DistanceBus for one TimeItem.
				JSONObject jsonObject = new JSONObject(arrives);
				items = new ArrayList<TimeItem>();
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				JSONObject objectArray = jsonArray.getJSONObject(0);
				JSONArray jArray = objectArray.getJSONArray("Arrive");
				for(int i=0; i<jArray.length(); i++){
					JSONObject object = jArray.getJSONObject(i);
					String line = object.getString("line");
					String destination = object.getString("destination");
					int estimateArrive = object.getInt("estimateArrive");
					int distanceBus = object.getInt("DistanceBus");
					items.add(new TimeItem(destination, line, estimateArrive, distanceBus));
				}

				// TimeActivity reads numdatos and then data0 to data(numdatos-1); an empty Arrive
				// array still opens it, with a count of 0.
				Intent i = new Intent(MainActivity.this, TimeActivity.class);

				i.putExtra("numdatos", items.size());
				i.putExtra("numParada", numeroStr);
				i.putExtra("nombre", paradaItem.nombre);

				if (items.size() > 0) {
					for (int j = 0; j < items.size(); j++) {
						i.putExtra("data" + j, items.get(j));
					}
				}
				pd.cancel();
				startActivity(i);
				return null;

			} catch (Exception ex) {
				// Any failure, such as a network error, a missing JSON key or an empty data array,
				// is logged and ends in the no-buses toast below.
				Log.e("MainActivity", "Exception:", ex);
			}
			pd.cancel();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(activity, R.string.nopasanautobuses, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
			return null;
		}
	}

	/**
	 * Writes the saved stops to bus.backup in the external storage root: a count line, then four
	 * lines per stop for number, name, priority and date in milliseconds.
	 */
	public class GuardarBackup extends AsyncTask<String, Void, Void> {

		private ProgressDialog pd;
		private MainActivity activity;

		public GuardarBackup(MainActivity activity) {
			pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.guardando_copiadeseguridad));
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.cancel();
		}

		@Override
		protected Void doInBackground(String... params) {
			FileWriter outStream = null;

			try {
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bus.backup");

				outStream = new FileWriter(file);

				// Reads the preferences, not the adapter, so the file holds the stops as onPause
				// last committed them.
				int numParadas = sp.getInt("numparadas", 0);

				outStream.append(numParadas + "\n");

				if (numParadas != 0) {
					for (int i = 0; i < numParadas; i++) {
						String pnum = sp.getString("parada" + i, "0");
						String pnombre = sp.getString("textoParada" + i, "");
						int prioridad = sp.getInt("prioridadParada" + i, 50);
						long date = sp.getLong("date"+i, Calendar.getInstance().getTimeInMillis());
						outStream.append(pnum + "\n");
						outStream.append(pnombre + "\n");
						outStream.append(prioridad + "\n");
						outStream.append(date + "\n");
					}
				}

				outStream.flush();
				outStream.close();

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity, R.string.guardando_copiadeseguridad, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

				// onPostExecute closes the progress dialog on both the success path and the error
				// path.
				return null;
			} catch (Exception ex) {

				Log.e("MainActivity", "GuardarBackup:", ex);

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity, R.string.error_al_guardar, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}

			return null;
		}

	}

	/**
	 * Reads bus.backup in the format GuardarBackup writes, copies it into the stop keys and
	 * rebuilds the list from them.
	 */
	public class CargarBackup extends AsyncTask<String, Void, Void> {

		private ProgressDialog pd;
		private MainActivity activity;

		public CargarBackup(MainActivity activity) {
			pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.cargando_copiadeseguridad));

			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.cancel();
		}

		@Override
		protected Void doInBackground(String... params) {
			Scanner sc = null;

			try {
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bus.backup");

				sc = new Scanner(file);

				// A first line that is not a number throws before the commit below and ends in the
				// error toast.
				int numParadas = Integer.valueOf(sc.nextLine());

				// The count comes from the header line, not from how many four-line groups follow
				// it.
				spEditor.putInt("numparadas", numParadas);

				// Each stop takes four lines: number, name, priority, date
				int i = 0;
				int cont = 0;
				while (sc.hasNextLine()) {
					String chunk = sc.nextLine();
					if (cont % 4 == 0) {
						spEditor.putString("parada" + i, chunk);
					} else if (cont % 4 == 1) {
						spEditor.putString("textoParada" + i, chunk);
					} else if (cont % 4 == 2) {
						spEditor.putInt("prioridadParada" + i, Integer.valueOf(chunk));
					} else if (cont % 4 == 3){
						spEditor.putLong("date" + i, Long.valueOf(chunk));
						i++;
					}

					cont++;
				}

				// A priority or date line that does not parse throws before this point, so a
				// malformed file commits nothing here.
				spEditor.commit();
				sc.close();

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity, R.string.cargando_copiadeseguridad, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// Runs after the commit above, so it reads the restored keys. The items
						// replace those already listed.
						listAdapter.clear();
						cargarParadasUI();
					}
				});

			} catch (Exception ex) {
				Log.e("MainActivity", "CargarBackup:", ex);
				if (sc != null) {
					sc.close();
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity, R.string.error_al_cargar, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}

			// Closes the progress dialog here as well; onPostExecute cancels it again afterwards.
			pd.cancel();

			return null;
		}

	}
}
