package com.garlenor.threeclicks.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.ui.DownloadRemoveFileButton;

/**
 * Shows a note's media file paragraph: an optional header and the controls to download or delete
 * the file.
 */
public class MediaFileFragment extends FileDownloaderFragment {

    /**
     * The bundle is kept as the fragment's arguments, so it survives recreation and onCreateView
     * reads it back.
     */
    public static MediaFileFragment newInstance(Bundle arguments) {
        MediaFileFragment fragment = new MediaFileFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Reads title_hidden, title, note_id and file_path from the arguments, then hands the button
     * view to the download controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_file, container, false);

        TextView paragraphHeaderTextView = (TextView) rootView.findViewById(R.id.paragraph_header);

        Bundle arguments = getArguments();
        // An absent title_hidden reads as false, so the header is shown with the title.
        if (arguments.getBoolean("title_hidden")) {
            paragraphHeaderTextView.setVisibility(View.GONE);
        } else {
            paragraphHeaderTextView.setText(arguments.getString("title"));
        }

        // These inherited fields are assigned before setDownloadControls is called, so they
        // already hold this note's values when it runs.
        mNoteId = arguments.getLong("note_id");
        mFileAddress = arguments.getString("file_path");
        setDownloadControls((DownloadRemoveFileButton) rootView.findViewById(R.id.download_remove_file_btn));

        return rootView;
    }
}
