/*
 * Builds the dialog from the paragraph's arguments and closes it from its own close button.
 */
package com.garlenor.threeclicks.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garlenor.threeclicks.R;

/**
 * Shows a paragraph's title and its reference text, both taken from the paragraph's arguments.
 */
public class ParagraphInfoDialog extends Dialog {

    /**
     * The arguments must not be null. A missing title or reference key gives null, which leaves
     * that text view empty.
     */
    public ParagraphInfoDialog(Activity activity, Bundle arguments) {
        super(activity);
        // The layout has to be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.dialog_paragraph_info);
        ((TextView) findViewById(R.id.paragraph_info_title)).setText(arguments.getString("title"));
        ((TextView) findViewById(R.id.paragraph_info_text)).setText(arguments.getString("reference"));
        findViewById(R.id.paragraph_info_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
