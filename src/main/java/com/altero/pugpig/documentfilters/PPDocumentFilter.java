package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * A named subset of the storefront's documents.
 */
public abstract class PPDocumentFilter {
	/** The name that promo slots' filter keys refer to. */
	public abstract String internalName();

	/** The name shown to the reader. */
	public abstract String displayName();

	public abstract boolean includesDocument(Document document);

	/**
	 * The documents the filter includes, in their order.
	 */
	public ArrayList<Document> documents(ArrayList<Document> documents) {
		ArrayList<Document> included = new ArrayList<>();
		for (Document document : documents)
			if (includesDocument(document))
				included.add(document);
		return included;
	}
}
