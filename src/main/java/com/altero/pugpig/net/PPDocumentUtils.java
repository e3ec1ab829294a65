package com.altero.pugpig.net;

import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;

public class PPDocumentUtils {
	/**
	 * Opens the document in BrowserViewController (this app holds no reader): the downloaded
	 * copy when there is one, else the feed's content link.
	 */
	public static void openDocument(Document document) {
		String url = document.isDownloaded() ? Uri.fromFile(document.downloadedFile()).toString() : String.valueOf(document.contentURL());
		Application.topViewController().presentViewController(BrowserViewController.launcherForUrl(url)
				.putExtra(BrowserViewController.EXTRA_TITLE, document.name()));
	}

	/**
	 * Shows the document's actions: Open, Download or Delete by its state, and Cancel. The
	 * callback runs after a download ends or a delete.
	 */
	public static void documentActionsDialog(Document document, RunnableWith<Document> callback) {
		ViewController viewController = Application.topViewController();
		String title = String.format(PPStringUtils.getLocalizedString("pugpig_title_docpicker_contextmenu", "%s"), document.name());
		boolean downloaded = document.isDownloaded();
		String[] actions = {
				PPStringUtils.getLocalizedString("pugpig_label_action_open", "Open"),
				downloaded ? PPStringUtils.getLocalizedString("pugpig_label_action_delete", "Delete")
						: PPStringUtils.getLocalizedString("pugpig_label_action_download", "Download"),
				PPStringUtils.getLocalizedString("pugpig_label_action_cancel", "Cancel")};

		new AlertDialog.Builder(viewController)
				.setTitle(title)
				.setItems(actions, (dialog, which) -> {
					if (which == 0) {
						openDocument(document);
					} else if (which == 1 && downloaded) {
						document.delete();
						callback.run(document);
					} else if (which == 1) {
						document.download(callback);
					}
				})
				.show();
	}
}
