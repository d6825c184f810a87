/*
 * Checkable row that passes its checked state to checkedText. It also swaps the check mark of the
 * CheckedTextView R.id.text1 between the platform checkbox on and off drawables, so the row shows
 * a tick box instead of a single-choice mark.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import ch.pete.oneclick.tracker2.R;

public class CheckableMultiRelativeLayout extends CheckableLayout {

	public CheckableMultiRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		// Until checkedText is set, a call changes nothing.
		if (checkedText != null) {
			checkedText.setChecked(checked);
			if (checked) {
				((CheckedTextView) checkedText.findViewById(R.id.text1))
						.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
			} else {
				((CheckedTextView) checkedText.findViewById(R.id.text1))
						.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}
		}
	}

}
