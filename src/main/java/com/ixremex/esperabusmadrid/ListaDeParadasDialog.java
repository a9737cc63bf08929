/*
 * Shows the stops of the paradas string array as a list and, on a tap, writes the chosen stop's
 * number into a number field of the add dialog. The field comes from the two-argument constructor,
 * or, when the system rebuilt the fragment through the empty one, it is looked up at tap time in
 * the dialog fragment tagged "app".
 */
package com.ixremex.esperabusmadrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * List of bus stops from R.array.paradas, each "number - name". Tapping one writes its number
 * into the given EditText.
 */
public class ListaDeParadasDialog extends DialogFragment {

	private Context ctx;
	private EditText numero;

	public ListaDeParadasDialog(Context ctx, EditText numero) {
		this.ctx = ctx;
		this.numero = numero;
	}

	public ListaDeParadasDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (ctx == null) {
			// Restored by the system, as after a rotation.
			ctx = getActivity();
		}
		final String[] paradas = ctx.getResources().getStringArray(R.array.paradas);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setItems(paradas, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (numero == null) {
					// The field of the add dialog that was restored with this one
					numero = (EditText) ((DialogFragment) getFragmentManager().findFragmentByTag("app"))
							.getDialog().findViewById(R.id.editText2);
				}
				// The number is the text before the first space, so a row "72 - Colón" writes
				// "72".
				numero.setText(paradas[which].split(" ")[0]);
			}
		});

		return builder.create();
	}
}
