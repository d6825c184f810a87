/*
 * Feeds a GridView with a calendar: a header row of weekday labels and summary titles, then one
 * row per week made of a month-label cell, seven day cells and optional week and month count
 * cells. The constructor reads the summary settings from shared preferences and sets the grid's
 * column count, so the activity's layout must already hold the calendar grid. fillCells rebuilds
 * the position-keyed cell map that getCell and getView read, querying DataAccess once per shown
 * day and once per summary cell. It must run before the grid draws its body rows, which otherwise
 * render as empty cells.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Picked by the cal_month_sum setting: 1 counts log rows in the labelled month, 2 counts
	 * distinct dates among them, and any other number shows no month column.
	 */
	public enum MonthSummary {
		NONE, EVENTS_PER_MONTH, DAYS_PER_MONTH
	}

	/**
	 * Picked by the cal_week_sum setting with the same numbering as the month summary, counted
	 * over the seven days of each row.
	 */
	public enum WeekSummary {
		NONE, EVENTS_PER_WEEK, DAYS_PER_WEEK
	}

	private final Activity activity;
	/**
	 * Eight base columns (month label plus seven weekdays) plus one per enabled summary; it is
	 * also the length of the header row, so body cells start at this position.
	 */
	private int columnCount;
	private final int firstDayOfWeek;
	private WeekSummary weekSummary = WeekSummary.NONE;
	private MonthSummary monthSummary = MonthSummary.NONE;
	/**
	 * Grid position to cell for every position after the header row, rebuilt by fillCells; a
	 * position with no entry is drawn as an empty cell.
	 */
	private final SparseArray<CalendarCell> cells = new SparseArray<CalendarCell>();

	public CalendarAdapter(final Activity activity) {
		this.activity = activity;

		loadSummaryPreferences();
		columnCount = 8;
		if (weekSummary != WeekSummary.NONE) {
			columnCount++;
		}
		if (monthSummary != MonthSummary.NONE) {
			columnCount++;
		}
		// A Calendar weekday constant (SUNDAY is 1, SATURDAY is 7) from the default locale; it
		// fixes the header order and the weekday each row starts on.
		firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
		final GridView gridViewCalendar = (GridView) activity.findViewById(R.id.gridview_calendar);
		gridViewCalendar.setNumColumns(columnCount);
	}

	/**
	 * Both settings are stored as strings. A value that doesn't parse maps to NONE and is written
	 * back as "0" so later loads parse; an unknown number also maps to NONE but stays stored. The
	 * editor is committed once at the end, even when nothing was put.
	 */
	private void loadSummaryPreferences() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		final SharedPreferences.Editor edit = prefs.edit();
		try {
			final int sumMonthValue = Integer.parseInt(prefs.getString("cal_month_sum", "0"));
			switch (sumMonthValue) {
			case 1:
				monthSummary = MonthSummary.EVENTS_PER_MONTH;
				break;
			case 2:
				monthSummary = MonthSummary.DAYS_PER_MONTH;
				break;
			default:
				monthSummary = MonthSummary.NONE;
				break;
			}
		} catch (final NumberFormatException nfe) {
			monthSummary = MonthSummary.NONE;
			edit.putString("cal_month_sum", "0");
		}
		try {
			final int sumWeekValue = Integer.parseInt(prefs.getString("cal_week_sum", "0"));
			switch (sumWeekValue) {
			case 1:
				weekSummary = WeekSummary.EVENTS_PER_WEEK;
				break;
			case 2:
				weekSummary = WeekSummary.DAYS_PER_WEEK;
				break;
			default:
				weekSummary = WeekSummary.NONE;
				break;
			}
		} catch (final NumberFormatException nfe) {
			weekSummary = WeekSummary.NONE;
			edit.putString("cal_week_sum", "0");
		}
		edit.commit();
	}

	/**
	 * Counts the distinct values of the date column
	 * 
	 * @return The number of different entries of the column "date"
	 */
	private int countDistinctDates(final Cursor logCursor) {
		// Moves the cursor to its first row itself, so earlier reads on it don't matter, and
		// leaves it after the last row.
		final Set<String> daySet = new HashSet<String>();
		for (logCursor.moveToFirst(); !logCursor.isAfterLast(); logCursor.moveToNext()) {
			daySet.add(logCursor.getString(logCursor.getColumnIndex("date")));
		}
		return daySet.size();
	}

	public final int getColumnCount() {
		return columnCount;
	}

	/**
	 * Builds a bitmap one pixel high with one equal run per event, in list order, which getView
	 * stretches over the cell as its background. The run width is the column width divided by the
	 * event count, raised by one when that is zero or doesn't divide evenly: 720 px over 9 columns
	 * gives 80; 3 events give 26, 80 % 26 is 2, so runs are 27 px and the bitmap is 81 px. The
	 * list must not be empty, or the division fails.
	 */
	public final Bitmap createEventStripe(final EventDay eventDay, final int pWidth) {
		final int columnWidth = pWidth / getColumnCount();
		int width = columnWidth / eventDay.getEvents().size();
		if (width == 0 || columnWidth % width > 0) {
			width++;
		}
		final Bitmap bmp = Bitmap.createBitmap(width * eventDay.getEvents().size(), 1, Bitmap.Config.ARGB_8888);
		int eventIndex = 0;
		// pixelsLeft counts the pixels left in the current run. The bitmap is exactly width *
		// events long, so eventIndex never passes the last event.
		int pixelsLeft = width;
		for (int x = 0; x < bmp.getWidth(); x++) {
			if (pixelsLeft == 0) {
				eventIndex++;
				pixelsLeft = width;
			}
			pixelsLeft--;
			for (int y = 0; y < bmp.getHeight(); y++) {
				bmp.setPixel(x, y, eventDay.getEvents().get(eventIndex).getColor());
			}
		}
		return bmp;
	}

	/**
	 * The first row holds an empty corner cell, the weekday labels and the
	 * titles of the summary columns; the following cells come from fillCells.
	 */
	public final CalendarCell getCell(int position) {
		CalendarCell calendarCell;
		if (position == 0) {
			calendarCell = new CalendarCell(position, "");
		} else if (position < 8) {
			// Wraps past Saturday (7) back to Sunday (1): with Monday (2) first, position 7 gives
			// 8, which becomes Sunday.
			int day = firstDayOfWeek + (position - 1);
			if (day > 7) {
				day -= 7;
			}
			String weekDay = "";
			switch (day) {
			case Calendar.MONDAY:
				weekDay = activity.getString(R.string.label_weekday_mon);
				break;
			case Calendar.TUESDAY:
				weekDay = activity.getString(R.string.label_weekday_tue);
				break;
			case Calendar.WEDNESDAY:
				weekDay = activity.getString(R.string.label_weekday_wed);
				break;
			case Calendar.THURSDAY:
				weekDay = activity.getString(R.string.label_weekday_thu);
				break;
			case Calendar.FRIDAY:
				weekDay = activity.getString(R.string.label_weekday_fri);
				break;
			case Calendar.SATURDAY:
				weekDay = activity.getString(R.string.label_weekday_sat);
				break;
			case Calendar.SUNDAY:
				weekDay = activity.getString(R.string.label_weekday_sun);
				break;
			}
			calendarCell = new CalendarCell(position, weekDay);
		} else if (position == 8 && weekSummary != WeekSummary.NONE) {
			if (weekSummary == WeekSummary.EVENTS_PER_WEEK) {
				calendarCell = new CalendarCell(position, "" + activity.getText(R.string.cal_events_per_week_short), ""
						+ activity.getText(R.string.cal_events_per_week));
			} else {
				calendarCell = new CalendarCell(position, "" + activity.getText(R.string.cal_days_per_week_short), ""
						+ activity.getText(R.string.cal_days_per_week));
			}
		} else if ((position == 8 && weekSummary == WeekSummary.NONE && monthSummary != MonthSummary.NONE)
				|| (position == 9 && weekSummary != WeekSummary.NONE && monthSummary != MonthSummary.NONE)) {
			if (monthSummary == MonthSummary.EVENTS_PER_MONTH) {
				calendarCell = new CalendarCell(position, "" + activity.getText(R.string.cal_events_per_month_short), ""
						+ activity.getText(R.string.cal_events_per_month));
			} else {
				calendarCell = new CalendarCell(position, "" + activity.getText(R.string.cal_days_per_month_short), ""
						+ activity.getText(R.string.cal_days_per_month));
			}
		} else {
			// Every other position, including 8 when both summaries are off, is a body cell from
			// fillCells.
			calendarCell = cells.get(position);
			if (calendarCell == null) {
				calendarCell = new CalendarCell(position, "");
			}
		}
		return calendarCell;
	}

	/**
	 * Advances one day with roll, which never carries into larger fields: the day wraps to 1 at
	 * the month's end, which triggers a month roll, and a month that wraps to January triggers a
	 * year roll. Example: Dec 31 becomes Dec 1, then Jan 1, then Jan 1 of the next year.
	 */
	private void nextDay(final Calendar calendar) {
		calendar.roll(Calendar.DAY_OF_MONTH, true);
		if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
			calendar.roll(Calendar.MONTH, true);
			if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
				calendar.roll(Calendar.YEAR, true);
			}
		}
	}

	/**
	 * The month is rolled first, while the day is still 1 and valid in every month, so the
	 * following day roll wraps to the last day of the new month. Example: Mar 1 becomes Feb 1,
	 * then Feb 28 or 29.
	 */
	private void previousDay(final Calendar calendar) {
		if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
			calendar.roll(Calendar.MONTH, false);
			if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
				calendar.roll(Calendar.YEAR, false);
			}
		}
		calendar.roll(Calendar.DAY_OF_MONTH, false);
	}

	/**
	 * Replaces all body cells with whole weeks from the week holding start through the week
	 * holding end. Positions run without gaps from columnCount: each row is the month-label cell,
	 * seven EventDay cells with that day's log entries for the given meds, then the enabled
	 * summary cells.
	 */
	public final void fillCells(final Calendar start, final Calendar end, final Set<Long> enabledMeds) {
		final Calendar calendar = (Calendar) start.clone();
		final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		final int shownDays;
		// Days to step back to the row's first weekday: with Monday (2) first and start on Sunday
		// (1), this is 1 + (7 - 2) = 6, reaching the Monday before.
		if (dayOfWeek >= firstDayOfWeek) {
			shownDays = dayOfWeek - firstDayOfWeek;
		} else {
			shownDays = dayOfWeek + (7 - firstDayOfWeek);
		}
		for (int i = 0; i < shownDays; i++) {
			previousDay(calendar);
		}
		cells.clear();
		String newCellText = "";
		int month = -1;
		int cellPosition = columnCount;
		// The loop runs past end until a week is complete, so the last row is always full. calendar
		// keeps start's time of day, which is not later than end's, so the end day is included.
		while (!calendar.after(end) || calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			if (calendar.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
				CalendarCell calendarCell;
				// A row is labelled when it holds the first of a month: it starts on day 1, or its
				// last day passes the month's length. Example: a row starting Jan 29 reaches 29 +
				// 6 = 35 > 31, so it takes the following month, February.
				if (dayOfMonth + 6 > calendar.getActualMaximum(Calendar.DAY_OF_MONTH) || dayOfMonth == 1) {
					month = calendar.get(Calendar.MONTH);
					// month is Calendar's zero-based value, so December wraps to January by hand.
					if (dayOfMonth != 1) {
						if(month==Calendar.DECEMBER){
							month = Calendar.JANUARY;
						}else{
							month++;
						}
					}
					switch (month) {
					case Calendar.JANUARY:
						newCellText = activity.getString(R.string.label_month_jan);
						break;
					case Calendar.FEBRUARY:
						newCellText = activity.getString(R.string.label_month_feb);
						break;
					case Calendar.MARCH:
						newCellText = activity.getString(R.string.label_month_mar);
						break;
					case Calendar.APRIL:
						newCellText = activity.getString(R.string.label_month_apr);
						break;
					case Calendar.MAY:
						newCellText = activity.getString(R.string.label_month_may);
						break;
					case Calendar.JUNE:
						newCellText = activity.getString(R.string.label_month_jun);
						break;
					case Calendar.JULY:
						newCellText = activity.getString(R.string.label_month_jul);
						break;
					case Calendar.AUGUST:
						newCellText = activity.getString(R.string.label_month_aug);
						break;
					case Calendar.SEPTEMBER:
						newCellText = activity.getString(R.string.label_month_sep);
						break;
					case Calendar.OCTOBER:
						newCellText = activity.getString(R.string.label_month_oct);
						break;
					case Calendar.NOVEMBER:
						newCellText = activity.getString(R.string.label_month_nov);
						break;
					case Calendar.DECEMBER:
						newCellText = activity.getString(R.string.label_month_dec);
						break;
					}
					calendarCell = new CalendarCell(cellPosition++, newCellText);
				} else {
					calendarCell = new CalendarCell(cellPosition++, "");
					// -1 marks an unlabelled row; its month summary cell then stays empty.
					month = -1;
				}
				cells.put(calendarCell.getPosition(), calendarCell);
			}
			// One query per shown day; the cursor is closed before the next day is read.
			final Cursor logCursor = DataAccess.getInstance(activity).queryLogsOnDateForMeds(calendar, enabledMeds);
			logCursor.moveToFirst();
			final List<EventDay.Event> events = new ArrayList<EventDay.Event>();
			while (!logCursor.isAfterLast()) {
				events.add(new EventDay.Event(logCursor.getInt(logCursor.getColumnIndex("mid")), logCursor.getString(logCursor
						.getColumnIndex("name")), logCursor.getInt(logCursor.getColumnIndex("color"))));
				logCursor.moveToNext();
			}
			logCursor.close();
			final CalendarCell calendarCell = new EventDay(cellPosition++, events, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayOfMonth, ""
					+ dayOfMonth);
			cells.put(calendarCell.getPosition(), calendarCell);

			nextDay(calendar);
			// The day just written closed its row, so the row's summary cells are appended now,
			// week before month.
			if (calendar.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
				int currentCount = -1;
				if (weekSummary != WeekSummary.NONE) {
					Cursor logCursorSummary;
					// calInner backs up seven days to the row's first day and calendar one day to
					// its last, giving the bounds of the finished week; calendar then moves
					// forward again so the loop goes on from the next row.
					final Calendar calInner = (Calendar) calendar.clone();
					for (int i = 0; i < 7; i++) {
						previousDay(calInner);
					}
					previousDay(calendar);
					logCursorSummary = DataAccess.getInstance(activity).queryLogsBetweenDatesForMeds(calInner, calendar, enabledMeds);
					nextDay(calendar);
					// EVENTS counts every returned log row; DAYS counts the distinct dates among
					// them.
					if (weekSummary == WeekSummary.EVENTS_PER_WEEK) {
						currentCount = logCursorSummary.getCount();
					} else {
						currentCount = countDistinctDates(logCursorSummary);
					}
					logCursorSummary.close();
					final CalendarCell summaryCell = new CalendarCell(cellPosition++, "" + currentCount);
					cells.put(summaryCell.getPosition(), summaryCell);
				}
				if (monthSummary != MonthSummary.NONE) {
					if (month == -1) {
						newCellText = "";
					} else {
						// calendar already lies in the labelled month, also when a row runs from
						// December into January, so its year is the month's year.
						final Calendar calMonthStart = Calendar.getInstance();
						calMonthStart.set(Calendar.DAY_OF_MONTH, 1);
						calMonthStart.set(Calendar.MONTH, month);
						calMonthStart.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
						// Year and month are set before getActualMaximum, so the last day is
						// computed for the labelled month, at midnight after clear().
						final Calendar calMonthEnd = Calendar.getInstance();
						calMonthEnd.clear();
						calMonthEnd.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
						calMonthEnd.set(Calendar.MONTH, month);
						calMonthEnd.set(Calendar.DAY_OF_MONTH, calMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
						final Cursor logCursorSummary = DataAccess.getInstance(activity).queryLogsBetweenDatesForMeds(calMonthStart, calMonthEnd, enabledMeds);
						if (monthSummary == MonthSummary.EVENTS_PER_MONTH) {
							currentCount = logCursorSummary.getCount();
						} else {
							currentCount = countDistinctDates(logCursorSummary);
						}
						logCursorSummary.close();
						newCellText = "" + currentCount;
					}
					final CalendarCell summaryCell = new CalendarCell(cellPosition++, newCellText);
					cells.put(summaryCell.getPosition(), summaryCell);
				}
			}
		}

	}

	/**
	 * Header positions plus body cells, plus one further position that getCell answers with an
	 * empty cell.
	 */
	@Override
	public final int getCount() {
		return columnCount + cells.size() + 1;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	/**
	 * Any TextView the grid hands back is reused, so both branches set background and text colour;
	 * otherwise a day without events would keep an earlier cell's stripe. Days with events get a
	 * text colour chosen against their first event's colour.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView instanceof TextView) {
			textView = (TextView) convertView;
		} else {
			textView = new TextView(activity);
		}
		final CalendarCell cell = getCell(position);
		textView.setText(cell.getText());
		if (cell instanceof EventDay && ((EventDay) cell).getEvents().size() > 0) {
			final Bitmap bmpStripe = createEventStripe((EventDay) cell, parent.getWidth());
			textView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bmpStripe));
			textView.setTextColor(DataAccess.getInstance(activity).contrastTextColor(((EventDay) cell).getEvents().get(0).getColor()));
		} else {
			textView.setBackgroundDrawable(null);
			textView.setTextColor(activity.getResources().getColor(R.color.textcolor));
		}
		return textView;
	}
}
