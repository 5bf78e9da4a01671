package com.garlenor.threeclicks.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlenor.threeclicks.ThreeClicksApp;
import com.garlenor.threeclicks.daogenerator.model.Files_list_element;
import com.garlenor.threeclicks.daogenerator.model.Files_list_elementDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files of a note's file list into files_list/&lt;note id&gt;/ and deletes them, keeping
 * their downloading status in the database and broadcasting status and progress.
 */
public class FilesListFileHandler {

    private static final String TAG = FilesListFileHandler.class.getName();

    /**
     * Returns at once. The copy, the final status and the broadcasts after the first one happen on
     * the new thread.
     */
    public void download(final Context context, final String url, final long noteId,
                         final String fileName, final long fileId, final long fileSize) {
        // Set on the caller's thread, before the thread starts, so listeners see the in-progress
        // state right away.
        setDownloadingStatus(context, fileId, 2);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Gives, for example, files_list/8/report.pdf for note 8, the same path delete
                    // builds.
                    File noteFolder = new File(new File(context.getFilesDir(), "files_list"),
                            String.valueOf(noteId));
                    noteFolder.mkdirs();

                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getContentLength gives -1 when the server sends no length, and the caller's
                    // fileSize is used in that case.
                    long totalSize = connection.getContentLength();
                    if (totalSize <= 0) {
                        totalSize = fileSize;
                    }

                    InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(new File(noteFolder, fileName));
                    try {
                        byte[] buffer = new byte[8192];
                        long bytesRead = 0;
                        int count;
                        // Each read sends a progress broadcast. Reading 8192 bytes of a
                        // 1572864-byte file reports 8192 / 1572864, about 0.0052.
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                            bytesRead += count;

                            Intent progressIntent = new Intent(
                                    "com.garlenor.threeclicks.utils.BROADCAST_FILE_DOWNLOADING_STATUS");
                            progressIntent.putExtra("file_id", fileId);
                            progressIntent.putExtra("downloading_progress", (float) bytesRead / totalSize);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);
                        }
                    } finally {
                        output.close();
                        input.close();
                        connection.disconnect();
                    }

                    // Set to finished only after the whole stream has been copied.
                    setDownloadingStatus(context, fileId, 1);
                } catch (IOException e) {
                    Log.e(TAG, "downloading failed: " + url, e);
                    // Any I/O failure, including a failed connection, sets the status back to not
                    // downloaded.
                    setDownloadingStatus(context, fileId, 0);
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread. The result of File.delete is not checked, so a missing file
     * still resets the status.
     */
    public void delete(Context context, long noteId, String fileName, long fileId) {
        File noteFolder = new File(new File(context.getFilesDir(), "files_list"), String.valueOf(noteId));
        new File(noteFolder, fileName).delete();
        setDownloadingStatus(context, fileId, 0);
    }

    /**
     * status: 0 = not downloaded, 1 = downloading finished, 2 = downloading in progress
     */
    private void setDownloadingStatus(Context context, long fileId, int status) {
        Files_list_elementDao dao = ThreeClicksApp.getDaoSession().getFiles_list_elementDao();
        Files_list_element fileRecord = dao.load(fileId);
        fileRecord.setDownloading_status(status);
        dao.update(fileRecord);

        // The broadcast carries only the file id; listeners have to read the new status from the
        // database.
        Intent statusChangeIntent = new Intent(
                "com.garlenor.threeclicks.utils.BROADCAST_FILE_DOWNLOADING_STATUS_CHANGE");
        statusChangeIntent.putExtra("file_id", fileId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusChangeIntent);
    }
}
