/*
 * Shows a text paragraph of a note: an optional header over HTML content rendered in a WebView
 * with the app's asset stylesheets. The host activity must implement OnNoteSelectedListener,
 * checked in onAttach. Links tapped in the content go to ThreeClicksHelper.handleLink with this
 * note's id and that listener, never loading inside the WebView. A long press on the root view
 * opens ParagraphInfoDialog with the fragment arguments.
 */
package com.garlenor.threeclicks.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garlenor.threeclicks.OnNoteSelectedListener;
import com.garlenor.threeclicks.R;
import com.garlenor.threeclicks.dialog.ParagraphInfoDialog;
import com.garlenor.threeclicks.utils.ThreeClicksHelper;

public class TextParagraphFragment extends Fragment {
	
	private OnNoteSelectedListener mOnNoteSelectedListener;

	private TextView mParagraphHeaderTextView;

	private WebView mParagraphContentWebView;

	private long mNoteId;
	
	public static TextParagraphFragment newInstance(Bundle paragraph) {
		TextParagraphFragment f = new TextParagraphFragment();
		f.setArguments(paragraph);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that doesn't implement the interface fails the cast; it is rethrown with the
			// activity and the interface tag in the message.
			mOnNoteSelectedListener = (OnNoteSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + OnNoteSelectedListener.TAG);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_paragraph, container, false);

		final Bundle arguments = getArguments();

		mParagraphHeaderTextView = (TextView) rootView.findViewById(R.id.paragraph_header);
		mParagraphContentWebView = (WebView) rootView.findViewById(R.id.paragraph_text);

		setupRtl(rootView, arguments);
		setupParagraphHeader(arguments);
		setupParagraphContent(arguments);

		rootView.setOnLongClickListener((view) -> {
			ParagraphInfoDialog paragraphInfoDialog = new ParagraphInfoDialog(getActivity(), arguments);
			paragraphInfoDialog.show();
			return false;
		});

		return rootView;
	}

	/**
	 * The rtl argument defaults to false; true forces right-to-left on the root, header and
	 * WebView, otherwise they follow the locale.
	 */
	private void setupRtl(View rootView, Bundle arguments) {
		boolean isRtl = arguments.getBoolean("rtl", false);
		int direction = isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LOCALE;
		rootView.setLayoutDirection(direction);
		mParagraphContentWebView.setLayoutDirection(direction);
		mParagraphHeaderTextView.setLayoutDirection(direction);
	}

	private void setupParagraphHeader(Bundle arguments) {
		final String title = arguments.getString("title");
		// Kept for the link handler set up in setupParagraphContent, which reads it only when a
		// link is tapped.
		mNoteId = arguments.getLong("note_id");
		final boolean titleHidden = arguments.getBoolean("title_hidden");
		if (titleHidden) {
			mParagraphHeaderTextView.setVisibility(View.GONE);
		} else {
			mParagraphHeaderTextView.setText(title);
		}
	}

	private void setupParagraphContent(Bundle arguments) {
		mParagraphContentWebView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.paragraph_web_view_font_size));
		mParagraphContentWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ThreeClicksHelper.handleLink(mNoteId, url, mOnNoteSelectedListener, getActivity());
				// Returning true stops the WebView from navigating to the URL itself.
				return true;
			}
		});
		// A base URL in the assets folder lets the relative styles.css and styles_rtl.css links
		// resolve to bundled asset files.
		mParagraphContentWebView.loadDataWithBaseURL("file:///android_asset/", generateParagraphContent(arguments), "text/html", "utf-8", null);
	}

	private String generateParagraphContent(Bundle arguments) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append("<html><head>")
				.append("<link href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\">");

		if (arguments.getBoolean("rtl", false)) {
			// Linked after styles.css so its rules win over it at equal specificity.
			stringBuilder.append("<link href=\"styles_rtl.css\" type=\"text/css\" rel=\"stylesheet\">");
		}

		// content_value is inserted into the body as-is, as raw HTML.
		stringBuilder.append("</head><body>")
				.append(arguments.getString("content_value"))
				.append("</body></html>");

		return stringBuilder.toString();
	}

}
