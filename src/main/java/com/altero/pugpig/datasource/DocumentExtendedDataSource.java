package com.altero.pugpig.datasource;

import java.util.ArrayList;

/**
 * A document's pages and their properties, handed in by the reader that opened it.
 */
public interface DocumentExtendedDataSource {
	int numberOfPages();

	/**
	 * The values of the page's properties with the given scheme, or null when it has none.
	 */
	ArrayList propertiesForPageNumber(int pageNumber, String scheme);
}
