/*
 * Checks the survey paragraph against its database rows: setUp stores two answers for note 21, Yes
 * with 3 votes and No with 1, plus an API token, and showSurvey adds note 21 with an optional
 * earlier answer before showing the paragraph. Tests vote through the radio group and vote button,
 * then read back the database, the toasts, requests reaching a local server on port 8931, and the
 * percent labels the result bars draw onto a recording Canvas.
 */
package com.garlenor.threeclicks;

import static com.garlenor.threeclicks.Pages.args;
import static com.garlenor.threeclicks.Pages.idleUntil;
import static com.garlenor.threeclicks.Pages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlenor.threeclicks.activity.PageActivity;
import com.garlenor.threeclicks.daogenerator.model.DaoSession;
import com.garlenor.threeclicks.daogenerator.model.Note;
import com.garlenor.threeclicks.daogenerator.model.Survey_answer;
import com.garlenor.threeclicks.stub.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Survey paragraph in the page host: answers from the database, the vote, its results and the
 * request to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyParagraphFragmentTest {

    /**
     * The app's own session, so rows written here are the ones the fragment reads.
     */
    private DaoSession mDaoSession;

    @Before
    public void setUp() {
        mDaoSession = ThreeClicksApp.getDaoSession();
        // The last value is the vote count; 3 and 1 give 75% and 25% before any new vote.
        mDaoSession.getSurvey_answerDao().insert(new Survey_answer(null, 21L, 1, "Yes", 3));
        mDaoSession.getSurvey_answerDao().insert(new Survey_answer(null, 21L, 2, "No", 1));
        // The fragment sends this token with its vote, and the server reports it back.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("api_token", "token-1").commit();
    }

    private PageActivity showSurvey(Integer earlierAnswer) {
        // A null answer means no earlier vote; otherwise it is the number of the answer already
        // chosen.
        mDaoSession.getNoteDao().insert(new Note(21L, earlierAnswer));
        return show("survey", args("note_id", 21L, "title", "Poll", "survey_question", "Agree?",
                "survey_summary", "Thanks")).get();
    }

    /** The percent labels that the result bars draw. */
    private static List<String> drawnLabels(PageActivity activity) {
        final List<String> labels = new ArrayList<String>();
        // drawText is overridden to record each label instead of painting it; the small bitmap
        // only backs the Canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        };
        ViewGroup results = activity.findViewById(R.id.survey_results_linear_layout);
        for (int i = 0; i < results.getChildCount(); i++) {
            ((ViewGroup) results.getChildAt(i)).getChildAt(1).draw(canvas);
        }
        return labels;
    }

    /** Taps as a finger does, which a disabled view ignores. */
    private static void tap(View view) {
        // A real touch goes through the view's enabled check, which performClick skips.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The click runs from a message posted on ACTION_UP, so the looper is idled to deliver it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voteIsSavedShownAndPostedToServer() throws Exception {
        // Started before the activity and stopped in finally, so the port is freed even when an
        // assertion fails.
        StandInServer server = new StandInServer(8931, null);
        try {
            PageActivity activity = showSurvey(null);
            RadioGroup answers = activity.findViewById(R.id.survey_answers_radio_group);
            assertEquals("Yes", ((RadioButton) answers.getChildAt(0)).getText().toString());
            assertEquals("No", ((RadioButton) answers.getChildAt(1)).getText().toString());

            // Checking id 1 selects Yes, as its count rising from 3 to 4 below shows.
            answers.check(1);
            tap(activity.findViewById(R.id.vote_btn));
            // The second tap must not count again: Yes ends at 4, and the server sees one vote.
            tap(activity.findViewById(R.id.vote_btn));

            assertEquals(Integer.valueOf(1), mDaoSession.getNoteDao().load(21L).getQuestion_answer());
            assertEquals(4, mDaoSession.getSurvey_answerDao().loadAll().get(0).getResult());
            idleUntil(() -> server.votes(1) == 1);
            assertEquals("token-1", server.lastApiToken());
            idleUntil(() -> activity.findViewById(R.id.survey_summary).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, answers.getVisibility());
            // Worked case: 4 of 5 votes give 80% and 1 of 5 gives 20%.
            assertEquals("[80%, 20%]", drawnLabels(activity).toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void voteWithoutChoiceShowsToastAndSavesNothing() {
        PageActivity activity = showSurvey(null);

        // No answer is checked, so the vote is refused with a toast.
        activity.findViewById(R.id.vote_btn).performClick();

        assertEquals(activity.getString(R.string.voting_error_description), ShadowToast.getTextOfLatestToast());
        assertNull(mDaoSession.getNoteDao().load(21L).getQuestion_answer());
    }

    @Test
    public void earlierVoteShowsResultsAtOnce() throws Exception {
        // An earlier answer of 2 makes the results show without any vote.
        PageActivity activity = showSurvey(2);

        idleUntil(() -> activity.findViewById(R.id.survey_results_linear_layout).getVisibility() == View.VISIBLE);
        // 3 of 4 votes give 75% and 1 of 4 gives 25%.
        assertEquals("[75%, 25%]", drawnLabels(activity).toString());
        Fragment survey = activity.getFragmentManager().findFragmentById(R.id.paragraph_container);
        // Detaching and attaching rebuilds the fragment's view, which must show the same results
        // again.
        activity.getFragmentManager().beginTransaction().detach(survey).commitNow();
        activity.getFragmentManager().beginTransaction().attach(survey).commitNow();
        idleUntil(() -> activity.findViewById(R.id.survey_results_linear_layout).getVisibility() == View.VISIBLE);
        assertEquals("[75%, 25%]", drawnLabels(activity).toString());
        // The row for answer 2 marks the chosen answer with the theme colour.
        ViewGroup chosen = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.survey_results_linear_layout)).getChildAt(1);
        assertEquals(activity.getColor(R.color.three_clicks_theme_color),
                ((TextView) chosen.getChildAt(0)).getCurrentTextColor());
        // No still has 1 vote, so neither showing the results nor rebuilding the view counted a
        // vote.
        assertEquals(1, mDaoSession.getSurvey_answerDao().loadAll().get(1).getResult());
    }

    @Test
    public void serverDownShowsNetworkError() throws Exception {
        // No server is started here, so the vote's request fails.
        PageActivity activity = showSurvey(null);
        ((RadioGroup) activity.findViewById(R.id.survey_answers_radio_group)).check(2);

        activity.findViewById(R.id.vote_btn).performClick();

        String networkError = activity.getString(R.string.network_error);
        idleUntil(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
    }
}
