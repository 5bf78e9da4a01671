/*
 * Robolectric tests of the files list element paragraph shown in PageActivity. Each test inserts
 * record 31 for note 8 with a given status and shows the paragraph through the Pages helpers. It
 * then clicks views and checks toasts, started intents, the database status and the file in
 * files_list/8. The download test serves a temporary folder on port 8931 and waits on the main
 * looper until the view changes state.
 */
package com.garlenor.threeclicks;

import static com.garlenor.threeclicks.Pages.args;
import static com.garlenor.threeclicks.Pages.idleUntil;
import static com.garlenor.threeclicks.Pages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenor.threeclicks.activity.PageActivity;
import com.garlenor.threeclicks.daogenerator.model.Files_list_element;
import com.garlenor.threeclicks.daogenerator.model.Files_list_elementDao;
import com.garlenor.threeclicks.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Files list element in the page host: info line, download from the server, open, share, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesListElementFragmentTest {

    private Files_list_elementDao mDao;
    private File mLocalFile;

    @Before
    public void setUp() {
        mDao = ThreeClicksApp.getDaoSession().getFiles_list_elementDao();
        mLocalFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "files_list/8/report.pdf");
    }

    /**
     * The record id 31 and note id 8 here match the expectations in every test.
     */
    private PageActivity showFile(int downloadingStatus) {
        mDao.insert(new Files_list_element(31L, downloadingStatus));
        return show("files_list_element", args("note_id", 8L, "file_path", "http://localhost:8931/files/report.pdf",
                "file_name", "report.pdf", "file_id", 31L, "file_size", 1572864L, "file_display_name", "Report")).get();
    }

    private View view(PageActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsInfoLineAndToastsBeforeDownload() {
        PageActivity activity = showFile(0);

        assertEquals("Report", ((TextView) view(activity, R.id.file_name_txt)).getText().toString());
        // 1572864 bytes is 1.5 × 1024 × 1024, shown as 1.5 MB, and the type comes from the .pdf
        // name.
        assertEquals("PDF / 1.5 MB", ((TextView) view(activity, R.id.file_info_txt)).getText().toString());
        assertEquals(R.drawable.ic_file_pdf,
                shadowOf(((ImageView) view(activity, R.id.file_type_icon)).getDrawable()).getCreatedFromResId());

        // With status 0, opening and sharing only show toasts. The final check confirms that no
        // activity was started.
        view(activity, R.id.file_desc_layout).performClick();
        assertEquals(activity.getString(R.string.file_not_downloaded_open_toast), ShadowToast.getTextOfLatestToast());
        view(activity, R.id.file_share_icon).performClick();
        assertEquals(activity.getString(R.string.file_not_downloaded_share_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsFromServerKeepingStatus() throws Exception {
        // The served folder holds report.pdf, which matches the URL path given to showFile.
        File served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "report.pdf").toPath(), "%PDF-1.4 report".getBytes());
        StandInServer server = new StandInServer(8931, served);
        try {
            PageActivity activity = showFile(0);
            view(activity, R.id.download_btn).performClick();

            // The copy runs on a background thread, so the test waits for the delete button to
            // appear before checking anything.
            idleUntil(() -> view(activity, R.id.delete_btn).getVisibility() == View.VISIBLE);
            // Status 1 is written only after the full copy. The file contents then prove the bytes
            // came from the served folder.
            assertEquals(1, mDao.load(31L).getDownloading_status());
            assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(mLocalFile.toPath())));
            assertEquals(View.GONE, view(activity, R.id.download_btn).getVisibility());
        } finally {
            // Stopped in finally so a failed assertion does not leave port 8931 taken for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void downloadedFileOpensAndSharesThroughFileProvider() throws Exception {
        mLocalFile.getParentFile().mkdirs();
        Files.write(mLocalFile.toPath(), "%PDF-1.4 report".getBytes());
        // Registers an activity that handles ACTION_VIEW for application/pdf, so the open intent
        // resolves.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        packageManager.addIntentFilterForActivity(viewer, filter);
        // Status 1 together with a file on disk makes the paragraph treat it as downloaded.
        PageActivity activity = showFile(1);

        view(activity, R.id.file_desc_layout).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.garlenor.threeclicks.FileProvider/files_list/8/report.pdf", open.getDataString());

        view(activity, R.id.file_share_icon).performClick();
        // Share is expected as a chooser that wraps an ACTION_SEND carrying the same content URI
        // in EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(open.getData(), (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesFileAndOffersDownloadAgain() throws Exception {
        mLocalFile.getParentFile().mkdirs();
        Files.write(mLocalFile.toPath(), "%PDF-1.4 report".getBytes());
        PageActivity activity = showFile(1);
        assertEquals(View.VISIBLE, view(activity, R.id.delete_btn).getVisibility());

        // FilesListFileHandler.delete runs on the click's thread, so the file and the status can
        // be checked right after the click.
        view(activity, R.id.delete_btn).performClick();

        assertFalse(mLocalFile.exists());
        assertEquals(0, mDao.load(31L).getDownloading_status());
        // The button's visibility is polled with idleUntil before the delete button is checked.
        idleUntil(() -> view(activity, R.id.download_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(activity, R.id.delete_btn).getVisibility());
    }
}
