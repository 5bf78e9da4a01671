/*
 * Shows image, tile and input-question paragraphs in the page host, and opens GalleryActivity
 * directly, checking sizes, image processing, started intents and events stored through the app's
 * DaoSession. Images are written by writeImage as JPEG files into the app's private files and
 * named in the arguments. NATIVE graphics mode gives bitmaps real pixels, so widths and alpha
 * values can be checked. Drawables appear only after later looper runs, so the tests wait with
 * idleUntil.
 */
package com.garlenor.threeclicks;

import static com.garlenor.threeclicks.Pages.args;
import static com.garlenor.threeclicks.Pages.idleUntil;
import static com.garlenor.threeclicks.Pages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenor.threeclicks.activity.GalleryActivity;
import com.garlenor.threeclicks.activity.PageActivity;
import com.garlenor.threeclicks.daogenerator.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Image, tile and input question paragraphs in the page host, and the gallery they lead to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParagraphsTest {

    /**
     * A solid red bitmap is opaque everywhere, so any transparent pixel seen later comes from the
     * paragraph's own processing.
     */
    private static void writeImage(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Mode 0 is MODE_PRIVATE, and the bare name given here is the one the tests pass as the
        // photo URI.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            // JPEG keeps the file small: Picasso 2.5.2 can re-read only the first 64 KB of a stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void wideImageIsResizedWithRoundedCornersAndTapStartsGallery() throws Exception {
        // 600 by 200 is wider than the view, so the paragraph has to scale it down.
        writeImage("wide.jpg", 600, 200);
        PageActivity activity = show("image", args("photo_uri", "wide.jpg", "note_id", 6L,
                "title_hidden", true, "parent_id", 5L, "notebook_id", 3L)).get();
        ImageView image = activity.findViewById(R.id.paragraph_image);

        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Robolectric's default screen is 320 pixels wide at mdpi; taking 16 off each side gives
        // 288.
        int viewWidth = 320 - 2 * 16;
        assertEquals(viewWidth, shown.getWidth());
        // The top-left and bottom-right corners are transparent from the rounding, while the
        // centre keeps full alpha.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(0, Color.alpha(shown.getPixel(viewWidth - 1, shown.getHeight() - 1)));
        assertEquals(255, Color.alpha(shown.getPixel(viewWidth / 2, shown.getHeight() / 2)));

        // A tap starts the gallery with the same image name and with the page's parent and
        // notebook ids.
        image.performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("wide.jpg", gallery.getStringExtra("image_uri_message"));
        assertEquals(5, gallery.getLongExtra("parent_id", 0));
        assertEquals(3, gallery.getLongExtra("notebook_id", 0));
    }

    @Test
    public void galleryLogsPageAndNotebookEvents() {
        // missing.png is never written, because this test looks only at the logged events.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("image_uri_message", "missing.png").putExtra("parent_id", 5L).putExtra("notebook_id", 3L);
        // setup followed by pause runs the gallery's open and close, which write four events.
        Robolectric.buildActivity(GalleryActivity.class, intent).setup().pause();

        List<Event> events = ThreeClicksApp.getDaoSession().getEventDao().loadAll();
        // The expected order is the page and notebook opens, then their closes.
        assertEquals(4, events.size());
        assertEquals("page_open 5 notebook_open 3 page_close 5 notebook_close 3",
                events.get(0).getType() + " " + events.get(0).getItem_id() + " "
                        + events.get(1).getType() + " " + events.get(1).getItem_id() + " "
                        + events.get(2).getType() + " " + events.get(2).getItem_id() + " "
                        + events.get(3).getType() + " " + events.get(3).getItem_id());
        // The page_close event carries the page_open event's timestamp as its open timestamp.
        assertEquals(events.get(0).getTimestamp(), (long) events.get(3).getOpen_timestamp());
        // Timestamps are in seconds, so the current milliseconds are divided by 1000 before
        // comparing within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - events.get(0).getTimestamp()) < 60);
    }

    /** A touch event with one finger at each of the given x positions. */
    private static MotionEvent touch(int action, float... xs) {
        // Each pointer's id equals its index, and all pointers sit at y 100, so only the
        // horizontal spread changes between events.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void galleryShowsLocalImageAndClosesWhenZoomedOut() throws Exception {
        writeImage("photo.jpg", 200, 200);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("image_uri_message", "photo.jpg");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ImageView image = gallery.findViewById(R.id.zoomed_image);
        idleUntil(() -> image.getDrawable() != null);

        // The first finger goes down at x 0, then a second one at x 1000, with its index 1 shifted
        // into the action bits.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1000));
        // Moves centred on 500 with spans of 900, 800, 700 and 600, which must not close the
        // gallery.
        for (int span = 900; span > 500 && !gallery.isFinishing(); span -= 100) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500 - span / 2f, 500 + span / 2f));
        }
        assertFalse(gallery.isFinishing());
        // Spans from 500 down to 250 in steps of 50; the loop stops once the gallery finishes, and
        // it must have finished by the end.
        for (int span = 500; span > 200 && !gallery.isFinishing(); span -= 50) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500 - span / 2f, 500 + span / 2f));
        }
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void inputQuestionClampsToRangeAndReportsNonNumberAsZero() {
        // Limits of 1.0 and 10.0 appear in the hint as "1-10", without decimals.
        PageActivity activity = show("input_question", args("question_text", "How many?", "question_id", 1L,
                "note_id", 4L, "question_min_value", 1.0, "question_max_value", 10.0)).get();
        EditText input = activity.findViewById(R.id.question_edit_txt);
        TextView sum = activity.findViewById(R.id.questions_sum_txt);
        assertEquals("1-10", input.getHint().toString());

        // Worked case: 12 is above the maximum of 10, so both the field and the sum show 10.
        input.setText("12");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("10", input.getText().toString());
        assertEquals("10", sum.getText().toString());

        // Empty text is counted as 0 in the sum rather than raised to the minimum of 1.
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("0", sum.getText().toString());
    }

    @Test
    public void tileIsQuarterOfItsWidthAndClickOpensNote() {
        PageActivity activity = show("tile", args("first_button_id", 11L, "first_button_text", "Go",
                "root_id", 2L)).get();
        TextView tile = activity.findViewById(R.id.tile_btn);

        assertEquals("Go", tile.getText().toString());
        // The height is a quarter of the width; the next check rules out the case of no layout,
        // where 0 equals 0 divided by 4.
        assertEquals(tile.getWidth() / 4, tile.getHeight());
        assertTrue(tile.getHeight() > 0);

        // The click stores a tile_click event for button 11 and opens note 11 with the root id 2
        // as its parent.
        tile.performClick();
        Event event = ThreeClicksApp.getDaoSession().getEventDao().loadAll().get(0);
        assertEquals("tile_click", event.getType());
        assertEquals(11, event.getItem_id());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(11, next.getLongExtra("note_id", 0));
        assertEquals(2, next.getLongExtra("parent_id", 0));
    }

    @Test
    public void photoTileShowsItsTitleOverThePhoto() throws Exception {
        writeImage("tile.jpg", 100, 100);
        // With a photo URI the plain button is hidden and the photo layout shows the title
        // instead.
        PageActivity activity = show("tile", args("first_button_id", 12L, "first_button_text", "Photos",
                "root_id", 2L, "first_button_photo_uri", "tile.jpg")).get();
        View photoTile = activity.findViewById(R.id.tile_img_layout);

        assertEquals(View.GONE, activity.findViewById(R.id.tile_btn).getVisibility());
        assertEquals("Photos", ((TextView) activity.findViewById(R.id.tile_img_text)).getText().toString());
        assertEquals(photoTile.getWidth() / 4, photoTile.getHeight());
        ImageView image = activity.findViewById(R.id.tile_img_view);
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        // The loaded bitmap is as wide as the photo tile layout.
        assertEquals(photoTile.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
