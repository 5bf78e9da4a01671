package com.garlenor.threeclicks.activity;

import android.app.Activity;

/**
 * Base of the app's activities. The paragraphs are framework fragments, so it is a framework
 * Activity.
 */
public abstract class ThreeClicksBaseActivity extends Activity {
}
