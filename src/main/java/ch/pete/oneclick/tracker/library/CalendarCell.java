/*
 * Value type for one position of the calendar grid: a position, a display text and a secondary
 * text, which is null when built with the two-argument constructor. Cells order by position, and
 * equality and hash code cover all three fields.
 */
package ch.pete.oneclick.tracker.library;

public class CalendarCell implements Comparable<CalendarCell> {
	private final int position;
	private final String text;
	private final String subText;

	public CalendarCell(final int position, final String text) {
		this(position, text, null);
	}

	public CalendarCell(final int position, final String text, final String subText) {
		super();
		this.position = position;
		this.text = text;
		this.subText = subText;
	}

	/**
	 * A plain difference of positions, which are non-negative grid indices here, so the
	 * subtraction cannot overflow.
	 */
	@Override
	public final int compareTo(final CalendarCell another) {
		return position - another.position;
	}

	public String getSubText() {
		return subText;
	}

	public final String getText() {
		return text;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CalendarCell other = (CalendarCell) obj;
		if (text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!text.equals(other.text)) {
			return false;
		}
		if (position != other.position) {
			return false;
		}
		if (subText == null) {
			if (other.subText != null) {
				return false;
			}
		} else if (!subText.equals(other.subText)) {
			return false;
		}
		return true;
	}

	public final int getPosition() {
		return position;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + position;
		result = prime * result + ((subText == null) ? 0 : subText.hashCode());
		return result;
	}
}
