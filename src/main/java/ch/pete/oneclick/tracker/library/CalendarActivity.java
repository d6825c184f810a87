/*
 * Shows a calendar grid of logged events between a from date and a to date, limited to the ids
 * selected in a FilterSelector. Two date dialogs, ids 0 and 1, share one listener that writes into
 * fromCalendar or toCalendar, depending on the pickerTarget that onPrepareDialog sets. Every date
 * change, filter change and onStart goes through onSelectionChanged, which relabels the range and
 * refills the CalendarAdapter. Tapping a cell toasts a summary of it, and its context menu opens
 * LogListActivity for that day. The options menu exports a PDF report in a background task and
 * shares it.
 */
package ch.pete.oneclick.tracker.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import ch.pete.oneclick.tracker2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CalendarActivity extends Activity implements
		FilterSelectionListener {

	private GridView calendarGrid;
	private CalendarAdapter adapter;

	private FilterSelector filterController;
	private DataAccess logDatabase;
	private Calendar toCalendar;
	private Calendar fromCalendar;
	private final DateFormat dateFormat = DateFormat.getDateInstance();

	private ChartReportWriter pdfWriter;

	/**
	 * Which end of the range the open date dialog edits: 0 for none, 1 for from, 2 for to.
	 */
	private int pickerTarget = 0;

	/**
	 * Both date dialogs deliver here, so pickerTarget decides which calendar changes. It is reset
	 * to 0 afterwards, so a callback that no onPrepareDialog preceded changes neither end before
	 * the grid is reloaded.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			if (pickerTarget == 1) {
				fromCalendar.set(year, monthOfYear, dayOfMonth);
			} else if (pickerTarget == 2) {
				toCalendar.set(year, monthOfYear, dayOfMonth);
			}
			pickerTarget = 0;
			reloadSelection();
		}
	};

	/**
	 * Writes the chart report on a worker thread while a progress dialog that cannot be cancelled
	 * is shown. onPostExecute then shares the file or reports failure.
	 */
	private class PdfExportTask extends AsyncTask<URL, Integer, Boolean> {

		private ProgressDialog progressDialog;
		private String pdfPath;

		@Override
		protected Boolean doInBackground(URL... urls) {

			// filterController is nulled in onDestroy, so a task still running after the activity
			// is gone returns false and shows the failure toast.
			if (!DataAccess.hasInstance() || filterController == null) {
				return false;
			}

			boolean result = false;

			// Kept in a field because onPostExecute needs the same path to share the file and to
			// show it in the toast.
			pdfPath = Environment.getExternalStorageDirectory()
					+ File.separator + getText(R.string.pdf_filename);

			try {
				// Uses the current range, the adapter contents and the selected ids. Only
				// IOException is caught, and in that case result stays false.
				pdfWriter.writeChartReport(new FileOutputStream(pdfPath),
						fromCalendar, toCalendar, adapter,
						filterController.getSelectedIds());

				result = true;

			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed before either branch, so the dialog closes whether or not the export
			// succeeded.
			progressDialog.dismiss();

			Toast toast;

			if (result) {
				logDatabase.shareFile(new File(pdfPath), "application/pdf",
						"" + getText(R.string.app_name),
						getString(R.string.msg_text_email),
						getString(R.string.msg_send_PDF));

				toast = Toast.makeText(CalendarActivity.this, pdfPath,
						Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(CalendarActivity.this,
						R.string.msg_PDF_failed, Toast.LENGTH_LONG);
			}

			toast.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog
					.show(CalendarActivity.this,
							getString(R.string.title_please_wait),
							getString(R.string.msg_generate_PDF), true);
		}

	}

	/**
	 * filterController is null after onDestroy, and in that case no refresh happens.
	 */
	private void reloadSelection() {
		if (filterController != null) {
			onSelectionChanged(filterController.getSelectedIds());
		}
	}

	@SuppressLint("NewApi")
	private void refreshOptionsMenu() {
		// invalidateOptionsMenu exists only from API 11 on. Calling it makes onCreateOptionsMenu
		// run again and choose the filter icon.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			this.invalidateOptionsMenu();
		}
	}

	@Override
	public void onSelectionChanged(Set<Long> selectedIds) {
		refreshOptionsMenu();
		((TextView) findViewById(R.id.textView_from)).setText(dateFormat
				.format(fromCalendar.getTime()));
		((TextView) findViewById(R.id.textView_to)).setText(dateFormat
				.format(toCalendar.getTime()));
		adapter.fillCells(fromCalendar, toCalendar, filterController.getSelectedIds());
		// The adapter object stays the same, so the grid has to be told to rebind its visible
		// cells.
		calendarGrid.invalidateViews();
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 0 is the day list opened from the context menu. When it ends with code 2, this
		// activity passes 2 on and finishes, just as the exit button does.
		if (requestCode == 0 && resultCode == 2) {
			setResult(2);
			finish();
		}
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (item.getItemId() == R.id.details) {
			CalendarCell cell = adapter.getCell(info.position);
			if (cell instanceof EventDay) {
				EventDay day = (EventDay) cell;
				Intent intent = new Intent(CalendarActivity.this,
						LogListActivity.class);
				// Calendar months start at 0, so getMonth() is raised by one: month 0, day 5 gives
				// "<year>-1-5". The same string goes into FROM_DATE and TO_DATE, so the list
				// covers that single day.
				String date = day.getYear() + "-" + (day.getMonth() + 1) + "-"
						+ day.getDay();
				intent.putExtra("FROM_DATE", date);
				intent.putExtra("TO_DATE", date);
				startActivityForResult(intent, 0);
			}
		}
		// The item is reported as handled even when the cell is not an EventDay.
		return true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar);

		// The instance opened here is released in onDestroy.
		logDatabase = DataAccess.getInstance(this);
		logDatabase.open();
		filterController = new FilterSelector(this, logDatabase, this);
		pdfWriter = new ChartReportWriter(this);

		((TextView) findViewById(R.id.textView_from))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Dialog ids 0 and 1 are mapped to the from and to dates in
						// onPrepareDialog.
						showDialog(0);
					}
				});

		((TextView) findViewById(R.id.textView_to))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showDialog(1);
					}
				});

		((Button) findViewById(R.id.button_exit))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Result code 2 is the exit signal that onActivityResult here also passes
						// up.
						setResult(2);
						finish();
					}
				});

		calendarGrid = (GridView) findViewById(R.id.gridview_calendar);
		// A long press asks onCreateContextMenu, which inflates a menu only for EventDay cells.
		registerForContextMenu(calendarGrid);
		adapter = new CalendarAdapter(this);
		calendarGrid.setAdapter(adapter);

		calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Builds the toast text. For an EventDay it is an optional date prefix and then
				// counts per event name, so events A, A, B give "2x A, 1x B" in HashMap order, or
				// "--" when there are none. Other cells show their sub text if they have one.
				CalendarCell cell = adapter.getCell(position);

				StringBuffer txt = new StringBuffer();

				if (cell instanceof EventDay) {
					EventDay day = (EventDay) cell;
					// The date prefix is added only when the day has text. The rebuilt date string
					// is parsed and then formatted for the locale. On a ParseException the prefix
					// is left out and the counts are still shown.
					if(day.getText().length() > 0){
						DateFormat format = DateFormat.getDateInstance();
						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"yyyy-MM-dd");

						try {
							txt.append(format
									.format(timeStampFormat.parse(day.getYear()
											+ "-" + (day.getMonth() + 1) + "-"
											+ day.getDay())) + ": ");
						} catch (ParseException e) {

						}
					}

					Map<String, Integer> occurrences = new HashMap<String, Integer>();
					for (EventDay.Event event : day.getEvents()) {
						Integer count = occurrences.get(event.getName());
						if (count == null)
							count = 0;
						occurrences.put(event.getName(), ++count);
					}

					Iterator<Map.Entry<String, Integer>> it = occurrences
							.entrySet().iterator();
					if (it.hasNext()) {
						while (it.hasNext()) {
							Map.Entry<String, Integer> pairs = it.next();
							txt.append(pairs.getValue() + "x " + pairs.getKey());
							if (it.hasNext()) {
								txt.append(", ");
							}
						}
					} else {
						txt.append("--");
					}
				} else if (cell.getSubText() != null) {
					txt.append(cell.getSubText());
				}

				// A cell with no sub text and no EventDay data shows no toast at all.
				if (txt.length() > 0) {
					Toast.makeText(CalendarActivity.this, txt, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		Calendar savedFrom = null;
		Calendar savedTo = null;
		
		if(savedInstanceState != null){
			savedFrom = (Calendar) savedInstanceState.getSerializable("SAVED_FROM");
			savedTo   = (Calendar) savedInstanceState.getSerializable("SAVED_TO");
		}
				
		// The saved range is used only when both ends are present. Otherwise both ends fall back
		// to the defaults below.
		if (savedFrom != null && savedTo != null) {			
			fromCalendar = savedFrom;
			toCalendar   = savedTo;
		} else {
			//Defaults to the start of the previous month up to the end of the current month
			fromCalendar = Calendar.getInstance();
			// Setting the first day before rolling makes the range start on day 1 of the previous
			// month. roll does not carry into YEAR, so January would become December of the same
			// year. The check below rolls the year back as well.
			fromCalendar.set(Calendar.DAY_OF_MONTH, 1);
			// wrap last month in previous year
			fromCalendar.roll(Calendar.MONTH, false);
			if (fromCalendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
				fromCalendar.roll(Calendar.YEAR, false);
			}

			toCalendar = Calendar.getInstance();
			// The last day of the current month, for example 30 in April.
			toCalendar.set(Calendar.DAY_OF_MONTH,
					toCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		}

		// The up button is handled in onOptionsItemSelected as a back press.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Object item = adapter.getCell(info.position);

		// Other cells add no items, so no menu appears for them.
		if (item instanceof EventDay) {
			getMenuInflater().inflate(R.menu.context_menu_calendar, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected final Dialog onCreateDialog(int id) {
		// The dialog is created once per id and then reused. The initial date here is overwritten
		// by onPrepareDialog, which also sets the title and the target each time the dialog opens.
		return new DatePickerDialog(this, dateSetListener,
				fromCalendar.get(Calendar.YEAR),
				fromCalendar.get(Calendar.MONTH),
				fromCalendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_calendar, menu);
		// When every id is selected, the inactive filter icon is shown, but only above HONEYCOMB.
		// Otherwise the normal filter icon is shown.
		if (filterController.allSelected()
				&& Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			menu.findItem(R.id.menu_filter).setIcon(
					R.drawable.ic_filter_inactive);
		} else {
			menu.findItem(R.id.menu_filter).setIcon(R.drawable.ic_filter);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Releases the instance obtained in onCreate. Nulling filterController stops
		// reloadSelection and the PDF task from using it.
		logDatabase.release();
		filterController = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_filter) {
			filterController.showFilterDialog();
		} else if (itemId == R.id.createPDF) {
			// An AsyncTask can run only once, so each export needs a new task.
			new PdfExportTask().execute();
		} else if (itemId == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	protected final void onPrepareDialog(int id, Dialog dialog) {
		DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;

		switch (id) {
		case 0:
			datePickerDialog.setTitle(R.string.title_dialog_from);
			// Sets to date selection to current instance, so user can see what
			// date the selection was set to
			datePickerDialog.updateDate(fromCalendar.get(Calendar.YEAR),
					fromCalendar.get(Calendar.MONTH),
					fromCalendar.get(Calendar.DAY_OF_MONTH));
			pickerTarget = 1;
			break;
		case 1:
			datePickerDialog.setTitle(R.string.title_dialog_to);
			datePickerDialog.updateDate(toCalendar.get(Calendar.YEAR),
					toCalendar.get(Calendar.MONTH),
					toCalendar.get(Calendar.DAY_OF_MONTH));
			pickerTarget = 2;
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Calendar is Serializable, and onCreate reads both values back under these keys.
		outState.putSerializable("SAVED_FROM", fromCalendar);
		outState.putSerializable("SAVED_TO", toCalendar);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		// The filters are reloaded before the grid is refilled, so each time the activity becomes
		// visible the cells match the current filter set.
		filterController.reloadFilters();
		reloadSelection();
		super.onStart();
	}
}
