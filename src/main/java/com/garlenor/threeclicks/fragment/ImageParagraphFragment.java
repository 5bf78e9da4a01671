/*
 * Shows one paragraph of a note as an optional title above a picture sized to the screen width,
 * and turns taps and pinches on that picture into navigation. onCreateView reads the title, note
 * id and image sources from the arguments bundle passed to newInstance. It loads the locally
 * stored file with Picasso and falls back to the remote URL when that load fails. onAttach
 * requires the host activity to implement both listener interfaces, because a tap either follows
 * the stored link or asks the activity to zoom. The image is disabled after a tap or a spreading
 * pinch and re-enabled in onResume, so further touches are ignored until the screen comes back.
 */
package com.garlenor.threeclicks.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenor.threeclicks.OnNoteSelectedListener;
import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.dialog.ParagraphInfoDialog;
import com.garlenor.threeclicks.utils.RoundedCornersTransformation;
import com.garlenor.threeclicks.utils.ThreeClicksHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageParagraphFragment extends Fragment {

    public static final String TAG = ImageParagraphFragment.class.getName();

    /**
     * Callback the host activity provides to open a full-size view of the image; it receives the
     * note id and both image sources read from the arguments.
     */
    public interface OnImageZoomedListener {
        void onImageZoomed(long imageId, String imageUri, String imageRemoteUrl);
    }

    private ImageView mParagraphImage;
    private TextView mParagraphHeaderTextView;
    /**
     * mImageUri is a file name resolved inside the app's private files directory with
     * getFileStreamPath, mImageRemoteUrl is the fallback source, and a non-null mImageLink turns a
     * tap into link handling instead of zooming.
     */
    private String mImageUri, mImageRemoteUrl, mImageLink;
    private long mImageId;

    private OnImageZoomedListener mOnImageZoomedListener;
    private OnNoteSelectedListener mOnNoteSelectedListener;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * onCreateView reads the keys title_hidden, title, photo_uri, note_id, photo_remote_url and
     * photo_link from this bundle, and the long-press handler passes the whole bundle to
     * ParagraphInfoDialog.
     */
    public static ImageParagraphFragment newInstance(Bundle arguments) {
        ImageParagraphFragment fragment = new ImageParagraphFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public ImageParagraphFragment() {
        // required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts must succeed; if either fails, the exception is rethrown with a message
        // naming the required interfaces, so a host lacking one fails at attach time rather than
        // on the first tap.
        try {
            mOnImageZoomedListener = (OnImageZoomedListener)activity;
            mOnNoteSelectedListener = (OnNoteSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnImageZoomedListener and "
                    + OnNoteSelectedListener.TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_image_paragraph, container, false);

        mParagraphImage = (ImageView)rootView.findViewById(R.id.paragraph_image);
        mParagraphHeaderTextView = (TextView)rootView.findViewById(R.id.paragraph_header);

        final Bundle arguments = getArguments();
        boolean roundBottomCorners = false;
        // Without a title the root padding is removed and roundBottomCorners becomes true, which
        // is passed as the second RoundedCornersTransformation argument below.
        if (arguments.getBoolean("title_hidden")) {

            mParagraphHeaderTextView.setVisibility(View.GONE);
            rootView.setPadding(0,0,0,0);
            roundBottomCorners = true;

        } else {
            mParagraphHeaderTextView.setText(arguments.getString("title"));
        }

        mImageUri = arguments.getString("photo_uri");
        mImageId = arguments.getLong("note_id");
        mImageRemoteUrl = arguments.getString("photo_remote_url");
        mImageLink = arguments.getString("photo_link");

        final Context context = getActivity();
        Resources resources = context.getResources();
        // The target width is the screen width minus one button margin on each side; for example,
        // a 1080 px screen with a 48 px margin gives 1080 - 96 = 984 px.
        final int imageParagraphImageViewWidth = resources.getDisplayMetrics().widthPixels
                - (int)(2 * resources.getDimension(R.dimen.button_margin));
        // roundBottomCorners is reassigned above, so it is not effectively final and the anonymous
        // callback needs this copy.
        final boolean finalRoundBottomCorners = roundBottomCorners;
        String imagePath = context.getFileStreamPath(mImageUri).getAbsolutePath();

        // Get bitmap dimensions to see if resizing is even required
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated. If the file is missing or
        // unreadable, outWidth is -1, which fails the width test and takes the unresized branch,
        // where the load error then triggers the remote fallback.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int imageWidth = options.outWidth;

        Log.d(TAG, "imageParagraphImageViewWidth: " + imageParagraphImageViewWidth
                + ", imageWidth: " + imageWidth);

        // Only images wider than the target are scaled down; a height of 0 tells Picasso to keep
        // the aspect ratio, so a 2000x1000 image becomes 984x492 at the width above.
        if (imageWidth > imageParagraphImageViewWidth) {
            Picasso.with(context).load("file:" + imagePath)
                    .resize(imageParagraphImageViewWidth, 0)
                    .transform(new RoundedCornersTransformation(getActivity(), roundBottomCorners, true))
                    .into(mParagraphImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError() {
                            // The remote fallback repeats the same resize and corner
                            // transformation as the local load.
                            Picasso.with(context).load(mImageRemoteUrl)
                                    .resize(imageParagraphImageViewWidth,0)
                                    .transform(new RoundedCornersTransformation(getActivity(), finalRoundBottomCorners, true))
                                    .into(mParagraphImage);
                        }
                    });
        } else {
            // Narrower images load at their own size with no corner transformation, while the
            // remote fallback still resizes to the target width because its size was never
            // measured.
            Picasso.with(context).load("file:" + imagePath)
                    .into(mParagraphImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(context).load(mImageRemoteUrl)
                                    .resize(imageParagraphImageViewWidth,0)
                                    .into(mParagraphImage);
                        }
                    });
        }

        // Add on long click listener to title to provide ways to show help text of reference
        mParagraphHeaderTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed; the title has no click
                // listener of its own.
                new ParagraphInfoDialog(getActivity(), arguments).show();
                return false;
            }
        });

        mParagraphImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "image clicked to zoom");
                // disable the click event temporarily to give time to load new image
                mParagraphImage.setEnabled(false);
                // A stored link takes priority over zooming; ThreeClicksHelper.handleLink receives
                // the note id, the link, the note selection listener and the activity.
                if (mImageLink != null) {
                    ThreeClicksHelper.handleLink(mImageId, mImageLink,
                            mOnNoteSelectedListener, getActivity());
                } else {
                    mOnImageZoomedListener.onImageZoomed(mImageId, mImageUri, mImageRemoteUrl);
                }
            }
        });

        // Only spreading fingers (scale factor above 1) opens the zoom view, and pinching in is
        // ignored. Returning true marks each event handled, so the next factor is measured from
        // this event.
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                        if (scaleGestureDetector.getScaleFactor() > 1) {
                            mParagraphImage.setEnabled(false);
                            mOnImageZoomedListener.onImageZoomed(mImageId, mImageUri, mImageRemoteUrl);
                        }
                        return true;
                    }
                });

        // The touch listener only feeds events to the scale detector and returns false so the
        // click listener still receives taps. A disabled view does not call its touch listener, so
        // disabling the image also stops pinch detection.
        mParagraphImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScaleGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Undoes the setEnabled(false) calls in the tap and pinch handlers; mParagraphImage is set
        // in onCreateView, which runs before the first onResume.
        super.onResume();
        // re-enable the image to be clicked when returning to this screen
        mParagraphImage.setEnabled(true);
    }
}
