/*
 * Runs the main screen of a medication tracker: a list of enabled medications, a time field, and
 * an options menu for other screens, backup, restore, CSV export and info dialogs. A tap on a list
 * row logs that medication at the time typed in the field and opens the log list. Backup, restore
 * and export each check storage permission first; if it is missing, onRequestPermissionsResult
 * reruns the same action once permission is granted. The work on files runs in AsyncTasks through
 * the shared DataAccess field, which is opened in onCreate and released in onDestroy.
 */
package ch.pete.oneclick.tracker.library;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.pete.commonlibrary.CommonUtils;
import ch.pete.oneclick.tracker2.R;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrackerActivity extends ListActivity {

    static {
        String s = "NJJCJjBOCgkqhkiH8w9CBRFGBBPDBR7BNJJCDgLDBRFBnwEyId73nrPiO8fiE1eaQb7+lav3TetO3VAirqjUSs9sr/c9sDSsr8oJDQmdtn"
                + CommonUtils.decode("Q+WPOLxXMSoIQLsvQ0Fr5Lkd5nw7H/BQtNhKTr87IjB5pT0Wt3")
                + "EM3kqI/UCTk1FfJBh2yi7b18Op5XjwR+S/GC/So/N5H6LCti49AMZI5ne+IgGWdqlqkDKMSMoSEQFnIU2R7cicfyiGfbfXI47vBnNNq/SYfYaWTnpcsQplv++v5ONj8Q8q2TErbyO8jp1p1cTZTMoThVm9dCrJRyol3odQS/X3u3tef0gQPmlx1wJrmLzHydGYRIoQLN+bB/evmql4TK38VHgrXDCWc1wshhfRJEBRBC";
    }

    /**
     * The database is opened before refreshList because that method queries it. The
     * NOTIFICATION_INTENT_CLASS preference acts as a first-run marker: only the first launch
     * stores this class name and starts NotificationService. database.startNotificationService
     * runs on every create.
     */
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.med_list);
        setCurrentTime();
        this.database = DataAccess.getInstance(this);
        database.open();
        refreshList();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (!sp.contains("NOTIFICATION_INTENT_CLASS")) {
            final SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putString("NOTIFICATION_INTENT_CLASS", TrackerActivity.class.getName());
            spEditor.commit();
            startService(new Intent(this, NotificationService.class));
        }
        database.startNotificationService();
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Writes the backup to a fixed file name under external storage. If the file already exists,
     * the user must confirm the overwrite first; otherwise the write starts at once.
     */
    private void backup() {
        if (!checkStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        final File documentDir = Environment.getExternalStorageDirectory();
        final File backupFile = new File(documentDir, getText(R.string.filename_backup).toString());
        // Creates any missing folders for the file name before the canWrite check, so a name that
        // contains subfolders can still be written.
        backupFile.getParentFile().mkdirs();
        if (!documentDir.canWrite()) {
            Toast.makeText(this, R.string.msg_backup_failed, Toast.LENGTH_LONG).show();
            return;
        }

        if (backupFile.exists()) {
            // Both dialog buttons share this listener. Only the positive button starts the write,
            // and either button dismisses the dialog.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        writeBackup(backupFile);
                    }
                    dialog.dismiss();
                }
            };
            new AlertDialog.Builder(this).setMessage(String.format(getString(R.string.backup_overwrite), backupFile))
                    .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).show();
        } else {
            writeBackup(backupFile);
        }
    }

    /**
     * Runs the CSV export in full backup mode (true) on a background thread, behind an
     * indeterminate progress dialog. The dialog is created in onPreExecute and dismissed in
     * onPostExecute, both on the UI thread.
     */
    private void writeBackup(final File backupFile) {
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(TrackerActivity.this, getString(R.string.menu_backup), getString(R.string.title_please_wait), true);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                boolean success = true;
                // FileOutputStream truncates an existing file, so the overwrite prompt in backup
                // is the only guard on old data. try-with-resources closes the writer even when
                // exportCsv throws.
                try (final Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile)))) {
                    database.exportCsv(out, true);
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    success = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                if (success) {
                    // On success the toast shows the full path of the backup file, so the user can
                    // tell where it was written.
                    Toast.makeText(TrackerActivity.this, backupFile.toString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(TrackerActivity.this, R.string.msg_backup_failed, Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        }.execute(null, null);
    }

    /**
     * Returns false and asks for permission when it is missing. The request code decides whether
     * backup, restore or export is retried in onRequestPermissionsResult. WRITE_EXTERNAL_STORAGE is
     * checked for all callers.
     */
    private boolean checkStoragePermission(final int permissionRequestCode) {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
        return hasPermission;
    }

    /**
     * Shows a dialog with one OK button. Web URLs in the message text are turned into clickable
     * links.
     */
    private void showInfoDialog(int resTitle, int resMessage) {
        final AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
        aboutBuilder.setTitle(resTitle);
        final SpannableString aboutText = new SpannableString(getString(resMessage));
        Linkify.addLinks(aboutText, Linkify.WEB_URLS);
        aboutBuilder.setMessage(aboutText);
        aboutBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog aboutDialog = aboutBuilder.create();
        aboutDialog.show();
        ((TextView) aboutDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Exports the CSV with false as the second argument, where backup passes true. A successful
     * export goes straight to DataAccess.shareFile as "application/csv" instead of showing a
     * toast. Unlike backup, there is no overwrite prompt and no progress dialog.
     */
    private void exportCsv() {
        if (!checkStoragePermission(MY_PERMISSIONS_REQUEST_EXPORT_CSV)) {
            return;
        }

        final File documentDir = Environment.getExternalStorageDirectory();
        final File backupFile = new File(documentDir, getText(R.string.filename_export).toString());

        if (!documentDir.canWrite()) {
            Toast.makeText(this, R.string.msg_export_failed, Toast.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(final Void... arg0) {
                    boolean success = true;
                    try (final Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile)))) {
                        database.exportCsv(out, false);
                    } catch (final FileNotFoundException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        success = false;
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(final Boolean success) {
                    if (success) {
                        database.shareFile(backupFile, "application/csv", getText(R.string.app_name).toString(), getString(R.string.msg_text_email),
                                getString(R.string.msg_send_CSV));
                    } else {
                        Toast.makeText(TrackerActivity.this, R.string.msg_export_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute(null, null);
        }
    }

    /**
     * Runs database.restore on a background thread behind a progress dialog. On success the list
     * is rebuilt on the UI thread, because the restored data can change which medications are
     * enabled.
     */
    private void restoreBackup(final File backupFile) {
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(TrackerActivity.this, getString(R.string.menu_restore), getString(R.string.title_please_wait), true);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                boolean success = true;
                try {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(backupFile)));
                    database.restore(in);
                } catch (final IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                if (success) {
                    Toast.makeText(TrackerActivity.this, backupFile.toString(), Toast.LENGTH_LONG).show();
                    refreshList();
                } else {
                    Toast.makeText(TrackerActivity.this, R.string.msg_restore_failed, Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        }.execute(null, null);
    }

    /**
     * Swaps in a fresh cursor of enabled medications, with the "name" column bound to R.id.text1
     * in each row. The old cursor stops being managed first, so the activity lifecycle no longer
     * acts on a cursor that has been replaced. On the first call there is no adapter yet, and the
     * null check skips that step.
     */
    private void refreshList() {
        final Cursor c = database.queryEnabledMedications();
        final SimpleCursorAdapter adapter = (SimpleCursorAdapter) this.getListAdapter();
        if ((adapter != null) && (adapter.getCursor() != null)) {
            this.stopManagingCursor(adapter.getCursor());
        }
        this.startManagingCursor(c);
        final String[] from = new String[] { "name" };
        final int[] to = new int[] { R.id.text1 };
        final DragCursorAdapter cursorAdapter = new DragCursorAdapter(this, R.layout.med_list_item, c, from, to);
        this.setListAdapter(cursorAdapter);
    }

    /**
     * Reads the same fixed backup file that backup writes. If any medications are stored (the
     * count from queryMedicationsByPriority), the user must confirm before the restore; an empty
     * database is restored without a prompt.
     */
    private void restore() {
        if (!checkStoragePermission(MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)) {
            return;
        }

        final File documentDir = Environment.getExternalStorageDirectory();
        final File backupFile = new File(documentDir, getText(R.string.filename_backup).toString());

        if (!documentDir.canRead()) {
            Toast.makeText(this, String.format(getString(R.string.msg_restore_failed_file_not_found), backupFile), Toast.LENGTH_LONG).show();
        } else if (backupFile.exists()) {
            final Cursor cursor = database.queryMedicationsByPriority();
            final int count = cursor.getCount();
            // The cursor is used only for its count, so it is closed right away and not handed to
            // the activity to manage.
            cursor.close();
            if (count > 0) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            restoreBackup(backupFile);
                        }
                        dialog.dismiss();
                    }
                };
                new AlertDialog.Builder(this).setMessage(String.format(getString(R.string.restore_warning), backupFile))
                        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).show();
            } else {
                restoreBackup(backupFile);
            }
        } else {
            Toast.makeText(this, String.format(getString(R.string.msg_restore_failed_file_not_found), backupFile), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the log list for a range from the first day of the previous month to the last day of
     * the current month. Example: in March of year Y, the range runs from 1 February of Y to 31
     * March of Y.
     */
    private void showMonthLog() {
        final Calendar rolledBackCalendar = Calendar.getInstance();
        rolledBackCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // roll changes only the month field and leaves the year alone. Setting day 1 first means
        // the result is always the first day of the month.
        rolledBackCalendar.roll(Calendar.MONTH, false);
        // Rolling back from January gives December of the same year, so the year is rolled back
        // here as well. In January of year Y, the range starts on 1 December of Y-1.
        if (rolledBackCalendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
            rolledBackCalendar.roll(Calendar.YEAR, false);
        }
        final Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.DAY_OF_MONTH, todayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        final Intent logListIntent = new Intent(this, LogListActivity.class);
        // Calendar months start at 0, hence the +1. The parts are not zero-padded, so a start on 1
        // February of year Y is sent as "Y-2-1".
        logListIntent.putExtra("FROM_DATE", rolledBackCalendar.get(Calendar.YEAR) + "-" + (rolledBackCalendar.get(Calendar.MONTH) + 1) + "-"
                + rolledBackCalendar.get(Calendar.DAY_OF_MONTH));
        logListIntent.putExtra("TO_DATE", todayCalendar.get(Calendar.YEAR) + "-" + (todayCalendar.get(Calendar.MONTH) + 1) + "-"
                + todayCalendar.get(Calendar.DAY_OF_MONTH));

        startActivityForResult(logListIntent, 0);
    }

    /**
     * Fills the time field with the current time, rounded to the nearest five minutes.
     */
    private void setCurrentTime() {
        final EditText editText = (EditText) findViewById(R.id.editText_time);
        final Date date = new Date();
        final int minutes = date.getMinutes();
        // Adding 2.5 before the integer division rounds to the nearest step. 57 gives
        // (59.5/5)=11.9, so 11, so 55. 58 gives 60.5/5=12.1, so 12, so 60. Date is lenient, so
        // setMinutes(60) moves to the next hour: 10:58 is shown as 11:00.
        final int fiveMinuteSteps = (int) ((minutes + 2.5) / 5) * 5;
        date.setMinutes(fiveMinuteSteps);
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String time = formatter.format(date);
        editText.setText(time);
    }

    /**
     * Each branch opens a screen or runs one action. handled starts as true and is never set to
     * false, so this method returns true for every item id. The chart screen is started with
     * request code 1 and the month log with 0; onActivityResult does not tell them apart when it
     * checks for result code 2.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        Intent i;
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_add) {
            i = new Intent(getBaseContext(), MedEditActivity.class);
            startActivity(i);
            handled = true;
        } else if (itemId == R.id.orderMedicines) {
            i = new Intent(getBaseContext(), MedListEditActivity.class);
            startActivity(i);
            handled = true;
        } else if (itemId == R.id.showList) {
            showMonthLog();
            handled = true;
        } else if (itemId == R.id.showCharts) {
            i = new Intent(getBaseContext(), ChooseEvaluationActivity.class);
            startActivityForResult(i, 1);
            handled = true;
        } else if (itemId == R.id.backup) {
            backup();
            handled = true;
        } else if (itemId == R.id.restore) {
            restore();
            handled = true;
        } else if (itemId == R.id.export) {
            exportCsv();
            handled = true;
        } else if (itemId == R.id.preferences) {
            i = new Intent(getBaseContext(), Preferences.class);
            startActivity(i);
            handled = true;
        } else if (itemId == R.id.about) {
            showInfoDialog(R.string.title_about, R.string.msg_about);
            handled = true;
        } else if (itemId == R.id.help) {
            showInfoDialog(R.string.title_help, R.string.msg_help);
            handled = true;
        }
        return handled;
    }

    @Override
    protected final void onStart() {
        setCurrentTime();
        refreshList();
        super.onStart();
    }

    @Override
    protected final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        final EditText editText = (EditText) findViewById(R.id.editText_time);

        int hour;
        int min;
        try {
            final String timeText = "" + editText.getText();

            // A text with no colon is handled by throwing NumberFormatException, so it takes the
            // same fallback as text that will not parse: the current hour and the current minutes
            // rounded to five.
            if (!timeText.contains(":")) {
                throw new NumberFormatException();
            }
            hour = Integer.parseInt(timeText.substring(0, timeText.indexOf(':')));
            min = Integer.parseInt(timeText.substring(timeText.indexOf(':') + 1));
        } catch (final NumberFormatException e) {
            final Date date = new Date();
            hour = date.getHours();
            final int minutes = date.getMinutes();
            min = (int) ((minutes + 2.5) / 5) * 5;
        }
        database.addLogAtTime(id, hour, min, "");
        final Intent logListIntent = new Intent(this, LogListActivity.class);
        logListIntent.putExtra("FROM_ADD_MEDICINE", true);
        // The FROM_ADD_MEDICINE extra tells LogListActivity that it was opened right after a log
        // entry was added.
        startActivityForResult(logListIntent, 0);
    }

    @Override
    protected final void onDestroy() {
        database.release();
        super.onDestroy();
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (resultCode == 2) {
            finish();
        }
        CommonUtils.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the three storage request codes are handled here. On a grant, the action that asked
        // for permission runs again from the start; on a denial or an interrupted request (no
        // results), nothing happens.
        if (requestCode != MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && requestCode != MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                && requestCode != MY_PERMISSIONS_REQUEST_EXPORT_CSV) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                        backup();
                        break;
                    case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                        restore();
                        break;
                    case MY_PERMISSIONS_REQUEST_EXPORT_CSV:
                        exportCsv();
                        break;
                    default:
                        // This default case is reached only if a request code passes the check
                        // above but has no case of its own. It is logged to Crashlytics instead of
                        // being thrown.
                        Crashlytics.logException(new IllegalArgumentException("Unknown request code " + requestCode));
                }
            }
        }
    }

    /**
     * These codes are the only way onRequestPermissionsResult tells a backup, restore or export
     * request apart, so they must stay distinct.
     */
    private static final int     MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int     MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE  = 2;
    private static final int     MY_PERMISSIONS_REQUEST_EXPORT_CSV             = 3;
    /**
     * Set in onCreate and shared by every list query and every background backup, export and
     * restore task. It must not be used after onDestroy releases it.
     */
    private DataAccess           database;
}
