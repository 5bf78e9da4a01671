/*
 * Starts the page host with a text paragraph through Pages.show and checks what it renders: the
 * header, the HTML handed to the WebView with its stylesheet links, link handling by the WebView
 * client and the long-press info dialog. Results are read through Robolectric shadows, which give
 * the last loadDataWithBaseURL call, the next started activity and the latest dialog.
 */
package com.garlenor.threeclicks;

import static com.garlenor.threeclicks.Pages.args;
import static com.garlenor.threeclicks.Pages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garlenor.threeclicks.activity.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's start: the page host shows the text paragraph that its intent names.
 */
@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {

    @Test
    public void showsTextParagraphWithRtlStylesheet() throws Exception {
        // The rtl flag adds a link to styles_rtl.css next to styles.css.
        PageActivity activity = show("text", args("title", "Intro", "note_id", 5L,
                "content_value", "<p>Hello</p>", "rtl", true)).get();

        assertEquals("Intro", ((TextView) activity.findViewById(R.id.paragraph_header)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL loaded =
                shadowOf((WebView) activity.findViewById(R.id.paragraph_text)).getLastLoadDataWithBaseURL();
        // An asset-folder base URL lets the relative hrefs resolve to stylesheet files in assets.
        assertEquals("file:///android_asset/", loaded.baseUrl);
        assertTrue(loaded.data.contains("href=\"styles.css\""));
        assertTrue(loaded.data.contains("href=\"styles_rtl.css\""));
        // content_value is placed into the body as given.
        assertTrue(loaded.data.contains("<body><p>Hello</p></body>"));
        try (InputStream css = activity.getAssets().open("styles_rtl.css")) {
            // The \A delimiter makes Scanner return the whole stream as one token, so the
            // stylesheet is read in full.
            assertTrue(new Scanner(css).useDelimiter("\\A").next().contains("direction: rtl"));
        }
    }

    @Test
    public void hidesTitleAndLeavesOutRtlStylesheet() {
        // Without an rtl argument the RTL link is left out; title_hidden hides the header.
        PageActivity activity = show("text", args("title", "Intro", "title_hidden", true,
                "content_value", "<p>Hello</p>")).get();

        assertEquals(View.GONE, activity.findViewById(R.id.paragraph_header).getVisibility());
        WebView webView = activity.findViewById(R.id.paragraph_text);
        assertFalse(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("styles_rtl.css"));
    }

    @Test
    public void noteLinkOpensNoteAndWebLinkOpensViewer() {
        PageActivity activity = show("text", args("note_id", 5L, "notebook_id", 3L,
                "content_value", "<a href=\"note:42\">next</a>")).get();
        WebView webView = activity.findViewById(R.id.paragraph_text);

        // Returning true means the WebView does not load a note: link itself, and the host starts
        // a new PageActivity instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "note:42"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        // Worked case: note:42 gives note_id 42, the current note 5 becomes parent_id, and
        // notebook 3 is passed on.
        assertEquals(42, next.getLongExtra("note_id", 0));
        assertEquals(5, next.getLongExtra("parent_id", 0));
        assertEquals(3, next.getLongExtra("notebook_id", 0));

        // Links that are not note: links go to an ACTION_VIEW intent carrying the same URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/a");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://example.org/a", viewer.getDataString());
    }

    @Test
    public void longPressShowsParagraphInfoDialog() {
        PageActivity activity = show("text", args("title", "Intro", "reference", "Chapter 2",
                "content_value", "<p>Hello</p>")).get();

        ((View) activity.findViewById(R.id.paragraph_text).getParent()).performLongClick();

        // The long press on the text view's parent opens a dialog showing the title and the
        // reference; its close button dismisses it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Intro", ((TextView) dialog.findViewById(R.id.paragraph_info_title)).getText().toString());
        assertEquals("Chapter 2", ((TextView) dialog.findViewById(R.id.paragraph_info_text)).getText().toString());
        dialog.findViewById(R.id.paragraph_info_close_btn).performClick();
        assertFalse(dialog.isShowing());
    }
}
