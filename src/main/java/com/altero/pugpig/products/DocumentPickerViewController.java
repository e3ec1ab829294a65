/*
 * Runs the document storefront screen: a picker of documents narrowed by a filter bar or a drawer
 * menu, with promo slots, live search and popovers. viewDidLoad wires the views, restores the
 * filter index and picker position kept by the app delegate, and schedules a first refresh. Filter
 * clicks, search, auth changes, promo changes and document-set notifications all end in
 * refreshDocumentPickerImpl, which starts a new documentViews list and hands documents to the
 * picker. While the static _animateRefresh flag is set, documentPickerWillRenderDocument collects
 * each rendered view and, on the last document, sorts them and staggers their fade-in.
 * viewDidUnload saves the position and removes the observers and delegates that setup and
 * viewDidLoad registered.
 */
package com.altero.pugpig.products;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotTypes;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as the picker's render delegate, the promo manager's delegate, the popover launcher used
 * by the wishlist icon and the back-press handler registered in setup.
 */
public class DocumentPickerViewController extends AppCompatViewController implements DocumentPickerDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler{

    private DocumentManager _documentManager;
    private ImageView _backgroundImage;
    private DrawerLayout _filtersDrawer;
    private PPToolbar _toolbar;
    private PPDocumentPicker _docPicker;
    private PPDocumentPickerFilterManager _activeFilterManager;
    private PPSearchToolbar _searchToolbar;
    private View _container;
    private PPPopoverManager popoverManager;

    private Document _selectedDocument;
    /**
     * Views of the current document set plus the hero and promo slot views. Every
     * refreshDocumentPickerImpl call replaces it with a new empty list, and refreshDocumentPicker
     * fades these views out before a rebuild.
     */
    private ArrayList<View> _documentViews;
    private AppDelegate _appDelegate;
    /**
     * Filter index to return to when a pinned single-document filter opens its document instead of
     * showing a list.
     */
    private int previousFilterIndex = 0;

    /**
     * Static, so one flag serves every instance. While true, documentPickerWillRenderDocument
     * collects rendered views for the staggered fade-in.
     */
    private static boolean _animateRefresh;

    /**
     * Subscription state captured at construction. refreshAuthStatus compares it with the live
     * value, so only a real change triggers a refresh.
     */
    private boolean isSubscriber = PPPurchasesManager.sharedManager().isSubscriber();

    public DocumentPickerViewController(){

        super(R.layout.documentpickerview);

    }

    @Override
    public void init(){
        super.init();
        // setup runs before the orientation lock, so the managers and observers are in place
        // before any view work.
        setup();

        // Lock to landscape / portrait based on theme
        PPTheme theme = PPTheme.currentTheme();
        theme.setOrientation(this,"Picker.LockOrientation");
    }

    //Initiate the class
    private void setup(){

        this.setDocumentManager(DocumentManager.sharedManager());
        this.setAppDelegate((AppDelegate)Application.delegate());

        // Observers are registered by method name, so the private methods refreshAuthStatus and
        // refreshDocumentPicker must keep these names. viewDidUnload removes both notifications.
        NotificationCenter.addObserver(this,"refreshAuthStatus","KGAuthChangeNotification",null);
        NotificationCenter.addObserver(this,"refreshDocumentPicker","PPDocumentSetChanged",null);

        setOnBackPressedHandler(this);
    }

    @Override
    public void viewDidLoad(){

        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();

        _container = findViewById(R.id.container);

        // presentPopover, hidePopover and destroyPopover all forward to this manager, which places
        // popovers in the popoversContainer view.
        this.popoverManager = new PPPopoverManager(this,  findViewById(R.id.popoversContainer));

        _filtersDrawer = findViewById(R.id.drawer_layout);

        PPDocumentPicker docPicker = findViewById(R.id.documentPicker);
        setDocPicker(docPicker);

        // One delegate is shared by the main toolbar and, in drawer mode, the filters menu
        // toolbar. It returns whether the icon key was handled, and unknown keys return false.
        PPToolbarDelegate toolbarDelegate = new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String key) {
                boolean handled = false;

                switch(key){
                    case "filtermenu" :
                        handled = true;
                        if (_filtersDrawer != null)
                            _filtersDrawer.openDrawer(Gravity.START | Gravity.LEFT);
                        break;
                    case "search" :
                        handled = showSearch();
                        break;
                    case "globalsearch" :
                        handled = true;
                        ViewLauncher globalSearchViewLauncher = ViewLauncher.launcherForClass(GlobalSearchViewController.class);
                        Application.topViewController().presentViewController(globalSearchViewLauncher);
                        break;
                    case "wishlist" :
                        handled = true;
                        PPPopoverWishlist popoverWishlist = new PPPopoverWishlist();

                        presentPopover(popoverWishlist,null,"Wishlist");
                        break;
                }

                return handled;
            }
        };

        PPFilterBar filtersBar = findViewById(R.id.filtersToolbar);
        // The theme key defaults to true. The filter bar then drives filtering and the drawer
        // stays locked closed so it cannot be swiped open. Otherwise the bar is hidden, the
        // drawer's menu becomes the filter manager, and its toolbar gets the shared delegate so
        // its icons keep working.
        if (theme.booleanForKey("Picker.ShowFilterBar",true)) {
            setFilterManager(filtersBar);
            _filtersDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else {
            filtersBar.setVisibility(View.GONE);
            setFilterManager((PPDocumentPickerFilterManager)findViewById(R.id.filtersMenu));

            PPToolbar filtersMenuToolbar = findViewById(R.id.filtersMenuToolbar);
            filtersMenuToolbar.setDelegate(toolbarDelegate);
        }

        PPToolbar toolbar = findViewById(R.id.documentPickerToolbar);

        setToolbar(toolbar);
        toolbar().setDelegate(toolbarDelegate);

        // Show the localized title, or the logo if there is none
        String docPickerTitle = PPStringUtils.getLocalizedString("pugpig_title_docpicker_toolbar", null);
        // A null localized title falls back to the logo drawable.
        if (docPickerTitle != null) toolbar().setTitle(docPickerTitle);
        else toolbar().setLogo(R.drawable.logo);

        ImageView backgroundImage = findViewById(R.id.documentPickerBackground);
        setBackgroundImage(backgroundImage);

        // Setup the UI properly
        resetToolbarIcons();

        view().setBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));

        // A resource id of 0 means no background image is configured, so the default image is
        // kept.
        if (theme.imageForKey("Picker.BackgroundImage") != 0)
            backgroundImage().setImageResource(theme.imageForKey("Picker.BackgroundImage"));


        // Watch for promo slot changes
        PromoSlotsManager.sharedInstance().addDelegate(this);

        // Add filters for this document picker
        docPicker().setDelegate(this);
        // Filters must be added before the index is restored, because documentsForFilterIndex
        // below reads them.
        appDelegate().addFiltersToManager(filterManager());
        docPicker().restorePosition(appDelegate().docPickerPosition());

        setSelectedDocument(docPicker().selectedDocument());

        // With no selected document, restore the saved content offset
        if (docPicker().selectedDocument() == null && appDelegate().docPickerPosition() != null && appDelegate().docPickerPosition().objectForKey("location") != null) {
            docPicker().setContentOffset((Point)appDelegate().docPickerPosition().objectForKey("location"));
        }

        int filterIndex = appDelegate().docPickerFilterIndex();

        // If the selected document is not inside the chosen filter list, then we should jump to the "All" tab
        if (_selectedDocument != null && !filterManager().documentsForFilterIndex(filterIndex).contains(_selectedDocument))
            filterIndex = 0;

        filterManager().setCurrentFilterIndex(filterIndex);
        // Seeds the revert target used by filterClicked for pinned filters.
        previousFilterIndex = filterIndex;


        // Listen for navigation changes
        docPicker().addActionForControlEvents(this, "documentSelectionChanged", PPDocumentPicker.SELECTION_CHANGED);
        filterManager().addActionForControlEvents(this, "filterClicked", PPDocumentPickerFilterManager.SELECTION_CHANGED);

        // Search UI
        _searchToolbar = findViewById(R.id.searchToolbar);

        // startSearch does nothing, because filtering runs live on every text change through
        // searchDocuments.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void startSearch(String queryString) {
            }

            @Override
            public void searchTextChanged(String text) {
               searchDocuments(text);
            }
        });

        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String cellType) {

                boolean handled = false;

                switch (cellType) {
                    case "back" :
                        handled = hideSearch();
                        break;
                }

                return handled;
            }
        });

        // The search toolbar copies the main toolbar's colours so swapping between them looks
        // seamless.
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());

        // A Handler on the calling thread's looper runs the first refresh 200 ms later instead of
        // inside viewDidLoad.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDocumentPicker();
            }
        }, 200);

    }

    /**
     * Filters the current filter's documents by a case-insensitive substring of name or
     * description. For example, "mag" matches a document named "Magazine 12". A null or empty text
     * restores the full filter list.
     */
    private void searchDocuments(String text) {
        if (filterManager() != null) {
            if (text != null && !text.isEmpty()) {
                ArrayList<Document> docs = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
                final String searchPhrase = text.toLowerCase();

                ArrayList<Document> foundDocs = new ArrayList<Document>();

                for (Document doc : docs) {
                    if (doc.name().toLowerCase().contains(searchPhrase) || doc.description().toLowerCase().contains(searchPhrase)) {
                        foundDocs.add(doc);
                    }
                }

                // Did we find a different set?
                if (!PPArrayUtils.arraysAreEqual(foundDocs,docPicker().documents())) {

                    // Search is about content, so hide all promos while searching. Of course if the search term is blank, they can be shown again
                    updatePromoSlots(false);

                    // A null filter skips the blank-message and promo branches of
                    // refreshDocumentPickerImpl, so promos stay hidden while results are shown.
                    refreshDocumentPickerImpl(null, foundDocs);
                    docPicker().setContentOffset(new Point(0, 0));
                }

            } else {
                // Empty search, reset to filter
                refreshDocumentPickerImpl();
            }
        }
    }

    private boolean showSearch(){

        _searchToolbar.setVisibility(View.VISIBLE);

            //Force focus to search text field & open soft keyboard for user to search.
            LinearLayout linearLayout = (LinearLayout) _searchToolbar.getChildAt(2); //search edit text layout
            EditText editTextSearch = (EditText) linearLayout.getChildAt(0); //search edit text

            // With text already present, focus is cleared so the keyboard is not forced open. An
            // empty field takes focus for typing.
            if(editTextSearch!= null && editTextSearch.getText()!= null && editTextSearch.getText().length() != 0) {
                _searchToolbar.clearFocus(); //remove focus of the edittext if it already has text for searching.
            } else {

                _searchToolbar.takeFocus();
            }
        // Always returns true, so the toolbar delegate treats the search icon as handled.
        return true;
    }

    private boolean hideSearch(){

        // Resets the picker to the current filter's documents before the toolbar is hidden.
        searchDocuments(null);

        // Hide the keyboard, if any
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_container.getWindowToken(), 0);

        _searchToolbar.setVisibility(View.GONE);
        // Clearing the text means the next showSearch sees an empty field and takes focus.
        _searchToolbar.setSearchText("");
        return true;
    }

    private void resetToolbarIcons(){
        // Update icons in toolbar
        if (toolbar() != null) {
            // Validity is set before resetIcons so the global search icon's state is applied in
            // the same pass.
            toolbar().setIconValidity("globalsearch", GlobalSearchViewController.canPerformGlobalSearch());
            toolbar().resetIcons();
        }
    }

    /**
     * Rebuilds the hero and unplaced promo slots. It first removes the old promo views from
     * documentViews and clears them from the picker. When promos are enabled, it adds the new ones
     * that pass shouldShowPromo and tracks their views. It ends by clearing the picker's
     * documents, so callers must set documents again afterwards.
     */
    private void updatePromoSlots(boolean enablePromos) {

        if (docPicker() == null) return;

        // Remove the old promo slots from the array
        if (documentViews() != null) {
            if (docPicker().heroPromo() != null) documentViews().remove(docPicker().heroPromo());
            if (docPicker().promoSlots() != null) documentViews().removeAll(docPicker().promoSlots());
        }

        _animateRefresh = true;

        // Clear out the display
        docPicker().setHeroPromo(null);
        docPicker().setPromoSlots(null);

        if (enablePromos) {

            PromoSlotsManager psm = PromoSlotsManager.sharedInstance();

            // Find the hero placement
            ArrayList<PromoSlot> promos = psm.promosWithPlacement("hero");
            // Only the first hero-placed promo that passes shouldShowPromo is used. The rest are
            // ignored.
            PromoSlot hero = null;
            if (promos != null) {
                for (PromoSlot promo : promos) {
                    if (shouldShowPromo(promo)) {
                        hero = promo;
                        break;
                    }
                }
            }

            docPicker().setHeroPromo(hero);
            docPicker().setPromoSlots(psm.promosWithBlock(new Predicate<PromoSlot>() {
                @Override
                public boolean apply(PromoSlot promo) {
                    // Only promos with no placement go into the slot list, which keeps the hero
                    // out of it.
                    return promo.placement() == null && shouldShowPromo(promo);
                }
            }));

            // Keep references to the views that go with the promo slots
            if (documentViews() != null) {
                if (docPicker().heroPromo() != null) documentViews().add(docPicker().heroPromo());
                if (docPicker().promoSlots() != null) documentViews().addAll(docPicker().promoSlots());
            }

        }

        // Reset animation
        _animateRefresh = false;
        docPicker().setDocuments(null);
    }

    /**
     * A promo with filter keys is hidden unless they contain the current filter's internal name.
     * With no current filter it is not filtered out. Marketing promos linking to host "subscribe"
     * show only when a subscription can be bought, and other Marketing promos are hidden from
     * subscribers. Private promos show only to subscribers. Any other type is shown.
     */
    private boolean shouldShowPromo(PromoSlot promo) {
        boolean shouldShow = true;

        // Filters?
        if (promo.filterKeys() != null) {

            // Get the current filter
            PPDocumentFilter selectedFilter = filterManager().currentFilter();
            if (selectedFilter != null) {
                if (!promo.filterKeys().contains(selectedFilter.internalName()))
                    return false;
            }

        }

        if (promo.type() == PromoSlotTypes.Marketing) {
            // The hostname "subscribe" is handled specially
            String hostname = promo.link().getHost();

            if ("subscribe".equals(hostname)) {
                shouldShow = PPPurchasesManager.sharedManager().canBuySubscription();
            } else if (PPPurchasesManager.sharedManager().isSubscriber()) {
                shouldShow = false;
            }
        }
        else if (promo.type() == PromoSlotTypes.Private) {

            shouldShow = PPPurchasesManager.sharedManager().isSubscriber();

        }

        return shouldShow;
    }

    /**
     * Refresh the document picker with the current filter if the docset has actually changed
     */
    private void refreshDocumentPicker(){
        if (filterManager() != null) {
            appDelegate().addFiltersToManager(filterManager());
        }

        this.resetToolbarIcons();

        if (filterManager() != null && docPicker() != null) {
            if (docPicker().documents() != null && docPicker().documents().size() > 0) {
                // Clears the selection first, because refreshDocumentPickerImpl expects no
                // selected document.
                docPicker().setSelectedDocument(null);

                if (!PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()))) {

                    PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation(100,new RunnableWith<Float>() {
                        @Override
                        public void run(Float p) {

                            for (View view: documentViews()) {

                                // Alpha follows 1 - p, so at p = 0.5 every view is half
                                // transparent. The final p = 1 frame only touches views that are
                                // already partly faded.
                                if (view.getAlpha() < 1 || p < 1) {
                                    view.setAlpha(1 - p);
                                }
                            }
                        }

                    }, new Runnable() {
                        @Override
                        public void run() {

                            // Restores full opacity before the new set renders.
                            for (View view : documentViews()) {
                                view.setAlpha(1);
                            }

                            refreshDocumentPickerImpl();
                        }

                    });
                    docPicker().startAnimation(animation);
                }
            }
            else {
                refreshDocumentPickerImpl();
            }
        }

    }

    /**
     * Logs analytics, then handles pinned filters. If the new filter holds exactly one document
     * carrying the pinned category scheme, that document opens and the filter index reverts to the
     * previous one. Otherwise the index is remembered, the filter and picker positions are stored,
     * and the picker refreshes and scrolls to the top.
     */
    public void filterClicked(){
        KGAnalyticsManager.sharedInstance().trackFilterClicked(filterManager().currentFilter().displayName());
        // Override the "pinned" behavior
        ArrayList<Document> filteredDocuments =  filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
        if (filteredDocuments != null && filteredDocuments.size() == 1) {

         Document document = filteredDocuments.get(0);
        Object categories = document.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned");
            if (categories != null) {
                PPDocumentUtils.openDocument(document);
                filterManager().setCurrentFilterIndex(previousFilterIndex);
                return;
            }
        }

        previousFilterIndex = filterManager().currentFilterIndex();
        setFilterPosition();
        setPickerPosition();
        refreshDocumentPicker();
        docPicker().setContentOffset(new Point(0, 0));
    }

    public void documentSelectionChanged(){

        Document selectedDoc = docPicker().selectedDocument();
        // The position is saved before the document opens, so returning to the picker can restore
        // it.
        setPickerPosition();

        if (selectedDoc != null){
            // Open the document
            PPDocumentUtils.openDocument(selectedDoc);
        }
    }

    // Store info on the current filter that is being viewed
    private void setFilterPosition() {

        // Saves the filter index to the app delegate. When nothing is selected, the first document
        // of the filter is selected so setPickerPosition has something to record.
        if (filterManager() != null) {
            appDelegate().setDocPickerFilterIndex(filterManager().currentFilterIndex());

            // Only update the selected document, if it's not already set.
            if (docPicker().selectedDocument() == null) {

                // Default to the first document in this filter set
                if (filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size() > 0) {
                    docPicker().setSelectedDocument(filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));
                }
            }
        }

    }

    // Store info on the selected document
    private void setPickerPosition(){

        if (docPicker() != null){

            // Defaults the selection to the filter's first document, then stores the picker's
            // current position, which viewDidLoad later passes to restorePosition.
            if (docPicker().selectedDocument() == null && filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size() > 0) {

                docPicker().setSelectedDocument(filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));
            }

             appDelegate().setDocPickerPosition(docPicker().currentPosition());

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        return ;
    }

    @Override
    public void viewDidUnload(){

        // Make sure the position is saved
        setPickerPosition();

        // Reachability is only unregistered when refreshDocumentPickerImpl registered it and
        // updateConnectivity has not already removed it.
        if (_observingNetwork) {
            NetworkReachability.removeObserver(this);
        }

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged" ,null);

        // Remove the promo delegate.
        PromoSlotsManager.sharedInstance().removeDelegate(this);

        setDocPicker(null);
        setBackgroundImage(null);
        setFilterManager(null);

        if (popoverManager != null) {
            popoverManager.destroyAll();
        }

        super.viewDidUnload();
    }

    @Override
    public void didReceiveMemoryWarning(){
        PPLog.Log("DPVC: didReceiveMemoryWarning");
        super.didReceiveMemoryWarning();
    }

    @Override
    public void viewWillAppear(){

        super.viewWillAppear();

        if (docPicker() != null) {
            // Request a new layout shortly after appearing, so the picker is laid out for the actual view size
            Dispatch.performSelectorAfterDelay(docPicker(), "requestLayout", null, 0.1f);
        }


        KGAnalyticsManager.sharedInstance().setScreenStorefront();

    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }

    @SuppressWarnings("unused")
    private void refreshDocumentPickerImpl(){
        if (filterManager() != null) {
            refreshDocumentPickerImpl(filterManager().currentFilter(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()));
        }
    }

    // Also invoked by name with a delayed selector. Don't call this method directly, as there's an implicit assumption that selectedDocument is nil
    @SuppressWarnings("unused")
    private void refreshDocumentPickerImpl(PPDocumentFilter filter, ArrayList docs){

        // A new list is started first, so the promo views that updatePromoSlots adds below, and
        // the views collected while rendering, belong to this refresh only.
        setDocumentViews(new ArrayList<View>());
        // Set the blank error message if this call happens to be going to the server.

        if (filter != null) {
            // Each known filter type sets its own empty-list message and re-enables promos. A null
            // filter, as used by search, or any other filter type leaves both untouched.
            if (filter instanceof PPAllDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_allissues", ""));
                updatePromoSlots(true);
            }
            else if (filter instanceof PPDownloadedDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_downloaded", ""));
                updatePromoSlots(true);
            }
            else if (filter instanceof PPGroupedDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_filtered", ""));
                updatePromoSlots(true);
            }
        }


        // If the document set is currently loading and has no downloaded items, reset back to blank
        if (docs == null || (appDelegate().isLoading() && docs.size() == 0)) {

            docs = null;

            // Refresh doc picker after two seconds, in case the app delegate has finished loading content by then
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocumentPickerImpl", null, 2.0);
        }

        // Swap in the new documents
        _animateRefresh = true;
        docPicker().setDocuments(docs);

        // An empty picker with no network starts a single reachability observer, which is guarded
        // by _observingNetwork.
        if ((docPicker().documents() == null || docPicker().documents().size() == 0) && !NetworkReachability.isNetworkReachable() && !_observingNetwork) {
            _observingNetwork = true;
            NetworkReachability.addObserver(this, "updateConnectivity");
        }

    }

    /**
     * True while a reachability observer is registered. It prevents duplicate registration and
     * tells viewDidUnload whether to remove one.
     */
    private boolean _observingNetwork;
    /**
     * Invoked by name on a reachability change. It unregisters at once so it fires only once, then
     * asks the app delegate to refresh documents.
     */
    private void updateConnectivity() {
        _observingNetwork = false;
        NetworkReachability.removeObserver(this);

        _appDelegate.refreshDocumentsAndDownload(false);
    }

    private void refreshAuthStatus() {

        // The cached and live values differ here, so negating the cached value makes it equal the
        // live one. Promos, toolbar icons and the picker are then rebuilt for the new state.
        if (isSubscriber != PPPurchasesManager.sharedManager().isSubscriber()) {
            isSubscriber = !isSubscriber; // Needs to be boolean opposite so the methods will work
            promoSlotsChanged();
            resetToolbarIcons();
            refreshDocumentPicker();
        }

    }

    /**
     * Applies one alpha to the cover, title, button and progress subviews found by their picker
     * tags.
     */
    private void setAlpha(float alpha, View view) {

        //the cover~
        View cover = view.findViewWithTag(PPDocumentPicker.TAG_COVER);
        cover.setAlpha(alpha);

        //the title
        View labelView = view.findViewWithTag(PPDocumentPicker.TAG_TITLE);
        labelView.setAlpha(alpha);

        //the button~
        View buttonView = view.findViewWithTag(PPDocumentPicker.TAG_BUTTON);
        buttonView.setAlpha(alpha);

        //the progress ~
        View progressView = view.findViewWithTag(PPDocumentPicker.TAG_PROGRESS);
        progressView.setAlpha(alpha);
    }

    /**
     * Orders views by left edge and then by top edge, ascending. For example, views at left 0 are
     * ordered top to bottom before any view at left 200.
     */
    private class ViewComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            //ascending order
            View obj1 = (View)lhs;
            View obj2 = (View)rhs;

            if (obj1.getLeft() > obj2.getLeft()) return 1;
            if (obj1.getLeft() < obj2.getLeft()) return -1;

            if (obj1.getTop() > obj2.getTop()) return 1;
            if (obj1.getTop() < obj2.getTop()) return -1;

            return 0;
        }
    }

    @Override
    public void documentPickerWillRenderDocument(AbstractDocumentPicker documentPicker, Document document, View documentView, float offsetFromVisiblePosition){

        // While a refresh animates, every rendered view is collected. When the last document in
        // the list renders, the views are sorted and faded in, the flag is cleared, and the
        // selected document is dropped, so only the first refresh spares its view.
        if(_animateRefresh && docPicker() != null) {

            documentViews().add(documentView);

            ArrayList documents = docPicker().documents();

            if ( documents != null) {

                int documentIndex = documents.indexOf(document);

                if (documentIndex == documents.size() -1) { //last index?

                    ArrayList<View> orderedViews = orderedViews();

                    animateViewsIn(orderedViews);

                    _animateRefresh = false;

                    setSelectedDocument(null);
                }
            }
        }
    }

    private void animateViewsIn(ArrayList orderedViews){

        int idx = 1;

        for(int k=0; k<orderedViews.size(); k++) {

            View view = (View) orderedViews.get(k);

            // Converts the view's bounds into picker coordinates so they can be tested against the
            // picker's visible rectangle.
            Rect rect = PPViewUtils.convertRect(docPicker(),new Rect(0,0,view.getWidth(),view.getHeight()),view);

            // Hidden views and views outside the picker's bounds are not animated and keep their
            // current alpha.
            boolean animate = (view.getVisibility() == View.VISIBLE && PPViewUtils.rectIntersectsRect(new Rect(0, 0,  docPicker().getWidth() , docPicker().getHeight()), rect));

            // The view of the selected document is not animated
            if (docPicker().documentForView(view) == _selectedDocument) {
                animate = false;
            }

            if (animate) {

                // Each fade lasts 0.4 s, and the delays step by 0.15 s per animated view: 0.15,
                // 0.30, 0.45 and so on. Skipped views do not use up a step.
                fadeInView(view ,0.4f ,0.15f * (idx));

                idx++;

            }
        }
    }

    /**
     * Fades the view in after the given delay.
     * @param duration fade duration in seconds
     * @param delay delay before the fade starts, in seconds
     */
    private void fadeInView(View view, float duration,float delay) {

        // Alpha goes to 0 at once, so the view stays hidden during the delay. The animation then
        // sets alpha from its progress, and seconds are converted to milliseconds, so 0.4 becomes
        // 400.
        view.setAlpha(0);

        PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation((long)(duration * 1000),new RunnableWith<Float>() {
            @Override
            public void run(Float parm) {
                view.setAlpha(parm);
            }
        }, null);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(animation);
            }
        }, (long)(delay * 1000));
    }

    /**
     * Sort the views by left edge, then by top edge - used to add easing sequentially
     * @return the sorted copy of the document views
     */
    private ArrayList orderedViews(){
        // Sorts a shallow copy, so documentViews keeps its insertion order.
        ArrayList orderedViews = (ArrayList) documentViews().clone();
        Collections.sort(orderedViews, new ViewComparator());
        return orderedViews;
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        // Promo link clicks go to the app delegate, and its boolean is returned to the promo
        // manager.
        return this.appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        this.appDelegate().promoSlotExecute(promoSlot);
    }

    @Override
    public void promoSlotsChanged(){

        // Reload the current promos and refresh the list
        updatePromoSlots(true);

        refreshDocumentPickerImpl();

    }

    @Override
    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker documentpicker, Document document, View documentHeightProvider){

    }

    @Override
    public void documentPickerDidRefreshDocument(AbstractDocumentPicker documentPicker, Document document, View documentHeightProvider){

    }

    @Override
    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker documentPicker, Document document, View documentHeightProvider){
        return true;
    }

    private DocumentManager documentManager(){
        return this._documentManager;
    }

    private void setDocumentManager(DocumentManager documentManager) {
        this._documentManager = documentManager;
    }

    private AppDelegate appDelegate(){
        return this._appDelegate;
    }

    private void setAppDelegate(AppDelegate appDelegate) {
        this._appDelegate = appDelegate;
    }

    private PPToolbar toolbar(){
        return this._toolbar;
    }

    private void setToolbar(PPToolbar toolbar) {
        this._toolbar = toolbar;
    }

    private ImageView backgroundImage(){
        return this._backgroundImage;
    }

    private void setBackgroundImage(ImageView backgroundImage) {
        this._backgroundImage = backgroundImage;
    }

    private PPDocumentPicker docPicker(){
        return _docPicker;
    }

    private void setDocPicker(PPDocumentPicker docPicker) {
        // A replaced picker is destroyed, so setDocPicker(null) in viewDidUnload releases the
        // current one.
        if (_docPicker != docPicker) {
            // Kill the old one if different
            if (_docPicker != null)
                _docPicker.destroy();

            _docPicker = docPicker;

            if (_docPicker != null) {

                String title = PPStringUtils.getLocalizedString("pugpig_title_docpicker_contextmenu", "%s");

                // The long-press action menu is installed only when the localized menu title is
                // non-empty. After an action, only the downloaded filter's list is rebuilt.
                if (title != null && title.length() > 0) {
                    _docPicker.setCoverLongClick(new RunnableWith<Document>() {
                        @Override
                        public void run(Document parm) {
                            PPDocumentUtils.documentActionsDialog(parm, new RunnableWith<Document>() {
                                @Override
                                public void run(Document parm) {

                                    if (filterManager().currentFilter() instanceof PPDownloadedDocumentFilter) {

                                        refreshDocumentPickerImpl();

                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    private PPDocumentPickerFilterManager filterManager(){
        return _activeFilterManager;
    }

    private void setFilterManager(PPDocumentPickerFilterManager filterManager) {
        this._activeFilterManager = filterManager;
    }

    private void setSelectedDocument(Document selectedDocument){
        this._selectedDocument = selectedDocument;
    }

    private ArrayList<View> documentViews(){
        return this._documentViews;
    }

    private void setDocumentViews(ArrayList documentViews){
        this._documentViews = documentViews;
    }

    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
        PPWindowUtils.resizeContainerForSystemBars(_container,toInterfaceOrientation);
    }

    // The view's tag holds "Class.method"; the no-argument method is invoked on a new instance
    public static void handleOnclick( View v) {

        String classAndMethodName = v.getTag().toString();

        try {

            Class<?> targetClass = Class.forName(classAndMethodName.substring(0,classAndMethodName.lastIndexOf(".")));
            Constructor<?> constructor = targetClass.getConstructor();
            Method method = targetClass.getDeclaredMethod(classAndMethodName.substring(classAndMethodName.lastIndexOf(".")+ 1,classAndMethodName.length()), (Class[]) null);

            method.setAccessible(true);
            method.invoke(constructor.newInstance());

        } catch (NoSuchMethodException nsme) {
            PPLog.Log("NoSuchMethodException: %s", nsme.getMessage());
        } catch (IllegalAccessException iae) {
            PPLog.Log("IllegalAccessException: %s", iae.getMessage());
        } catch (InstantiationException ie) {
            PPLog.Log("InstantiationException: %s", ie.getMessage());
        } catch (InvocationTargetException ite) {
            PPLog.Log("InvocationTargetException: %s", ite.getMessage());
        } catch (ClassNotFoundException cnfe) {
            PPLog.Log("ClassNotFoundException: %s", cnfe.getMessage());
        }
    }

    @Override
    public boolean hasHandledBackPress(){
        // Pops a fragment back stack entry first, then closes an open search, and otherwise asks
        // the app delegate to close the app. It always returns true, so back presses are never
        // passed on.
        int backStackCount = getFragmentManager().getBackStackEntryCount();

        if(backStackCount > 0 ){
            getFragmentManager().popBackStack();
        } else if (_searchToolbar != null && _searchToolbar.getVisibility() == View.VISIBLE){
            hideSearch();
        } else {
            _appDelegate.closeApp();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the shared permission helper.
        PPPermissionUtils.permissionResult(requestCode,permissions,grantResults);
    }

    //region PopoverLauncher implementation.

    @Override
    public String presentPopover(@NonNull Fragment popoverPanel, FrameLayout.LayoutParams initialLayoutParams, String instanceId) {
        // Returns the instance id that the popover manager assigns to the presented panel.
        return popoverManager.present(popoverPanel, initialLayoutParams, instanceId);
    }

    @Override
    public void hidePopover(String instanceId) {
        popoverManager.hide(instanceId);
    }

    @Override
    public void destroyPopover(String instanceId) {
        popoverManager.destroy(instanceId);
    }

    //endregion


}
