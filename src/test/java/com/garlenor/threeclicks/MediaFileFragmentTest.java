/*
 * Drives the media paragraph through a whole download under Robolectric, where nothing is fetched
 * and the test sets each request's status and byte counts. startDownload shows note 42, clicks
 * download and keeps the first enqueued request in mRequest. downloadToTheEnd feeds that request
 * progress and then success, and each test checks the buttons afterwards. The shadow
 * DownloadManager answers the fragment's queries from those same request fields, so every value
 * the test sets is what the fragment reads back on its next poll.
 */
package com.garlenor.threeclicks;

import static com.garlenor.threeclicks.Pages.args;
import static com.garlenor.threeclicks.Pages.idleUntil;
import static com.garlenor.threeclicks.Pages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ProgressBar;

import com.garlenor.threeclicks.activity.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Media file paragraph in the page host, downloading through Robolectric's DownloadManager, which
 * never downloads: the test sets each request's status and byte counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaFileFragmentTest.ShadowCountingDownloadManager.class)
public class MediaFileFragmentTest {

    /** Robolectric's cursor gives byte counts through getLong alone; the fragment reads getInt. */
    @Implements(DownloadManager.class)
    public static class ShadowCountingDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // MatrixCursor keeps the boxed values and converts them when a column is read, so a
            // Long byte count still comes back through getInt.
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            // Shadow.extract exposes the ids the query was filtered by, and there is one row per
            // id in that order.
            for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
                // getRequest gives null for an id that was never enqueued, so such an id adds no
                // row instead of passing null to shadowOf.
                if (getRequest(id) != null) {
                    ShadowDownloadManager.ShadowRequest request = shadowOf(getRequest(id));
                    cursor.addRow(new Object[]{request.getStatus(), request.getBytesSoFar(), request.getTotalSize()});
                }
            }
            // Like any new cursor, it is returned positioned before its first row.
            return cursor;
        }
    }

    /**
     * Shadow of the request the current test is driving; a retry reassigns it to the newer
     * request.
     */
    private ShadowDownloadManager.ShadowRequest mRequest;

    /** Shows the media paragraph of note 42 and has it enqueue its download, of the given size. */
    private ActivityController<PageActivity> startDownload(long totalSize) {
        // Note id 42 and the URL's .mp4 extension together decide the destination file name that
        // the first test checks.
        ActivityController<PageActivity> controller = show("media", args("note_id", 42L, "title", "Video",
                "file_path", "http://localhost:8931/files/video.mp4"));
        PageActivity activity = controller.get();
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        activity.findViewById(R.id.download_btn).performClick();
        // The shadow numbers enqueued requests from 0, so index 0 is the one this click made; the
        // retry test reads index 1 the same way.
        mRequest = shadowOf(shadowOf(downloadManager).getRequest(0));
        // These values reach the fragment only through the query override above, on its next poll.
        mRequest.setStatus(DownloadManager.STATUS_RUNNING);
        mRequest.setTotalSize(totalSize);
        return controller;
    }

    /** Follows the download of note 42 to the end. */
    private ActivityController<PageActivity> downloadToTheEnd() throws Exception {
        ActivityController<PageActivity> controller = startDownload(100);
        PageActivity activity = controller.get();
        // Half of the 100-byte total; the wait below expects the bar to show 50 while the download
        // button stays disabled.
        mRequest.setBytesSoFar(50);
        ProgressBar progressBar = activity.findViewById(R.id.downloading_progress_bar);
        // The fragment sees new counts only on a later looper run, so this polls instead of
        // asserting at once.
        idleUntil(() -> progressBar.getProgress() == 50);
        assertFalse(activity.findViewById(R.id.download_btn).isEnabled());

        mRequest.setBytesSoFar(100);
        // Success is set together with the full byte count, and it is seen as the download button
        // going to GONE.
        mRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idleUntil(() -> activity.findViewById(R.id.download_btn).getVisibility() == View.GONE);
        // The bar is reset to 0 once the download has ended.
        assertEquals(0, progressBar.getProgress());
        return controller;
    }

    @Test
    public void downloadEnqueuesToMediaFolderAndShowsProgressThenDelete() throws Exception {
        PageActivity activity = downloadToTheEnd().get();

        // The shadow request keeps the URI and destination that the fragment passed to enqueue.
        assertEquals("http://localhost:8931/files/video.mp4", mRequest.getUri().toString());
        // Worked case: note 42 with video.mp4 gives ThreeClicks/media/42.mp4 under the app's
        // external files directory.
        assertEquals(new File(activity.getExternalFilesDir(null), "ThreeClicks/media/42.mp4"),
                new File(mRequest.getDestination().getPath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_btn).getVisibility());
        // Without the automatic-downloading preference the check mark stays hidden; the next test
        // turns that preference on.
        assertEquals(View.GONE, activity.findViewById(R.id.download_check_btn).getVisibility());
    }

    @Test
    public void automaticDownloadingShowsCheckMarkForFileOnDisk() throws Exception {
        // commit writes the preference before the activity is built, so the fragment reads true
        // from the start.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putBoolean("settings_automatic__media_downloading", true).commit();
        ActivityController<PageActivity> controller = downloadToTheEnd();
        PageActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_check_btn).getVisibility());

        // The shadow writes nothing to disk, so the test creates an empty file at the destination
        // itself.
        File file = new File(mRequest.getDestination().getPath());
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The check mark is hidden by hand, so seeing it again after resume proves that resume
        // re-checks the file on disk.
        activity.findViewById(R.id.download_check_btn).setVisibility(View.GONE);
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_check_btn).getVisibility());
    }

    @Test
    public void successfulDownloadWhoseFileIsGoneOffersDownloadAgain() throws Exception {
        ActivityController<PageActivity> controller = downloadToTheEnd();
        PageActivity activity = controller.get();

        // No file was ever written to the destination, so on resume the fragment finds none and
        // offers the download again despite the successful status.
        controller.pause().resume();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_btn).getVisibility());
        assertEquals(true, activity.findViewById(R.id.download_btn).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void failedDownloadIsOfferedAgainAndOneOfUnknownSizeEnds() throws Exception {
        PageActivity activity = startDownload(100).get();
        View downloadButton = activity.findViewById(R.id.download_btn);
        // Waits until the fragment has seen the running status and disabled the button, so the
        // failure below is a real change of status.
        idleUntil(() -> !downloadButton.isEnabled());
        mRequest.setStatus(DownloadManager.STATUS_FAILED);
        // A failure re-enables the button and shows the download_failed toast checked next.
        idleUntil(downloadButton::isEnabled);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

        downloadButton.performClick();
        // The retry enqueues a second request, number 1, which the test now drives instead of the
        // failed one.
        mRequest = shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(1));
        mRequest.setStatus(DownloadManager.STATUS_RUNNING);
        // A total of -1 marks an unknown size; with no byte counts set, the download must still
        // disable the button and end on success.
        mRequest.setTotalSize(-1);
        idleUntil(() -> !downloadButton.isEnabled());
        mRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idleUntil(() -> downloadButton.getVisibility() == View.GONE);
    }
}
