/*
 * Edits an existing stop in place, reusing the add-stop layout. It loads the Item at pos from the
 * adapter into the two text fields and the seek bar. On OK it writes the new name, number and
 * priority back into that same object, then asks MainActivity to sort and the adapter to redraw.
 * The position is saved with the instance state, so a copy re-created by the system finds the same
 * item in the new MainActivity's list.
 */
package com.ixremex.esperabusmadrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixremex.esperabusmadrid.item.Item;
import com.ixremex.esperabusmadrid.item.ItemAdapter;

public class EditaParadaDialog extends DialogFragment {

	private ItemAdapter listAdapter;
	private int pos;

	public EditaParadaDialog(int pos, ItemAdapter listAdapter) {
		this.listAdapter = listAdapter;
		this.pos = pos;
	}

	public EditaParadaDialog() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateDialog when the fragment is re-created without an adapter.
		outState.putInt("pos", pos);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (listAdapter == null) {
			// Restored by the system, as after a rotation: the list is the new activity's.
			listAdapter = ((MainActivity) getActivity()).listAdapter;
			pos = savedInstanceState.getInt("pos");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.agregar_parada, null);

		builder.setView(v);

		Item i = listAdapter.getItem(pos);

		final EditText nombre = (EditText) v.findViewById(R.id.editText1);
		nombre.setText(i.nombre);

		final EditText numero = (EditText) v.findViewById(R.id.editText2);
		numero.setText(i.numParada);

		final SeekBar importancia = (SeekBar) v.findViewById(R.id.seekBar1);
		// Set before the listener is attached, so the label below is filled by hand.
		importancia.setProgress(i.prioridad);

		final TextView porcentaje = (TextView) v.findViewById(R.id.textView2);
		
		porcentaje.setText(String.valueOf(i.prioridad));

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

		Button ok = (Button) v.findViewById(R.id.button1);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String sNombre = nombre.getText().toString();
				String sNumero = numero.getText().toString();
				int sImportancia = importancia.getProgress();

				// Looked up again by pos at click time; sort may then move the edited item to
				// another position, so pos is not used after it.
				Item item = EditaParadaDialog.this.listAdapter.getItem(pos);
				item.nombre = sNombre;
				item.numParada = sNumero;
				item.prioridad = sImportancia;

				((MainActivity) getActivity()).sort();
				EditaParadaDialog.this.listAdapter.notifyDataSetChanged();

				EditaParadaDialog.this.dismiss();
			}
		});

		return builder.create();
	}
}
