/*
 * Shows a list of evaluation screens under a title header and opens the one the user taps: either
 * a calendar view or one of three chart types, chosen by an index extra. Each screen is started
 * for a result. A result code 2 coming back from it is passed on to this activity's own caller,
 * and this activity then finishes, so a chain of screens can close together.
 */
package ch.pete.oneclick.tracker.library;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

public class ChooseEvaluationActivity extends ListActivity {

    /**
     * Pass a result code 2 of a child activity on to the caller
     */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any other result code leaves this list open, including the cancelled code a plain back
        // press in the child produces.
        if (resultCode == 2) {
            // Left directly from the child activity
            setResult(2);
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_evaluation);

        final View header = getLayoutInflater().inflate(R.layout.title_header, null);
        ((TextView) header.findViewById(R.id.textView_title)).setText(R.string.title_choose_eval);
        // The header takes adapter position 0, which moves every evaluation row down by one, so
        // the click switch below starts at position 1.
        getListView().addHeaderView(header);

        setListAdapter(new EvaluationItemAdapter(this));

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /** The user has selected an evaluation; position 0 is the header */
            @Override
            public void onItemClick(final AdapterView<?> av, final View v, final int position, final long id) {
                Intent intent = null;
                // Position 1 opens the calendar; positions 2, 3 and 4 open ChartActivity with
                // CHART_TYPE_INDEX 0, 1 and 2. Any other position leaves intent null, so nothing
                // starts.
                switch (position) {
                    case 1:
                        intent = new Intent(getBaseContext(), CalendarActivity.class);
                        break;
                    case 2:
                        intent = new Intent(getBaseContext(), ChartActivity.class);
                        intent.putExtra("CHART_TYPE_INDEX", 0);
                        break;
                    case 3:
                        intent = new Intent(getBaseContext(), ChartActivity.class);
                        intent.putExtra("CHART_TYPE_INDEX", 1);
                        break;
                    case 4:
                        intent = new Intent(getBaseContext(), ChartActivity.class);
                        intent.putExtra("CHART_TYPE_INDEX", 2);
                        break;
                default:
                    break;
                }
                if (intent != null) {
                    // Started for a result so that onActivityResult receives the child's result
                    // code.
                    startActivityForResult(intent, 0);
                }
            }
        });

        // enable up navigation
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
        // The up arrow behaves like back and returns to the previous screen.
        case android.R.id.home:
            onBackPressed();
            return true;
        // Other items are also reported as handled, but no action is taken.
        default:
            return true;
        }
    }
}
