/*
 * Base for the Robolectric tests. Before each test it fetches the application, its DownloadManager
 * and the external-storage folder the app saves into, and registers the mp4 MIME type. idle and
 * click let work posted to the main thread finish before a test asserts.
 */
package videodownloader.moviedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** What the app's tests share: the download folder, DownloadManager, and AsyncTasks run where they start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected DownloadManager downloadManager;
    /**
     * Tests compare the paths the screens show or write against this folder.
     */
    protected File folder;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        folder = new File(Environment.getExternalStorageDirectory(), "HD Movie Downloader");
        // Robolectric's MimeTypeMap starts with no mappings, so without this getMimeType would
        // return null for mp4 files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Runnable::run runs each task's background work inline on the calling thread. Results
        // posted back to the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        // Clicks often post their UI updates, so the looper is drained before the caller looks at
        // the views.
        idle();
    }
}
