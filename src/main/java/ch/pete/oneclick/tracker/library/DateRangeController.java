/*
 * Holds a from/to date range for an activity, taken from intent extras, from saved instance state
 * or from a default of last month's first day to this month's last day. Clicking a date label
 * calls activity.showDialog with id 0 or 1. prepareDialog then sets pickerMode so that the shared
 * date listener knows which Calendar to change. Each picked date refreshes both labels and
 * notifies the RangeChangeListener.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Coordinates and manages the from/to TextViews and the date picker dialogs of an activity.
 */
public class DateRangeController {

	private final RangeChangeListener listener;

	private Calendar fromDate;
	private Calendar toDate;
	
	private final DateFormat df = DateFormat.getDateInstance();
	
	private final Activity activity;
	
	private int pickerMode = 0;
	
	
	public DateRangeController(Activity activity, RangeChangeListener listener, Bundle savedInstanceState) {
		this.activity = activity;
		this.listener = listener;
		
		fromDate = Calendar.getInstance();
		toDate = Calendar.getInstance();
		
		Bundle extras = activity.getIntent().getExtras();
		if(extras != null) {
			String sFrom = extras.getString("FROM_DATE");
			String sTo = extras.getString("TO_DATE");
			if(sFrom != null || sTo != null) {
				// Extras use the yyyy-MM-dd form, and a value that fails to parse leaves that end
				// at the current date and time.
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				if(sFrom != null) {
					try {
						fromDate.setTime(f.parse(sFrom));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if(sTo != null) {
					try {
						toDate.setTime(f.parse(sTo));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		Calendar from = null;
		Calendar to = null;
		// The defaults below are used unless both saved values or an intent date are present. The
		// saved values win over the intent dates.
		if(savedInstanceState != null) {
			from = (Calendar)savedInstanceState.getSerializable("SAVED_FROM");
			to = (Calendar)savedInstanceState.getSerializable("SAVED_TO");
		}
		final boolean intentRange = extras != null
				&& (extras.getString("FROM_DATE") != null || extras.getString("TO_DATE") != null);
		if((from == null || to == null) && !intentRange) {
			// Set from default: begin of last month 
			fromDate = Calendar.getInstance();
			fromDate.set(Calendar.DAY_OF_MONTH, 1);
			fromDate.roll(Calendar.MONTH, false);
			if(fromDate.get(Calendar.MONTH) == Calendar.DECEMBER) {
				fromDate.roll(Calendar.YEAR, false);
			}
			
			// Set to default: end of current month
			toDate = Calendar.getInstance();
			// The time of day stays at the current time, and the day becomes the month's actual
			// length, for example 28 or 29 in February.
			toDate.set(Calendar.DAY_OF_MONTH, toDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		} else if(from != null && to != null) {
			fromDate = from;
			toDate = to;
		}

		final TextView tvFrom = (TextView)activity.findViewById(R.id.textView_from);
		tvFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFromPicker();
			}
	    });
		final TextView tvTo = (TextView)activity.findViewById(R.id.textView_to);
		tvTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToPicker();
			}
	    });

		Button btnExit = (Button) activity.findViewById(R.id.button_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setResult(2);
				activity.finish();
			}
		});

	}

	protected final Dialog createDialog(int id) {
		// The dialog starts at the from-date, and prepareDialog resets its title and shown date
		// before each showing, so the to-picker opens on the to-date.
		return new DatePickerDialog(activity, dateSetListener, fromDate.get(Calendar.YEAR),
	            fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Returns the live Calendar, so a change made by the caller changes the range.
	 */
	public Calendar getFromDate() {
		return fromDate;
	}

	
	protected final void prepareDialog(int id, Dialog dialog) {
		DatePickerDialog dp = (DatePickerDialog)dialog;
		// Dialog id 0 picks the from-date (mode 1), id 1 the to-date (mode 2)
		switch(id) {
		case 0: 
			dp.setTitle(R.string.title_dialog_from);
			dp.updateDate(
					fromDate.get(Calendar.YEAR),
					fromDate.get(Calendar.MONTH), 
					fromDate.get(Calendar.DAY_OF_MONTH));
			pickerMode = 1;
			break;
		case 1:
			dp.setTitle(R.string.title_dialog_to);
			dp.updateDate(
					toDate.get(Calendar.YEAR),
					toDate.get(Calendar.MONTH), 
					toDate.get(Calendar.DAY_OF_MONTH));
			pickerMode = 2;
			break;	
			
		}
	}
	
	/**
	 * Pairs with the SAVED_FROM and SAVED_TO reads in the constructor.
	 */
	public void saveState(Bundle bundle) {
		bundle.putSerializable("SAVED_FROM", fromDate);
		bundle.putSerializable("SAVED_TO", toDate);
	}
	
	public Calendar getToDate() {
		return toDate;
	}
	
	public void showFromPicker() {
		activity.showDialog(0);
	}
	
	public void showToPicker() {
		activity.showDialog(1);
	}
	
	
	/**
	 * The constructor does not call this, so the labels stay as laid out until the first call.
	 */
	public void updateLabels() {
		TextView tvFrom = (TextView)activity.findViewById(R.id.textView_from);
		tvFrom.setText(df.format(fromDate.getTime()));
		TextView tvTo = (TextView)activity.findViewById(R.id.textView_to);
		tvTo.setText(df.format(toDate.getTime()));
		
		listener.onRangeChanged();
	}
	
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener dateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, 
					int monthOfYear, int dayOfMonth) {
				
				// A pickerMode of 0 changes neither date but still refreshes the labels. Resetting
				// it after each set keeps a later callback from reusing a stale mode.
				if(pickerMode == 1) {
					// set keeps the existing time-of-day fields.
					fromDate.set(year, monthOfYear, dayOfMonth);
				} else if(pickerMode == 2) {
					toDate.set(year, monthOfYear, dayOfMonth);
				}
				pickerMode = 0;
				
				// Update labels
				updateLabels();
			}
		};
}
