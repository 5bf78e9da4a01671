/*
 * Shows one downloadable file from a note's file list as a row with an icon, display name, type
 * and size, a download/remove button, and open and share actions. The arguments carry the note id,
 * URL, file name, file id and size. onCreateView maps the extension to an icon and a MIME type and
 * sets up the click handlers. Download state comes from the Files_list_element record for the file
 * id, which checkDownloadingStatus reloads on resume and whenever a matching status-change
 * broadcast arrives; progress broadcasts only move the progress bar. Open and share act only on a
 * file already stored under the app's files_list/<noteId> folder with a finished status, and they
 * hand it out as a FileProvider content URI.
 */
package com.garlenor.threeclicks.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.ThreeClicksApp;
import com.garlenor.threeclicks.daogenerator.model.Files_list_element;
import com.garlenor.threeclicks.daogenerator.model.Files_list_elementDao;
import com.garlenor.threeclicks.databinding.FragmentFilesListElementBinding;
import com.garlenor.threeclicks.utils.FilesListFileHandler;
import com.garlenor.threeclicks.utils.ThreeClicksHelper;

import java.io.File;
import java.text.DecimalFormat;

public class FilesListElementFragment extends Fragment {

    private static final String TAG = FilesListElementFragment.class.getName();

    /**
     * Set in onCreateView. The receiver and checkDownloadingStatus both use it, so they rely on
     * the view having been created first.
     */
    FragmentFilesListElementBinding mBinding;
    private long mNoteId;
    private String mUrl;
    private String mFileName;
    private long mFileId;
    private long mFileSize;
    /**
     * Refreshed only by checkDownloadingStatus. The open and share clicks test it, so they act on
     * the state as of the last check.
     */
    private int mDownloadingStatus;
    private String mFileMimeType;
    private BroadcastReceiver mFileDownloadingStatusBroadcastReceiver;

    private boolean mIsAutomaticFilesDownloadingEnabled;

    /**
     * onCreateView reads the keys note_id, file_path, file_name, file_id, file_size and
     * file_display_name from these args.
     */
    public static FilesListElementFragment newInstance(Bundle args) {
        FilesListElementFragment filesListElementFragment = new FilesListElementFragment();
        filesListElementFragment.setArguments(args);

        return filesListElementFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_files_list_element, container, false);

        Bundle args = getArguments();
        // Read once each time the view is created, so a settings change only shows after the view
        // is rebuilt.
        mIsAutomaticFilesDownloadingEnabled = ThreeClicksHelper.isAutomaticDownloadingForFilesEnabled(getActivity());
        mNoteId = args.getLong("note_id");
        mUrl = args.getString("file_path");
        mFileName = args.getString("file_name");
        mFileId = args.getLong("file_id");
        mFileSize = args.getLong("file_size");
        mBinding.downloadRemoveFileBtn.setFileDetails(mUrl, mNoteId, mFileName, mFileId, mFileSize, new FilesListFileHandler());
        mBinding.fileNameTxt.setText(args.getString("file_display_name"));

        // Takes the text after the last dot and lower-cases it: "Report.PDF" gives "pdf" and the
        // label "PDF". A name with no dot gives lastIndexOf -1, so the whole name becomes the
        // extension and usually falls to the default case.
        String fileExtension = mFileName.substring(mFileName.lastIndexOf(".") + 1).toLowerCase();
        String fileType = fileExtension.toUpperCase();
        switch (fileExtension) {
            case "pdf":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_pdf);
                mFileMimeType = "application/pdf";
                break;
            case "txt":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_txt);
                mFileMimeType = "text/plain";
                break;
            case "jpg":
            case "jpeg":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_jpg);
                mFileMimeType = "image/jpeg";
                break;
            case "png":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_png);
                mFileMimeType = "image/png";
                break;
            case "doc":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_doc);
                mFileMimeType = "application/msword";
                break;
            case "docx":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_doc);
                mFileMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            case "xls":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_xls);
                mFileMimeType = "application/vnd.ms-excel";
                break;
            case "xlsx":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_xls);
                mFileMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case "ppt":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_ppt);
                mFileMimeType = "application/vnd.ms-powerpoint";
                break;
            case "pptx":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_ppt);
                mFileMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                break;
            case "zip":
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_zip);
                mFileMimeType = "application/zip";
                break;

            default:
                mBinding.fileTypeIcon.setImageResource(R.drawable.ic_file_other);
                // An unknown extension gets a wildcard MIME type and the label OTHER, which leaves
                // the receiving app to judge the content.
                mFileMimeType = "*/*";
                fileType = "OTHER";
                break;
        }

        // For example, a pdf of 1,572,864 bytes shows "PDF / 1.5 MB".
        mBinding.fileInfoTxt.setText(fileType + " / " + getReadableFileSize(mFileSize));

        mBinding.fileDescLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share click builds the same path: <app files
                // dir>/files_list/<noteId>/<fileName>.
                File filesListsFolder = new File(getActivity().getFilesDir(),
                        "files_list");
                File noteFolder = new File(filesListsFolder, String.valueOf(mNoteId));
                File fileToOpen = new File(noteFolder, mFileName);
                // status 1: downloading finished
                if (fileToOpen.exists() && mDownloadingStatus == 1) {
                    // The authority packageName + ".FileProvider" must match a FileProvider
                    // declared in the manifest whose paths cover this folder; otherwise
                    // getUriForFile throws IllegalArgumentException.
                    Uri fileToOpenUri = FileProvider.getUriForFile(
                            getActivity(), getActivity().getPackageName() + ".FileProvider", fileToOpen);
                    if (fileToOpenUri != null) {
                        Intent openFileIntent = new Intent();
                        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        openFileIntent.setAction(Intent.ACTION_VIEW);
                        openFileIntent.setDataAndType(fileToOpenUri, mFileMimeType);
                        // If no installed app can view this MIME type, the click does nothing.
                        if (openFileIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            getActivity().startActivity(openFileIntent);
                        }
                    }

                } else {
                    // Shown both when the file is missing and when the status is not finished, for
                    // example during a download.
                    Toast.makeText(getActivity(), R.string.file_not_downloaded_open_toast,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBinding.fileShareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File filesListsFolder = new File(getActivity().getFilesDir(),
                        "files_list");
                File noteFolder = new File(filesListsFolder, String.valueOf(mNoteId));
                File fileToShare = new File(noteFolder, mFileName);
                // status 1: downloading finished
                if (fileToShare.exists() && mDownloadingStatus == 1) {
                    Uri fileToShareUri = FileProvider.getUriForFile(
                            getActivity(), getActivity().getPackageName() + ".FileProvider", fileToShare);

                    if (fileToShareUri != null) {
                        Log.d(TAG, "fileToShareUri: " + fileToShareUri);

                        Intent shareMediaIntent = new Intent();
                        shareMediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareMediaIntent.setAction(Intent.ACTION_SEND);
                        // The read-permission flag set above lets the receiving app open this
                        // content URI.
                        shareMediaIntent.putExtra(Intent.EXTRA_STREAM, fileToShareUri);
                        shareMediaIntent.setType(mFileMimeType);

                        // A chooser is always shown, even when only one app can handle the type.
                        Intent chooser = Intent.createChooser(shareMediaIntent, getResources()
                                .getString(R.string.share_via));
                        startActivity(chooser);
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.file_not_downloaded_share_toast,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the receiver is registered, so broadcasts sent while the fragment was paused
        // are not replayed; this database read picks up their result instead.
        checkDownloadingStatus();

        IntentFilter filter = new IntentFilter(
                "com.garlenor.threeclicks.utils.BROADCAST_FILE_DOWNLOADING_STATUS");
        filter.addAction("com.garlenor.threeclicks.utils.BROADCAST_FILE_DOWNLOADING_STATUS_CHANGE");

        mFileDownloadingStatusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only broadcasts for this row's file id are handled, and a missing file_id extra
                // reads as 0.
                if (mFileId == intent.getLongExtra("file_id", 0)) {
                    if ("com.garlenor.threeclicks.utils.BROADCAST_FILE_DOWNLOADING_STATUS".equals(action)) {
                        // Progress broadcasts only move the bar; button changes wait for a
                        // status-change broadcast.
                        float progress = intent.getFloatExtra("downloading_progress", 0);
                        mBinding.downloadRemoveFileBtn.setDownloadingProgressBarProgress(progress);

                    } else if ("com.garlenor.threeclicks.utils.BROADCAST_FILE_DOWNLOADING_STATUS_CHANGE"
                            .equals(action)) {
                        checkDownloadingStatus();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mFileDownloadingStatusBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mFileDownloadingStatusBroadcastReceiver);
    }

    private void checkDownloadingStatus() {

        // unique() expects at most one record for the id.
        Files_list_element fileRecord = ThreeClicksApp.getDaoSession().getFiles_list_elementDao().queryBuilder()
                .where(Files_list_elementDao.Properties.Id.eq(mFileId)).unique();
        mDownloadingStatus = fileRecord.getDownloading_status();

        // status: 0 = not downloaded, 1 = downloading finished, 2 = downloading in progress
        if (mDownloadingStatus == 0) {
            mBinding.downloadRemoveFileBtn.setDownloadBtnVisibility(View.VISIBLE);
            mBinding.downloadRemoveFileBtn.setDownloadBtnEnabled(true);
            mBinding.downloadRemoveFileBtn.setDeleteBtnVisibility(View.GONE);
            mBinding.downloadRemoveFileBtn.setDownloadCheckBtnVisibility(View.GONE);

        } else if (2 == mDownloadingStatus) {

            // While in progress, only the download button is disabled and the other controls stay
            // as they were. Status values other than 0, 1 and 2 change nothing.
            mBinding.downloadRemoveFileBtn.setDownloadBtnEnabled(false);

        } else if (1 == mDownloadingStatus) {

            // Finished: the check button shows when automatic file downloading is on, otherwise
            // the delete button. In both cases the download button is hidden and the bar is
            // cleared.
            if (mIsAutomaticFilesDownloadingEnabled) {
                mBinding.downloadRemoveFileBtn.setDownloadCheckBtnVisibility(View.VISIBLE);
            } else {
                mBinding.downloadRemoveFileBtn.setDeleteBtnVisibility(View.VISIBLE);

            }
            mBinding.downloadRemoveFileBtn.setDownloadBtnVisibility(View.GONE);
            mBinding.downloadRemoveFileBtn.setDownloadingProgressBarProgress(0);
        }
    }

    /**
     * Divides by 1024 while the value is above 1024 and formats it to at most one decimal. 1536
     * gives "1.5 KB", while exactly 1024 stays "1024 B" because the test is strict.
     */
    private String getReadableFileSize(long size) {
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        double sizeValue = size;
        int unitIndex = 0;
        while (sizeValue > 1024 && unitIndex < 5) {
            sizeValue /= 1024;
            unitIndex++;
        }
        return new DecimalFormat("#.#").format(sizeValue) + " " + units[unitIndex];
    }

}
