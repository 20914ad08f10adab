/*
 * Drives MainActivity through Robolectric. Download rows are seeded into the shadow
 * DownloadManager, then the activity is built and both fragments' lists are read back: progress,
 * status text, cancel confirmation, cursor closing and the end of polling on destroy.
 * CustomListAdapter's static helpers and the shared Glob lists are checked directly. The video
 * list is exercised against real files in the download folder for open, share, delete and swipe
 * refresh.
 */
package videodownloader.moviedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import videodownloader.moviedownloader.adapter.CustomListAdapter;
import videodownloader.moviedownloader.fragment.DownloadManagerFragment;
import videodownloader.moviedownloader.fragment.VideoListFragment;
import videodownloader.moviedownloader.model.ProgressCellInfo;

public class MainActivityTest extends AppTest {
    /** Keeps every cursor that DownloadManager hands out, to see that the app closes them. */
    @Implements(DownloadManager.class)
    public static class CursorsKept extends ShadowDownloadManager {
        /**
         * Static, so it outlives each test and is cleared in setUp.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Delegates to the normal shadow, so query results are unchanged; only a reference to
            // each cursor is kept.
            Cursor cursor = super.query(query);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Before
    public void setUp() {
        // gCellList is static app state that survives between tests; without clearing, cells from
        // earlier tests would shift the indices the assertions use.
        Glob.gCellList.clear();
        CursorsKept.cursors.clear();
    }

    /**
     * Enqueues a request into the real DownloadManager, then rewrites its status and byte counts
     * through the shadow. The app sees a download in that state without any network, with its
     * destination in the app folder under the title.
     */
    private void download(String title, int status, long bytesSoFar, long totalSize) {
        long id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse("https://example.com/" + title))
                .setTitle(title).setDestinationUri(Uri.fromFile(new File(folder, title))));
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
        shadowOf(request).setStatus(status);
        shadowOf(request).setBytesSoFar(bytesSoFar);
        shadowOf(request).setTotalSize(totalSize);
    }

    /**
     * setup runs create, start and resume; idle then drains whatever the fragments posted to the
     * main looper.
     */
    private static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * The tests cast these roots to ListView or SwipeRefreshLayout, so that is what each
     * fragment's view is.
     */
    private static View view(MainActivity activity, int fragment) {
        return activity.getSupportFragmentManager().findFragmentById(fragment).getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDownloadsAndVideos() {
        MainActivity activity = main().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.downloadManagerFragment) instanceof DownloadManagerFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.videoListFragment) instanceof VideoListFragment);
        assertTrue(view(activity, R.id.downloadManagerFragment).isShown());
        assertTrue(activity.findViewById(R.id.video_list).isShown());
    }

    @Test
    public void runningDownloadIsARowThatCanBeCancelled() {
        // Half of 1 MB done: 524288 of 1048576 bytes, which the row must show as 50 percent and
        // "512 KB/1 MB".
        download("clip.mp4", DownloadManager.STATUS_RUNNING, 512 * 1024, 1024 * 1024);
        int sdk = Build.VERSION.SDK_INT;
        // Creation runs with SDK_INT forced to 23. The static is put back right after, since every
        // later test shares it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        ListView list = (ListView) view(main().get(), R.id.downloadManagerFragment);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals(folder + "/clip.mp4", Glob.gFileList.get(0).getFilePath());
        View row = list.getChildAt(0);
        assertEquals("clip.mp4", text(row, R.id.id_text_filename));
        assertEquals("downloading", text(row, R.id.id_text_status));
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
        // Sizes use 1024-based units: 524288 bytes is 512 KB and 1048576 bytes is 1 MB.
        assertEquals("512 KB/1 MB", CustomListAdapter.findCell(0).getSize());

        // Cancel asks first. The positive button removes the request from DownloadManager, hides
        // the row's layout and marks the cell canceled.
        click(row.findViewById(R.id.btnCancel));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.download_cancel), shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertEquals(View.GONE, row.findViewById(R.id.layout).getVisibility());
        assertEquals(CustomListAdapter.DIALOG_DOWNLOAD_CANCELED, CustomListAdapter.findCell(0).getStatus());
    }

    @Test
    @Config(qualifiers = "h800dp", shadows = CursorsKept.class)
    public void rowsShowCompleteFailedOrWaitingAndStopPollingWhenDestroyed() {
        download("done.mp4", DownloadManager.STATUS_SUCCESSFUL, 100, 100);
        download("broken.mp4", DownloadManager.STATUS_FAILED, 10, 100);
        download("waiting.mp4", DownloadManager.STATUS_PAUSED, 30, 100);
        ActivityController<MainActivity> controller = main();
        ListView list = (ListView) view(controller.get(), R.id.downloadManagerFragment);
        // Successful, failed and paused map to three status texts, and a paused row shows the same
        // text as a running one.
        assertEquals("Complate", text(list.getChildAt(0), R.id.id_text_status));
        assertEquals("failed", text(list.getChildAt(1), R.id.id_text_status));
        assertEquals("downloading", text(list.getChildAt(2), R.id.id_text_status));
        // The paused row at 30 of 100 bytes keeps 30 as its value.
        assertEquals(30, CustomListAdapter.findCell(2).getValue());
        // A completed cell still holds a thread handler while the activity lives, so destroy has
        // something to clear.
        assertNotNull(CustomListAdapter.findCell(0).getThreadHandler());
        // Exactly four DownloadManager queries happen up to this point, and each cursor must
        // already be closed.
        assertEquals(4, CursorsKept.cursors.size());
        for (Cursor cursor : CursorsKept.cursors)
            assertTrue(cursor.isClosed());

        // After pause, stop and destroy, every cell's handler must be null, which is how the test
        // sees that polling stopped.
        controller.pause().stop().destroy();
        for (ProgressCellInfo cell : Glob.gCellList)
            assertNull(cell.getThreadHandler());
    }

    @Test
    public void totalProgressAndReadableSizes() {
        // An empty list gives 0 instead of dividing by zero.
        assertEquals(0, CustomListAdapter.getTotalProgress());
        // With update 40, pending 60, complete 100 and canceled 5, the expected total is 50, the
        // mean of 40 and 60. With only complete and canceled left, it is 100.
        int[][] cells = {{CustomListAdapter.DIALOG_UPDATE_PROGRESS_BAR, 40}, {CustomListAdapter.DIALOG_DOWNLOAD_PENDING, 60},
                {CustomListAdapter.DIALOG_DOWNLOAD_COMPLETE, 100}, {CustomListAdapter.DIALOG_DOWNLOAD_CANCELED, 5}};
        for (int[] values : cells) {
            ProgressCellInfo cell = new ProgressCellInfo(Glob.gCellList.size());
            cell.setStatus(values[0]);
            cell.setValue(values[1]);
            Glob.gCellList.add(cell);
        }
        assertEquals(50, CustomListAdapter.getTotalProgress());
        Glob.gCellList.subList(0, 2).clear();
        assertEquals(100, CustomListAdapter.getTotalProgress());

        // Zero gives a bare "0". Below 1024 the unit is B with a grouping comma in the test's
        // locale, so 1023 reads "1,023 B". 1536 is 1.5 KB, and whole values drop the decimal, as
        // in 3 GB.
        assertEquals("0", CustomListAdapter.readableFileSize(0));
        assertEquals("1,023 B", CustomListAdapter.readableFileSize(1023));
        assertEquals("1.5 KB", CustomListAdapter.readableFileSize(1536));
        // 3L keeps the product in long, since 3 times 1024^3 overflows int.
        assertEquals("3 GB", CustomListAdapter.readableFileSize(3L * 1024 * 1024 * 1024));
    }

    @Test
    public void downloadedVideosAreCardsToOpenShareAndDelete() throws Exception {
        File video = new File(folder, "movie.mp4");
        // Only movie.mp4 should become a card; the subfolder and the .fvh file beside it are left
        // out.
        new File(folder, "subfolder").mkdirs();
        // 1 MB of zeros, which the card shows as "1.00 MB" with two decimals, unlike the download
        // rows.
        Files.write(video.toPath(), new byte[1024 * 1024]);
        new File(folder, "movie.fvh").createNewFile();
        MainActivity activity = main().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.video_list);
        assertEquals(1, list.getAdapter().getItemCount());
        View card = list.getChildAt(0);
        assertEquals("movie.mp4", text(card, R.id.listview_path));
        assertEquals("1.00 MB", text(card, R.id.listview_size));

        // Opening a card starts ACTION_VIEW on the file, with the MIME type from the mapping set
        // up in AppTest.
        click(card);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(video), open.getData());
        assertEquals("video/mp4", open.getType());

        click(card.findViewById(R.id.share));
        // Share goes through a chooser, and the actual SEND intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Glob.app_name + " Created By : " + Glob.app_link, share.getStringExtra(Intent.EXTRA_TEXT));

        click(card.findViewById(R.id.delete));
        // The negative button leaves both the file and the card alone.
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(video.exists());
        assertEquals(1, list.getAdapter().getItemCount());

        click(card.findViewById(R.id.delete));
        // Confirming deletes the file, removes the card and broadcasts a media-scanner scan for
        // the deleted path.
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(video.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(video), scan.getData());

        // A new file appears only after a refresh. The listener is read by reflection from
        // SwipeRefreshLayout's private mListener and called directly.
        Files.write(new File(folder, "new.mp4").toPath(), new byte[512 * 1024]);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(activity, R.id.videoListFragment);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Right after onRefresh the spinner is already off and the count is 1. The card shows the
        // new file only once the main looper is idled.
        assertFalse(swipe.isRefreshing());
        assertEquals(1, list.getAdapter().getItemCount());
        idle();
        assertEquals("new.mp4", text(list.getChildAt(0), R.id.listview_path));
    }

    @Test
    public void isOnlineAnswersFromConnectivityManager() {
        VideoListFragment videos = (VideoListFragment) main().get().getSupportFragmentManager().findFragmentById(R.id.videoListFragment);
        // Robolectric reports a connected network by default; clearing the active network info
        // makes isOnline false.
        assertTrue(videos.isOnline());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(videos.isOnline());
    }
}
