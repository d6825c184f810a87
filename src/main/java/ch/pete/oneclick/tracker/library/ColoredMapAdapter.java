/*
 * Renders a list of string maps the way SimpleAdapter does, but colours each row from the
 * medication it names. For each row, the map's "id" entry is looked up through the shared
 * DataAccess instance. The medication's "color" becomes the row background, and contrastTextColor
 * picks black or white text for it. An id of -1 stands for no medication and keeps Color.GRAY.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import java.util.ArrayList;
import java.util.Map;

public class ColoredMapAdapter extends SimpleAdapter {
	private final DataAccess dataAccess;
	/**
	 * This is the same list handed to the superclass, kept so a row's "id" entry can be read by
	 * its position.
	 */
	private final ArrayList<Map<String, String>> items;

	public ColoredMapAdapter(Context context, ArrayList<Map<String, String>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		dataAccess = DataAccess.getInstance(context);
		this.items = data;
	}

	@Override
	public final View getDropDownView(final int position,
			final View convertView, final ViewGroup parent) {

		final View v = super.getView(position, convertView, parent);

		// The value must parse as a long; a map without "id", or with non-numeric text, throws
		// NumberFormatException here.
		final long id = Long.parseLong(items.get(position).get("id"));
		int color = Color.GRAY;

		if(id != -1){
			Cursor c = dataAccess.queryMedication(id);
			// The medication is read at the cursor's first row, so the id is expected to exist in
			// the med table.
			c.moveToFirst();
			color = c.getInt(c.getColumnIndex("color"));
			c.close();
		}

		v.setBackgroundColor(color);

		if (v instanceof TextView) {
			((TextView)v).setTextColor(dataAccess.contrastTextColor(color));
		}
		
		return v;

	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {

		final View v = super.getView(position, convertView, parent);

		final long id = Long.parseLong(items.get(position).get("id"));
		int color = Color.GRAY;

		if(id != -1){
			Cursor c = dataAccess.queryMedication(id);
			c.moveToFirst();
			color = c.getInt(c.getColumnIndex("color"));
			c.close();
		}

		v.setBackgroundColor(color);

		if(v instanceof TextView){
			((TextView)v).setTextColor(dataAccess.contrastTextColor(color));
		}

		// Layouts that wrap the label in a container are reached through R.id.text1, so their text
		// gets the contrast colour as well.
		TextView text1 = (TextView) v.findViewById(R.id.text1);

		if(text1 != null){
			text1.setTextColor(dataAccess.contrastTextColor(color));
		}

		return v;
	}
}
