/*
 * Renders TimeItem rows with the bus line on a blue button, a countdown, the destination and a
 * distance. getView formats the time as minutes and seconds, or as "+20min" above 1200 seconds.
 * The static formatDist and formatDec turn a metre count into m or km text.
 */
package com.ixremex.esperabusmadrid.timeitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixremex.esperabusmadrid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeItemAdapter extends ArrayAdapter<TimeItem> {

	public TimeItemAdapter(Context context, int resource) {
		super(context, resource);
	}

	public TimeItemAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public TimeItemAdapter(Context context, int resource, TimeItem[] items) {
		super(context, resource, items);
	}

	public TimeItemAdapter(Context context, int resource, int textViewResourceId,
			TimeItem[] items) {
		super(context, resource, textViewResourceId, items);
	}

	public TimeItemAdapter(Context context, int resource, List<TimeItem> items) {
		super(context, resource, items);
	}

	public TimeItemAdapter(Context context, int resource, int textViewResourceId,
			List<TimeItem> items) {
		super(context, resource, textViewResourceId, items);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_timeitem, parent, false);

		final TimeItem tempItem = getItem(position);
		final Button b = (Button)rowView.findViewById(R.id.button1);
		b.setBackgroundColor(rowView.getResources().getColor(android.R.color.holo_blue_light));
		b.setText(tempItem.getBusID());
		String textoTiempo;
		// Times are in seconds: up to 1200 they are formatted as mm:ss, so 125 shows as "02min
		// 05s" and exactly 1200 as "20min 00s".
		if(tempItem.getTime()>20*60){
			textoTiempo="+20min";
		}else{
			final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
			// GMT keeps the local time-zone offset out of the formatted epoch value, so the date
			// works as a plain duration.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String s = sdf.format(new Date(tempItem.getTime()*1000L));
			textoTiempo = s.replace(":", "min ")+"s";
		}
		((TextView)rowView.findViewById(R.id.tiempoTextView)).setText(textoTiempo);
		((TextView)rowView.findViewById(R.id.destinoTextView)).setText("Destino: "+tempItem.getDestination());
		((TextView)rowView.findViewById(R.id.distanciaTextView)).setText(formatDist(tempItem.getDistance()));
				
		return rowView;
	}
	public static String formatDist(float dist) {
		// Below 1000 it shows whole metres, with negatives becoming 0m. Below 10000 it shows km
		// with one decimal, so 2500 gives 2.5km. Otherwise it shows whole km, so 12345 gives 12km.
		if (dist < 1000.0F) {
			if (dist < 0.0F) {
				dist = 0.0F;
			}
			return (int)dist+"m";
		} else if (dist < 10000.0F) {
			return TimeItemAdapter.formatDec(dist / 1000.0F, 1)+"km";
		} else {
			return (int)(dist / 1000.0F)+"km";
		}
	}
	static String formatDec(float val, int dec)
	{
	 // Truncates rather than rounds: formatDec(2.57, 1) gives factor 10, front 2 and back 25 % 10
	 // = 5, so "2.5".
	 int factor = (int)Math.pow(10.0D, dec);
	 int front = (int)val;
	 int back = (int)Math.abs(val * factor) % factor;
	 return front + "." + back;
	}
}
