package com.garlenor.threeclicks.fragment;

import android.app.Fragment;

/**
 * Declares the listener through which question paragraphs report their values to the host.
 */
public class SwitchQuestionFragment extends Fragment {

    public interface OnQuestionCheckedChangeListener {
        void onQuestionCheckedChange(long noteId, long questionId, double value);
    }
}
