package com.garlenor.threeclicks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button of a text tile.
 */
public class ThreeClicksTile extends Button {

    public ThreeClicksTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
