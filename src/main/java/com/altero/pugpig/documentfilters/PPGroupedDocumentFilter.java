package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The documents of one filter group: those with a category under the scheme
 * "http://schema.pugpig.com/filtergroup#<Group>" (with the term "Term" when the entry gives one).
 * Made from a Config.plist "Filters" entry: "Name" (internal name), "Title" (shown), "Group",
 * "Term".
 */
public class PPGroupedDocumentFilter extends PPDocumentFilter {
	public static final String FILTER_GROUP_SCHEME = "http://schema.pugpig.com/filtergroup#";

	private final String name;
	private final String title;
	private final String scheme;
	private final String term;

	public PPGroupedDocumentFilter(Dictionary entry) {
		name = (String) entry.objectForKey("Name");
		Object title = entry.objectForKey("Title");
		this.title = title != null ? (String) title : name;
		scheme = FILTER_GROUP_SCHEME + entry.objectForKey("Group");
		term = (String) entry.objectForKey("Term");
	}

	@Override
	public String internalName() {
		return name;
	}

	@Override
	public String displayName() {
		return title;
	}

	@Override
	public boolean includesDocument(Document document) {
		ArrayList<String> terms = document.categoriesWithScheme(scheme);
		return terms != null && (term == null || terms.contains(term));
	}
}
