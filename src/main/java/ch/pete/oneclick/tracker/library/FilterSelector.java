/*
 * Keeps a filter list and a set of selected ids. The list starts with an "all" item whose id is
 * -1, followed by one item per medication row. The dialog's checked states are built from the set,
 * and each click updates the set so the "all" item stays consistent with the others. The listener
 * gets the set after every click.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.pete.oneclick.tracker2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages medication filter selection.
 *
 */
public class FilterSelector  {
	private final DataAccess source;
	private final FilterSelectionListener listener;
	
	/**
	 * Holds -1 whenever the "all" item counts as checked, so a full selection has one more id than
	 * there are medications.
	 */
	private final Set<Long> selectedIds = new HashSet<Long>();
	/**
	 * Each item maps "id" to the id as a decimal string and "name" to its label.
	 */
	final ArrayList<Map<String, String>> filterItems = new ArrayList<Map<String, String>>();
	private final Activity activity;
	
	
	public FilterSelector(Activity activity, DataAccess source, FilterSelectionListener listener) {
		this.activity = activity;
		this.source = source;
		this.listener = listener;
		
		loadFilters(true);
	}
	
	/**
	 * With defaultSelect false the existing selection is left as it is, so newly listed
	 * medications start unchecked.
	 */
	private void loadFilters(boolean defaultSelect) {
		filterItems.clear();
		// Add dummy item representing all medications.
		Map<String,String> allItem = new HashMap<String,String>();
		allItem.put("id","-1");
		allItem.put("name","" + activity.getText(R.string.label_filter_all));
		filterItems.add(allItem);
		if(defaultSelect) {
			selectedIds.add(-1L);
		}
		
		Cursor c = source.queryMedicationsByPriority();
		// On an empty cursor the loop is skipped and only the "all" item is listed.
		c.moveToFirst();
		while(!c.isAfterLast()) {
			int id = c.getInt(c.getColumnIndex("_id"));
			String name = c.getString(c.getColumnIndex("name"));
			
			// Create data
			Map<String,String> row = new HashMap<String,String>();
			row.put("id","" + id);
			row.put("name",name);
			filterItems.add(row);
			if(defaultSelect) {
				selectedIds.add((long)id);
			}
	        c.moveToNext();
		}
        c.close();
	}

	public Set<Long> getSelectedIds() {
		return selectedIds;
	}
	
	public boolean allSelected() {
		// For example, 3 medications give 4 items, and the set is full only with all 3 ids plus
		// -1.
		return filterItems.size() == selectedIds.size();
	}
	
	public void showFilterDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.filter_list);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(R.string.title_dialog_filter);
		final ListView list = (ListView) dialog.findViewById(android.R.id.list);
		ColoredMapAdapter adapter = new ColoredMapAdapter(
				activity, filterItems,
				R.layout.filter_list_item,
				new String[] { "name" }, new int[] { R.id.text1 });
		list.setAdapter(adapter);
		
		for(int p = 0; p < list.getCount(); p++) {
			HashMap<String, String> selectedMed = (HashMap<String, String>)list.getItemAtPosition(p);
			long id = Long.parseLong(selectedMed.get("id"));
			boolean checked = selectedIds.contains(id);
			list.setItemChecked(p, checked);
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				HashMap<String, String> selectedMed = (HashMap<String, String>)a.getItemAtPosition(position);
				long medId = Long.parseLong(selectedMed.get("id"));
				if(medId == -1) {
					// All med selected
					if(list.isItemChecked(position)) {
						// Checking "all" selects every id, -1 included; unchecking it clears the
						// set.
						for(int p = 0; p < list.getCount(); p++) {
							HashMap<String, String> selectedMedAll = (HashMap<String, String>)list.getItemAtPosition(p);
							long idAll = Long.parseLong(selectedMedAll.get("id"));
							selectedIds.add(idAll);
							list.setItemChecked(p, true);							
						}
					} else {
						for(int p = 0; p < list.getCount(); p++) {
							list.setItemChecked(p, false);							
						}
						selectedIds.clear();
					}
				} else {
					if(list.isItemChecked(position)) {
						selectedIds.add(medId);
						
						// Check 'All' if all others are checked
						if(selectedIds.size() == filterItems.size() - 1 && !list.isItemChecked(0)) {
							list.setItemChecked(0, true);
							selectedIds.add(-1L);
						}
						
					} else {
						selectedIds.remove(medId);
						
						// Uncheck 'All' if none others are checked
						if(selectedIds.size() == 1 && list.isItemChecked(0)) {
							list.setItemChecked(0, false);
							selectedIds.remove(-1L);
						}
					}
				}
				
				// The live set is passed, not a copy.
				listener.onSelectionChanged(selectedIds);
			}
		});
	
		dialog.show();
	}
	
	public void reloadFilters() {
		loadFilters(false);		
	}
	
	
}
