/*
 * Starts Fabric with the Crashlytics kit once, when the application process is created, before any
 * activity runs.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Application;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
	}
}
