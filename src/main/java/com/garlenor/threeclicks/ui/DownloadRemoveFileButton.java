/*
 * Compound view holding download and delete buttons, a check mark and a progress bar for one file.
 * One of the setFileDetails overloads stores the file's details and picks the handler,
 * MediaFileHandler or FilesListFileHandler. The click listeners then send download and delete to
 * that handler. Hosts switch the visible state through the setters.
 */
package com.garlenor.threeclicks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.utils.FilesListFileHandler;
import com.garlenor.threeclicks.utils.MediaFileHandler;

/**
 * Download and delete controls for one file, with a check mark and a downloading progress bar.
 */
public class DownloadRemoveFileButton extends LinearLayout {

    /**
     * Views found once in the constructor from the inflated layout.
     */
    private Button mDownloadBtn;
    private Button mDeleteBtn;
    private TextView mDownloadCheckBtn;
    private ProgressBar mDownloadingProgressBar;

    /**
     * Details stored by setFileDetails and read when the buttons are clicked; the file name, id
     * and size are used only by the files-list path.
     */
    private String mUrl;
    private long mNoteId;
    private String mFileName;
    private long mFileId;
    private long mFileSize;
    private MediaFileHandler mMediaFileHandler;
    private FilesListFileHandler mFilesListFileHandler;

    /**
     * Used from XML layouts, so this is the constructor the inflater calls.
     */
    public DownloadRemoveFileButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaching to this view puts the buttons directly inside this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_download_remove_file_button, this, true);

        mDownloadBtn = (Button) findViewById(R.id.download_btn);
        mDeleteBtn = (Button) findViewById(R.id.delete_btn);
        mDownloadCheckBtn = (TextView) findViewById(R.id.download_check_btn);
        mDownloadingProgressBar = (ProgressBar) findViewById(R.id.downloading_progress_bar);

        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media handler is checked first, so it takes precedence if both overloads
                // have been called.
                if (mMediaFileHandler != null) {
                    mMediaFileHandler.download(getContext(), mUrl, mNoteId);
                } else {
                    // Files-list downloads also need the name, id and size, for the local path,
                    // the status row and the progress fallback.
                    mFilesListFileHandler.download(getContext(), mUrl, mNoteId, mFileName, mFileId, mFileSize);
                }
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaFileHandler != null) {
                    mMediaFileHandler.delete(getContext(), mNoteId);
                } else {
                    mFilesListFileHandler.delete(getContext(), mNoteId, mFileName, mFileId);
                }
                // The view switches back to the download state at once, without waiting for a
                // broadcast.
                setDeleteBtnVisibility(View.GONE);
                setDownloadBtnVisibility(View.VISIBLE);
                setDownloadBtnEnabled(true);
            }
        });
    }

    /**
     * Media files need only the URL and the note id.
     */
    public void setFileDetails(String url, long noteId, MediaFileHandler handler) {
        mUrl = url;
        mNoteId = noteId;
        mMediaFileHandler = handler;
    }

    public void setFileDetails(String url, long noteId, String fileName, long fileId, long fileSize,
                               FilesListFileHandler handler) {
        mUrl = url;
        mNoteId = noteId;
        mFileName = fileName;
        mFileId = fileId;
        mFileSize = fileSize;
        mFilesListFileHandler = handler;
    }

    public void setDownloadBtnVisibility(int visibility) {
        mDownloadBtn.setVisibility(visibility);
    }

    public void setDeleteBtnVisibility(int visibility) {
        mDeleteBtn.setVisibility(visibility);
    }

    public void setDownloadCheckBtnVisibility(int visibility) {
        mDownloadCheckBtn.setVisibility(visibility);
    }

    public void setDownloadBtnEnabled(boolean enabled) {
        mDownloadBtn.setEnabled(enabled);
    }

    public void setDownloadingProgressBarProgress(float progress) {
        // Expects a fraction from 0 to 1 and scales it to the bar's default range of 0 to 100.
        // Casting truncates, so 0.375 becomes 37.
        mDownloadingProgressBar.setProgress((int) (progress * 100));
    }
}
