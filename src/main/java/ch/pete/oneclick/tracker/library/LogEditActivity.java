/*
 * Edits one medication log entry, or creates a new one when no "_id" extra is given. The stored
 * date and time strings are parsed and shown as text on two buttons in the device's locale format.
 * The buttons open date and time pickers, whose listeners write the picked values back onto the
 * buttons as text. Saving parses that button text back into the stored formats, joins the parts as
 * "date time", and inserts or updates the entry through DataAccess together with the spinner's
 * medication id and the comment. The button text is therefore the only state shared between
 * loading, the pickers and saving.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import ch.pete.oneclick.tracker2.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogEditActivity extends Activity {

	/**
	 * Obtained and opened in onCreate and released in onDestroy.
	 */
	private DataAccess database;

	/** Formats of the stored date and time, and of the displayed ones */
	private final SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private final SimpleDateFormat storedTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()); 
	/**
	 * Default locale styles. Text written with these formats is later parsed back with the same
	 * formats, so the display and parsing sides must keep using the same pair.
	 */
	private final DateFormat displayDateFormat = SimpleDateFormat.getDateInstance();
	private final DateFormat displayTimeFormat = SimpleDateFormat.getTimeInstance();
	/** ID -1 represents a new entry */
	private long entryId = -1;
	/** Either 24h or 12h */
	private  boolean use24HourFormat;

	
	/**
	 * Date picker listener
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		/** The date has been set */
		@Override
		public void onDateSet (final DatePicker view,
				final int year, final int monthOfYear, final int dayOfMonth) {
			// Starts from the current instant, so fields the picker does not set come from now.
			// Only the date part reaches the button text.
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.YEAR, year);
			final Date date = c.getTime();
			final Button dateButton = (Button) findViewById(R.id.button_date);
			dateButton.setText(displayDateFormat.format(date));
		}
	};

	/**
	 * Time picker listener
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		/** The time has been set */
		@Override
		public void onTimeSet (final TimePicker view,
				final int hourOfDay, final int minute) {
			// Seconds are zeroed. The date part of c does not matter here because only the time is
			// displayed.
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			final Date date = c.getTime();
			final Button timeButton = (Button) findViewById(R.id.button_time);
			timeButton.setText(displayTimeFormat.format(date));
		}
	};

	/** Start the activity */
	@Override
	public final void onCreate (final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_edit);
		database = DataAccess.getInstance(this);
		database.open();

        // Detect the date time format
		String s = Settings.System.getString(
                this.getContentResolver(), Settings.System.TIME_12_24);
		// A null setting counts as 12-hour, and so does "12". Any other value selects 24-hour.
		use24HourFormat = s != null && !s.equals("12");

		// Fill the UI with default values
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// A missing "_id" extra keeps -1, which marks a new entry.
			entryId =  extras.getLong("_id", -1);
		}
		
		final Button dateButton = (Button) findViewById(R.id.button_date);
		final Button timeButton = (Button) findViewById(R.id.button_time);
		final Spinner medSpinner = (Spinner) findViewById(R.id.spinner_medicine);
        final EditText commentEdit =
            	(EditText) findViewById(R.id.edittext_comment);
		// Medication id to preselect. It stays 0 for new entries and when no row is found; in that
		// case the loop below only matches a medication whose id is 0, and otherwise the spinner
		// keeps its first item.
		long medId = 0;

		if (entryId == -1) {
			final Date date = new Date();
			// Seconds are dropped so the shown time matches what the time picker can produce,
			// since the picker sets seconds to 0.
			date.setSeconds(0);
			dateButton.setText(displayDateFormat.format(date));
			timeButton.setText(displayTimeFormat.format(date));
		} else {
			final Cursor cDetail = database.queryLogDetails(entryId);
			cDetail.moveToFirst();
			// An empty cursor leaves the buttons, spinner and comment as the layout defines them.
			if (!cDetail.isAfterLast()) {
				// the cursor is selected on the only entry with the current id
				try {
					dateButton.setText(displayDateFormat.format(
							storedDateFormat.parse(cDetail.getString(
								cDetail.getColumnIndexOrThrow(
									"date")))));
				} catch (ParseException e) {
					// A stored date that cannot be parsed falls back to today instead of failing
					// the screen. The time below does the same with now.
					dateButton.setText(displayDateFormat.format(new Date()));
				}
				try {
					timeButton.setText(displayTimeFormat.format(
							storedTimeFormat.parse(cDetail.getString(
								cDetail.getColumnIndexOrThrow(
									"time")))));
				} catch (ParseException e) {
					timeButton.setText(displayTimeFormat.format(new Date()));
				}

				medId = cDetail.getInt(
						cDetail.getColumnIndexOrThrow(
							"mid"));
				commentEdit.setText(cDetail.getString(
							cDetail.getColumnIndexOrThrow(
								"comment")));
			}
			cDetail.close();
		}

		final Cursor cMedications = database.queryMedicationsByPriority();
		// Handed to the activity so the cursor follows the activity lifecycle while the spinner
		// reads from it.
		startManagingCursor(cMedications);

		SimpleCursorAdapter adapter = new DragCursorAdapter(
				this,
				android.R.layout.simple_spinner_item,
				cMedications,
				new String[] { "name" },
				new int[] { android.R.id.text1});

		medSpinner.setAdapter(adapter);
		// Each spinner item is the cursor positioned on that row. The "_id" column is read from it
		// to find the stored medication's position.
		for (int i = 0; i < medSpinner.getCount(); i++) {
			Cursor medCur = (Cursor) medSpinner.getItemAtPosition(i);
			long id = medCur.getLong(medCur.getColumnIndexOrThrow(
					"_id"));
			if (id == medId) {
				medSpinner.setSelection(i);
				break;
			}
		}		
				
		// Dialog id 0 is the date picker and id 1 the time picker, matching onCreateDialog and
		// onPrepareDialog.
		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				// date dialog
				showDialog(0);
			}
		});

		timeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				// time dialog
				showDialog(1);
			}
		});
		
		// enable up navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected final Dialog onCreateDialog(final int id) {

		Dialog dialog = null;
        switch (id) {
        case 0:
            // The fixed date given here is not what the user sees. onPrepareDialog runs before
            // every showing and loads the date from the button text.
            dialog = new DatePickerDialog(this, dateSetListener,
            		2000, 1, 1);
            break;
        case 1:
			// As with the date picker, onPrepareDialog replaces 0:00 with the time on the button
			// before each showing.
			dialog = new TimePickerDialog(this, timeSetListener, 0, 0,
            		use24HourFormat);
            break;
        default:
            break;
        }
        return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		// Paired with the open() call in onCreate.
		database.release();
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_save:
				final Button dateButton = (Button) findViewById(R.id.button_date);
				final Button timeButton = (Button) findViewById(R.id.button_time);
				final Spinner medSpinner = (Spinner) findViewById(R.id.spinner_medicine);
		        final EditText commentEdit =
		            	(EditText) findViewById(R.id.edittext_comment);
		        
		        // Parse the input text into a normalized DB format
		        String date_time = "";
		        try {
					final String date = storedDateFormat.format(displayDateFormat.parse(
							"" + dateButton.getText()));
					final String time = storedTimeFormat.format(displayTimeFormat.parse(
							"" + timeButton.getText()));
					date_time = date + " " + time;
		        } catch (ParseException e) {
		        	// If either button text fails to parse, both parts fall back to the current
		        	// date and time, not only the part that failed.
		        	date_time = storedDateFormat.format(new Date()) + " " 
		        		+ storedTimeFormat.format(new Date());
		        }
				
		        if (entryId == -1) {
		        	// New entries store the comment text as it is, including an empty string.
		        	database.insertLog(
		        			medSpinner.getSelectedItemId(),
		        			date_time,
		        			"" + commentEdit.getText());
				} else {
					// For updates, an empty comment is passed as null instead of an empty string.
					String comment = null;
					if (commentEdit.getText().length() > 0) {
						comment = "" + commentEdit.getText();
					}
					database.updateLog(entryId,
							medSpinner.getSelectedItemId(),
							date_time,
							comment);
				}
				finish();
				return true;
			case R.id.menu_delete:
				// Only reachable for existing entries, because onPrepareOptionsMenu hides this
				// item when entryId is -1.
				database.deleteLog(entryId);
				finish();
				return true;
			case R.id.menu_cancel:
			// Cancel and up both leave without writing anything.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return true;
		}
	}

	@Override
	protected final void onPrepareDialog(final int id, final Dialog dialog) {

		// The current instant is the fallback when a button's text cannot be parsed.
		final Calendar c = Calendar.getInstance();
		switch (id) {
		case 0:
			DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
			datePickerDialog.setTitle(R.string.label_set_date);
			final Button dateButton = (Button) findViewById(R.id.button_date);
			try {
				c.setTime(displayDateFormat.parse(""
						+ dateButton.getText()));
			} catch (ParseException e) {
				c.setTime(new Date());
			}
			datePickerDialog.updateDate(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;
		case 1:
			TimePickerDialog timePickerDialog = (TimePickerDialog) dialog;
			timePickerDialog.setTitle(R.string.label_set_time);
			final Button timeButton = (Button) findViewById(R.id.button_time);
			try {
				c.setTime(displayTimeFormat.parse(""
						+ timeButton.getText()));
			} catch (ParseException e) {
				c.setTime(new Date());
			}
        	// HOUR_OF_DAY gives 0–23 whatever the 12/24-hour display choice is; the dialog handles
        	// the display itself.
        	timePickerDialog.updateTime(c.get(Calendar.HOUR_OF_DAY),
        			c.get(Calendar.MINUTE));
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (entryId == -1) {
			// This is an add case
			menu.findItem(R.id.menu_delete).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

}
