/*
 * Filter that keeps only documents with a content link whose downloaded file exists, under the
 * internal name "downloaded" and a localized label.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.PPStringUtils;

public class PPDownloadedDocumentFilter extends PPDocumentFilter {
	@Override
	public String internalName() {
		return "downloaded";
	}

	@Override
	public String displayName() {
		return PPStringUtils.getLocalizedString("pugpig_filter_downloaded", "Downloaded");
	}

	@Override
	public boolean includesDocument(Document document) {
		return document.isDownloaded();
	}
}
