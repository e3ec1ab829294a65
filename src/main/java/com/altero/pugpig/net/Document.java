package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One document (an edition) of the storefront feed. Documents are equal when their ids are, so
 * a reloaded feed yields equal documents. A download keeps the content in the app's files.
 */
public class Document {
	/** Posted on the main thread, with the document, as a download moves on, ends or is deleted. */
	public static final String DOWNLOAD_CHANGED = "PPDocumentDownloadChanged";

	private static final String IMAGE_REL = "http://opds-spec.org/image";
	private static final String ACQUISITION_REL = "http://opds-spec.org/acquisition";

	/** The progress (0 to 1) of the downloads under way, by document id. */
	private static final Map<String, Float> downloads = new ConcurrentHashMap<>();

	private final String uuid;
	private final String name;
	private final String description;
	private final URL coverURL;
	private final URL contentURL;
	private final LinkedHashMap<String, ArrayList<String>> categories = new LinkedHashMap<>();

	/**
	 * The document of one atom:entry of the feed.
	 */
	public Document(OPDSFeed feed, Node entry) {
		uuid = feed.stringFromQuery("atom:id", entry);
		name = valueOrEmpty(feed.stringFromQuery("atom:title", entry));
		description = valueOrEmpty(feed.stringFromQuery("atom:summary", entry));
		coverURL = URLUtils.URLWithString(feed.stringFromQuery("atom:link[@rel='" + IMAGE_REL + "']/@href", entry), feed.baseURL());
		contentURL = URLUtils.URLWithString(feed.stringFromQuery("atom:link[@rel='" + ACQUISITION_REL + "']/@href", entry), feed.baseURL());
		for (Node category : feed.nodesFromQuery("atom:category", entry)) {
			String scheme = feed.stringFromQuery("@scheme", category);
			String term = feed.stringFromQuery("@term", category);
			if (scheme != null && term != null)
				categories.computeIfAbsent(scheme, s -> new ArrayList<>()).add(term);
		}
	}

	private static String valueOrEmpty(String value) {
		return value != null ? value : "";
	}

	public String uuid() {
		return uuid;
	}

	public String name() {
		return name;
	}

	public String description() {
		return description;
	}

	public URL coverURL() {
		return coverURL;
	}

	public URL contentURL() {
		return contentURL;
	}

	/**
	 * The first category term under the scheme, or null when there is none.
	 */
	public String categoryWithScheme(String scheme) {
		ArrayList<String> terms = categoriesWithScheme(scheme);
		return terms != null ? terms.get(0) : null;
	}

	/**
	 * The category terms under the scheme, or null when there are none.
	 */
	public ArrayList<String> categoriesWithScheme(String scheme) {
		return categories.get(scheme);
	}

	/**
	 * Where the downloaded content is kept: documents/<id>/<content file name> in the app's files.
	 */
	public File downloadedFile() {
		String fileName = new File(contentURL.getPath()).getName();
		return new File(new File(new File(Application.filesDir(), "documents"), uuid.replaceAll("[^A-Za-z0-9._-]", "_")), fileName);
	}

	public boolean isDownloaded() {
		return contentURL != null && downloadedFile().exists();
	}

	public boolean isDownloading() {
		return downloads.containsKey(uuid);
	}

	/**
	 * The progress of the download under way, from 0 to 1.
	 */
	public float downloadProgress() {
		Float progress = downloads.get(uuid);
		return progress != null ? progress : (isDownloaded() ? 1 : 0);
	}

	/**
	 * Fetches the content into the app's files in the background; the completion runs on the
	 * main thread, with this document when the download succeeded, else with null.
	 */
	public void download(RunnableWith<Document> completion) {
		if (contentURL == null || isDownloading() || isDownloaded())
			return;
		downloads.put(uuid, 0f);
		changed();
		File file = downloadedFile();
		new Thread(() -> {
			boolean done = false;
			File partial = new File(file.getPath() + ".part");
			try {
				file.getParentFile().mkdirs();
				URLConnection connection = contentURL.openConnection();
				long length = connection.getContentLengthLong();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
					byte[] buffer = new byte[8192];
					long read = 0;
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						read += n;
						if (length > 0) {
							downloads.put(uuid, (float) read / length);
							Dispatch.mainHandler().post(this::changed);
						}
					}
				}
				done = partial.renameTo(file);
			} catch (Exception e) {
				PPLog.Log("Download of %s failed: %s", uuid, e.getMessage());
				partial.delete();
			}
			boolean succeeded = done;
			Dispatch.mainHandler().post(() -> {
				downloads.remove(uuid);
				changed();
				if (completion != null)
					completion.run(succeeded ? this : null);
			});
		}).start();
	}

	/**
	 * Deletes the downloaded content.
	 */
	public void delete() {
		File file = downloadedFile();
		File[] files = file.getParentFile().listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		file.getParentFile().delete();
		changed();
	}

	private void changed() {
		NotificationCenter.postNotification(DOWNLOAD_CHANGED, this);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Document && ((Document) other).uuid.equals(uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
