/*
 * Collects a stop's name, number and priority, and appends them as a new Item to the main list's
 * adapter. The seek bar's progress is shown live in a label and is taken as the priority. The
 * search button opens ListaDeParadasDialog, handing it the number field. On OK the item is added,
 * MainActivity.sort reorders the list by the saved preference, the adapter redraws and the dialog
 * closes. The hosting activity must be MainActivity, both for sorting and for finding the adapter
 * when the dialog is re-created.
 */
package com.ixremex.esperabusmadrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixremex.esperabusmadrid.item.Item;
import com.ixremex.esperabusmadrid.item.ItemAdapter;

public class AgregaParadaDialog extends DialogFragment {

	private ItemAdapter listAdapter;
	private Context ctx;

	/**
	 * MainActivity uses this constructor; the context given here is later handed to the search
	 * dialog.
	 */
	public AgregaParadaDialog(Context ctx, ItemAdapter listAdapter) {
		this.listAdapter = listAdapter;
		this.ctx = ctx;
	}

	/**
	 * Leaves both fields null, so onCreateDialog takes them from the hosting MainActivity.
	 */
	public AgregaParadaDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (listAdapter == null) {
			// Restored by the system, as after a rotation: the list is the new activity's.
			ctx = getActivity().getApplicationContext();
			listAdapter = ((MainActivity) getActivity()).listAdapter;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.agregar_parada, null);

		builder.setView(v);

		final EditText nombre = (EditText) v.findViewById(R.id.editText1);

		final EditText numero = (EditText) v.findViewById(R.id.editText2);

		final SeekBar importancia = (SeekBar) v.findViewById(R.id.seekBar1);

		final TextView porcentaje = (TextView) v.findViewById(R.id.textView2);

		importancia
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						porcentaje.setText(String.valueOf(progress));
					}
				});

		ImageButton buscar = (ImageButton) v.findViewById(R.id.imageButton1);
		buscar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListaDeParadasDialog di = new ListaDeParadasDialog(
						AgregaParadaDialog.this.ctx, numero);

				di.show(getFragmentManager(), "numeroGet");
			}
		});

		Button ok = (Button) v.findViewById(R.id.button1);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String sNombre = nombre.getText().toString();
				String sNumero = numero.getText().toString();
				int sImportancia = importancia.getProgress();

				// The texts go in as typed, empty ones included; the item is added before sorting
				// so that the new stop takes its place in the current order.
				AgregaParadaDialog.this.listAdapter.add(new Item(sNombre, sNumero,
						sImportancia));

				((MainActivity) getActivity()).sort();
				AgregaParadaDialog.this.listAdapter.notifyDataSetChanged();

				AgregaParadaDialog.this.dismiss();
			}
		});

		return builder.create();
	}
}
