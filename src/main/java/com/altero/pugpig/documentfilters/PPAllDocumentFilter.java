/*
 * Filter that accepts every document, under the internal name "all" and a localized label that
 * defaults to "All".
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.PPStringUtils;

public class PPAllDocumentFilter extends PPDocumentFilter {
	@Override
	public String internalName() {
		return "all";
	}

	@Override
	public String displayName() {
		return PPStringUtils.getLocalizedString("pugpig_filter_all", "All");
	}

	@Override
	public boolean includesDocument(Document document) {
		return true;
	}
}
