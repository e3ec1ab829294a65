/*
 * Fills one vertical LinearLayout inside the scroll view. rebuild clears it and adds the hero
 * promo, the other promos, then rows of document views or the blank label. Each document's view is
 * built once and kept in documentViews, so later rebuilds reattach the same view. documentsChanged
 * drops the views of documents no longer listed, and download notifications update a view's button
 * and bar in place. After a rebuild, the next layout posts documentsLaidOut, which scrolls and
 * reports each view's position to the delegate.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storefront's document list: the hero promo, the other promos, then the documents in rows
 * of "Picker.Columns" (theme, default 2), or the blank-list message when there are none. Each
 * document's view holds its cover (tag 1), title (tag 3), a Download or Read button (tag 4) and
 * its download progress (tag 5). A tap on the cover selects the document; a long press runs the
 * cover long-click callback.
 */
public class PPDocumentPicker extends AbstractDocumentPicker {
	public static final int TAG_COVER = 1;
	public static final int TAG_TITLE = 3;
	public static final int TAG_BUTTON = 4;
	public static final int TAG_PROGRESS = 5;

	/**
	 * Shared by every picker and written from the cover-loading threads, hence a concurrent map.
	 */
	private static final Map<String, Bitmap> covers = new ConcurrentHashMap<>();

	private final LinearLayout content;
	private final Label blankLabel;
	private PromoSlot heroPromo;
	private ArrayList<PromoSlot> promoSlots;
	/**
	 * Insertion-ordered; a document keeps its view across rebuilds until documentsChanged drops it
	 * or destroy clears the map.
	 */
	private final LinkedHashMap<Document, View> documentViews = new LinkedHashMap<>();
	private RunnableWith<Document> coverLongClick;
	/**
	 * Set by rebuild, so only the first layout after a rebuild schedules documentsLaidOut.
	 */
	private boolean renderPending;

	public PPDocumentPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		blankLabel = PPTheme.currentTheme().labelWithName("Picker.Blank", 16, Color.TRANSPARENT);
		blankLabel.setGravity(Gravity.CENTER);
		blankLabel.setPadding(dp(16), dp(48), dp(16), dp(16));
		NotificationCenter.addObserver(this, "documentDownloadChanged", Document.DOWNLOAD_CHANGED, null);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public PromoSlot heroPromo() {
		return heroPromo;
	}

	public void setHeroPromo(PromoSlot heroPromo) {
		this.heroPromo = heroPromo;
		rebuild();
	}

	public ArrayList<PromoSlot> promoSlots() {
		return promoSlots;
	}

	public void setPromoSlots(ArrayList<PromoSlot> promoSlots) {
		this.promoSlots = promoSlots;
		rebuild();
	}

	public void setBlankErrorMessage(String message) {
		blankLabel.setText(message);
	}

	public void setCoverLongClick(RunnableWith<Document> coverLongClick) {
		this.coverLongClick = coverLongClick;
	}

	@Override
	protected void documentsChanged() {
		ArrayList<Document> documents = documents();
		// Walks a copy so entries can be removed from documentViews during the loop; a null
		// document list removes every view.
		for (Map.Entry<Document, View> entry : new ArrayList<>(documentViews.entrySet())) {
			if (documents == null || !documents.contains(entry.getKey())) {
				documentViews.remove(entry.getKey());
				if (delegate != null)
					delegate.documentPickerDidRemoveDocument(this, entry.getKey(), entry.getValue());
			}
		}
		rebuild();
	}

	private void rebuild() {
		// This removes only the rows and promos from content. Document views stay inside their old
		// rows, which is why documentView detaches a view before it is reused.
		content.removeAllViews();
		if (heroPromo != null)
			addPromo(heroPromo);
		if (promoSlots != null)
			for (PromoSlot promo : promoSlots)
				addPromo(promo);

		ArrayList<Document> documents = documents();
		if (documents == null || documents.isEmpty()) {
			content.addView(blankLabel);
			return;
		}
		Object columnsValue = PPTheme.currentTheme().objectForKey("Picker.Columns");
		int columns = columnsValue instanceof Number ? ((Number) columnsValue).intValue() : 2;
		LinearLayout row = null;
		for (int i = 0; i < documents.size(); i++) {
			// A new row starts every columns documents: with 2 columns, documents 0 and 1 share
			// the first row and 2 and 3 the second. Width 0 with weight 1 makes the cells equal.
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				content.addView(row);
			}
			View view = documentView(documents.get(i));
			row.addView(view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Pads the last, partly filled row with weighted spaces so its cells keep the same width:
		// with 5 documents and 2 columns, i starts at 1 and one Space is added. An even split
		// starts i at 0 and adds none.
		for (int i = documents.size() % columns; i > 0 && i < columns; i++)
			row.addView(new Space(getContext()), new LinearLayout.LayoutParams(0, 0, 1));
		renderPending = true;
	}

	private void addPromo(PromoSlot promo) {
		// A promo may still have a parent from an earlier rebuild or elsewhere, and addView
		// rejects a view that already has a parent.
		ViewParent parent = promo.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(promo);
		content.addView(promo);
	}

	private View documentView(Document document) {
		View existing = documentViews.get(document);
		if (existing != null) {
			if (existing.getParent() != null)
				((ViewGroup) existing.getParent()).removeView(existing);
			return existing;
		}
		PPTheme theme = PPTheme.currentTheme();
		LinearLayout view = new LinearLayout(getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(dp(8), dp(8), dp(8), dp(8));

		ImageView cover = new ImageView(getContext());
		cover.setTag(TAG_COVER);
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cover.setBackgroundColor(theme.colorForKey("Picker.Cover.PlaceholderColor", Color.LTGRAY));
		cover.setOnClickListener(v -> selectDocument(document));
		cover.setOnLongClickListener(v -> {
			if (coverLongClick != null)
				coverLongClick.run(document);
			// Returning false when no callback is set leaves the long press unconsumed.
			return coverLongClick != null;
		});
		view.addView(cover, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(180)));
		loadCover(document.coverURL(), cover);

		Label title = theme.labelWithName("Picker.Title", 14, Color.TRANSPARENT);
		title.setTag(TAG_TITLE);
		title.setMaxLines(2);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setText(document.name());
		view.addView(title);

		Button button = new Button(getContext());
		button.setTag(TAG_BUTTON);
		// Read selects the document, as a cover tap does; Download starts the download, and its
		// progress arrives through the download notification.
		button.setOnClickListener(v -> {
			if (document.isDownloaded())
				selectDocument(document);
			else
				document.download(null);
		});
		view.addView(button);

		ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		progress.setTag(TAG_PROGRESS);
		progress.setMax(100);
		view.addView(progress);

		// Stored before the delegate hears of it, so documentForView and download notifications
		// already find this view.
		documentViews.put(document, view);
		updateControls(document, view);
		if (delegate != null)
			delegate.documentPickerDidAddControlsForDocument(this, document, view);
		return view;
	}

	private void updateControls(Document document, View view) {
		Button button = view.findViewWithTag(TAG_BUTTON);
		ProgressBar progress = view.findViewWithTag(TAG_PROGRESS);
		button.setText(document.isDownloaded() ? PPStringUtils.getLocalizedString("pugpig_label_action_read", "Read")
				: PPStringUtils.getLocalizedString("pugpig_label_action_download", "Download"));
		button.setEnabled(!document.isDownloading());
		// INVISIBLE rather than GONE keeps the bar's space, so the view's height does not change
		// when a download starts.
		progress.setVisibility(document.isDownloading() ? View.VISIBLE : View.INVISIBLE);
		// Read as a fraction: a progress of 0.42 becomes 42 out of the bar's maximum of 100.
		progress.setProgress((int) (document.downloadProgress() * 100));
	}

	private static void loadCover(URL url, ImageView cover) {
		if (url == null)
			return;
		Bitmap cached = covers.get(url.toExternalForm());
		if (cached != null) {
			cover.setImageBitmap(cached);
			return;
		}
		// On a cache miss a new thread downloads, decodes and caches the bitmap, then posts
		// setImageBitmap to the main thread, since views may only be changed there.
		new Thread(() -> {
			try (InputStream in = url.openStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				// decodeStream gives null for data it cannot decode; the placeholder colour then
				// stays and nothing is cached, so a later view tries again.
				if (bitmap != null) {
					covers.put(url.toExternalForm(), bitmap);
					Dispatch.mainHandler().post(() -> cover.setImageBitmap(bitmap));
				}
			} catch (Exception e) {
				PPLog.Log("Could not load cover %s: %s", url, e.getMessage());
			}
		}).start();
	}

	@SuppressWarnings("unused")
	private void documentDownloadChanged(Notification notification) {
		Document document = (Document) notification.object();
		View view = documentViews.get(document);
		if (view != null) {
			updateControls(document, view);
			if (delegate != null)
				delegate.documentPickerDidRefreshDocument(this, document, view);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (renderPending) {
			renderPending = false;
			// Posting runs documentsLaidOut after this layout pass, when the rows' tops are final.
			post(this::documentsLaidOut);
		}
	}

	/**
	 * Scrolls as asked meanwhile, then tells the delegate of each document view in turn.
	 */
	private void documentsLaidOut() {
		ArrayList<Document> documents = documents();
		if (documents == null || documents.isEmpty())
			return;
		// The pending offset is applied first, so a requested scroll to the selected document
		// takes precedence over it.
		applyPendingOffset();
		View selected = selectedDocument() != null ? documentViews.get(selectedDocument()) : null;
		if (scrollToSelectedDocument && selected != null) {
			// The row, not the document view, is a child of content, so its top is the offset
			// inside the scroll view.
			scrollTo(0, ((View) selected.getParent()).getTop());
			scrollToSelectedDocument = false;
		}
		for (Document document : documents) {
			View view = documentViews.get(document);
			if (delegate != null && view != null) {
				int top = ((View) view.getParent()).getTop();
				// Measured in view heights: row top 900, scrollY 600 and height 300 give 1.0.
				// Math.max(1, ...) keeps the division defined before the view has a height.
				delegate.documentPickerWillRenderDocument(this, document, view, (top - getScrollY()) / (float) Math.max(1, view.getHeight()));
			}
		}
	}

	@Override
	public Document documentForView(View view) {
		// Climbs from the view through its parents up to the picker, so a tap on a title or button
		// maps to its document.
		for (View v = view; v != null && v != this; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			for (Map.Entry<Document, View> entry : documentViews.entrySet())
				if (entry.getValue() == v)
					return entry.getKey();
		return null;
	}

	@Override
	public void destroy() {
		super.destroy();
		NotificationCenter.removeObserver(this, null, null);
		coverLongClick = null;
		content.removeAllViews();
		documentViews.clear();
	}
}
