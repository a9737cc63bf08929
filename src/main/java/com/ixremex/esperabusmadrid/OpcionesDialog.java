/*
 * Long-press menu for the stop at position pos of the list adapter: the first option opens
 * EditaParadaDialog under tag "app" for that position, and any other option removes the item and
 * refreshes the list. pos goes into the saved state so that a fragment rebuilt by the system,
 * which has neither field set, can read it back and pair it with the new MainActivity's adapter.
 */
package com.ixremex.esperabusmadrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixremex.esperabusmadrid.item.ItemAdapter;

/**
 * Options for the stop at index pos of the adapter: edit it, or delete it.
 */
public class OpcionesDialog extends DialogFragment {

	private ItemAdapter listAdapter;
	private int pos;

	public OpcionesDialog(int pos, ItemAdapter listAdapter) {
		this.listAdapter = listAdapter;
		this.pos = pos;
	}

	public OpcionesDialog() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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

		builder.setItems(R.array.opciones, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					EditaParadaDialog di = new EditaParadaDialog(pos, listAdapter);
					di.show(getFragmentManager(), "app");
				} else {
					// Removes by item, fetched through pos, so pos must still index the same stop
					// in the adapter when the option is chosen.
					listAdapter.remove(listAdapter.getItem(pos));
					listAdapter.notifyDataSetChanged();
				}
			}
		});

		return builder.create();
	}
}
