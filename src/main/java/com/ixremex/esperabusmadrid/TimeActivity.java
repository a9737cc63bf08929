/*
 * Shows the predicted bus arrivals for one stop and lets the user refresh them. onCreate fills a
 * TimeItemAdapter from the launching intent's extras. The refresh button starts
 * ParadaTaskSOAPUpdate, which logs in to the remote API, fetches arrivals for the same stop number
 * and rebuilds the adapter's contents. Every change the task makes to the adapter is posted to the
 * main thread, so for one refresh the clear always runs before the adds.
 */
package com.ixremex.esperabusmadrid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixremex.esperabusmadrid.timeitem.TimeItem;
import com.ixremex.esperabusmadrid.timeitem.TimeItemAdapter;
import com.ixremex.esperabusmadrid.util.CheckInternet;
import com.startapp.consentdialog.ConsentDialogFragment;

import io.swagger.client.api.DefaultApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeActivity extends Activity {
	private String nombre;
	/**
	 * Stop number taken from the intent; it labels the header and is the argument of every
	 * refresh.
	 */
	private String numParada;
	private TimeItemAdapter listAdapter;
	private ListView list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time);

    	// The ad banner is made visible only after the user's consent choice has been saved;
    	// otherwise it keeps the visibility set in the layout.
    	if (ConsentDialogFragment.isUserDecisionSaved(this)) {
    		findViewById(R.id.startAppBanner).setVisibility(View.VISIBLE);
	    }
		
		Bundle extras = getIntent().getExtras();
		// The intent carries a count plus one Serializable TimeItem under each key data0 to
		// data(n-1); a missing count reads as 0 and leaves the list empty.
		int numDatos = extras.getInt("numdatos");
		numParada = extras.getString("numParada");
		nombre = extras.getString("nombre");
		listAdapter = new TimeItemAdapter(TimeActivity.this,R.layout.row_item);
		if(numDatos>0){

			for(int i=0;i<numDatos;i++) {
				listAdapter.add((TimeItem) extras.getSerializable("data"+i));
			}
		}
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		((TextView)findViewById(R.id.textView2)).setText(nombre); 
		((TextView)findViewById(R.id.textView1)).setText("Parada "+numParada);
		((Button)findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+":\nhttps://play.google.com/store/apps/details?id=com.ixremex.esperabusmadrid");
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
			}
		});
		((Button)findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is built on each click, since an AsyncTask instance can be executed
				// only once.
				new ParadaTaskSOAPUpdate(TimeActivity.this).execute(numParada);
			}
		});
	}
	public class ParadaTaskSOAPUpdate extends AsyncTask<String, Void, Void> {
		private ProgressDialog pd;
		private TimeActivity activity;
		private Handler myHandler;
		
		public ParadaTaskSOAPUpdate(TimeActivity activity){
			// The progress dialog opens here, on the clicking thread, before any background work
			// starts; the no-connection branch, the success path and the exception handler each
			// cancel it.
			pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading));
			this.activity=activity;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String nParada = params[0];
			// Bound to the main looper so that the runnables posted below touch the adapter on the
			// UI thread, in the order they were posted.
			myHandler = new Handler(Looper.getMainLooper());
			
			if(!CheckInternet.checkConn(activity)){
				CheckInternet.showNoConnectionDialog(activity, false);
				pd.cancel();
				return null;
			}
			DefaultApi defaultApi = new DefaultApi();
			try {
				
				// Each refresh makes two calls: a login whose JSON reply holds the token at
				// data[0].accessToken, then the arrivals request for the stop with that token.
				String loginResponse = defaultApi.login("user@mail.example", "PASSWORD_PLACEHOLDER");
				JSONObject loginResponseObject=new JSONObject(loginResponse);
				loginResponseObject=loginResponseObject.getJSONArray("data").getJSONObject(0);	
				String accessToken = loginResponseObject.getString("accessToken");
				String response = defaultApi.arrives(nParada, accessToken);
				JSONObject JResponse = new JSONObject(response);
				// The clear is queued before any add, so old rows disappear only once the arrivals
				// reply has parsed as JSON; if the Arrive lookup then fails, the list stays
				// cleared.
				myHandler.post(new Runnable() {
					public void run() {
						listAdapter.clear();
					}
				});
				
				JSONArray arrivesArray=JResponse.getJSONArray("data").getJSONObject(0).getJSONArray("Arrive");
	
				for(int i=0;i<arrivesArray.length();i++){
					JSONObject arriveObj=arrivesArray.getJSONObject(i);
					final String busId=arriveObj.getString("line");
					final String destination=arriveObj.getString("destination");
					// Both values are read as integers; TimeItemAdapter treats the time as seconds
					// and the distance as metres.
					final int busTimeLeft=arriveObj.getInt("estimateArrive");
					final int busDistance=arriveObj.getInt("DistanceBus");
					myHandler.post(new Runnable() {
						public void run() {
							listAdapter.add(new TimeItem(destination,busId,busTimeLeft,busDistance));
							listAdapter.notifyDataSetChanged();
						}
					});
				}
				pd.cancel();
				
			} catch (Exception e) {
				Log.e("EsperaBus", "Exception:",e);
				pd.cancel();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity, R.string.nopasanautobuses, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
			return null;
		}

	}
}
