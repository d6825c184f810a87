/*
 * Gives every test a fresh DataAccess on its own database, an empty FileProvider cache and
 * AsyncTasks that run inline.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Application;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Each test starts with a fresh DataAccess on its own database, held open for the whole test, and
 * an empty FileProvider cache, and runs AsyncTasks inline (their onPostExecute still waits for the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	protected Application app;
	protected DataAccess db;

	@Before
	public void setUpDatabase() throws Exception {
		// Clears the DataAccess singleton, so getInstance builds a new one on this test's
		// application instead of reusing the previous test's database.
		Field instance = DataAccess.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// FileProvider keeps the storage root of the first test, but each test has its own.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// Inline execution runs doInBackground at once; tests still idle the main looper for
		// onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		app = RuntimeEnvironment.getApplication();
		// Opened here and left open for the test to seed and query.
		db = DataAccess.getInstance(app).open();
	}
}
