package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The storefront's documents, loaded from the OPDS feeds named in Config.plist ("OPDS Feeds").
 * A load runs in the background; when it ends, the documents are replaced and
 * "PPDocumentSetChanged" is posted on the main thread.
 */
public class DocumentManager {
	public static final String DOCUMENT_SET_CHANGED = "PPDocumentSetChanged";

	private ArrayList<Document> documents = new ArrayList<>();
	private boolean loading;

	public static DocumentManager sharedManager() {
		return Application.shared(DocumentManager.class, DocumentManager::new);
	}

	public ArrayList documents() {
		return new ArrayList<>(documents);
	}

	public Document documentWithUuid(String uuid) {
		for (Document document : documents)
			if (document.uuid().equals(uuid))
				return document;
		return null;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Loads the feeds again, unless a load is under way or the network is down. With
	 * downloadLatest, the first document of the feed is downloaded once it has loaded.
	 */
	public void refresh(boolean downloadLatest) {
		if (loading)
			return;
		if (!NetworkReachability.isNetworkReachable()) {
			PPLog.Log("Offline: the feeds are not loaded");
			return;
		}
		loading = true;
		ArrayList<?> endpoints = PPConfig.sharedConfig().endpoints();
		new Thread(() -> {
			ArrayList<Document> loaded = new ArrayList<>();
			OPDSFeed firstFeed = null;
			for (Object endpoint : endpoints) {
				URL url = URLUtils.URLWithString((String) endpoint);
				try (InputStream in = url.openStream()) {
					OPDSFeed feed = new OPDSFeed(in, url);
					for (Node entry : feed.nodesFromQuery("/atom:feed/atom:entry", null)) {
						Document document = new Document(feed, entry);
						if (document.uuid() != null && !loaded.contains(document))
							loaded.add(document);
					}
					if (firstFeed == null)
						firstFeed = feed;
				} catch (Exception e) {
					PPLog.Log("Could not load feed %s: %s", endpoint, e.getMessage());
				}
			}
			OPDSFeed feed = firstFeed;
			Dispatch.mainHandler().post(() -> {
				loading = false;
				if (feed == null)
					return;
				documents = loaded;
				GlobalSearchViewController.configureWithFeed(feed);
				PPLog.Log("Loaded %d documents", loaded.size());
				NotificationCenter.postNotification(DOCUMENT_SET_CHANGED, this);
				if (downloadLatest && !loaded.isEmpty())
					loaded.get(0).download(null);
			});
		}).start();
	}
}
