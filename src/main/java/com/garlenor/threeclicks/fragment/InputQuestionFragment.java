/*
 * Shows one question with a numeric input field and reports the entered value to the host activity
 * through SwitchQuestionFragment's OnQuestionCheckedChangeListener, which onAttach requires. The
 * value is sent both when the keyboard's done action fires and when the field loses focus. It is
 * parsed as a double and clamped to the question's range when one is given; text that does not
 * parse is replaced with 0.0. The range also sets the field's hint, and clamping writes the
 * bounded value back into the field.
 */
package com.garlenor.threeclicks.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.utils.ThreeClicksHelper;

import java.text.DecimalFormat;

public class InputQuestionFragment extends Fragment {

    /**
     * The bundle supplies question_text, question_id, question_min_value, question_max_value and
     * note_id; note_id is read again from the bundle on each report.
     */
    public static InputQuestionFragment newInstance(Bundle arguments) {

        InputQuestionFragment fragment = new InputQuestionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private TextView mQuestionText;
    private EditText mQuestionPointsInput;

    private long mQuestionId;
    /**
     * A min and max that are both 0.0 mean no range; any other pair enables clamping in
     * checkIfInputIsCorrect.
     */
    private double mQuestionMinValue, mQuestionMaxValue;

    private SwitchQuestionFragment.OnQuestionCheckedChangeListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SwitchQuestionFragment.OnQuestionCheckedChangeListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnQuestionCheckedChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_input_question, container, false);

        final Bundle arguments = getArguments();

        mQuestionText = (TextView)rootView.findViewById(R.id.question_text);
        mQuestionPointsInput = (EditText)rootView.findViewById(R.id.question_edit_txt);

        Typeface typeface = ThreeClicksHelper.getBodyFont(getActivity());

        if (typeface != null) {
            mQuestionPointsInput.setTypeface(typeface);
        }

        mQuestionText.setText(arguments.getString("question_text"));
        mQuestionId = arguments.getLong("question_id");
        mQuestionMinValue = arguments.getDouble("question_min_value", 0.0);
        mQuestionMaxValue = arguments.getDouble("question_max_value", 0.0);

        // The hint shows the range with at most two decimals and no trailing zeros; for example,
        // min 1 and max 7.5 give "1-7.5", and with no range the hint is "0".
        if (mQuestionMinValue == 0 && mQuestionMaxValue == 0) {
            mQuestionPointsInput.setHint("0");
        } else {
            mQuestionPointsInput.setHint(new DecimalFormat("#.##").format(mQuestionMinValue)
                    + "-" + new DecimalFormat("#.##").format(mQuestionMaxValue));
        }

        // The cursor appears on touch and is hidden again on done; returning false lets the
        // EditText still handle the touch for focus and the keyboard.
        mQuestionPointsInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mQuestionPointsInput.setCursorVisible(true);
                return false;
            }
        });

        mQuestionPointsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the done action reports a value; returning false for every action leaves
                // the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mQuestionPointsInput.setCursorVisible(false);
                    try {
                        // Empty or non-numeric text throws NumberFormatException and is reported
                        // as 0.0 without any range check.
                        double inputValue = Double.parseDouble(((EditText)v).getText().toString());
                        inputValue = checkIfInputIsCorrect(inputValue);
                        mListener.onQuestionCheckedChange(arguments.getLong("note_id"), mQuestionId, inputValue);
                    } catch (NumberFormatException e) {
                        mListener.onQuestionCheckedChange(arguments.getLong("note_id"), mQuestionId, 0.0);
                    }
                }
                return false;
            }
        });

        mQuestionPointsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus reports the same way as done, so the value is also sent when the
                // user leaves the field without pressing done.
                if (!hasFocus) {
                    try {
                        double inputValue = Double.parseDouble(((EditText)v).getText().toString());
                        inputValue = checkIfInputIsCorrect(inputValue);
                        mListener.onQuestionCheckedChange(arguments.getLong("note_id"), mQuestionId, inputValue);
                    } catch (NumberFormatException e) {
                        mListener.onQuestionCheckedChange(arguments.getLong("note_id"), mQuestionId, 0.0);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Returns the value clamped to [min, max] and, when it lies outside, rewrites the field with
     * the bound; for example, range 1-5 with input 7 sets the text to "5" and returns 5.0. Values
     * inside the range pass through unchanged, as does any value when no range is set.
     */
    private double checkIfInputIsCorrect(double inputValue) {

        // check if value is within range if range is specified
        if (mQuestionMinValue != 0.0 || mQuestionMaxValue != 0.0) {
            if (inputValue < mQuestionMinValue) {
                mQuestionPointsInput.setText(new DecimalFormat("#.##").format(mQuestionMinValue));
                inputValue = mQuestionMinValue;
            } else if (inputValue > mQuestionMaxValue) {
                mQuestionPointsInput.setText(new DecimalFormat("#.##").format(mQuestionMaxValue));
                inputValue = mQuestionMaxValue;
            }
        }

        return inputValue;
    }
}
