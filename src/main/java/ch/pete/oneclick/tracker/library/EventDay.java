/*
 * A calendar cell for one date, holding that day's log events in query order with the year,
 * Calendar's zero-based month and the day of month; its text is the day number. Each Event keeps a
 * name and a colour, and the adapter paints a stripe from the colours and picks the text colour
 * against the first one.
 */
package ch.pete.oneclick.tracker.library;

import java.util.List;

public class EventDay extends CalendarCell {
	public static class Event {
		private final String name;
		private final int color;

		public Event(final int mid, final String name, final int color) {
			super();
			this.name = name;
			this.color = color;
		}

		public final int getColor() {
			return color;
		}

		public final String getName() {
			return name;
		}
	}

	private final int day;
	private final List<Event> events;

	private final int month;

	private final int year;

	public EventDay(final int position, final List<Event> events, final int year, final int month, final int day, final String text) {
		super(position, text);
		this.events = events;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EventDay other = (EventDay) obj;
		if (day != other.day) {
			return false;
		}
		// List equality calls Event.equals, which Event leaves as object identity, so two days
		// compare equal only when they hold the same Event instances.
		if (events == null) {
			if (other.events != null) {
				return false;
			}
		} else if (!events.equals(other.events)) {
			return false;
		}
		if (month != other.month) {
			return false;
		}
		if (year != other.year) {
			return false;
		}
		return true;
	}

	public final int getDay() {
		return day;
	}

	public final List<Event> getEvents() {
		return events;
	}

	public final int getMonth() {
		return month;
	}

	public final int getYear() {
		return year;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent's hash, as equals checks the parent's fields first.
		int result = super.hashCode();
		result = prime * result + day;
		result = prime * result + ((events == null) ? 0 : events.hashCode());
		result = prime * result + month;
		result = prime * result + year;
		return result;
	}
}
