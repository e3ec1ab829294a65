/*
 * Searches an online endpoint, turns the Atom feed it returns into SearchResults, then selects the
 * active result's fragment in the page's web view. initWithSearchTerm stores the endpoint template
 * and calls search(). search() marks the search not ready, downloads asynchronously, and in the
 * completion handler builds activePageResults before marking it ready again. nextSearchResult then
 * walks that list. Highlighting registers a control-event action on the active control, and
 * clearHighlights removes that registration.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class OnlineSearch extends Search {

	/*
	 * Extends Search by querying an online endpoint. 
	 * The endpoint returns an Atom feed of results, which is read through an AtomFeedDataSource;
	 * each entry that maps to a page of the current data source becomes a SearchResult.
	 */
	
	protected AsynchronousDownloader searchQuery;
	protected String endpointTemplate; // format string taking the URL-encoded search term
	
	/**
	 * The template is stored before search() runs because search formats it straight away. If the
	 * superclass init returns null, no search starts.
	 */
	public Object initWithSearchTerm(String term, DocumentDataSource newDataSource, String endpointTemplate) {
		Object result = super.initWithSearchTerm(term, newDataSource);
		if (result != null) {
			this.endpointTemplate = endpointTemplate;
			search();
		}
		return result;
	}
	
	@Override
	public SearchResult nextSearchResult() {
		// Results come out in feed order, with nextIndexInPage advanced after each read. It
		// returns null before the download has filled the list and once every result is consumed.
		return (activePageResults != null && nextIndexInPage < activePageResults.size()) ? activePageResults.get(nextIndexInPage++) : null;
	}
	
	@Override
	public void clearHighlights() { 
		// Dropping activeControl after unregistering makes the next highlightResult treat any
		// control as new and register again.
		if (activeControl != null) {
			removeHighlightEvents(); 
			activeControl = null; 
		}
	}
	
	@Override
	boolean highlightResult(SearchResult result, PagedDocControlEx control) {
		boolean newControlCreated = false;
		// The flag stops a nested call while highlighting is underway; such a call does nothing
		// and returns false.
		if (!highlightingInProgress) {
			highlightingInProgress = true;
			if (activeControl != control) {
				removeHighlightEvents();
				setActiveControl(control);
				addHighlightEvents();
				newControlCreated = true;
			}
			if (!result.isEmptyResult()) {
				setActiveResult(result);
				selectSearchTermFragmentWhenSnapshotFinished((WebView)control.currentPageView());
			} 
			highlightingInProgress = false;
		}
		return newControlCreated;
	}
	
	@Override
	void addHighlightEvents() {
		// 33554432: control event fired when a page snapshot has finished
		activeControl.addActionForControlEvents(this, "selectSearchTermFragmentWhenSnapshotFinished", 33554432);
	}
	
	@Override
	void removeHighlightEvents() {
		if (activeControl != null) {
			activeControl.removeActionForControlEvents(this, "selectSearchTermFragmentWhenSnapshotFinished", 33554432);
		}
	}
	
	void selectSearchTermFragmentWhenSnapshotFinished(WebView webView) {
		// Selection runs only when the control shows the result's page. activeControl is
		// dereferenced here, so it must be set whenever webView and activeResult are non-null.
		if (webView != null && activeResult != null && activeControl.pageNumber() == activeResult.pageNumber()) {
			if (activeResult.fragment != null) {
				String fragscript = PPStringUtils.machineFormat("pugpigSelectFragment('%s')", javaScriptStringContent(activeResult.fragment));
				webView.evaluateJavaScriptFromString(fragscript, null);
			}
		}
	}	

	private static String javaScriptStringContent(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	protected void search() {
		// When offline, the status message is set and the search reports ready at once, leaving
		// any earlier results in place.
		if (!NetworkReachability.isNetworkReachable()) {
			status = StringUtils.getLocalizedString("pugpig_label_search_offline", "No internet connection available. You must be online to search.");
			setIsReady(true);
			return;
		}
		setIsReady(false);
		nextIndexInPage = 0;

		try {
			// The term is URL-encoded as UTF-8 before filling the template, so "night mode" is
			// inserted as night+mode.
			final URL endpointUrl = URLUtils.URLWithString(PPStringUtils.machineFormat(endpointTemplate, URLEncoder.encode(searchTerm,"UTF-8")));
			URLRequest searchRequest = new URLRequest(endpointUrl);
			searchQuery = (AsynchronousDownloader)(new AsynchronousDownloader().initWithRequest(searchRequest, new AsynchronousDownloadCompletionHandler() {
				@Override
				public void run(URLResponse response, byte[] data, Exception error) {
					if (error == null && data != null) {

						// Create a new feed with the contents of the URL
						AtomFeed feed = (AtomFeed)(new AtomFeed().initWithData(data));
						feed.setBaseURL(endpointUrl);
						
						// Iterate the results
						AtomFeedDataSource ds = (AtomFeedDataSource)new AtomFeedDataSource().initWithFeed(feed);
						ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
						for(int p = 0; p < ds.numberOfPages(); p++) {
							URL resultUrl = ds.urlForPageNumber(p);
							// The fragment is read from the feed URL before that URL is swapped
							// for its cache URL, and is kept for the later JavaScript selection.
							String fragment = resultUrl.getRef();
							resultUrl = DocumentManager.sharedManager().currentlyReadingDocument().cache().cacheURLForURL(resultUrl);
							int sourcePageNumber = dataSource().pageNumberForURL(resultUrl);
							// Entries that map to no page of the current data source (-1) are
							// dropped, so there can be fewer results than feed pages.
							if (sourcePageNumber != -1) {
								SearchResult result = (SearchResult)(new SearchResult().initWithSearch(OnlineSearch.this));
								result.pageNumber = sourcePageNumber;
								result.indexInPage = 0;
								result.title = ds.titleForPageNumber(p);
								result.snippet = ds.summaryForPageNumber(p);
								result.fragment = fragment;
								selectSnippetMatches(result);
								searchResults.add(result);
							}
						}
						// Results are replaced only on success; a failure logs and keeps the old
						// list. Ready is set in both cases.
						activePageResults = searchResults;
					} else {
						Log.log("Search failed: %s\r\n(error %s)", endpointUrl.toExternalForm(), error != null ? error.getLocalizedMessage() : "blank data");
					}
					setIsReady(true);
				}	
			}));
		} catch (UnsupportedEncodingException e) {
			Log.log("Search failed: malformed template URL %s / keyword %s", endpointTemplate, searchTerm);
		}
	}
	
	/**
	 * For the snippet a *!*cat*!* b, the clean text is a cat b and ranges is [2, 3], stored as
	 * flat start and length pairs. An unpaired delimiter, as in x*!*y, is dropped and the rest is
	 * kept, giving xy with no range. snippet must be non-null.
	 */
	protected void selectSnippetMatches(SearchResult result) {
		// Remove the snippet match markup from the snippet and record the ranges in the snippetMatchRanges
		ArrayList<Integer> ranges = new ArrayList<Integer>();
		StringBuilder cleanSnippet = new StringBuilder();
		int p,q;
		final String SNIPPET_MATCH_DELIMITER = "*!*";
		int delimiterLength = SNIPPET_MATCH_DELIMITER.length();
		for (p = 0; p < result.snippet.length() && (q = result.snippet.indexOf(SNIPPET_MATCH_DELIMITER,p)) != -1; ) {
			cleanSnippet.append(result.snippet.substring(p, q));
			int matchedRangeStart = cleanSnippet.length();
			int delimiterStart = q;
			p = q + delimiterLength;
			if ((q = result.snippet.indexOf(SNIPPET_MATCH_DELIMITER,p)) != -1) {
				cleanSnippet.append(result.snippet.substring(p, q));
				p = q + delimiterLength;
				ranges.add(Integer.valueOf(matchedRangeStart));
				// The length is the gap between the two delimiters minus the first delimiter's
				// length, which equals the matched text's length: 8 - 2 - 3 = 3 for cat.
				ranges.add(Integer.valueOf(q - delimiterStart - delimiterLength));
			} else {
				break;
			}
		}
		cleanSnippet.append(result.snippet.substring(p));
		result.snippetMatchRanges = ranges;
		result.snippet = cleanSnippet.toString();
	}

	
}
