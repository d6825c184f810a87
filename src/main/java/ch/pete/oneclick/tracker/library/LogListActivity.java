/*
 * Lists log entries between a from date and a to date, limited to the medications chosen in a
 * FilterSelector. Checked entries can be edited or deleted through a contextual action mode. The
 * filter calls back onSelectionChanged, which queries DataAccess and swaps in a new cursor
 * adapter; changing a date or deleting entries reruns the same path through reloadSelection. Start
 * extras can add an entry for a medication at the current time rounded to five minutes, preset the
 * date range, and start an ExitCountdown. A background task writes the shown range as a PDF report
 * and shares the file.
 */
package ch.pete.oneclick.tracker.library;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ch.pete.oneclick.tracker2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class LogListActivity extends ListActivity implements FilterSelectionListener {

	private DataAccess database;
	/**
	 * Replaced on every onSelectionChanged. onStart and the action mode assume it is already set,
	 * which onCreate ensures through updateDateRangeLabels.
	 */
	private DragCursorAdapter adapter;
	/**
	 * Range bounds read directly by the query. They survive recreation through
	 * onSaveInstanceState.
	 */
	private Calendar fromDate;
	private Calendar toDate;
	private FilterSelector filter;
	private ActionMode actionMode;
	private final DateFormat displayDateFormat = SimpleDateFormat.getDateInstance();
	/** counts down to the auto exit */
	private final ExitCountdown exitCountdown = new ExitCountdown(this);
	/** Target of the date dialog: 1 from, 2 to. 0 means uninitialized. */
	private int dialogTarget = 0;
	/**
	 * Drives the contextual bar shown while at least one entry is checked.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean changed = false;
			final int itemId = item.getItemId();
			// Checked ids are the adapter's row ids, so each one is a log id that LogEditActivity
			// and deleteLog accept.
			long [] checked = getListView().getCheckedItemIds();
			for (int i = 0; i < checked.length; i++) {
				// Edit is visible only when exactly one entry is checked, so at most one editor is
				// started here.
				if (itemId == R.id.edit) {
					Intent intent = new Intent(LogListActivity.this,
							LogEditActivity.class);
					intent.putExtra("_id", checked[i]);
					startActivity(intent);
					changed = true;
				} else if (itemId == R.id.delete) {
					database.deleteLog(checked[i]);
					changed = true;
				}
			}
			// Rerunning the query drops deleted rows from the list.
			if (changed) {
				reloadSelection();
			}
			// Finishing the mode triggers onDestroyActionMode, which clears the checks.
			actionMode.finish();
			return changed;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final MenuInflater mi = mode.getMenuInflater();
			mi.inflate(R.menu.context_menu_edit_del, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulling the field lets toggleItemSelection start a fresh action mode next time.
			actionMode = null;
			getListView().clearChoices();
			// Redraws the rows so they no longer look checked.
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			long [] checked = getListView().getCheckedItemIds();
			menu.findItem(R.id.edit).setVisible(checked.length == 1);
			return true;
		}
	};

	/**
	 * Refresh the action bar to show all changed options.
	 */
	@SuppressLint("NewApi")
	private void refreshOptionsMenu () {
		// invalidateOptionsMenu makes onCreateOptionsMenu run again so it can pick the filter
		// icon. On Honeycomb and older the refresh is skipped.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * The user has either switched the selected state of the entry or selected
	 * the entry for selection.
	 * @param position position of the entry in the list
	 */
	private void toggleItemSelection(final int position) {
		if (actionMode == null) {
			// The first toggle starts the action mode, whose onCreateActionMode inflates the edit
			// and delete menu.
			actionMode = startActionMode(actionModeCallback);
		}
		getListView().setItemChecked(position,
				!getListView().isItemChecked(position));
		// The action mode is still there or already gone. Handle gracefully.
		if (getListView().getCheckedItemIds().length == 0) {
			// The mode may already be gone at this point, so it is finished only if present;
			// finishing also clears the choices.
			if (actionMode != null) {
				actionMode.finish();
			}
		} else {
			// Reruns onPrepareActionMode so the edit item follows the new checked count.
			actionMode.invalidate();
		}
	}

	/** rerun the filter */
	private void reloadSelection() {
		if (filter != null) {
			// filter is null only after onDestroy, and then no query runs.
			onSelectionChanged(filter.getSelectedIds());
		}
	}

	/** copy the calendar values to the text fields */
	private void updateDateRangeLabels() {
		// The labels only show the range; the list query reads the Calendar fields themselves.
		TextView textView = (TextView) findViewById(R.id.textView_from);
		textView.setText(displayDateFormat.format(fromDate.getTime()));
		textView = (TextView) findViewById(R.id.textView_to);
		textView.setText(displayDateFormat.format(toDate.getTime()));
		// Reload the list for the new range.
		reloadSelection();
	}

	@Override
	public void onSelectionChanged(final Set<Long> selectedMeds) {
		// The options menu has to be refreshed, as the icon now changes
		refreshOptionsMenu();

		// The query result is bound through a new adapter each time rather than requeried in
		// place.
		final Cursor cLogs =
			database.queryLogsBetweenDatesForMeds(fromDate, toDate, selectedMeds);
		// The old cursor is removed from activity management before the new one is added, and closed
		// once the new adapter is set. This way only the current cursor follows the activity lifecycle.
		final Cursor oldLogs = adapter != null ? adapter.getCursor() : null;
		if (oldLogs != null) {
			stopManagingCursor(oldLogs);
		}
		startManagingCursor(cLogs);
		String[] from = new String[] { "timestamp" };
		int[] to = new int[] { R.id.text1 };
		adapter = new DragCursorAdapter(this,
				R.layout.log_list_item,
				cLogs, from, to);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(final View view,
					final Cursor cursor,
					final int columnIndex) {

				// Only the timestamp column is mapped, so each row's single text view gets one
				// combined line. It holds the localized date and time, then ": " and the
				// medication name, and, when a comment exists, ": " and the comment.
				if (columnIndex == cursor.getColumnIndex(
						"timestamp")) {
					if (view instanceof TextView) {
						final TextView textView = (TextView) view;
						final DateFormat df = DateFormat.getDateInstance();
						final DateFormat tf = DateFormat.getTimeInstance();
						final String timestamp = cursor.getString(cursor
								.getColumnIndex("timestamp"));
						// Parses the stored "date time" form that LogEditActivity writes, seconds
						// included.
						final SimpleDateFormat dateTimeFormat =
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						StringBuffer content = new StringBuffer();
						/* if the timestamp can't be parsed, the rest of the
						 * info is shown without it.
						 */
						try {
							Date tm = dateTimeFormat.parse(timestamp);
							content.append(df.format(tm) +" "+ tf.format(tm));
						} catch (ParseException e) {
							e.printStackTrace();
							// Drops any partial text, so the line then starts with ": " followed
							// by the name.
							content.setLength(0);
						}
						// Join the other information from the cursor
						content.append(": ");
						content.append(cursor.getString(cursor
								.getColumnIndex("name")));
						final String comment = cursor.getString(cursor
								.getColumnIndex("comment"));
						if (comment != null) {
							content.append(": ");
							content.append(comment);
						}
						textView.setText(content);
						return true;
					}
				}
				// Returning false lets the adapter bind any other column in its default way.
				return false;
			}
		}); 
		setListAdapter(adapter);
		if (oldLogs != null) {
			oldLogs.close();
		}
	}

	/** Relevant activity start actions:
	 * <ul>
	 * <li> list: default
	 * <li> add_event_by_id: add a new entry
	 * <li> date range
	 * </ul>
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.log_list);
	    database = DataAccess.getInstance(this);
	    database.open();
		filter = new FilterSelector(LogListActivity.this, database, this);

		fromDate = Calendar.getInstance();
		toDate = Calendar.getInstance();

		boolean autoExit = false;
		final Bundle extras =
            getIntent().getExtras();
		if (extras != null) {
			// Adds a log for this medication at the current hour and rounded minute before the
			// list appears, and turns on the auto exit.
			if (extras.containsKey("ADD_EVENT_BY_ID")) {
				final int medId =
            		extras.getInt("ADD_EVENT_BY_ID");
                final Calendar cal = Calendar.getInstance();
                final int h = cal.get(Calendar.HOUR_OF_DAY);
                // round the minutes to 5
                final int m = (int) ((cal.get(Calendar.MINUTE) + 2.5)/5) * 5;
                database.addLogAtTime(medId, h, m, "");
		        autoExit = true;
			}
			final String from = extras.getString("FROM_DATE");
			final String to = extras.getString("TO_DATE");
			// The OR keeps the flag true if the add event already set it.
			autoExit = extras.getBoolean("FROM_ADD_MEDICINE")
				|| autoExit;
			// A date that fails to parse is logged, and that bound stays at now.
			if (from != null || to != null) {
				// Transfer the remote calendars to the local
				final SimpleDateFormat parser =
					new SimpleDateFormat("yyyy-MM-dd");
				if (from != null) {
					try {
						Date date = parser.parse(from);
						fromDate.setTime(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} 
				if (to != null) {
					try {
						Date date = parser.parse(to);
						toDate.setTime(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}

        Serializable savedFrom = null;
        Serializable savedTo = null;
		if (savedInstanceState != null) {
	        savedFrom = savedInstanceState.getSerializable("SAVED_FROM");
	        savedTo = savedInstanceState.getSerializable("SAVED_TO");
		}
        // Saved bounds are used only as a pair. A restored pair wins over the dates from the
        // intent.
        if (savedFrom != null && savedTo != null) {
        	// load the saved state. Possibly override the given dates.
        	fromDate = (Calendar) savedFrom;
        	toDate = (Calendar) savedTo;
        }
        
        // showDialog ids 0 and 1 select the from and to bound in onPrepareDialog.
        TextView fromDateView = (TextView) findViewById(R.id.textView_from);
        fromDateView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// from date dialog
				showDialog(0);
			}
		});

        TextView toDateView = (TextView) findViewById(R.id.textView_to);
        toDateView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// to date dialog
				showDialog(1);
			}
		});
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	/** The user has tapped a log entry */
        	@Override
        	public void onItemClick(final AdapterView<?> av, final View v,
        			final int position, final long id) {
                // Toggle between highlight or not.
            	getListView().setItemChecked(
                		position, 
                		!getListView().isItemChecked(position));
            	// toggleItemSelection also starts, refreshes or ends the action mode to match the
            	// checked count.
            	toggleItemSelection(position);
        		}
        	});

    	getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				toggleItemSelection(position);
				// Returning true consumes the long press, so it is not also handled as a tap.
				return true;
			}
		});

        // Also runs the first query, which creates the adapter that onStart relies on.
        updateDateRangeLabels();

        // Return to the caller after an entry was added
        if (autoExit) {
            // If exitCountdown.cancel() reports true in onStop, the activity finishes with result
            // code 2.
            exitCountdown.start();
        }

		// enable up navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected final Dialog onCreateDialog(final int id) {

        // The same dialog is built for both ids. onPrepareDialog then sets the title, date and
        // target for each id before every showing.
        return new DatePickerDialog(this, dateSetListener,
        		fromDate.get(Calendar.YEAR),
        		fromDate.get(Calendar.MONTH),
        		fromDate.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Shows the filter icon as inactive when the filter selects everything.
	 */
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_log_list, menu);
		// The inactive icon is used only where refreshOptionsMenu can switch it later. On
		// Honeycomb and older the normal icon is always shown.
		if (filter.allSelected() && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			menu.findItem(R.id.menu_filter).setIcon(R.drawable.ic_filter_inactive);
		} else {
			menu.findItem(R.id.menu_filter).setIcon(R.drawable.ic_filter);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		database.release();
		// After this, reloadSelection skips its query and a PdfExportTask's doInBackground returns
		// false.
		filter = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {

		// Handle item selection
		if (item.getItemId() == R.id.menu_filter) {
			filter.showFilterDialog();
		} else if (item.getItemId() == R.id.menu_add) {
			Intent intent = new Intent(LogListActivity.this,
					LogEditActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.createPDF) {
			// Runs the export off the UI thread while the progress dialog covers the wait.
			new PdfExportTask().execute();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	/**
	 * Date picker listener
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener =
		new DatePickerDialog.OnDateSetListener() {

		/** The date has been set */
		@Override
		public void onDateSet (final DatePicker view,
				final int year, final int monthOfYear, final int dayOfMonth) {
	        // onPrepareDialog set dialogTarget for the dialog just shown. A value of 0 changes no
	        // bound.
	        if (dialogTarget == 1) {
	        	fromDate.set(year, monthOfYear, dayOfMonth);
	        } else if (dialogTarget == 2) {
	        	toDate.set(year, monthOfYear, dayOfMonth);
	        }
	        // Reset so that the next change requires onPrepareDialog to set a target again.
	        dialogTarget = 0;
	        // Refreshes both labels and reruns the query for the new range.
	        updateDateRangeLabels();
		}
	};

	@Override
	protected final void onPrepareDialog(final int id, final Dialog dialog) {

		// onCreateDialog returns a DatePickerDialog for every id, so this cast holds.
		final DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
		switch (id) {
		case 0:
            datePickerDialog.setTitle(R.string.title_dialog_from);
            datePickerDialog.updateDate(
    				fromDate.get(Calendar.YEAR),
    				fromDate.get(Calendar.MONTH),
    				fromDate.get(Calendar.DAY_OF_MONTH));
            dialogTarget = 1;
			break;
		case 1:
            datePickerDialog.setTitle(R.string.title_dialog_to);
            datePickerDialog.updateDate(
    				toDate.get(Calendar.YEAR),
    				toDate.get(Calendar.MONTH),
    				toDate.get(Calendar.DAY_OF_MONTH));
            dialogTarget = 2;
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
    protected void onSaveInstanceState(final Bundle outState) {
       // Calendar is Serializable, so both bounds go into the bundle unchanged.
       outState.putSerializable("SAVED_FROM", fromDate);
       outState.putSerializable("SAVED_TO", toDate);
       super.onSaveInstanceState(outState);
    }
    
	@Override
	protected void onStart() {
		// Runs each time this screen becomes visible again, for example after LogEditActivity
		// closes.
		filter.reloadFilters();
		// A leftover action mode is closed and the checks cleared, so no entries come back
		// checked.
		if (actionMode != null) {
			actionMode.finish();
		}
		// clear a selection left from before
		getListView().clearChoices();
		adapter.notifyDataSetChanged();
		super.onStart();
	}

	@Override
	protected void onStop() {
        if (exitCountdown.cancel()) {
        	// A result of 2 followed by finish() ends this screen instead of leaving it in the
        	// back stack.
        	setResult(2);
        	finish();
        }
		super.onStop();
	}

 	
	/**
	 * The Boolean result tells onPostExecute whether the report file was written.
	 */
	private class PdfExportTask extends AsyncTask<URL, Integer, Boolean> {// Do the long-running work in here
	    protected Boolean doInBackground(final URL... urls) {
	    	// Writes nothing when the shared DataAccess instance is gone or the activity has been
	    	// destroyed.
	    	if (!DataAccess.hasInstance() || filter == null)  {
	    		return false;
	    	}
	        Boolean success = false;
	        // The path is kept in a field so onPostExecute shares and shows the same file.
	        exportPath = Environment.getExternalStorageDirectory() + File.separator
	                + getText(R.string.pdf_filename);
	        try {
	            TableReportWriter trw = new TableReportWriter(LogListActivity.this);
				// The report uses the current range, adapter and medication selection.
				trw.writeTableReport(
	                new FileOutputStream(exportPath),
	                fromDate, toDate, adapter, filter.getSelectedIds());
	            success = true;
	        } // end try
	        catch (IOException ioe) {
	            // A write error is logged, and the failure toast follows.
	            ioe.printStackTrace();
	        }
	        return success;
	    }

	    String exportPath;
	    ProgressDialog progressDialog;

	    protected void onPreExecute() {
	        super.onPreExecute();
	        progressDialog = ProgressDialog.show(
	        		LogListActivity.this,
	        		getString(R.string.title_please_wait),
	        		getString(R.string.msg_generate_PDF), true);
	    }

	    protected void onProgressUpdate(Integer... progress) {
	    }

	    protected void onPostExecute(Boolean result) {
	        // Runs on the UI thread after doInBackground, so the dialog from onPreExecute is
	        // dismissed in both outcomes.
	        progressDialog.dismiss();
	        Toast toast;
	        if (result) {
				// On success the PDF is passed to shareFile with its MIME type and texts, and the
				// toast shows the file path.
				database.shareFile(
		                new File(exportPath),
		                "application/pdf",
		                getText(R.string.app_name)+"",
		                getString(R.string.msg_text_email),
		                getString(R.string.msg_send_PDF));
	            toast = Toast.makeText(
        				LogListActivity.this,
        				exportPath, Toast.LENGTH_LONG);
	        }
	        else {
	            toast = Toast.makeText(
        				LogListActivity.this,
        				R.string.msg_PDF_failed, Toast.LENGTH_LONG);
	        }
	        toast.show();
	    }
	  
	}
}
