/*
 * Hosts one paragraph fragment chosen by the intent's paragraph_type extra, and answers that
 * fragment's callbacks. Selecting a note opens a new PageActivity, and zooming an image opens
 * GalleryActivity; both pass on ids taken from this activity's intent. Question callbacks update a
 * map of values per question, and the text view shows their sum.
 */
package com.garlenor.threeclicks.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garlenor.threeclicks.OnNoteSelectedListener;
import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.fragment.FilesListElementFragment;
import com.garlenor.threeclicks.fragment.ImageParagraphFragment;
import com.garlenor.threeclicks.fragment.InputQuestionFragment;
import com.garlenor.threeclicks.fragment.MediaFileFragment;
import com.garlenor.threeclicks.fragment.OneButtonFragment;
import com.garlenor.threeclicks.fragment.SurveyParagraphFragment;
import com.garlenor.threeclicks.fragment.SwitchQuestionFragment;
import com.garlenor.threeclicks.fragment.TextParagraphFragment;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * The app's start: shows the paragraph that its intent names. The extras are the paragraph's
 * arguments, and the extra paragraph_type names its fragment; without it no paragraph is shown.
 */
public class PageActivity extends ThreeClicksBaseActivity implements OnNoteSelectedListener,
        ImageParagraphFragment.OnImageZoomedListener,
        SwitchQuestionFragment.OnQuestionCheckedChangeListener {

    /**
     * Latest value of each question, by question id.
     */
    private final HashMap<Long, Double> mQuestionValues = new HashMap<Long, Double>();
    /**
     * Found once in onCreate; onQuestionCheckedChange writes the sum into it.
     */
    private TextView mQuestionsSumTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        mQuestionsSumTextView = (TextView) findViewById(R.id.questions_sum_txt);

        String paragraphType = getIntent().getStringExtra("paragraph_type");
        // When the activity is recreated, the fragment manager restores the earlier fragment
        // itself, so adding one again here would stack a duplicate.
        if (savedInstanceState == null && paragraphType != null) {
            // The whole extras bundle, paragraph_type included, becomes the fragment's arguments.
            Fragment fragment = newParagraphFragment(paragraphType, getIntent().getExtras());
            if (fragment != null) {
                getFragmentManager().beginTransaction().add(R.id.paragraph_container, fragment).commit();
            }
        }
    }

    /**
     * Maps each known paragraph type to its fragment factory, all of which take the same bundle.
     */
    private Fragment newParagraphFragment(String paragraphType, Bundle arguments) {
        switch (paragraphType) {
            case "text":
                return TextParagraphFragment.newInstance(arguments);
            case "image":
                return ImageParagraphFragment.newInstance(arguments);
            case "survey":
                return SurveyParagraphFragment.newInstance(arguments);
            case "input_question":
                return InputQuestionFragment.newInstance(arguments);
            case "tile":
                return OneButtonFragment.newInstance(arguments);
            case "files_list_element":
                return FilesListElementFragment.newInstance(arguments);
            case "media":
                return MediaFileFragment.newInstance(arguments);
            // An unknown type yields null, and onCreate then adds nothing, so the container stays
            // empty.
            default:
                return null;
        }
    }

    /**
     * Opens a further PageActivity for the chosen note. The notebook id is carried over from this
     * intent and falls back to 0 when it is absent.
     */
    @Override
    public void onNoteSelected(long noteId, long parentId) {
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("note_id", noteId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("notebook_id", getIntent().getLongExtra("notebook_id", 0));
        startActivity(intent);
    }

    /**
     * Carries this page's parent_id and notebook_id, each falling back to 0, together with the
     * image's local URI and remote URL.
     */
    @Override
    public void onImageZoomed(long imageId, String imageUri, String imageRemoteUrl) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("image_uri_message", imageUri);
        intent.putExtra("image_remote_url_message", imageRemoteUrl);
        intent.putExtra("parent_id", getIntent().getLongExtra("parent_id", 0));
        intent.putExtra("notebook_id", getIntent().getLongExtra("notebook_id", 0));
        startActivity(intent);
    }

    @Override
    public void onQuestionCheckedChange(long noteId, long questionId, double value) {
        // A repeated question id replaces its earlier value instead of adding to it.
        mQuestionValues.put(questionId, value);
        // The sum is rebuilt from every stored value. For example, question 5 at 2.5 and question
        // 7 at 1, then question 5 changed to 0.5, gives 0.5 + 1 = 1.5.
        double sum = 0;
        for (double questionValue : mQuestionValues.values()) {
            sum += questionValue;
        }
        // "#.##" keeps at most two decimals and drops trailing zeros, so 3.0 shows as "3" and
        // 1.456 as "1.46".
        mQuestionsSumTextView.setText(new DecimalFormat("#.##").format(sum));
    }
}
