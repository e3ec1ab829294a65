package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.TargetActions;

import java.util.ArrayList;

/**
 * A scrolling list of documents: the documents, the selected one, the position and the
 * targets told when the reader selects a document (control event 2).
 */
public abstract class AbstractDocumentPicker extends ScrollView {
	public static final int SELECTION_CHANGED = 2;

	protected DocumentPickerDelegate delegate;
	private ArrayList<Document> documents;
	private Document selectedDocument;
	private final TargetActions targets = new TargetActions();
	private Point pendingOffset;
	protected boolean scrollToSelectedDocument;

	public AbstractDocumentPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDelegate(DocumentPickerDelegate delegate) {
		this.delegate = delegate;
	}

	public ArrayList documents() {
		return documents;
	}

	public void setDocuments(ArrayList documents) {
		this.documents = documents != null ? new ArrayList<Document>(documents) : null;
		documentsChanged();
	}

	/**
	 * Shows the documents anew.
	 */
	protected abstract void documentsChanged();

	/**
	 * The document whose view holds the view, or null.
	 */
	public abstract Document documentForView(View view);

	public Document selectedDocument() {
		return selectedDocument;
	}

	/**
	 * Sets the selection without telling the targets.
	 */
	public void setSelectedDocument(Document document) {
		selectedDocument = document;
	}

	/**
	 * The reader selected the document: the targets are told.
	 */
	protected void selectDocument(Document document) {
		selectedDocument = document;
		targets.send(SELECTION_CHANGED);
	}

	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		targets.add(target, action, controlEvents);
	}

	/**
	 * Scrolls there now, and again once the next documents shown are laid out.
	 */
	public void setContentOffset(Point offset) {
		pendingOffset = offset;
		scrollTo(offset.x, offset.y);
	}

	/**
	 * Called once the documents shown are laid out: scrolls to the offset set meanwhile.
	 */
	protected void applyPendingOffset() {
		if (pendingOffset != null)
			scrollTo(pendingOffset.x, pendingOffset.y);
		pendingOffset = null;
	}

	/**
	 * The scroll position ("location", a Point) and the selected document ("document").
	 */
	public Dictionary currentPosition() {
		Dictionary position = new Dictionary();
		position.setObject(new Point(getScrollX(), getScrollY()), "location");
		position.setObject(selectedDocument, "document");
		return position;
	}

	/**
	 * Selects the saved position's document, scrolled into view once it is shown.
	 */
	public void restorePosition(Dictionary position) {
		if (position != null && position.objectForKey("document") != null) {
			selectedDocument = (Document) position.objectForKey("document");
			scrollToSelectedDocument = true;
		}
	}

	/**
	 * Lets go of the delegate and the targets.
	 */
	public void destroy() {
		delegate = null;
		targets.clear();
	}
}
