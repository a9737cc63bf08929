/*
 * Renders Item rows whose background is tinted by priority, and lets callers copy the contents out
 * or replace them. getView inflates a row and blends white toward light blue by prioridad/100
 * through ColorUtils. It then shows the name and the stop number. getList and setList read and
 * rewrite the adapter only through ArrayAdapter's own getItem, clear and add.
 */
package com.ixremex.esperabusmadrid.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixremex.esperabusmadrid.R;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends ArrayAdapter<Item> {

	public ItemAdapter(Context context, int resource) {
		super(context, resource);
	}

	public ItemAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public ItemAdapter(Context context, int resource, Item[] items) {
		super(context, resource, items);
	}

	public ItemAdapter(Context context, int resource, int textViewResourceId,
			Item[] items) {
		super(context, resource, textViewResourceId, items);
	}

	public ItemAdapter(Context context, int resource, List<Item> items) {
		super(context, resource, items);
	}

	public ItemAdapter(Context context, int resource, int textViewResourceId,
			List<Item> items) {
		super(context, resource, textViewResourceId, items);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused, so each call inflates a new row.
		View rowView = inflater.inflate(R.layout.row_item, parent, false);

		final Item tempItem = getItem(position);
		
		// Any exception while building the background is swallowed, leaving the layout's default
		// background; the texts below are still set.
		try{
			// prioridad 0 gives the start colour and 100 the end colour; for example, 50 gives
			// ratio 0.5, halfway between them in YUV terms.
			float ratio = (tempItem.prioridad/100.0f) ;
			int endColor = Color.rgb(100, 180, 250);
			int startColor = Color.WHITE;
			// Merge between gradients
			int overlay = ColorUtils.getColor(startColor, endColor, ratio);
			ColorDrawable selectColor = new ColorDrawable(Color.GREEN);
			final StateListDrawable stateListDrawable = new StateListDrawable();
			// Pressed and focused rows show green; the empty state set matches every state, so it
			// has to be added last.
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, selectColor);
			stateListDrawable.addState(new int[] { android.R.attr.state_focused }, selectColor);
			stateListDrawable.addState(new int[] {}, new ColorDrawable(overlay));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				rowView.setBackgroundDrawable(stateListDrawable);
			} else {
				rowView.setBackground(stateListDrawable);
			}
		}catch (Exception e) {}
		
		((TextView)rowView.findViewById(R.id.destinoTextView)).setText(tempItem.nombre);
		((TextView)rowView.findViewById(R.id.tiempoTextView)).setText(tempItem.numParada);
		
		return rowView;
	}
	
	public ArrayList<Item> getList(){
		ArrayList<Item> ret = new ArrayList<Item>();
		for(int i=0;i<this.getCount();i++){
			ret.add(getItem(i));
		}
		return ret;
	}
	/**
	 * Clears first, then adds in list order; with ArrayAdapter's default notify-on-change, each
	 * add refreshes the attached views.
	 */
	public void setList(ArrayList<Item> list){
		this.clear();
		for(int i=0;i<list.size();i++){
			this.add(list.get(i));
		}
	}
    
	// Blends two colors in YUV space
	public static class ColorUtils {
		private static class Yuv {
			public float y;
			public float u;
			public float v;
			
			/**
			 * Converts 8-bit RGB to Y, U and V using weights 0.299, 0.587 and 0.114 for luma; a
			 * grey input gives u and v of 0.
			 */
			public Yuv(int color) {
				int r = Color.red(color);
				int g = Color.green(color);
				int b = Color.blue(color);
				y = 0.299f * r + 0.587f * g + 0.114f * b;
				u = (0.493f) * (b - y);
				v = (0.877f) * (r - y);
			}
		};

		public static int getColor(int c1, int c2, float ratio) {
			Yuv yuv1 = new Yuv(c1);
			Yuv yuv2 = new Yuv(c2);

			float y = ColorUtils.ave(yuv1.y, yuv2.y, ratio);
			float u = ColorUtils.ave(yuv1.u, yuv2.u, ratio);
			float v = ColorUtils.ave(yuv1.v, yuv2.v, ratio);

			// Recovers blue and red from U and V, then green from Y and those two; each int cast
			// truncates toward zero.
			int bu = (int) (u / 0.493f + y);
			int ru = (int) (v / 0.877f + y);
			int g = (int) (y * 1.7f - ru * 0.509f - bu * 0.194f);
			return Color.rgb(ru, g, bu);
		}

		private static float ave(float from, float to, float weight) {
			// Only the difference is rounded, so the result moves in whole steps: from 0 to 10
			// with weight 0.25 gives 0 + round(2.5) = 3.
			return from + Math.round(weight * (to - from));
		}
	}
}
