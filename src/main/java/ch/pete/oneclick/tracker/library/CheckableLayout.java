/*
 * Lets a list row act as a Checkable by delegating to a CheckedTextView found among its direct
 * children after inflation, and swaps that view's check mark between the platform's radio-button
 * on and off images. Before inflation finishes, or with no such child, it reports unchecked and
 * ignores changes.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import ch.pete.oneclick.tracker2.R;

/**
 * RelativeLayout that passes its checked state on to its CheckedTextView child.
 */
public class CheckableLayout extends RelativeLayout implements Checkable {
	protected CheckedTextView checkedText;

	public CheckableLayout(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public boolean isChecked() {
		if (checkedText != null) {
			return checkedText.isChecked();
		} else {
			return false;
		}
	}

	/**
	 * If several direct children are CheckedTextViews the last one wins; deeper descendants are
	 * not searched.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = getChildAt(i);
			if (v instanceof CheckedTextView) {
				checkedText = (CheckedTextView) v;
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		if (checkedText != null) {
			checkedText.setChecked(checked);
			// findViewById on a plain view returns the view itself only when its id matches, so
			// the CheckedTextView child is expected to carry the id text1; otherwise the lookup
			// yields null.
			if (checked) {
				((CheckedTextView) checkedText.findViewById(R.id.text1)).setCheckMarkDrawable(android.R.drawable.radiobutton_on_background);
			} else {
				((CheckedTextView) checkedText.findViewById(R.id.text1)).setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
			}
		}
	}

	@Override
	public void toggle() {
		if (checkedText != null) {
			setChecked(!checkedText.isChecked());
		}
	}
}
