package ch.pete.oneclick.tracker.library;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Each test starts with a fresh DataAccess on its own database, held open for the whole test, and
 * runs AsyncTasks inline (their onPostExecute still waits for the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	protected Application app;
	protected DataAccess db;

	@Before
	public void setUpDatabase() throws Exception {
		Field instance = DataAccess.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		app = RuntimeEnvironment.getApplication();
		db = DataAccess.getInstance(app).open();
	}
}
