/*
 * Finishes the activity after a delay and a visible countdown, unless cancelled. start reads both
 * delays from preferences and posts this Runnable after the wait. Each run shows or updates the
 * dialog and reposts itself one second later. cancel removes pending runs and dismisses the
 * dialog.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import ch.pete.oneclick.tracker2.R;

/**
 * Shows a countdown and quits the activity when it's over. 
 *
 */
public class ExitCountdown implements Runnable {
	private final Activity activity;
	private int waitSeconds = 1;
	private int timerSeconds = 3;
	private final Handler handler = new Handler();
	
	private int remaining;
	
	/**
	 * Null while no dialog is shown; run uses it to decide between creating the dialog and
	 * updating its message.
	 */
	AlertDialog countdownDialog;
	
	
	public ExitCountdown(Activity activity) {
		this.activity = activity;
	}
	
    /**
     * Both settings are stored as strings. A non-numeric value falls back to the default and
     * writes that default back, and the editor is committed even when nothing changed.
     */
    private void loadPreferences(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	try {
    		waitSeconds = Integer.parseInt(prefs.getString("wait_time","1"));
    	} catch(NumberFormatException e) {
    		waitSeconds = 1;
    		editor.putString("wait_time",""+waitSeconds);
    	}
    	try {
    		timerSeconds = Integer.parseInt(prefs.getString("timer_time","3"));
    	} catch(NumberFormatException e) {
    		timerSeconds = 3;
    		editor.putString("timer_time",""+timerSeconds);
    	}
    	editor.commit();
	}
	
    private void showCountdownDialog() {
		// Prepare dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_exit_countdown);
		builder.setMessage(String.format(activity.getString(R.string.msg_exit_countdown), remaining));
		builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		// Dismissing the dialog with the back button also stops the countdown.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		countdownDialog = builder.create();
		countdownDialog.show();		  	
    }
	
	/**
	 * Returns true only when a dialog was showing. During the initial wait it still removes the
	 * pending run but returns false.
	 */
	public boolean cancel() {
		handler.removeCallbacks(this);
		if(countdownDialog != null) {
			countdownDialog.dismiss();
			countdownDialog = null;
			return true;
		}
		return false;
	}
	
	public void start() {
    	loadPreferences();
    	
    	remaining = timerSeconds;
    	// waitSeconds is converted to milliseconds, so a value of 1 delays the first tick by 1000
    	// ms.
    	handler.postDelayed(this, 1000 * waitSeconds);
	}

    public void run() {
    	if(countdownDialog == null) {
    		showCountdownDialog();
    	} else {
    		countdownDialog.setMessage(String.format(activity.getString(R.string.msg_exit_countdown), remaining));
    	}
    	
    	// Decrements after showing the value. With timerSeconds 3 the dialog shows 3, 2 and 1, and
    	// the activity finishes on the tick that shows 1. A value of 0 or less finishes on the
    	// first tick, which also stops the ticks and dismisses the dialog.
    	handler.postDelayed(this, 1000);
        remaining--;
        if(remaining <= 0) {
        	cancel();
        	activity.setResult(2);
        	activity.finish();
        }
    }
}
