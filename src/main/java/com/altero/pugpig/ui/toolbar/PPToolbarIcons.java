/*
 * Maps toolbar icon names to a visibility decision, a label string, normal and selected drawables,
 * click handling and an action code. Each lookup lower-cases the name with the default locale
 * before switching on the constants below, so matching ignores case. Unknown names fall back to
 * false or 0. Some icons' visibility is read from PPConfig, PPPurchasesManager or the application
 * delegate on every call, so the answer can change between calls. Clicks on five icons are
 * forwarded to the AppDelegate and every other name reports false. Action codes come from
 * PPToolbarIconsHelper.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;

import java.util.Locale;

/**
 * The class holds no state beyond string constants, and init ignores the toolbar it is given, so
 * nothing has to be set up before the lookups are called.
 */
public class PPToolbarIcons implements PPToolbarIconsProvider {

	/**
	 * These are the icon names matched by every lookup. Inputs are lower-cased before matching, so
	 * each constant must itself be all lower case or it could never match.
	 */
	public static final String ICON_ARCHIVE = "archive";
    public static final String ICON_SEARCH = "search";
    public static final String ICON_FILTERS = "filtermenu";
    public static final String ICON_MEDIA_PLAY = "mediaplay";
    public static final String ICON_MEDIA_NEXT = "medianext";
    public static final String ICON_MEDIA_PREVIOUS = "mediaprevious";
    public static final String ICON_GLOBALSEARCH = "globalsearch";
    public static final String ICON_BACK = "back";
    public static final String ICON_TABLE_OF_CONTENTS = "tableofcontents";
    public static final String ICON_THUMBNAILS = "thumbnails";
    public static final String ICON_SHARE = "share";
    public static final String ICON_SCRAPBOOK_TOGGLE = "scrapbooktoggle";
    public static final String ICON_SCRAPBOOK_DIRECT_TOGGLE = "scrapbookdirecttoggle";
    public static final String ICON_TEXTRESIZE = "textresize";
    public static final String ICON_HOME = "home";
    public static final String ICON_NIGHTMODE_TOGGLE = "nightmodetoggle";
    public static final String ICON_AUDIO = "audio";
    public static final String ICON_REORDER = "reorder";
    public static final String ICON_DELETE = "delete";
    public static final String ICON_UPDATE = "update";
    public static final String ICON_WISHLIST = "wishlist";

    /**
     * These names are private, yet every lookup still matches them, so outside code can only
     * supply them as plain strings such as "settings" or "account".
     */
    private static final String ICON_SETTINGS = "settings";
    private static final String ICON_EDIT = "edit";
    private static final String ICON_DONE = "done";
    private static final String ICON_ACCOUNT = "account";
    private static final String ICON_SCRAPBOOK = "scrapbook";
    private static final String ICON_REFRESH = "refresh";


	public static final String SHOW_NEVER = "never";
	public static final String SHOW_ALWAYS = "always";
	
	@Override
	public void init(PPToolbar toolbar) {
	}

	/**
	 * Visibility is decided afresh on each call. Unlike the other lookups there is no null check
	 * before toLowerCase, so icon must not be null.
	 */
	@Override
	public boolean iconVisible(String icon) {
		boolean result = true;
		
		switch (icon.toLowerCase(Locale.getDefault())) {
			// These icons always show, whatever the configuration says.
			case ICON_BACK:
			case ICON_TABLE_OF_CONTENTS:
			case ICON_THUMBNAILS:
			case ICON_SHARE:
			case ICON_AUDIO:
			case ICON_HOME:
			case ICON_SETTINGS:
			case ICON_EDIT:
			case ICON_UPDATE:
			case ICON_DONE:
			case ICON_MEDIA_PREVIOUS:
			case ICON_MEDIA_PLAY:
			case ICON_MEDIA_NEXT:
	        case ICON_DELETE:
	        case ICON_GLOBALSEARCH:
	        case ICON_REORDER:
	        case ICON_FILTERS:
				result = true;
				break;
				
			// All three scrapbook icons appear only while the application delegate returns a
			// non-null scrapbook. The delegate is cast to AppDelegate, so it must be one or the
			// cast throws.
			case ICON_SCRAPBOOK:
				result =((AppDelegate) Application.delegate()).scrapbook() != null;
				break;
				
			case ICON_SCRAPBOOK_TOGGLE:
				result =((AppDelegate) Application.delegate()).scrapbook() != null;
				break;
				
			case ICON_SCRAPBOOK_DIRECT_TOGGLE:
				result =((AppDelegate) Application.delegate()).scrapbook() != null;
				break;
				
			// The account icon shows when hasPugpigProviders() or canBuySubscription() is true,
			// and is hidden only when both are false.
			case ICON_ACCOUNT:
				PPPurchasesManager pm = PPPurchasesManager.sharedManager();
				result = pm.hasPugpigProviders() || pm.canBuySubscription();
				break;

			// Refresh and archive are complements on the same flag: with enableDocPicker true,
			// archive shows and refresh hides, and with it false the reverse holds.
			case ICON_REFRESH:
				result = !PPConfig.sharedConfig().enableDocPicker();
				break;

			// Search, text resize, night mode and wishlist each follow their own PPConfig switch.
			case ICON_SEARCH:
				result = PPConfig.sharedConfig().enableSearch();
				break;

	        case ICON_TEXTRESIZE:
	            result = PPConfig.sharedConfig().enableTextResize();
	            break;
	            
	        case ICON_ARCHIVE:
	            result = PPConfig.sharedConfig().enableDocPicker();
	            break;
	            
            case ICON_NIGHTMODE_TOGGLE:
                result = PPConfig.sharedConfig().enableNightMode();
                break;
                
            case ICON_WISHLIST:
                result = PPConfig.sharedConfig().enableWishlist();
                break;
				
			// Any name not listed is hidden. For example, "Archive" lower-cases to "archive" and
			// is matched, but "archives" lands here and returns false.
			default:
				result = false;
				break;
		}
		
		return result;
	}

	/**
	 * Returns the string resource for an icon's label, or 0 for a null or unrecognised name, which
	 * Android treats as no resource.
	 */
	@Override
	public int textResourceID(String icon) {
		int result = 0;
		
		// This guard means a null name simply yields 0 instead of throwing.
		if (icon != null) {
			switch (icon.toLowerCase(Locale.getDefault())) {
				case ICON_HOME:
					result = R.string.pugpig_toolbar_icon_home;
					break;
					
				case ICON_BACK:
					result = R.string.pugpig_toolbar_icon_back;
					break;
					
				case ICON_TABLE_OF_CONTENTS:
					result = R.string.pugpig_toolbar_icon_tableofcontents;
					break;
					
				case ICON_THUMBNAILS:
					result = R.string.pugpig_toolbar_icon_thumbnails;
					break;
					
				case ICON_SHARE:
					result = R.string.pugpig_toolbar_icon_share;
					break;
					
				case ICON_SCRAPBOOK:
					result = R.string.pugpig_toolbar_icon_scrapbook;
					break;
	
				// Both scrapbook toggles share one label, so they read the same to the user.
				case ICON_SCRAPBOOK_TOGGLE:
					result = R.string.pugpig_toolbar_icon_scrapbook_item;
					break;
					
				case ICON_SCRAPBOOK_DIRECT_TOGGLE:
					result = R.string.pugpig_toolbar_icon_scrapbook_item;
					break;
					
	            case ICON_SEARCH:
	                result = R.string.pugpig_toolbar_icon_search;
	                break;
	                
	            case ICON_GLOBALSEARCH:
	                result = R.string.pugpig_toolbar_icon_globalsearch;
	                break;
	                
	            case ICON_AUDIO:
	                result = R.string.pugpig_toolbar_icon_audio;
	                break;
	                
                case ICON_REFRESH:
                    result = R.string.pugpig_toolbar_icon_refresh;
                    break;

                case ICON_SETTINGS:
                    result = R.string.pugpig_toolbar_icon_settings;
                    break;
                    
                case ICON_ACCOUNT:
                    result = R.string.pugpig_toolbar_icon_account;
                    break;

                case ICON_UPDATE:
                    result = R.string.pugpig_toolbar_icon_update;
                    break;
                    
	            case ICON_ARCHIVE:
	                result = R.string.pugpig_toolbar_icon_archive;
	                break;
	                
	            case ICON_EDIT:
	                result = R.string.pugpig_toolbar_icon_edit;
	                break;
	                
	            case ICON_DONE:
	                result = R.string.pugpig_toolbar_icon_done;
	                break;
	                
	            case ICON_NIGHTMODE_TOGGLE:
	                result = R.string.pugpig_toolbar_icon_nightmode;
	                break;
	                
                case ICON_TEXTRESIZE:
                    result = R.string.pugpig_toolbar_icon_textresize;
                    break;
                    
                case ICON_MEDIA_PREVIOUS:
                    result = R.string.pugpig_toolbar_icon_media_previous;
                    break;
                    
                case ICON_MEDIA_PLAY:
                    result = R.string.pugpig_toolbar_icon_media_play;
                    break;
                    
                case ICON_MEDIA_NEXT:
                    result = R.string.pugpig_toolbar_icon_media_next;
                    break;
                    
                case ICON_FILTERS:
                    result = R.string.pugpig_toolbar_icon_filters;
                    break;

                case ICON_WISHLIST:
                    result = R.string.pugpig_toolbar_icon_wishlist;
                    break;
                    
                case ICON_DELETE:
                    result = R.string.pugpig_toolbar_icon_delete;
                    break;
                    
                case ICON_REORDER:
                    result = R.string.pugpig_toolbar_icon_reorder;
                    break;
			}
		}
		
		return result;
	}

	/**
	 * Returns the normal-state drawable by the same lower-cased match, or 0 for null and unknown
	 * names. Several icons use a drawable named differently from the icon: update shows download,
	 * delete shows trash, and table of contents shows contents.
	 */
	@Override
	public int iconResourceID(String icon) {
		int result = 0;
		
		if (icon != null) {
			switch (icon.toLowerCase(Locale.getDefault())) {
				case ICON_HOME:
					result = R.drawable.home;
					break;
					
				case ICON_BACK:
					result = R.drawable.back;
					break;
					
				case ICON_TABLE_OF_CONTENTS:
					result = R.drawable.contents;
					break;
					
				case ICON_THUMBNAILS:
					result = R.drawable.thumbs;
					break;
					
				case ICON_SHARE:
					result = R.drawable.share;
					break;
					
				case ICON_SCRAPBOOK:
					result = R.drawable.scrapbook;
					break;
	
	            // Both toggle variants use save here and saved when selected, so they look
	            // identical.
	            case ICON_SCRAPBOOK_TOGGLE:
	                result = R.drawable.save;
	                break;
	                
	            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
	                result = R.drawable.save;
	                break;
	                
	            case ICON_SEARCH:
	                result = R.drawable.search;
	                break;
	                
	            case ICON_GLOBALSEARCH:
	                result = R.drawable.globalsearch;
	                break;
	                
	            case ICON_AUDIO:
	                result = R.drawable.audio;
	                break;
	                
                case ICON_REFRESH:
                    result = R.drawable.refresh;
                    break;
                    
                case ICON_SETTINGS:
                    result = R.drawable.settings;
                    break;
                    
                case ICON_ACCOUNT:
                    result = R.drawable.account;
                    break;

                case ICON_UPDATE:
                    result = R.drawable.download;
                    break;
                    
	            case ICON_ARCHIVE:
	                result = R.drawable.archive;
	                break;
	                
	            case ICON_EDIT:
	                result = R.drawable.edit;
	                break;
	                
	            case ICON_DONE:
	                result = R.drawable.done;
	                break;
	                
	            case ICON_NIGHTMODE_TOGGLE:
	                result = R.drawable.nightmodeenable;
	                break;
	                
                case ICON_TEXTRESIZE:
                    result = R.drawable.textresize;
                    break;
                    
                case ICON_MEDIA_PREVIOUS:
                    result = R.drawable.skipprevious;
                    break;
                    
                case ICON_MEDIA_PLAY:
                    result = R.drawable.play;
                    break;
                    
                case ICON_MEDIA_NEXT:
                    result = R.drawable.skipnext;
                    break;
                
                case ICON_FILTERS:
                    result = R.drawable.filters;
                    break;

                case ICON_WISHLIST:
                    result = R.drawable.wishlist;
                    break;
                
                case ICON_DELETE:
                    result = R.drawable.trash;
                    break;
                    
                case ICON_REORDER:
                    result = R.drawable.reorder;
                    break;
                }
        }
		
		return result;
	}

	/**
	 * Every name not listed, including ones that look the same when selected, returns 0 rather
	 * than the normal drawable, so any fallback to iconResourceID has to happen in the caller.
	 */
	@Override
	public int selectedIconResourceID(String icon) {
		int result = 0;
		
		if (icon != null) {
			switch (icon.toLowerCase(Locale.getDefault())) {
			// Only toggle-style icons have a distinct drawable for their selected state.
            case ICON_SCRAPBOOK_TOGGLE:
                result = R.drawable.saved;
                break;
                
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                result = R.drawable.saved;
                break;
                
            // Edit and reorder both switch to the done drawable while selected, the same drawable
            // the separate done icon uses.
            case ICON_EDIT:
                result = R.drawable.done;
                break;
                
            case ICON_NIGHTMODE_TOGGLE:
                result = R.drawable.nightmodedisable;
                break;
                
            // Play swaps to pause while selected, as night mode swaps from its enable drawable to
            // its disable drawable.
            case ICON_MEDIA_PLAY:
                result = R.drawable.pause;
                break;
                
            case ICON_REORDER:
                result = R.drawable.done;
                break;
                
            }
		}
		
		return result;
	}
		
	/**
	 * Returns true only when one of the five delegate-backed icons is clicked and that delegate
	 * call itself returns true. Null, unknown and every other listed name yield false.
	 */
	@Override
	public boolean handleClick(String icon) {
		boolean result = false;
		
		if (icon != null) {
			switch (icon.toLowerCase(Locale.getDefault())) {
				// These cases do nothing and leave result false.
				case ICON_BACK:
					break;
					
				case ICON_TABLE_OF_CONTENTS:
					break;
					
				case ICON_THUMBNAILS:
					break;
					
				case ICON_SHARE:
					break;
					
				// Each delegate call below goes through an AppDelegate cast of
				// Application.delegate(), and its boolean becomes this method's result.
				case ICON_SCRAPBOOK:
					result = ((AppDelegate) Application.delegate()).openScrapbook();
					break;
	
				case ICON_SCRAPBOOK_TOGGLE:
					break;
					
				case ICON_SCRAPBOOK_DIRECT_TOGGLE:
					break;
					
	            case ICON_SEARCH:
	                break;
	                
	            case ICON_AUDIO:
	                break;
	                
                // Refresh asks the delegate to update the current document. iconVisible shows this
                // icon only when the document picker is disabled.
                case ICON_REFRESH:
                    result = ((AppDelegate) Application.delegate()).updateCurrentDocument();
                    break;
                    
	            case ICON_SETTINGS:
	                result = ((AppDelegate) Application.delegate()).showSettings();
	                break;
	                
	            case ICON_HOME:
	                result = ((AppDelegate) Application.delegate()).returnToDocumentPicker();
	                break;

	            case ICON_ACCOUNT:
	                result = ((AppDelegate) Application.delegate()).showAccount();
	                break;

	            case ICON_UPDATE:
	                break;
	                
	            case ICON_ARCHIVE:
	                break;
	                
	            case ICON_EDIT:
	                break;
	                
	            case ICON_DONE:
	                break;
	                
                case ICON_MEDIA_PREVIOUS:
                    break;
                    
                case ICON_MEDIA_PLAY:
                    break;
                    
                case ICON_MEDIA_NEXT:
                    break;
                    
                case ICON_FILTERS:
                    break;
                
                case ICON_WISHLIST:
                    break;
                    
                case ICON_DELETE:
                    break;
                    
                case ICON_REORDER:
                    break;
				}
		}
		
		return result;
	}
	
    /**
     * Action codes are not mapped here; the action string is passed straight to
     * PPToolbarIconsHelper.
     */
    @Override
    public int iconAction(String action) {
        return PPToolbarIconsHelper.iconAction(action);
    }
    
}
