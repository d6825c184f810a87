/*
 * Lists the evaluation choices built from two parallel string-array resources of titles and texts,
 * each row showing a title, a text and an icon. The first row gets the calendar icon and every
 * later row the pie icon.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

public class EvaluationItemAdapter extends BaseAdapter {
	private static class EvaluationItem {
		final int iconRes;
		final String text;
		final String title;

		public EvaluationItem(final String title, final String text, final int icon) {
			this.title = title;
			this.text = text;
			iconRes = icon;
		}

	}

	private final Context context;

	private final EvaluationItem[] items;

	public EvaluationItemAdapter(Context context) {
		this.context = context;

		String[] titles = context.getResources().getStringArray(R.array.evaluation_items_title_array);
		String[] texts = context.getResources().getStringArray(R.array.evaluation_items_text_array);

		// Titles and texts are paired by index, so arrays of different lengths are rejected when
		// the adapter is built.
		if (titles.length != texts.length) {
			throw new IllegalArgumentException("Amount of titles and texts wrong");
		}

		items = new EvaluationItem[titles.length];

		for (int i = 0; i < items.length; i++) {
			final int iconRes = (i == 0) ? R.drawable.icon_calendar : R.drawable.icon_pie;

			items[i] = new EvaluationItem(titles[i], texts[i], iconRes);
		}
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	/**
	 * Positions double as ids, since the item array doesn't change after construction.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EvaluationItem item = items[position];

		LinearLayout linearLayout;
		// A recycled LinearLayout is reused, otherwise the row layout is inflated; either way
		// title, text and icon are all rewritten, and the layout must hold all three ids.
		if (convertView instanceof LinearLayout) {
			linearLayout = (LinearLayout) convertView;
		} else {
			linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.choose_evaluation_item, parent, false);
		}

		TextView title = (TextView) linearLayout.findViewById(R.id.choose_evaluation_title);
		title.setText(item.title);
		TextView text = (TextView) linearLayout.findViewById(R.id.choose_evaluation_text);
		text.setText(item.text);
		((ImageView) linearLayout.findViewById(R.id.choose_evaluation_icon)).setImageResource(item.iconRes);

		return linearLayout;
	}

}
