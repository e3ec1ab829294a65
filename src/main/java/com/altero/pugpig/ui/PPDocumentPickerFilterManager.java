package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * Lists the storefront's filters and keeps the chosen one. Choosing a filter sends control
 * event 2 (selection changed) to the targets; setting the index in code sends nothing.
 */
public interface PPDocumentPickerFilterManager {
	int SELECTION_CHANGED = 2;

	/** Replaces the filters; the current index stays when it is still in range. */
	void setFilters(ArrayList<PPDocumentFilter> filters);

	/** The documents of the filter at that index, or an empty list when there is none. */
	ArrayList<Document> documentsForFilterIndex(int index);

	int currentFilterIndex();

	void setCurrentFilterIndex(int index);

	/** The current filter, or null when there are no filters. */
	PPDocumentFilter currentFilter();

	/** Calls the target's method of that name when one of the events happens. */
	void addActionForControlEvents(Object target, String action, int controlEvents);
}
