/*
 * Holds typed references to the views of the files list element layout, each looked up once by id
 * from the given root. The fragment reads these fields rather than calling findViewById again.
 */
package com.garlenor.threeclicks.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.ui.DownloadRemoveFileButton;

/**
 * Binding for layout fragment_files_list_element.
 */
public class FragmentFilesListElementBinding extends ViewDataBinding {

    public final DownloadRemoveFileButton downloadRemoveFileBtn;
    public final LinearLayout fileDescLayout;
    public final TextView fileInfoTxt;
    public final TextView fileNameTxt;
    public final ImageView fileShareIcon;
    public final ImageView fileTypeIcon;

    /**
     * Each field is fixed at construction. An id missing from the inflated layout leaves its field
     * null.
     */
    public FragmentFilesListElementBinding(View root) {
        super(root);
        downloadRemoveFileBtn = (DownloadRemoveFileButton) root.findViewById(R.id.download_remove_file_btn);
        fileDescLayout = (LinearLayout) root.findViewById(R.id.file_desc_layout);
        fileInfoTxt = (TextView) root.findViewById(R.id.file_info_txt);
        fileNameTxt = (TextView) root.findViewById(R.id.file_name_txt);
        fileShareIcon = (ImageView) root.findViewById(R.id.file_share_icon);
        fileTypeIcon = (ImageView) root.findViewById(R.id.file_type_icon);
    }

    /**
     * Builds a new binding around a view that is already inflated; it inflates nothing itself.
     */
    public static FragmentFilesListElementBinding bind(View view) {
        return new FragmentFilesListElementBinding(view);
    }
}
