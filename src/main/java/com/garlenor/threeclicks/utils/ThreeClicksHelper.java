package com.garlenor.threeclicks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;

import com.garlenor.threeclicks.OnNoteSelectedListener;
import com.garlenor.threeclicks.R;

/**
 * Helpers shared by the paragraphs.
 */
public class ThreeClicksHelper {

    /**
     * Links of the form "note:42" point at a note of the app.
     */
    private static final String NOTE_LINK_PREFIX = "note:";

    /**
     * A link to a note selects it, with noteId as its parent; any other link opens in a viewer app.
     */
    public static void handleLink(long noteId, String url, OnNoteSelectedListener listener, Activity activity) {
        if (url.startsWith(NOTE_LINK_PREFIX)) {
            listener.onNoteSelected(Long.parseLong(url.substring(NOTE_LINK_PREFIX.length())), noteId);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static Typeface getBodyFont(Context context) {
        return Typeface.create(context.getString(R.string.body_font_family), Typeface.NORMAL);
    }

    public static boolean isAutomaticDownloadingForFilesEnabled(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("settings_automatic__files_downloading", false);
    }
}
