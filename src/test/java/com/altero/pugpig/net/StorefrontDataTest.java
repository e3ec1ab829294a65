package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.support.AppTest;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.standin.SignInService;
import com.altero.standin.StoreBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StorefrontDataTest extends AppTest {
	/**
	 * Logs each observer or delayed call in order, as "changed" or "name:object" such as "B:mine",
	 * so a test can compare the exact sequence. JUnit makes a new instance per test method, so
	 * each test starts with an empty list.
	 */
	private final ArrayList<String> calls = new ArrayList<>();

	@SuppressWarnings("unchecked")
	private static ArrayList<Document> loadedDocuments() {
		// Polls through AppTest.waitFor, which fails the test if no documents arrive within its
		// bound.
		waitFor(() -> !DocumentManager.sharedManager().documents().isEmpty());
		return DocumentManager.sharedManager().documents();
	}

	@Test
	public void theFeedBecomesDocumentsWithTheirCategoriesAndLinks() {
		ArrayList<Document> documents = loadedDocuments();
		assertEquals(5, documents.size());
		Document december = documents.get(0);
		assertEquals("issue-2026-12", december.uuid());
		assertEquals("Winter walks, the year in review and holiday recipes.", december.description());
		assertEquals("http://localhost:18473/covers/issue-2026-12.png", december.coverURL().toString());
		assertEquals("horizontal", december.categoryWithScheme("http://schema.pugpig.com/pane_model"));
		assertEquals(VariablePanePartitioning.class, PPConfig.sharedConfig().paneManagerClassForDocument(december));
		// Grouping terms live under the filter's scheme plus a "~pinned" suffix. The first
		// document has none, which gives null rather than an empty list, while the fifth carries
		// just "guide".
		assertNull(december.categoriesWithScheme(PPGroupedDocumentFilter.FILTER_GROUP_SCHEME + "~pinned"));
		assertEquals(Arrays.asList("guide"), documents.get(4).categoriesWithScheme(PPGroupedDocumentFilter.FILTER_GROUP_SCHEME + "~pinned"));
		assertTrue(GlobalSearchViewController.canPerformGlobalSearch());
	}

	@Test
	public void groupedFiltersMatchTheirGroupAndTerm() {
		ArrayList<Document> documents = loadedDocuments();
		Dictionary entry = new Dictionary();
		entry.setObject("specials", "Group");
		entry.setObject("Specials", "Name");
		// With only Group set, two documents match. Adding a Term that none of them carries leaves
		// no match. Nothing is downloaded yet, so the downloaded filter is empty too.
		assertEquals(2, new PPGroupedDocumentFilter(entry).documents(documents).size());
		assertEquals("Specials", new PPGroupedDocumentFilter(entry).displayName());
		entry.setObject("other", "Term");
		assertTrue(new PPGroupedDocumentFilter(entry).documents(documents).isEmpty());
		assertTrue(new PPDownloadedDocumentFilter().documents(documents).isEmpty());
	}

	private void changed() {
		calls.add("changed");
	}

	private void changedWith(Notification notification) {
		calls.add(notification.name() + ":" + notification.object());
	}

	@Test
	public void notificationsCallObserversByNameWithOrWithoutTheNotification() {
		// The third argument is the notification name and the fourth the object to match, where
		// null matches any object. So A fires for "any", but B fires only for "mine". Removing the
		// A observer keeps the last post from logging, leaving exactly two entries.
		NotificationCenter.addObserver(this, "changed", "A", null);
		NotificationCenter.addObserver(this, "changedWith", "B", "mine");
		NotificationCenter.postNotification("A", "any");
		NotificationCenter.postNotification("B", "theirs");
		NotificationCenter.postNotification("B", "mine");
		NotificationCenter.removeObserver(this, "A", null);
		NotificationCenter.postNotification("A", null);
		assertEquals(Arrays.asList("changed", "B:mine"), calls);
	}

	@Test
	public void aNewDelayedCallReplacesThePendingOne() {
		// The second call replaces the pending first one, so "changed" is logged once. At 900 ms
		// neither the 1 s nor the 2 s call has run, and after 2000 ms more both have, in time
		// order.
		PPDispatchUtils.performNewSelectorAfterDelay(this, "changed", null, 1.0);
		PPDispatchUtils.performNewSelectorAfterDelay(this, "changed", null, 1.0);
		Dispatch.performSelectorAfterDelay(this, "changedWith", new Notification("C", null), 2.0);
		idle(900);
		assertTrue(calls.isEmpty());
		idle(2000);
		assertEquals(Arrays.asList("changed", "C:null"), calls);
	}

	@Test
	public void downloadsKeepTheContentUntilDeleted() throws Exception {
		Document document = loadedDocuments().get(1);
		NotificationCenter.addObserver(this, "changed", Document.DOWNLOAD_CHANGED, document);
		Document[] done = new Document[1];
		document.download(d -> done[0] = d);
		waitFor(() -> done[0] != null);
		assertTrue(document.isDownloaded());
		assertTrue(document.downloadedFile().getPath().startsWith(Application.filesDir().getPath()));
		assertEquals(1f, document.downloadProgress(), 0f);
		assertTrue(calls.size() >= 2);
		document.delete();
		assertFalse(document.isDownloaded());

		// A one-entry feed whose acquisition link is relative to the feed URL. The callback is
		// given null on failure, which is what the test waits for, and the document stays not
		// downloaded.
		String atom = "<feed xmlns='http://www.w3.org/2005/Atom'><entry><id>gone</id><title>Gone</title>"
				+ "<link rel='http://opds-spec.org/acquisition' href='content/gone.html'/></entry></feed>";
		OPDSFeed feed = new OPDSFeed(new ByteArrayInputStream(atom.getBytes()), new URL("http://localhost:18473/feed.xml"));
		Document missing = new Document(feed, feed.nodesFromQuery("//atom:entry", null).get(0));
		boolean[] failed = new boolean[1];
		missing.download(d -> failed[0] = d == null);
		waitFor(() -> failed[0]);
		assertFalse(missing.isDownloaded());
	}

	@Test
	public void readersAreUnpaidUntilTheStandInsSayOtherwise() {
		PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
		assertFalse(purchases.isSubscriber());
		assertTrue(purchases.canBuySubscription());
		assertTrue(purchases.hasPugpigProviders());
		StoreBilling billing = Application.shared(StoreBilling.class, StoreBilling::new);
		// A store purchase returns false and leaves the reader unpaid. Signing in through
		// SignInService instead makes them a subscriber, posts exactly one
		// KGAuthChangeNotification, and stops subscriptions being offered.
		assertFalse(billing.purchase("subscription.monthly"));
		assertFalse(purchases.isSubscriber());

		NotificationCenter.addObserver(this, "changed", "KGAuthChangeNotification", null);
		Application.shared(SignInService.class, SignInService::new).signInForTest(Collections.singletonMap("name", "Reader"));
		assertTrue(purchases.isSubscriber());
		assertFalse(purchases.canBuySubscription());
		assertEquals(Arrays.asList("changed"), calls);
	}
}
