/*
 * Tracks one DownloadManager download of a note's media file and keeps a DownloadRemoveFileButton
 * in step with it. Subclasses pass the button in through setDownloadControls and fill mNoteId,
 * mFileAddress and mDownloadId. onResume reads the download's current status and listens for a
 * local broadcast that reports a newly enqueued download for the same note. A background thread
 * polls DownloadManager for progress and sends each fraction to the UI thread through
 * updateDownloadingProgress, which swaps the download button for a check or delete button when the
 * download completes. onPause interrupts the poller and unregisters the receiver, so polling and
 * listening only happen while the fragment is resumed.
 */
package com.garlenor.threeclicks.fragment;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.ui.DownloadRemoveFileButton;
import com.garlenor.threeclicks.utils.MediaFileHandler;

import java.io.File;

public abstract class FileDownloaderFragment extends Fragment {

    /**
     * Intent extra keys read by the enqueued-download receiver; the sender must use the same
     * names.
     */
    public static final String NOTE_ID = "note_id";
    public static final String DOWNLOAD_ID = "download_id";

    protected long mNoteId;

    /**
     * Stores DownloadManager download id that is later used for receiving downloading
     * progress and for checking download status
     */
    protected long mDownloadId;

    /**
     * Read from the "prefs" preference file in setDownloadControls. When true, a finished download
     * shows the check button instead of the delete button.
     */
    protected boolean mIsAutomaticDownloadingEnabled;

    private BroadcastReceiver mDownloadingEnqueuedBroadcastReceiver;
    private DownloadRemoveFileButton mDownloadRemoveFileButton;

    /**
     * The current progress poller. showMediaDownloadProgress replaces it and interrupts the old
     * one, and onPause also interrupts it.
     */
    protected Thread mProgressUpdaterThread;

    protected String mFileAddress;

    @Override
    public void onResume() {
        super.onResume();

        // Needs mDownloadRemoveFileButton to have been set through setDownloadControls before this
        // point, because the running, successful and failed statuses all update it.
        checkVideoDownloadingStatus();

        IntentFilter filter = new IntentFilter(
                "com.garlenor.threeclicks.utils.BROADCAST_MEDIA_FILE_DOWNLOAD_ENQUEUED");

        mDownloadingEnqueuedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other notes are ignored, and a broadcast without the extra reads
                // as note 0. On a match, the new download id replaces the old one and a fresh
                // poller starts on it.
                if (mNoteId == intent.getLongExtra(NOTE_ID, 0)) {

                    mDownloadId = intent.getLongExtra(DOWNLOAD_ID, 0);
                    showMediaDownloadProgress();
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mDownloadingEnqueuedBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mProgressUpdaterThread != null) {
            mProgressUpdaterThread.interrupt();
        }

        // A new receiver is registered in each onResume, so each resume and pause pair adds and
        // removes exactly one receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mDownloadingEnqueuedBroadcastReceiver);
    }

    protected void setDownloadControls(DownloadRemoveFileButton downloadRemoveFileButton) {
        mDownloadRemoveFileButton = downloadRemoveFileButton;
        mDownloadRemoveFileButton.setFileDetails(mFileAddress, mNoteId, new MediaFileHandler());

        // Defaults to false when the setting has never been stored.
        mIsAutomaticDownloadingEnabled =
                getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                        .getBoolean("settings_automatic__media_downloading",
                                false);
    }



    /**
     * Checks video downloading status and updates UI controls to reflect the
     * current state. If the downloading is still in progress, it displays
     * downloading progress
     */
    protected void checkVideoDownloadingStatus() {

        // Stays -1 when the query returns no row. Then no branch below runs and the controls stay
        // as they are; pending or paused statuses also leave them unchanged.
        int status = -1;
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService
                (Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mDownloadId);
        Cursor cursor = downloadManager.query(query);

        try {
            // The query filters by id, so at most one row is expected; if several came back, the
            // last row's status would win.
            while (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager
                        .COLUMN_STATUS));
            }
        } finally {
            cursor.close();
        }

        if (status == DownloadManager.STATUS_RUNNING) {
            showMediaDownloadProgress();

        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {

            // The finished file is looked for as <external files
            // dir><three_clicks_folder><media_folder>/<noteId>.mp4. The two folder strings are
            // joined to the directory path with no separator added here.
            String filePath = getContext().getExternalFilesDir(null)
                    + getActivity().getResources().getString(R.string.three_clicks_folder) +
                    getActivity().getResources().getString(R.string.media_folder);

            File file = new File(filePath, mNoteId + ".mp4");
            if (file.exists()) {
                mDownloadRemoveFileButton.setDownloadBtnVisibility(View.GONE);
                if (mIsAutomaticDownloadingEnabled) {
                    mDownloadRemoveFileButton.setDownloadCheckBtnVisibility(View.VISIBLE);
                } else {
                    mDownloadRemoveFileButton.setDeleteBtnVisibility(View.VISIBLE);
                }
            } else {
                // DownloadManager reported success but the file is gone, so the download is
                // offered again.
                mDownloadRemoveFileButton.setDeleteBtnVisibility(View.GONE);
                mDownloadRemoveFileButton.setDownloadBtnVisibility(View.VISIBLE);
                mDownloadRemoveFileButton.setDownloadBtnEnabled(true);
            }

            // Reset in both cases so that no old fraction stays on the bar.
            mDownloadRemoveFileButton.setDownloadingProgressBarProgress(0F);
        } else if (status == DownloadManager.STATUS_FAILED) {
            // A download that failed while the screen was away is offered again.
            mDownloadRemoveFileButton.setDownloadBtnEnabled(true);
        }
    }

    /**
     * Initializes and runs update progress task
     */
    protected void showMediaDownloadProgress() {
        // disable download button
        mDownloadRemoveFileButton.setDownloadBtnEnabled(false);

        // start new thread that notifies UI about downloading progress
        final DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService
                (Context.DOWNLOAD_SERVICE);
        // The query captures mDownloadId as it is now. A later id change only takes effect through
        // a new call to this method, as the receiver does.
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mDownloadId);

        // Polls every 100 ms until a row reports a fraction of 1 or more or success, the download
        // fails or is gone, or the thread is interrupted. Only one poller runs at a time.
        if (mProgressUpdaterThread != null) {
            mProgressUpdaterThread.interrupt();
        }
        mProgressUpdaterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Local to this thread; the loop ends once it reaches 1.
                float downloaded = 0;

                while (downloaded < 1) {
                    try {
                        Cursor cursor = downloadManager.query(query);
                        // Stays false when the download failed or, cancelled, left no row.
                        boolean downloading = false;

                        try {
                            while (cursor.moveToNext()) {
                                int status = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                                int bytesDownloaded = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int totalSize = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // Only the last row's status decides the check after the cursor
                                // loop.
                                downloading = status != DownloadManager.STATUS_FAILED;
                                // Fraction done, e.g. 5,242,880 of 10,485,760 bytes gives 0.5. A
                                // size not known yet (-1) keeps the last fraction until success.
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloaded = 1;
                                } else if (totalSize > 0) {
                                    downloaded = (float) bytesDownloaded / totalSize;
                                }
                                // Posted for every row on every poll, even when the fraction has
                                // not changed.
                                updateDownloadingProgress(downloaded);
                            }
                        } finally {
                            cursor.close();
                        }

                        // No row or a failed row: the bar is reset, downloading is enabled again
                        // and the user is told, then polling stops.
                        if (!downloading) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDownloadRemoveFileButton.setDownloadingProgressBarProgress(0F);
                                    mDownloadRemoveFileButton.setDownloadBtnEnabled(true);
                                    Toast.makeText(getActivity(), R.string.download_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }

                        // If an interrupt arrives during the query or while rows are read, the
                        // flag stays set, so this sleep throws at once and the loop still ends.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interruption ends polling without touching the UI.
                        break;
                    }
                }
            }
        });
        mProgressUpdaterThread.start();
    }

    /**
     * Updates UI controls to reflect current downloading progress
     *
     * @param progress New downloading progress value
     */
    protected synchronized void updateDownloadingProgress(final float progress) {

        // The change is always posted to the UI thread, because the poller calls this method from
        // its background thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadRemoveFileButton.setDownloadingProgressBarProgress(progress);

                // At 1 or above, for example after STATUS_SUCCESSFUL, the download button is
                // swapped for the check or delete button by the same rule that
                // checkVideoDownloadingStatus uses.
                if (progress >= 1F) {
                    // hide download button and reset progress bar
                    mDownloadRemoveFileButton.setDownloadBtnVisibility(View.GONE);
                    mDownloadRemoveFileButton.setDownloadingProgressBarProgress(0F);

                    if (mIsAutomaticDownloadingEnabled) {
                        mDownloadRemoveFileButton.setDownloadCheckBtnVisibility(View.VISIBLE);
                    } else {
                        mDownloadRemoveFileButton.setDeleteBtnVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

}
