/*
 * Shows a single wide tile that opens a note when tapped. With no photo it is a plain
 * ThreeClicksTile with text; otherwise it is an image layout with the photo and an optional
 * caption. onCreateView reads the tile id, title, root id and photo sources from the arguments,
 * picks one of the two views and hands it to setTileSize and setTileOnClickListener. setTileSize
 * waits for the first layout pass to learn the view's width and sets its height to a quarter of
 * that. For the photo variant it then loads the local file with Picasso at that exact size,
 * falling back to the remote URL. Taps report the tile id and root id to the host's
 * OnNoteSelectedListener.
 */
package com.garlenor.threeclicks.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlenor.threeclicks.OnNoteSelectedListener;
import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.ui.ThreeClicksTile;
import com.garlenor.threeclicks.ui.ThreeClicksTileText;
import com.garlenor.threeclicks.utils.EventLogger;
import com.garlenor.threeclicks.utils.RoundedCornersTransformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class OneButtonFragment extends Fragment {

    private static final String TAG = OneButtonFragment.class.getName();

    public static OneButtonFragment newInstance(Bundle arguments) {
        OneButtonFragment fragment = new OneButtonFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private ThreeClicksTile mTile;
    private ImageView mTileImageView;
    private RelativeLayout mTileImageLayout;
    private ThreeClicksTileText mTileImageText;
    private long mTileId, mRootId;
    /**
     * mTilePhotoUri names a file in the app's private files directory; when it is null the plain
     * text tile is used instead of the image layout.
     */
    private String mTileTitle, mTilePhotoUri, mTilePhotoRemoteUrl;
    private boolean mTileTitleHidden;
    private OnNoteSelectedListener mOnNoteSelectedListener;

    public OneButtonFragment() {
        // required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnNoteSelectedListener, since every tap on the tile
            // calls it.
            mOnNoteSelectedListener = (OnNoteSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement" + OnNoteSelectedListener.TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_one_button, container, false);

        mTile = (ThreeClicksTile)rootView.findViewById(R.id.tile_btn);
        mTileImageView = (ImageView)rootView.findViewById(R.id.tile_img_view);
        mTileImageLayout = (RelativeLayout)rootView.findViewById(R.id.tile_img_layout);
        mTileImageText = (ThreeClicksTileText)rootView.findViewById(R.id.tile_img_text);

        Bundle arguments = getArguments();
        final Activity activity = getActivity();

        // The keys carry the first_button_ prefix; root_id is not used for display and is passed
        // along with the tile id on each tap.
        mTileId = arguments.getLong("first_button_id");
        mTileTitle = arguments.getString("first_button_text");
        mRootId = arguments.getLong("root_id");
        mTilePhotoUri = arguments.getString("first_button_photo_uri");
        mTilePhotoRemoteUrl = arguments.getString("first_button_photo_remote_url");
        mTileTitleHidden = arguments.getBoolean("first_button_title_hidden");

        // With no photo the plain tile is sized and labelled. Otherwise the plain tile is hidden
        // and the image layout shown in its place. In both cases a hidden title just leaves the
        // text unset.
        if (mTilePhotoUri == null) {

            setTileSize(mTile, activity, false);

            if (!mTileTitleHidden) {
                mTile.setText(mTileTitle);
            }
            setTileOnClickListener(mTile);

        } else {

            mTile.setVisibility(View.GONE);
            mTileImageLayout.setVisibility(View.VISIBLE);

            if (!mTileTitleHidden) {
                mTileImageText.setText(mTileTitle);
            }

            setTileSize(mTileImageLayout, activity, true);
            // In the photo variant the click is attached to the image view, not to the surrounding
            // layout that was resized.
            setTileOnClickListener(mTileImageView);
        }

        return rootView;
    }

    /**
     * Each tap records the tile id through EventLogger before notifying the listener with the tile
     * id and the root id.
     */
    private void setTileOnClickListener(View view) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.tileClickEvent(mTileId);
                mOnNoteSelectedListener.onNoteSelected(mTileId, mRootId);
            }
        });
    }

    /**
     * Width is only known after layout, so sizing happens in a global layout callback; if the
     * observer is no longer alive, nothing is sized or loaded.
     */
    private void setTileSize(final View view, final Context context, final boolean isTilePhoto) {

        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at once, so the height change below, which
                    // triggers another layout pass, does not run this code again.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Tile height is a quarter of its width
                    int imageWidth = view.getWidth();
                    // Integer division rounds down: a 1000 px wide tile gets 250 px, and a 1003 px
                    // tile also gets 250 px.
                    int imageHeight = imageWidth/4;

                    Log.d(TAG, "tile height: " + imageHeight);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = imageHeight;
                    view.setLayoutParams(params);

                    if (isTilePhoto) {
                        // The photo is loaded only here because resize needs the measured width
                        // and height. A failed local load falls back to the remote URL with the
                        // same transformation and size.
                        Picasso.with(context)
                                .load("file:"
                                        + context.getFileStreamPath(mTilePhotoUri).getAbsolutePath())
                                .transform(new RoundedCornersTransformation(context, true, true))
                                .resize(imageWidth, imageHeight)
                                .into(mTileImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        Picasso.with(context)
                                                .load(mTilePhotoRemoteUrl)
                                                .transform(new RoundedCornersTransformation(
                                                        context, true, true))
                                                .resize(imageWidth, imageHeight)
                                                .into(mTileImageView);
                                    }
                                });
                    }
                }
            });
        }
    }

}
