/*
 * Redraws the source image through a bitmap shader into a new bitmap of the same size, with every
 * corner rounded. Each half, top or bottom, whose corners stay square is then filled again with
 * the same shader. The source bitmap is recycled once the copy is drawn.
 */
package com.garlenor.threeclicks.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.garlenor.threeclicks.R;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the chosen corners of an image, keeping its size.
 */
public class RoundedCornersTransformation implements Transformation {

    private final float mRadius;
    private final boolean mRoundBottomCorners;
    private final boolean mRoundTopCorners;

    public RoundedCornersTransformation(Context context, boolean roundBottomCorners, boolean roundTopCorners) {
        // The radius comes from a dimension resource, already converted to pixels.
        mRadius = context.getResources().getDimension(R.dimen.image_corner_radius);
        mRoundBottomCorners = roundBottomCorners;
        mRoundTopCorners = roundTopCorners;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // ARGB_8888 keeps alpha, so the cut-off corner areas stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // With CLAMP, the shader paints each source pixel at the same position, since both bitmaps
        // have the same size.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, paint);
        // Corners that stay square are painted over with plain rectangles.
        if (!mRoundTopCorners) {
            // Covers the top half, including the top two corners. In a 200 by 100 image, that is
            // rows 0 to 50.
            canvas.drawRect(0, 0, width, height / 2f, paint);
        }
        if (!mRoundBottomCorners) {
            canvas.drawRect(0, height / 2f, width, height, paint);
        }

        // Picasso expects a transformation to recycle the source when it returns a new bitmap.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Each of the four flag combinations gives a different key, so Picasso caches their
        // results apart.
        return "rounded_corners(bottom=" + mRoundBottomCorners + ", top=" + mRoundTopCorners + ")";
    }
}
