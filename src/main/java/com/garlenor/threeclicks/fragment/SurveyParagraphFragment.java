/*
 * Shows one survey from a note: the question, its answers as radio buttons built from the stored
 * Survey_answer rows, a summary, and a vote button. A vote writes the chosen answer onto the Note
 * row and raises that answer's stored count. It then posts the answer id to the server and swaps
 * the answers for per-answer percentage bars. If the Note row already holds an answer, the same
 * result view is built on creation, with nothing saved or posted. Counts loaded in onCreateView
 * live in mSurveyResultsMap and mTotalSurveyVotes, which updateViewWhenSurveyDone and saveVote
 * both read.
 */
package com.garlenor.threeclicks.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.ThreeClicksApp;
import com.garlenor.threeclicks.daogenerator.model.Note;
import com.garlenor.threeclicks.daogenerator.model.NoteDao;
import com.garlenor.threeclicks.daogenerator.model.Survey_answer;
import com.garlenor.threeclicks.daogenerator.model.Survey_answerDao;
import com.garlenor.threeclicks.dialog.ParagraphInfoDialog;
import com.garlenor.threeclicks.jackson.request.PostSurveyAnswerJson;
import com.garlenor.threeclicks.jackson.response.PostSurveyAnswerJsonResponse;
import com.garlenor.threeclicks.network.NetworkErrorsHandler;
import com.garlenor.threeclicks.network.RequestManager;
import com.garlenor.threeclicks.request.PostSurveyAnswerRequest;
import com.garlenor.threeclicks.request.Requests;
import com.garlenor.threeclicks.utils.ThreeClicksHelper;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyParagraphFragment extends Fragment {
	public static String TAG = SurveyParagraphFragment.class.getName();

	private TextView mParagraphHeaderTextView;

	private TextView mSurveyQuestion;
	private RadioGroup mSurveyAnswersRadioGroup;
	private TextView mSurveySummary;
	private Button mVoteButton;
	private LinearLayout mSurveyResultsLinearLayout;

	private long mNoteId;
	private List<Survey_answer> mSurveyAnswerList;
	/**
	 * Vote count per answer id as loaded from the database. A new vote is never added here, so
	 * updateViewWhenSurveyDone and saveVote each add one for the checked answer themselves.
	 */
	private HashMap<Integer, Integer> mSurveyResultsMap;
	private Integer mSurveyAnswer;
	/**
	 * Sum of the loaded counts, raised by one when a vote is saved so the percentages include it.
	 */
	private int mTotalSurveyVotes;

    /**
     * The bundle becomes the fragment arguments; onCreateView reads title, title_hidden,
     * survey_question, survey_summary and note_id from it, and passes the whole bundle on to
     * ParagraphInfoDialog.
     */
    public static SurveyParagraphFragment newInstance(Bundle paragraph) {
		SurveyParagraphFragment f = new SurveyParagraphFragment();
		f.setArguments(paragraph);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_survey_paragraph, container, false);

		final Bundle arguments = getArguments();

		mParagraphHeaderTextView = (TextView) rootView.findViewById(R.id.paragraph_header);

		mSurveyQuestion = (TextView) rootView.findViewById(R.id.survey_question);
		mSurveyAnswersRadioGroup = (RadioGroup) rootView.findViewById(R.id.survey_answers_radio_group);
		mSurveySummary = (TextView) rootView.findViewById(R.id.survey_summary);
		mVoteButton = (Button) rootView.findViewById(R.id.vote_btn);
		mSurveyResultsLinearLayout = (LinearLayout) rootView.findViewById(R.id.survey_results_linear_layout);
		
		final String title = arguments.getString("title");
		final boolean titleHidden = arguments.getBoolean("title_hidden");
		if (titleHidden) {
			mParagraphHeaderTextView.setVisibility(View.GONE);
		} else {
			mParagraphHeaderTextView.setText(title);
		}

		mSurveyQuestion.setText(arguments.getString("survey_question"));
		mSurveySummary.setText(arguments.getString("survey_summary"));
		mNoteId = arguments.getLong("note_id");
		mSurveyAnswerList = loadAnswers(mNoteId);
		mSurveyResultsMap = new HashMap<Integer, Integer>();
		mTotalSurveyVotes = 0;

		final Typeface bodyFont = ThreeClicksHelper.getBodyFont(getActivity());

		// Each answer becomes a RadioButton whose view id is the answer id, so the group's checked
		// id serves directly as the key into mSurveyResultsMap and as the answer id sent to the
		// server.
		for (Survey_answer surveyAnswer : mSurveyAnswerList) {
			RadioButton radioButton = new RadioButton(getActivity());
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			radioButton.setLayoutParams(layoutParams);
			float verticalPadding = getResources().getDimension(R.dimen.survey_element_padding);
			radioButton.setPadding((int) getResources().getDimension(R.dimen.survey_element_left_padding), (int) verticalPadding, 0, (int) verticalPadding);
			if (bodyFont != null) {
				radioButton.setTypeface(bodyFont);
			}
			radioButton.setText(surveyAnswer.getText());
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.paragraph_content_font_size));
			radioButton.setButtonDrawable(R.drawable.survey_radio_btn_background);
			final int answerId = surveyAnswer.getAnswer_id();
			radioButton.setId(answerId);
			final int result = surveyAnswer.getResult();
			mSurveyResultsMap.put(answerId, result);
			mTotalSurveyVotes += result;
			mSurveyAnswersRadioGroup.addView(radioButton);
		}
		
		final NoteDao noteDao = ThreeClicksApp.getDaoSession().getNoteDao();
		final List<Note> noteList = noteDao.queryBuilder().where(NoteDao.Properties.Id.eq(mNoteId)).list();

		// Expects a Note row with this id to exist. A non-null question_answer means the vote was
		// already made, and saveVote then stored the incremented count, so the loaded totals
		// already include it and the result view is built with saveResult false.
		mSurveyAnswer = noteList.get(0).getQuestion_answer();
		if (mSurveyAnswer != null) {
			updateViewWhenSurveyDone(mSurveyAnswer, false);
		}
		
		if (bodyFont != null) {
			mVoteButton.setTypeface(bodyFont);
		}

		mVoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int checkedId = mSurveyAnswersRadioGroup.getCheckedRadioButtonId();
				// RadioGroup reports NO_ID when no button is checked.
				if (checkedId == View.NO_ID) {
					Toast.makeText(getActivity(), getString(R.string.voting_error_description), Toast.LENGTH_SHORT).show();
				} else {
					// A second tap before the fade-out hides the button must not vote again.
					mVoteButton.setEnabled(false);
					// The local save and result view come before the request is queued, so the
					// screen never waits on the network; a success is only logged and errors go to
					// NetworkErrorsHandler.
					updateViewWhenSurveyDone(checkedId, true);
					final String url = getString(R.string.server) + getString(R.string.server_api) + Requests.POST_SURVEY_ANSWER.getUrl();
					PostSurveyAnswerJson request = new PostSurveyAnswerJson();
					request.setAnswer_id(checkedId);
					PostSurveyAnswerRequest postRequest = new PostSurveyAnswerRequest(
							Requests.POST_SURVEY_ANSWER.getMethod(),
							url,
							new Response.Listener<PostSurveyAnswerJsonResponse>() {
								@Override
								public void onResponse(PostSurveyAnswerJsonResponse response) {
									Log.d(TAG, "Answer " + checkedId + " saved on server");
								}
							},
							new NetworkErrorsHandler(getActivity()),
                            getActivity()
					) {
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							// Adds the token kept under api_token in the private "prefs" file as
							// the apitoken header, on top of the base request headers.
							Map<String, String> params = super.getHeaders();
							SharedPreferences accountPrefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
							params.put("apitoken", accountPrefs.getString("api_token", ""));
							return params;
						}
					};
					postRequest.setJsonBody(request);
					RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(postRequest);
				}
			}
		});

        mParagraphHeaderTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ParagraphInfoDialog paragraphInfoDialog = new ParagraphInfoDialog(getActivity(), arguments);
                paragraphInfoDialog.show();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

		return rootView;
	}
	
	/**
	 * Builds one result row per radio button, in group order, and starts the fade from answers to
	 * results. With saveResult true it first persists the vote and counts it in the total, while
	 * the checked answer's map entry still holds the old count.
	 */
	private void updateViewWhenSurveyDone(final int checkedId, boolean saveResult) {
		final int numberOfAnswers = mSurveyAnswersRadioGroup.getChildCount();

        if (saveResult) {
            saveVote(mNoteId, mSurveyResultsMap, checkedId);
            mTotalSurveyVotes++;
        }

		for (int i = 0; i < numberOfAnswers; i++) {
			final RadioButton radioButton = (RadioButton) mSurveyAnswersRadioGroup.getChildAt(i);
			final String answerText = radioButton.getText().toString();

			final double answersPercentage;
			// The extra one applies only to a fresh vote; on restore the loaded counts already
			// contain it.
			if (saveResult && radioButton.getId() == checkedId) {
				// E.g. loaded counts 3 and 1 (total 4) with the second answer picked: the total
				// becomes 5, the checked answer gives (1 + 1) / 5 * 100 = 40 and the other 3 / 5 *
				// 100 = 60.
				answersPercentage = (double) (mSurveyResultsMap.get(radioButton.getId()) + 1) / mTotalSurveyVotes * 100;
			} else {
				answersPercentage = (double) mSurveyResultsMap.get(radioButton.getId()) / mTotalSurveyVotes * 100;
			}

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout progressLinearLayout = (LinearLayout) inflater.inflate(R.layout.survey_results_progress_bar, null);
			final TextView answerTextView = (TextView) progressLinearLayout.findViewById(R.id.survey_result_txt_view);

            answerTextView.setText(answerText);


            // The checked answer is either the fresh vote or, on restore, the stored answer, so
            // both cases are highlighted the same way.
            if (radioButton.getId() == checkedId) {
                answerTextView.setTextColor(getResources().getColor(R.color.three_clicks_theme_color));
            } else {
                answerTextView.setTextColor(Color.BLACK);
            }

            // One decimal with half-up rounding, trailing zero dropped: 33.333 shows as "33.3%"
            // and 40.0 as "40%".
            DecimalFormat df = new DecimalFormat("#.#");
            df.setRoundingMode(RoundingMode.HALF_UP);
            final String answerPercentageResultText = df.format(answersPercentage) + "%";
			// A horizontal bar that paints its own percentage label on top of the drawn progress,
			// using the label text captured for this row.
			ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal) {
				@Override
				protected synchronized void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					Paint p = new Paint();
					p.setAntiAlias(true);
					p.setColor(Color.WHITE);
					p.setTextSize(getResources().getDimension(R.dimen.paragraph_content_font_size));
					p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					Rect bounds = new Rect();
					p.getTextBounds(answerPercentageResultText, 0, answerPercentageResultText.length(), bounds);
					// getProgress runs 0 to 100, so this is the filled fraction from 0 to 1.
					final float progress = (float) getProgress() / 100;
					final float textPositionXCoordinate;
					// Short bars get the label after the bar, longer ones inside it
					if (progress < 0.3f) {
						textPositionXCoordinate = progress * getWidth() + getResources().getDimension(R.dimen.survey_percentage_result_margin);
						p.setColor(getResources().getColor(R.color.three_clicks_theme_color));
					} else {
						// E.g. a 1000 px bar at 40% puts the label's right edge one margin left of
						// x = 400, inside the filled part, in white.
						textPositionXCoordinate = progress * getWidth() - (bounds.width() + getResources().getDimension(R.dimen.survey_percentage_result_margin));
						p.setColor(Color.WHITE);
					}
					// bounds.centerY() is measured from the baseline and is negative for text
					// above it, so subtracting it from half the height centres the label
					// vertically.
					final float y = getHeight() / 2 - bounds.centerY();
					canvas.drawText(answerPercentageResultText, textPositionXCoordinate, y, p);
				}
			};
			// The cast truncates, so 66.67 fills 66 of 100 steps; secondary progress at 100 gives
			// the drawable a full-length track behind it.
			progressBar.setProgress((int) answersPercentage);
			progressBar.setSecondaryProgress(100);
			progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.survey_results_progress_bar));
			LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) getResources().getDimension(R.dimen.survey_progress_bar_height));
			progressBar.setLayoutParams(progressBarLayoutParams);
			progressLinearLayout.addView(progressBar);
			mSurveyResultsLinearLayout.addView(progressLinearLayout);

			int animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

			// The first set fades the radio group and vote button out together; the second, fading
			// in the results and summary, starts only from the first set's end listener, so
			// results appear after the answers are gone.
			List<ObjectAnimator> animatorList1 = new ArrayList<ObjectAnimator>();
			animatorList1.add(ObjectAnimator.ofFloat(mSurveyAnswersRadioGroup, View.ALPHA, 1f, 0f));
			animatorList1.add(ObjectAnimator.ofFloat(mVoteButton, View.ALPHA, 1f, 0f));
			ObjectAnimator[] animators1 = animatorList1.toArray(new ObjectAnimator[animatorList1.size()]);
			AnimatorSet animatorSet1 = new AnimatorSet();
			animatorSet1.playTogether(animators1);
			animatorSet1.setDuration(animationDuration);

			List<ObjectAnimator> animatorList2 = new ArrayList<ObjectAnimator>();
			animatorList2.add(ObjectAnimator.ofFloat(mSurveyResultsLinearLayout, View.ALPHA, 0f, 1f));
			animatorList2.add(ObjectAnimator.ofFloat(mSurveySummary, View.ALPHA, 0f, 1f));
			ObjectAnimator[] animators2 = animatorList2.toArray(new ObjectAnimator[animatorList2.size()]);
			final AnimatorSet animatorSet2 = new AnimatorSet();
			animatorSet2.playTogether(animators2);
			animatorSet2.setDuration(animationDuration);

			animatorSet1.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					super.onAnimationEnd(animator);
					mSurveyAnswersRadioGroup.setVisibility(View.GONE);
					mVoteButton.setVisibility(View.GONE);
					// Alpha goes to zero before the views become visible so they don't show fully
					// opaque before animatorSet2 starts.
					mSurveyResultsLinearLayout.setAlpha(0f);
					mSurveyResultsLinearLayout.setVisibility(View.VISIBLE);
					mSurveySummary.setAlpha(0f);
					mSurveySummary.setVisibility(View.VISIBLE);
					animatorSet2.start();
				}
			});

			animatorSet1.start();
		}
	}

	/**
	 * Answer rows in the order the query returns them, which also sets the order of the radio
	 * buttons and of the result bars built from them.
	 */
	private List<Survey_answer> loadAnswers(long noteId) {
		final Survey_answerDao questionAnswerDao = ThreeClicksApp.getDaoSession().getSurvey_answerDao();
		return questionAnswerDao.queryBuilder()
				.where(Survey_answerDao.Properties.Note_id.eq(noteId))
				.list();
	}
	
	/**
	 * Records answerId as the note's answer and writes the answer's count as its map value plus
	 * one, leaving the map itself unchanged. Relies on the note row and one Survey_answer row for
	 * this note and answer pair being present.
	 */
	private void saveVote(long noteId, HashMap<Integer, Integer> answers, int answerId) {
		final NoteDao noteDao = ThreeClicksApp.getDaoSession().getNoteDao();
		final List<Note> noteList = noteDao.queryBuilder().where(NoteDao.Properties.Id.eq(noteId)).list();
		final Note note = noteList.get(0);
		note.setQuestion_answer(answerId);
		noteDao.update(note);
		
		final Survey_answerDao survey_answerDao = ThreeClicksApp.getDaoSession().getSurvey_answerDao();
		// Based on the in-memory count rather than a fresh read: a loaded count of 4 is stored as
		// 5.
		final int newVoteCount = answers.get(answerId) + 1;
		final Survey_answer surveyAnswer = survey_answerDao.queryBuilder()
				.where(Survey_answerDao.Properties.Note_id.eq(noteId), Survey_answerDao.Properties.Answer_id.eq(answerId))
				.unique();
		surveyAnswer.setResult(newVoteCount);
		survey_answerDao.update(surveyAnswer);
	}
	
}
