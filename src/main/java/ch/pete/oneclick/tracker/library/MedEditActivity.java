/*
 * Edits one medication's name, color and enabled flag. onCreate opens the shared DataAccess, reads
 * the row for the "_id" extra into the form and the color field, and wires the color button to a
 * ColorPickerDialog; onDestroy releases the database. Save adds or updates depending on whether
 * medId is -1, delete is offered only for an existing row, and both finish the screen, while
 * cancel and up only go back.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.pete.oneclick.tracker2.R;

/**
 * Creates a new medication or edits an existing one. It uses the "_id" extra when present, and -1
 * otherwise.
 */
public class MedEditActivity extends Activity {

	/**
	 * Opened in onCreate and released in onDestroy, so each open is paired with one release over
	 * the activity's life.
	 */
	private DataAccess database;
	/** ID -1 represents a new medication */
	private long medId = -1;
	/** A color of 0 would leave the rows uncolored, so a new medication starts with another one. */
	private int color = Color.CYAN;

	/** Shows the color on the button, with readable text */
	private void showColor() {
		final Button colorButton = (Button) findViewById(R.id.button_color);
		colorButton.setBackgroundColor(color);
		colorButton.setTextColor(database.contrastTextColor(color));
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_edit);
		database = DataAccess.getInstance(this);
		database.open();

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, such as a plain start, medId stays -1 and the screen adds a new
			// medication.
			medId = extras.getLong("_id", -1);
		}
		final CheckBox enabledBox = (CheckBox) findViewById(R.id.checkbox_enabled);
		// New medications start enabled; an existing one overwrites this from its row below.
		enabledBox.setChecked(true);
		if (medId != -1) {
			final Cursor c = database.queryMedication(medId);
			c.moveToFirst();
			// An id with no row leaves the name empty and the default color, yet medId keeps its
			// value, so save takes the update branch.
			if (!c.isAfterLast()) {
				((EditText) findViewById(R.id.edittext_name)).setText(c.getString(c.getColumnIndex("name")));
				color = c.getInt(c.getColumnIndex("color"));
				// Only a stored 1 checks the box; any other integer leaves it unchecked.
				enabledBox.setChecked(c.getInt(c.getColumnIndex("enabled")) == 1);
			}
			c.close();
		}
		// Runs after the row is read so the button shows the stored color rather than cyan.
		showColor();

		findViewById(R.id.button_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The dialog opens on the current color; its callback writes the field and
				// repaints the button, so a later save stores the pick.
				new ColorPickerDialog(MedEditActivity.this, new ColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void onColorSelected(final int selected) {
						color = selected;
						showColor();
					}
				}, color).show();
			}
		});

		// enable up navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Nothing to delete while adding
		menu.findItem(R.id.menu_delete).setVisible(medId != -1);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		database.release();
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_save) {
			// Prefixing "" turns the Editable into a String; an empty field saves an empty name.
			final String name = "" + ((EditText) findViewById(R.id.edittext_name)).getText();
			final boolean enabled = ((CheckBox) findViewById(R.id.checkbox_enabled)).isChecked();
			if (medId == -1) {
				database.addMedication(name, color, enabled);
			} else {
				database.updateMedication(medId, name, color, enabled);
			}
			finish();
		} else if (itemId == R.id.menu_delete) {
			// Removes the medication's logs as well
			database.deleteMedication(medId);
			finish();
		} else if (itemId == R.id.menu_cancel || itemId == android.R.id.home) {
			onBackPressed();
		}
		// True for every item, including ones not handled above, so none of them reaches the
		// superclass.
		return true;
	}
}
