package com.garlenor.threeclicks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title laid over a photo tile.
 */
public class ThreeClicksTileText extends TextView {

    public ThreeClicksTileText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
