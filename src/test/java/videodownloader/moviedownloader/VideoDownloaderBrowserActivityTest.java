/*
 * Opens VideoDownloaderBrowserActivity with a link, as VIEW data or as shared text, and checks the
 * save screen and what the start button leads to. Cases covered: the disclaimer dialog and its
 * remember choice, the overwrite prompt, and enqueued requests with their destination and MIME
 * type. Also covered: the copy done when DownloadManager refuses a link, the empty-link alert,
 * file-name rules and the Utils helpers.
 */
package videodownloader.moviedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class VideoDownloaderBrowserActivityTest extends AppTest {

    /**
     * Builds the activity as if text/plain had been shared to it, and runs it through setup up to
     * resume.
     */
    private VideoDownloaderBrowserActivity share(String link) {
        Intent intent = new Intent(app, VideoDownloaderBrowserActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        return Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).setup().get();
    }

    private static String fileName(VideoDownloaderBrowserActivity activity) {
        return ((EditText) activity.findViewById(R.id.editFileName)).getText().toString();
    }

    private static void start(VideoDownloaderBrowserActivity activity) {
        click(activity.findViewById(R.id.startBtn));
    }

    /**
     * Asserts the request count first, then takes the largest id in the query as the newest
     * request.
     */
    private DownloadManager.Request newestRequest(int count) {
        assertEquals(count, shadowOf(downloadManager).getRequestCount());
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        long id = Long.MIN_VALUE;
        while (cursor.moveToNext())
            id = Math.max(id, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        return shadowOf(downloadManager).getRequest(id);
    }

    private void noDisclaimer() {
        // Stores false under the key the disclaimer uses, so start goes straight to the download
        // path. commit writes synchronously, before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disclaimerDownload", false).commit();
    }

    @Test
    public void linkFromDataOrSharedTextShowsFolderAndName() {
        // A VIEW intent carries the link as data, and the name field takes the link's last path
        // segment.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/media/clip.mp4"),
                app, VideoDownloaderBrowserActivity.class);
        VideoDownloaderBrowserActivity opened = Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, view).setup().get();
        assertEquals(folder.getAbsolutePath(), ((TextView) opened.findViewById(R.id.textSaveFolder)).getText().toString());
        assertEquals("clip.mp4", fileName(opened));

        // A last segment without an extension gets ".mp4" added.
        assertEquals("trailer.mp4", fileName(share("https://example.com/media/trailer")));
    }

    @Test
    public void disclaimerApprovedWithRemindDownloadsAndIsNotAskedAgain() {
        VideoDownloaderBrowserActivity first = share("https://example.com/media/clip.mp4");
        start(first);
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        ((CheckBox) disclaimer.findViewById(R.id.checkRemind)).setChecked(true);
        click(disclaimer.findViewById(R.id.Button01));

        DownloadManager.Request request = newestRequest(1);
        assertEquals(Uri.parse("https://example.com/media/clip.mp4"), shadowOf(request).getUri());
        // The destination is a file URI in the app folder, named from the field.
        assertEquals("file://" + folder + "/clip.mp4", shadowOf(request).getDestination().toString());
        assertEquals("video/mp4", shadowOf(request).getMimeType());
        assertTrue(first.isFinishing());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("disclaimerDownload", true));

        VideoDownloaderBrowserActivity second = share("https://example.com/media/other.mp4");
        ((EditText) second.findViewById(R.id.editFileName)).setText("renamed.mp4");
        start(second);
        // The latest dialog is still the first disclaimer, so no new one was shown, and the edited
        // name becomes the destination.
        assertEquals(disclaimer, ShadowDialog.getLatestDialog());
        assertEquals("file://" + folder + "/renamed.mp4", shadowOf(newestRequest(2)).getDestination().toString());
    }

    @Test
    public void disclaimerCancelOnlyCloses() {
        VideoDownloaderBrowserActivity activity = share("https://example.com/media/clip.mp4");
        start(activity);
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        // Button02 only dismisses: nothing is enqueued, the activity stays, and the preference
        // keeps its default of true.
        click(disclaimer.findViewById(R.id.Button02));
        assertFalse(disclaimer.isShowing());
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertFalse(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("disclaimerDownload", true));
    }

    @Test
    public void existingFileAsksBeforeOverwriting() throws Exception {
        noDisclaimer();
        folder.mkdirs();
        // An empty file with the same name is enough to trigger the overwrite prompt.
        new File(folder, "clip.mp4").createNewFile();
        VideoDownloaderBrowserActivity activity = share("https://example.com/media/clip.mp4");

        start(activity);
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exist), shadowOf(overwrite).getTitle().toString());
        // Declining leaves everything as it was, so the same activity can start again.
        click(overwrite.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertFalse(activity.isFinishing());

        start(activity);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("file://" + folder + "/clip.mp4", shadowOf(newestRequest(1)).getDestination().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkThatDownloadManagerRefusesIsCopiedIntoANewFolder() throws Exception {
        noDisclaimer();
        File source = new File(app.getCacheDir(), "source.mp4");
        Files.write(source.toPath(), "video bytes".getBytes());
        assertFalse(folder.exists());
        VideoDownloaderBrowserActivity activity = share(Uri.fromFile(source).toString());

        start(activity);
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertEquals("video bytes", new String(Files.readAllBytes(new File(folder, "source.mp4").toPath())));
        assertEquals(app.getString(R.string.downloadOk) + " " + folder + "/source.mp4", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The copy path posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        // A missing source leaves no file behind and shows the problem toast.
        start(share(Uri.fromFile(new File(app.getCacheDir(), "missing.mp4")).toString()));
        assertFalse(new File(folder, "missing.mp4").exists());
        assertEquals(app.getString(R.string.downloadProblem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyLinkShowsTheAlertOnceAndCloseEndsTheActivity() {
        VideoDownloaderBrowserActivity activity = share("");
        // Exactly one dialog, the no-link alert, shows as soon as the activity opens with an empty
        // link.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noVideoLink), shadowOf(alert).getMessage().toString());
        click(alert.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileNameRules() throws Exception {
        // The extension comes from the link, and each of :, * and | becomes "_".
        assertEquals("clip.webm", fileName(share("https://example.com/media/clip.webm")));
        assertEquals("a_b_c_.mp4", fileName(share("https://example.com/media/a:b*c|.mp4")));

        folder.mkdirs();
        new File(folder, "one.mp4").createNewFile();
        new File(folder, "two.mp4").createNewFile();
        // With two files already in the folder, a 44-character name is replaced by File_2.mp4.
        assertEquals("File_2.mp4", fileName(share("https://example.com/media/" + "x".repeat(40) + ".mp4")));
    }

    @Test
    public void fileExtensionAndMimeType() {
        // The query is cut before looking for the dot, so "a.b" in the token is ignored, and no
        // dot gives ".mp4". getMimeType lowercases the extension, so MP4 maps, and an unmapped
        // extension gives null.
        assertEquals(".webm", Utils.getFileExtension("https://example.com/media/clip.webm?token=a.b"));
        assertEquals(".mp4", Utils.getFileExtension("https://example.com/media/clip?token=a.b"));
        assertEquals("video/mp4", Utils.getMimeType("file:///sdcard/HD/clip.MP4"));
        assertNull(Utils.getMimeType("file:///sdcard/HD/clip.unknown"));
    }
}
