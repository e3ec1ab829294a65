package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a document picker as it builds, lays out, updates and removes each document's view.
 */
public interface DocumentPickerDelegate {
	/**
	 * The document's view has been laid out and is about to be drawn.
	 * @param offsetFromVisiblePosition how far the view's top is below the visible top, in view heights
	 */
	void documentPickerWillRenderDocument(AbstractDocumentPicker documentPicker, Document document, View documentView, float offsetFromVisiblePosition);

	void documentPickerDidAddControlsForDocument(AbstractDocumentPicker documentPicker, Document document, View documentHeightProvider);

	void documentPickerDidRefreshDocument(AbstractDocumentPicker documentPicker, Document document, View documentHeightProvider);

	/** @return whether the delegate is done with the view */
	boolean documentPickerDidRemoveDocument(AbstractDocumentPicker documentPicker, Document document, View documentHeightProvider);
}
