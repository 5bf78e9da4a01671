/*
 * Queues a media download with the system DownloadManager, then broadcasts the note id with the
 * download id. Deletes the same file directly from disk.
 */
package com.garlenor.threeclicks.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.fragment.FileDownloaderFragment;

import java.io.File;

/**
 * Downloads a note's media file through DownloadManager to &lt;note id&gt;.mp4 in the app's
 * external media folder, and deletes it.
 */
public class MediaFileHandler {

    /**
     * Returns after the download is queued; the DownloadManager does the downloading.
     */
    public void download(Context context, String url, long noteId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Built from two string resources plus the note id, so note 42 becomes ...42.mp4 inside
        // the app's external files folder.
        request.setDestinationInExternalFilesDir(context, null,
                context.getString(R.string.three_clicks_folder)
                        + context.getString(R.string.media_folder) + noteId + ".mp4");
        // The id returned is the only link between this download and its later progress or
        // completion in DownloadManager.
        long downloadId = downloadManager.enqueue(request);

        // Sent so that a FileDownloaderFragment can link the queued download to its note, using
        // the extra keys declared there.
        Intent enqueuedIntent = new Intent(
                "com.garlenor.threeclicks.utils.BROADCAST_MEDIA_FILE_DOWNLOAD_ENQUEUED");
        enqueuedIntent.putExtra(FileDownloaderFragment.NOTE_ID, noteId);
        enqueuedIntent.putExtra(FileDownloaderFragment.DOWNLOAD_ID, downloadId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(enqueuedIntent);
    }

    /**
     * Rebuilds the download path and deletes it at once. No status is stored and no broadcast is
     * sent.
     */
    public void delete(Context context, long noteId) {
        String filePath = context.getExternalFilesDir(null)
                + context.getString(R.string.three_clicks_folder)
                + context.getString(R.string.media_folder);
        new File(filePath, noteId + ".mp4").delete();
    }
}
