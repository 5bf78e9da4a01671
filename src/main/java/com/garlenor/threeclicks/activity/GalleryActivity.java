/*
 * Shows one image full screen with pinch zoom, reading a local file name, a remote URL and two ids
 * from the starting intent. Picasso loads the local file first and the remote URL only if that
 * fails; whichever succeeds attaches or refreshes the zoom handler. While the activity is resumed,
 * and only when both ids are non-zero, page and notebook open and close events are logged with a
 * shared start time in seconds.
 */
package com.garlenor.threeclicks.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.utils.EventLogger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * GalleryActivity
 * <p>
 * Activity class that shows a zoomable image.
 */
public class GalleryActivity extends ThreeClicksBaseActivity {

    public static final String TAG = GalleryActivity.class.getName();

    private PhotoViewAttacher mPhotoViewAttacher;
    private ImageView mZoomedImageView;

    // Used to capture the page view event stats
    private long mPageOpenTimestamp;
    /**
     * Zero, the intent default, means the id was not supplied and turns off event logging in
     * onResume and onPause.
     */
    private long mParentId;
    private long mNotebookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_gallery);
        final Intent intent = getIntent();
        mZoomedImageView = (ImageView) findViewById(R.id.zoomed_image);
        String imageUri = intent.getStringExtra("image_uri_message");
        final String imageRemoteUrl = intent.getStringExtra("image_remote_url_message");
        mParentId = getIntent().getLongExtra("parent_id", 0);
        mNotebookId = getIntent().getLongExtra("notebook_id", 0);

        // Try the local file first, fall back to the remote image
        Picasso.with(this).load("file:" + getFileStreamPath(imageUri)).into(mZoomedImageView, new Callback() {
            @Override
            public void onSuccess() {
                setPhotoOnScaleChangeListener();
            }

            @Override
            public void onError() {
                // The remote fallback; if it fails too, the view stays empty and no zoom handler
                // is attached.
                Picasso.with(GalleryActivity.this).load(imageRemoteUrl).into(mZoomedImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        setPhotoOnScaleChangeListener();
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mParentId != 0 && mNotebookId != 0) {
            EventLogger.pageOpenEvent(mParentId);
            EventLogger.notebookOpenEvent(mNotebookId);

            // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000; onPause passes
            // this value to both close events.
            mPageOpenTimestamp = System.currentTimeMillis() / 1000;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mParentId != 0 && mNotebookId != 0) {
            EventLogger.pageCloseEvent(mParentId, mPageOpenTimestamp);
            EventLogger.notebookCloseEvent(mNotebookId, mPageOpenTimestamp);
        }
    }

    private void setPhotoOnScaleChangeListener() {
        // If an attacher already exists it is refreshed for the current drawable instead of
        // creating a second one on the same view.
        if (mPhotoViewAttacher != null) {
            mPhotoViewAttacher.update();
        } else {
            mPhotoViewAttacher = new PhotoViewAttacher(mZoomedImageView);
            // Closes the activity when the image is zoomed out far enough
            mPhotoViewAttacher.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    // Scale is read from the attacher, not from scaleFactor; below 0.5, e.g.
                    // zoomed out to 0.4, the activity finishes.
                    if (mPhotoViewAttacher.getScale() < .5) {
                        finish();
                    }
                }
            });
        }
    }
}
