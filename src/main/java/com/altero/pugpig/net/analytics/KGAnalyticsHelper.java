/*
 * Forwards app events to one KGAnalytics instance: store authorisation changes, document download
 * start, success and failure, and page changes in a paged document control.
 * createSharedInstanceWithAnalytics builds the shared helper, registers its notification handlers
 * and loads per-document download flags from a file in the caches directory. The download handlers
 * keep a bit mask per document uuid so that a start is reported once and an end or failure only
 * after a tracked start, with automatic-download variants when the background bit is set. Every
 * change to the masks is written back to that file.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.Locale;

public class KGAnalyticsHelper {
    private static final int KGAnalyticsHelperDownloadStateTrackedDownloading = 1 << 0;
    private static final int KGAnalyticsHelperDownloadStateTrackedProcessing = 1 << 1;
    /**
     * The background bit (128) sits well away from the tracking bits, so the masks in the download
     * handlers can test or ignore it on its own.
     */
    private static final int KGAnalyticsHelperDownloadStateBackground = 1 << 7;

    /**
     * Null until createSharedInstanceWithAnalytics runs.
     */
    private static KGAnalyticsHelper sharedInstance;
    private KGAnalytics analytics;
    private String trackedDownloadsCachePath;
    /**
     * Maps a document uuid to an OR of the download state flags above.
     */
    private Dictionary trackedDownloadingDocumentStates;
    private PagedDocControl pageControl;
    private ViewController slideshow;
    private Document currentDocument;
    private String slideshowSourceScreen;
    private boolean tracking;

    public static KGAnalyticsHelper sharedInstance() {
        return sharedInstance;
    }

    public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics someAnalytics) {
        // Each call builds a fresh helper and replaces the shared reference.
        sharedInstance = (KGAnalyticsHelper) new KGAnalyticsHelper().initWithAnalytics(someAnalytics);
        return sharedInstance;
    }

    protected Object init() {
        return this;
    }

    private Object initWithAnalytics(KGAnalytics someAnalytics) {
        trackedDownloadsCachePath =
                StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
                        "KGAnalyticsTrackedDownloads");
        // Ensures the caches directory exists so writeTrackedDownloadStates has somewhere to write
        // the tracked-downloads file.
        FileManager.createDirectoryAtPath(FileManager.cachesDirectoryPath(), true);

        analytics = someAnalytics;
        // Handlers are named by string, so the private notification methods below must keep these
        // exact names and take a single Notification.
        NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification",
                null);
        NotificationCenter.addObserver(this, "downloadDidStart", Document.DownloadDidStartNotification, null);
        NotificationCenter.addObserver(this, "downloadDidSucceed", Document.DownloadDidSucceedNotification, null);
        NotificationCenter.addObserver(this, "downloadDidFail", Document.DownloadDidFailNotification, null);
        // Restores flags saved by an earlier run; if nothing can be read, tracking starts from an
        // empty dictionary.
        trackedDownloadingDocumentStates = Dictionary.withContentsOfFile(trackedDownloadsCachePath);
        if (trackedDownloadingDocumentStates == null) {
            trackedDownloadingDocumentStates = new Dictionary();
        }
        return this;
    }

    public void startUpdatingScreensForPageControl(PagedDocControl pdc, Document document) {
        // Detaches any earlier control first, so only one page control is observed at a time.
        stopUpdatingScreensForPageControl();
        currentDocument = document;
        pageControl = pdc;
        // Changes to pageNumber come back through observeValueForKeyPath.
        pageControl.addObserver(this, "pageNumber", 0, null);
    }

    public void stopUpdatingScreensForPageControl() {
        if (pageControl != null) {
            pageControl.removeObserver(this, "pageNumber");
            pageControl = null;
        }
        // Cleared even when no control was attached, so page events never carry a stale document.
        currentDocument = null;
    }

    public void startUpdatingScreensForSlideshow(ViewController slideshow) {
        throw new NotImplementedException();
    }

    public void stopUpdatingScreensForSlideshow() {
        throw new NotImplementedException();
    }

    public void markAutomaticDocumentDownload(Document document) {
        // ORs the background bit into whatever is already stored. For example, 0 becomes 128 and 1
        // (downloading) becomes 129.
        int theDownloadState = trackedDownloadingDocumentStates.integerForKey(document.uuid());
        theDownloadState |= KGAnalyticsHelperDownloadStateBackground;
        trackedDownloadingDocumentStates.setInteger(theDownloadState, document.uuid());
        writeTrackedDownloadStates();
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // Compares by identity, so only the control attached in startUpdatingScreensForPageControl
        // produces page views.
        if (object == pageControl) {
            analytics.setPageViewInPageControl(pageControl, currentDocument);
        } else if (object == slideshow) {
            throw new NotImplementedException();
        }
    }

    //Notifications
    private void paymentQueueUpdatedTransactions(Notification notification) {
        // A notification without userInfo is ignored entirely.
        if (notification != null && notification.userInfo() != null) {
            String identifier;
            String provider;
            Authorisation.ChangeType changeType;
            Object extra;

            provider = (String) notification.userInfo().objectForKey("provider");
            // The casts expect a String provider and identifier and an Authorisation.ChangeType;
            // any other type throws ClassCastException here.
            changeType = (Authorisation.ChangeType) notification.userInfo().objectForKey("type");
            identifier = (String) notification.userInfo().objectForKey("identifier");
            extra = notification.userInfo().objectForKey("extra");

            // Price, currency and transaction id come from the single-issue store, looked up by
            // product identifier, with the transaction id taken from the extra payload.
            if (changeType == Authorisation.ChangeType.purchase) {
                KGMultipleStoreAuthorisation storeAuth = PPPurchasesManager.sharedManager().appStoreSingleAuth;
                if (storeAuth != null) {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - purchase tracked (%s) (%s)",
                            identifier, provider);
                    analytics.trackSingleIssuePurchase(identifier, storeAuth.getPriceCurrency(identifier),
                            storeAuth.getPriceValue(identifier), storeAuth.getTransactionId(extra), provider);
                } else {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no purchase store found (%s) (%s)",
                            identifier, provider);
                }
            } else if (changeType == Authorisation.ChangeType.subscribe) {
                KGMultipleStoreSubscriptionAuthorisation storeAuth = PPPurchasesManager.sharedManager().appStoreSubsAuth;
                if (storeAuth != null) {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - subscription tracked (%s) (%s)",
                            identifier, provider);
                    analytics.trackSubscriptionPurchase(identifier, storeAuth.getPriceCurrency(identifier),
                            storeAuth.getPriceValue(identifier), storeAuth.getTransactionId(extra), provider);
                } else {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no subscription store found (%s) (%s)"
                            , identifier, provider);
                }
            } else {
                // Any other change type, including a missing one, only triggers a subscriber state
                // resync.
                analytics.syncSubscriberState();
                PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - unhandled changeType %s (%s) (%s)",
                        changeType, identifier, provider);
            }
        }
    }

    private void downloadDidStart(Notification aNotif) {
        Document doc = (Document) aNotif.object();
        Integer theDownloadState = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
        // Proceeds only when no bit other than background is set, so a download that is already
        // tracked is not counted twice. For example, 128 becomes 129 and is reported, while 1 is
        // only logged.
        if ((theDownloadState & ~KGAnalyticsHelperDownloadStateBackground) == 0) {
            theDownloadState = theDownloadState | KGAnalyticsHelperDownloadStateTrackedDownloading;
            trackedDownloadingDocumentStates.setInteger(theDownloadState, doc.uuid());
            writeTrackedDownloadStates();

            // For an automatic download the auto start event is sent before the regular start.
            if ((theDownloadState & KGAnalyticsHelperDownloadStateBackground) != 0) {
                analytics.trackAutoDownloadStart(doc);
            }

            analytics.trackDownloadStart(doc);
        } else {
            PPLog.Log("Analytics: %s would have failed to track downloading state", doc.uuid());
        }
    }

    private void downloadDidSucceed(Notification aNotif) {
        Document doc = (Document) aNotif.object();
        Integer theDownloadState = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
        // An end is reported only if a downloading or processing bit was recorded. Otherwise the
        // event is logged as overtracking and not sent.
        if ((theDownloadState &
                (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) ==
                0) {
            PPLog.Log("Analytics: %s overtracking a download end", doc.uuid());
        } else {
            if ((theDownloadState & KGAnalyticsHelperDownloadStateBackground) != 0) {
                analytics.trackAutoDownloadEnd(doc);
            }

            analytics.trackDownloadEnd(doc);
        }

        // The entry is removed in both branches, so a later download of the same document starts
        // again from a clean state.
        trackedDownloadingDocumentStates.removeObjectForKey(doc.uuid());
        writeTrackedDownloadStates();
    }

    private void downloadDidFail(Notification aNotif) {
        Document doc = (Document) aNotif.object();
        // A fail notification is reported only when the document itself says its download failed,
        // but its entry is cleared in either case.
        boolean downloadFailed = doc.downloadFailed();

        if (downloadFailed) {
            Integer theDownloadState = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
            if ((theDownloadState & (KGAnalyticsHelperDownloadStateTrackedDownloading |
                    KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0) {
                PPLog.Log("Analytics: %s overtracking a download fail", doc.uuid());
            } else {
                if ((theDownloadState & KGAnalyticsHelperDownloadStateBackground) != 0) {
                    analytics.trackAutoDownloadFailed(doc);
                }

                analytics.trackDownloadFailed(doc);
            }
        }

        trackedDownloadingDocumentStates.removeObjectForKey(doc.uuid());
        writeTrackedDownloadStates();
    }

    //Helpers
    private void writeTrackedDownloadStates() {
        // Rewrites the whole dictionary on every change, keeping the file in step with memory.
        trackedDownloadingDocumentStates.writeToFile(trackedDownloadsCachePath);
    }

    /**
     * Creates a KGAnalytics by class name through PPCustomClassHelper, passing the analytics
     * package and the expected type, then initialises it with params.
     */
    public static KGAnalytics customAnalyticsClass(String className, Dictionary params) {
        KGAnalytics customAnalytics = null;

        // Lookup or init failures surface only as a development-only warning and are never thrown.
        // A failed lookup or init leaves the result null.
        try {
            customAnalytics = (KGAnalytics) PPCustomClassHelper.instanceFromName(className,
                    "com.altero.pugpig.net.analytics", KGAnalytics.class);
            // If the lookup returned null, this call throws NullPointerException, which the catch
            // turns into a null result.
            customAnalytics.init(params);
        } catch (Exception e) {
            PPConfig.showDevelopmentOnlyWarning(String.format(Locale.US,
                    "%s -> %s", className, e.getLocalizedMessage()));
            customAnalytics = null;
        }
        return customAnalytics;
    }
}
