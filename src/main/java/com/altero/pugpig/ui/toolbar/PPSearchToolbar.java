/*
 * Adds a back navigation icon and a single-line search field to the themed toolbar. A back tap
 * goes through iconClicked("back"), so the delegate and then the icons provider handle it like any
 * other icon. The field reports to one optional listener: every change of its text through
 * searchTextChanged, and the keyboard's search action through startSearch with the current text.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altero.pugpig.util.PPStringUtils;

/**
 * A toolbar for searching: its own "back" icon, and the search field. Its children are the
 * menu (0), the back icon (1) and a LinearLayout holding the search EditText (2).
 */
public class PPSearchToolbar extends PPToolbar {
	public interface SearchToolbarTextListener {
		/** The reader asked to search (the keyboard's search key). */
		void startSearch(String queryString);

		void searchTextChanged(String text);
	}

	private final EditText searchText;
	private SearchToolbarTextListener searchListener;

	public PPSearchToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNavigationIcon(iconsProvider().iconResourceID("back"));
		setNavigationContentDescription(iconsProvider().textResourceID("back"));
		setNavigationOnClickListener(v -> iconClicked("back"));

		LinearLayout searchLayout = new LinearLayout(context);
		searchText = new EditText(context);
		searchText.setSingleLine(true);
		searchText.setHint(PPStringUtils.getLocalizedString("pugpig_hint_search", "Search"));
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Returns true only when a listener took the query; with no listener, false leaves the
		// action to the default handling.
		searchText.setOnEditorActionListener((v, actionId, event) -> {
			if (searchListener != null)
				searchListener.startSearch(searchText.getText().toString());
			return searchListener != null;
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Called after every edit, including one made by setSearchText, with the whole
				// text rather than the changed part.
				if (searchListener != null)
					searchListener.searchTextChanged(s.toString());
			}
		});
		searchLayout.addView(searchText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(searchLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * One listener at a time: a new one replaces the old, and null stops both callbacks.
	 */
	public void setSearchListener(SearchToolbarTextListener listener) {
		searchListener = listener;
	}

	public void setSearchText(String text) {
		searchText.setText(text);
	}

	/**
	 * Puts the focus in the search field and shows the keyboard.
	 */
	public void takeFocus() {
		// The field must hold the focus first, since the keyboard is shown for the focused view.
		searchText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
	}
}
