/*
 * Shows one tappable TextView per filter and tracks the chosen index. setFilters rebuilds the
 * tabs, as equal-width cells when the bar is horizontal or as full-width rows otherwise, then
 * highlights the current one. A tap sets the index, closes any enclosing DrawerLayout and notifies
 * the targets, while setCurrentFilterIndex only updates the highlight. A filter's documents come
 * from applying it to the shared document manager's full list.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.TargetActions;

import java.util.ArrayList;

/**
 * The filters as a row of tabs (horizontal), or as the drawer's filter menu (vertical), which
 * closes its drawer when a filter is chosen. Colours: "FilterBar.TextColor" and
 * "FilterBar.SelectedColor" of the theme.
 */
public class PPFilterBar extends LinearLayout implements PPDocumentPickerFilterManager {
	private ArrayList<PPDocumentFilter> filters = new ArrayList<>();
	private int currentIndex;
	private final TargetActions targets = new TargetActions();

	public PPFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setFilters(ArrayList<PPDocumentFilter> filters) {
		this.filters = new ArrayList<>(filters);
		// An index that is still valid is kept: index 3 resets to 0 with three filters and stays
		// with four.
		if (currentIndex >= filters.size())
			currentIndex = 0;
		removeAllViews();
		boolean horizontal = getOrientation() == HORIZONTAL;
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < filters.size(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(filters.get(i).displayName());
			tab.setGravity(horizontal ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
			tab.setPadding(padding, padding, padding, padding);
			tab.setSingleLine(true);
			tab.setEllipsize(TextUtils.TruncateAt.END);
			// A copy of i is captured because the lambda cannot capture the changing loop
			// variable.
			int index = i;
			tab.setOnClickListener(v -> chooseFilter(index));
			addView(tab, horizontal ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
					: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		showCurrentFilter();
	}

	private void chooseFilter(int index) {
		setCurrentFilterIndex(index);
		// Checks every ancestor, so a bar nested at any depth inside a drawer closes it; outside a
		// drawer nothing happens.
		for (ViewParent parent = getParent(); parent != null; parent = parent.getParent())
			if (parent instanceof DrawerLayout)
				((DrawerLayout) parent).closeDrawers();
		// Sent after the highlight and drawer update, so a handler that reads currentFilterIndex
		// sees the new value.
		targets.send(SELECTION_CHANGED);
	}

	private void showCurrentFilter() {
		PPTheme theme = PPTheme.currentTheme();
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			boolean current = i == currentIndex;
			tab.setTextColor(current ? theme.colorForKey("FilterBar.SelectedColor", Color.BLACK) : theme.colorForKey("FilterBar.TextColor", Color.DKGRAY));
			tab.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
			tab.setSelected(current);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<Document> documentsForFilterIndex(int index) {
		// An index out of range, which is every index when there are no filters, gives an empty
		// list rather than an exception.
		if (index < 0 || index >= filters.size())
			return new ArrayList<>();
		return filters.get(index).documents(DocumentManager.sharedManager().documents());
	}

	@Override
	public int currentFilterIndex() {
		return currentIndex;
	}

	@Override
	public void setCurrentFilterIndex(int index) {
		currentIndex = index;
		showCurrentFilter();
	}

	@Override
	public PPDocumentFilter currentFilter() {
		return currentIndex < filters.size() ? filters.get(currentIndex) : null;
	}

	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		targets.add(target, action, controlEvents);
	}
}
