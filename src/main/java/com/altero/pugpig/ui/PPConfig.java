/*
 * Loads a property-list asset into one Dictionary and answers typed questions about it: feature
 * flags, provider lists, analytics settings, font sizes and pane layout. Every lookup goes through
 * objectForKey, which prefers a "~phone" or "~tablet" variant of the key for the current theme and
 * falls back to the plain key. The cast helpers turn missing values into defaults. Several results
 * are cached in static fields on first use, so replacing the shared instance does not reset them.
 * Static helpers also report app, WebView, OS and device version strings, and manage development
 * mode and its warnings.
 */
package com.altero.pugpig.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PPConfig {

	/**
	 * Process-wide instance returned by sharedConfig(), created lazily or set with
	 * setSharedConfig.
	 */
	private static PPConfig PPSharedConfig = null;

	/**
	 * Root of the loaded property list; initWithListNamed makes it an empty Dictionary rather than
	 * null when the asset cannot be read.
	 */
	private Dictionary _configDict;

	private PPConfig init() {
		return initWithListNamed("Config");
	}
	
	public PPConfig initWithListNamed(String name) {
		URL url = URLUtils.URLWithString("file:///android_asset/" + name + ".plist");
		_configDict = (Dictionary)PropertyList.withContentsOfURL(url);
		
		if (_configDict == null)
			_configDict = new Dictionary();
		
		return this;
	}

	/**
	 * Builds the default "Config" instance on first call unless setSharedConfig already supplied
	 * one.
	 */
	public static PPConfig sharedConfig() {
		if (PPSharedConfig == null) {
			setSharedConfig(new PPConfig().init());
		}
		return PPSharedConfig;
	}
	
	public static void setSharedConfig(PPConfig config) {
		PPSharedConfig = config;
	}

	public ArrayList endpoints() {
        return arrayForKey("OPDS Feeds");
	}
	
	/**
	 * Works on a shallow clone of the "Authorisation" list and fills defaults into each provider
	 * whose Store is absent or "pugpig" (any case): Should POST becomes true, and any missing
	 * method or parameter name gets a snake_case value. Entries already present are kept, so a
	 * configured "Sign In" value wins over "sign_in".
	 */
	public ArrayList authProviders() {
		ArrayList<Dictionary> providers = (ArrayList<Dictionary>)arrayForKey("Authorisation").clone();
		
		for (Dictionary provider : providers) {
			String store = (String)provider.objectForKey("Store");
			if (store == null || store.equalsIgnoreCase("pugpig")) {
				if (provider.objectForKey("Should POST") == null)
					provider.setBool(true, "Should POST");			
				
				Dictionary defaultedMethods = (Dictionary)provider.objectForKey("Methods");
				if (defaultedMethods == null)
					defaultedMethods = new Dictionary();
				if (defaultedMethods.objectForKey("Sign In") == null)
					defaultedMethods.setObject("sign_in", "Sign In");
				if (defaultedMethods.objectForKey("Renew Token") == null)
					defaultedMethods.setObject("renew_token", "Renew Token");
				if (defaultedMethods.objectForKey("Verify Subscription") == null)
					defaultedMethods.setObject("verify_subscription", "Verify Subscription");
				if (defaultedMethods.objectForKey("Edition Credentials") == null)
					defaultedMethods.setObject("edition_credentials", "Edition Credentials");
				provider.setObject(defaultedMethods, "Methods");
	
				Dictionary defaultedParameters = (Dictionary)provider.objectForKey("Parameters");
				if (defaultedParameters == null)
					defaultedParameters = new Dictionary();
				if (defaultedParameters.objectForKey("Token") == null)
					defaultedParameters.setObject("token", "Token");
				if (defaultedParameters.objectForKey("Product ID") == null)
					defaultedParameters.setObject("product_id", "Product ID");
				if (defaultedParameters.objectForKey("Device ID") == null)
					defaultedParameters.setObject("uuid", "Device ID");
				provider.setObject(defaultedParameters, "Parameters");
			}
		}
		
		return providers;
	}

    /**
     * Static, so the first key found is shared by all instances; if no provider matches, it stays
     * null and the search runs again on the next call.
     */
    private static String googlePlayPublicKey;

    public String googlePlayPublicKey() {
        String store;

        if (googlePlayPublicKey == null) {
            ArrayList<Dictionary> authProviders = authProviders();
            if (authProviders != null) {
                for (Dictionary provider : authProviders) {
                    store = (String) provider.objectForKey("Store");
                    // Only the first provider whose Store equals "google" (any case) is used;
                    // later matches are ignored.
                    if ("google".equalsIgnoreCase(store)) {
                        googlePlayPublicKey = (String) provider.objectForKey("Key");
                        break;
                    }
                }
            }
        }
        return googlePlayPublicKey;
    }
	
	public Dictionary userDetails() {
		return dictionaryForKey("Capture User Details");
	}
	
	private String urbanAirshipKey() {
		return stringForKey("Urban Airship Key");
	}

	private String urbanAirshipSecret() {
		return stringForKey("Urban Airship Secret");
	}
	
	/**
	 * An empty string is reported as null so callers need only a null check.
	 */
	private String googleAnalyticsTrackingID() {
		String trackingID = stringForKey("Google Analytics Tracking ID");
        if (trackingID == null || trackingID.equals(""))
			trackingID = null;
		return trackingID;
	}

    /**
     * Without a non-empty "Analytics" dictionary, a root-level tracking ID is moved under
     * "KGGoogleAnalytics" in a new dictionary. A "KGLogAnalytics" entry is added in every case, so
     * the result is never empty.
     */
    public Dictionary analyticsDictionary() {
        Dictionary analyticsDictionary =  dictionaryForKey("Analytics");

        if (analyticsDictionary == null || analyticsDictionary.map().isEmpty()) {
            analyticsDictionary = new Dictionary();

			// Deprecated: tracking ID stored at the root level
			String trackingID = googleAnalyticsTrackingID();
			if (trackingID != null && !trackingID.equals("")) {
				Log.w("WARNING", "Storing the Google Analytics tracking ID at the root level is deprecated, please make the key a child of a \\\"GoogleAnalytics\\\" dictionary inside the root level \\\"Analytics\\\" dictionary");
				Dictionary googleAnalyticsDict = new Dictionary();
				googleAnalyticsDict.setObject(trackingID, "Google Analytics Tracking ID");
				analyticsDictionary.setObject(googleAnalyticsDict, "KGGoogleAnalytics");
			}
        }

        // Log analytics by default
        analyticsDictionary.setObject(new Dictionary(), "KGLogAnalytics");
        return analyticsDictionary;
    }
	
	public Dictionary pushProviderDictionary() {
		return dictionaryForKey("Push Provider");
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Dictionary> accountProviders() {
		// Unlike arrayForKey, these provider lookups return null when the key is absent, and a
		// value of another type throws ClassCastException.
		return (ArrayList<Dictionary>)objectForKey(_configDict, "Accounts");
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Dictionary> settingsProviders() {
		return (ArrayList<Dictionary>)objectForKey(_configDict, "Settings");
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Dictionary> filterProviders() {
		return (ArrayList<Dictionary>)objectForKey(_configDict, "Filters");
	}

	public Dictionary tocProviders() {
		return (Dictionary)objectForKey(_configDict, "TableOfContentsProviders");
	}

	// Features

	public boolean enableAnnotations() {
		// Each feature reads from the "Features" dictionary; castBoolean gives false when the key
		// is missing unless a second argument supplies another default.
		return castBoolean(featureForKey("Enable Annotations"));
	}

	public boolean enableScrapbooking() {
		return castBoolean(featureForKey("Enable Scrapbooking"));
	}

	public boolean enableWishlist() {
		return castBoolean(featureForKey("Enable Wishlist"));
	}

	public boolean enableTextResize() {
		return castBoolean(featureForKey("Enable Text Resize"));
	}

	public boolean enableNightMode() {
		return castBoolean(featureForKey("Enable Night Mode"));
	}

	public boolean enableReset() {
		return castBoolean(featureForKey("Enable Reset"));
	}

	public boolean enableSearch() {
		// Online search being enabled turns on search even if "Enable Search" is false.
		return enableOnlineSearch() || castBoolean(featureForKey("Enable Search"));
	}
	
	public boolean enableOnlineSearch() {
		return castBoolean(featureForKey("Enable Online Search"));
	}

	public boolean enableToolbarMargin() {
		// Ignores the configuration and always reports false.
		return false;
	}
	
	public boolean enableBackgroundDownloads() {
		return castBoolean(featureForKey("Enable Background Downloads"));
	}
	
	public boolean enableSandboxReset() {
		return castBoolean(featureForKey("Enable Sandbox Reset"),true);
	}

	public boolean enableDocPicker() {
		// The storefront flag is read from the "Enable Storefront" key and defaults to true.
		return castBoolean(featureForKey("Enable Storefront"),true);
	}

	public boolean enableProgressiveDownload() {
		return castBoolean(featureForKey("Enable Progressive Download"),false);
	}

	public boolean enableAnalyticsOptOut() {
		return castBoolean(featureForKey("Enable Analytics Optout"),true);
	}
	
	public boolean enableCanZoomPages() {
		return castBoolean(featureForKey("Enable Zoomed Pages"),true);
	}

	public boolean enableAutoOpenToC() {
		return castBoolean(featureForKey("Enable Auto Open TOC"), false);
	}

	public boolean enablePullToRefresh() {
		return castBoolean(featureForKey("Enable Pull To Refresh TOC"), false);
	}

	public boolean enableAutoDocumentOpen() {
		// Auto-opening a document needs both its own flag and the storefront flag, so disabling
		// the storefront also disables auto-open.
		return castBoolean(featureForKey("Enable Auto Open Document"), false) && enableDocPicker();
	}
	
	public boolean enableLatestNews() {
		return castBoolean(featureForKey("Enable Latest News"));
	}
	
	public boolean openLinksInExternalBrowser() {
	    return castBoolean(featureForKey("Open External Links In Browser"), true);
	}

	public boolean enableDownloadNotifications() {
	    return castBoolean(featureForKey("Enable Download Notifications"), true);
	}

	public boolean hidePoweredByPugpig() {
		// Read from the root of the configuration rather than from "Features".
		return booleanForKey("Hide Powered By Pugpig");
	}
	
	/**
	 * A numeric value is used as an index into PPToolbarVisibility.values(). A string is compared
	 * case-insensitively with "auto", "autotop" or "always", and an unrecognised string leaves the
	 * Auto default.
	 */
	public PPToolbarVisibility toolbarVisibility() {
		PPToolbarVisibility visibility = PPToolbarVisibility.Auto;
		Object obj = featureForKey("Toolbar Visibility");
		if (obj != null) {
			if (Number.class.isAssignableFrom(obj.getClass())) {
				visibility = PPToolbarVisibility.values()[(Integer)obj];
			}
			else if (String.class.isAssignableFrom(obj.getClass())) {
				if (((String)obj).toUpperCase(Locale.getDefault()).equals("AUTO"))
					visibility = PPToolbarVisibility.Auto;				
				else if (((String)obj).toUpperCase(Locale.getDefault()).equals("AUTOTOP"))
					visibility = PPToolbarVisibility.AutoTop;				
				else if (((String)obj).toUpperCase(Locale.getDefault()).equals("ALWAYS"))
					visibility = PPToolbarVisibility.Always;				
			}
				
		}
		
		return visibility;
	}

    /**
     * Static cache filled on the first fontSizes() call and shared by all instances.
     */
    static ArrayList<Float> cachedFontSizes;

    public ArrayList<Float> fontSizes() {
        if (cachedFontSizes == null) {
            int i;
            Number number;

            // normalise each configured size to a Float
            cachedFontSizes = (ArrayList) featureForKey("Font Sizes");
            if (cachedFontSizes != null) {
                for (i =0 ; i < cachedFontSizes.size();i++) {
                    number = cachedFontSizes.get(i);
                    cachedFontSizes.set(i, number.floatValue());
                }
            }
            else {
                // Used only when "Font Sizes" is absent.
                Float defaultFontSizes[] = {1f, 1.5f, 2f};
                cachedFontSizes = new ArrayList<>(Arrays.asList(defaultFontSizes));
            }
        }
        return cachedFontSizes;
    }
	
	/**
	 * Static cache built once from "Automatic archive durations", or from the built-in three
	 * values when that key is missing.
	 */
	static int[] cachedAutoArchiveDurations;

    public int[] autoArchiveDurations() {
        if (cachedAutoArchiveDurations == null) {
            ArrayList<Integer>arrayOfIntegers = (ArrayList<Integer>)featureForKey("Automatic archive durations");
            if (arrayOfIntegers != null) {
                cachedAutoArchiveDurations = new int[arrayOfIntegers.size()];
                for (int i=0 ; i<arrayOfIntegers.size() ;i++) {
                    Number number = arrayOfIntegers.get(i);
                    cachedAutoArchiveDurations[i] = number.intValue();
                }
            }
            else {
                cachedAutoArchiveDurations = new int[]{31,93,186};
            }
        }
        return cachedAutoArchiveDurations;
	}
	
	/**
	 * Returns 0 when the key is missing.
	 */
	public int defaultAutoArchiveDuration() {
		Integer obj = (Integer)featureForKey("Default Automatic Archive Duration");
        return obj != null ? obj.intValue() : 0;
    }
	
	public int returnToFrontPageTimeoutInSeconds() {
		Object obj = featureForKey("Return to front page timeout");
		// Returns 0 when the key is missing; a stored value that is not an Integer throws
		// ClassCastException.
		return obj != null ? (Integer)obj : 0;
	}

	@SuppressWarnings("rawtypes")
	public Class paneManagerClassForDocument(Document document) {
        String modelstring = document.categoryWithScheme("http://schema.pugpig.com/pane_model");

        Class paneclass = SinglePanePartitioning.class;
		if (modelstring != null) {
			modelstring = modelstring.toUpperCase(Locale.getDefault());
			if (modelstring.equals("HORIZONTAL"))
				paneclass = VariablePanePartitioning.class;
			else if (modelstring.equals("VERTICAL"))
				paneclass = VerticalVariablePanePartitioning.class;
		}

		return paneclass;
	}

	@SuppressWarnings("rawtypes")
	public Class paneManagerForDatasource(DocumentExtendedDataSource datasource) {
		return paneManagerForModel(paneModelForDataSource(datasource));
    }

	@SuppressWarnings("rawtypes")
	private Class paneManagerForModel(PPPaneModel model) {
		Class paneclass = SinglePanePartitioning.class;
		if (model == PPPaneModel.Horizontal)
			paneclass = VariablePanePartitioning.class;
		else if (model == PPPaneModel.Vertical)
			paneclass = VerticalVariablePanePartitioning.class;

		return paneclass;
	}

	/**
	 * Counts the pane model of every page and takes a majority. Vertical wins only with strictly
	 * more pages than Horizontal, so 3 horizontal and 3 vertical pages give Horizontal. No counted
	 * pages, or a null data source, give Scrolling.
	 */
	private PPPaneModel paneModelForDataSource(DocumentExtendedDataSource datasource) {
		if (datasource != null) {
			int horizontal = 0;
			int vertical = 0;
			for (int page = 0; page < datasource.numberOfPages(); page++) {
				PPPaneModel model = paneModelForPage(page, datasource);
				if (model == PPPaneModel.Horizontal)
					horizontal++;
				else if (model == PPPaneModel.Vertical)
					vertical++;
			}
			
			if (vertical > horizontal)
				return PPPaneModel.Vertical;
			else if (horizontal > 0)
				return PPPaneModel.Horizontal;
		}
		
		return PPPaneModel.Scrolling;
	}

	private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource datasource) {
		PPPaneModel model = PPPaneModel.Scrolling;
		if (datasource != null) {
			// Only the first value of the page's pane_model property is considered; a number is
			// taken as an index into PPPaneModel.values(), and a string is matched
			// case-insensitively.
			ArrayList properties = datasource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");
			if (properties != null && properties.size() > 0) {
				Object obj = properties.get(0);
				if (obj != null) {
					if (Number.class.isAssignableFrom(obj.getClass())) {
						model = PPPaneModel.values()[(Integer) obj];
					} else if (String.class.isAssignableFrom(obj.getClass())) {
						if (((String) obj).toUpperCase(Locale.getDefault()).equals("HORIZONTAL"))
							model = PPPaneModel.Horizontal;
						else if (((String) obj).toUpperCase(Locale.getDefault()).equals("VERTICAL"))
							model = PPPaneModel.Vertical;
					}
				}
			}
		}
		
		return model;
	}
	
	public static String versionString() {
		// Keeps the text before the first " (", so a name of the form "x.y.z (build)" yields
		// "x.y.z".
		return versionName().split(" \\(")[0];
	}

	public static String versionBuild() {
		return "37d84410";
	}
	public static String versionName() {
		return "1.15.1 (37d84410)";
	}
	
	//
	// Bit on core Android stuff here
	//
    private static String appVersionName = null;
    private static int    appVersionCode = 0;
    private static String appPackageName = null;
    private static String appModifiedDates = null;
    private static String webViewVersion = null;

    /**
     * Fixed US locale so the formatted timestamps do not vary with the device language.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * appVersionName is set to "n/a" before the package lookup, so a failed lookup still leaves a
	 * string to split and is not retried. appModifiedDates holds the last-update time, then the
	 * first-install time in brackets.
	 */
	private static void initAppVersionInfo() {
		if (appVersionName == null)	{
	        appVersionName = "n/a";
	        try {
	            PackageInfo pInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
	            appVersionName = pInfo.versionName;
	            appVersionCode = pInfo.versionCode;
	            appPackageName = pInfo.packageName;
                appModifiedDates = PPStringUtils.machineFormat("%s [%s]", dateFormat.format(new Date(pInfo.lastUpdateTime)), dateFormat.format(new Date(pInfo.firstInstallTime)));
			} catch (PackageManager.NameNotFoundException ex) {
				PPLog.Log("Could not get version info: %s", ex.getMessage());
			}
		}
	}
	
	private static int appVersionCode() {
		initAppVersionInfo();
		return appVersionCode;
	}
	
	/**
	 * 
	 * @param includeMinors If 'true' the full version is returned, if 'false' you will just an overview e.g. 1.2
	 */
	public static String appVersionName(boolean includeMinors) {
		initAppVersionInfo();

		String vers = appVersionName;
		String[] items = appVersionName.split("\\.");
		
		if (includeMinors == false && items.length > 3) {
			vers = items[0];
			for (int i=1; i<items.length-2; i++) {
				vers += "." + items[i];
			}
		}
		return vers;
	}
	
	private static String targetGitHash() {
		String targetGitHash = "";
		try {
			String targetGitVersion = appVersionName(true); // get the full version name
			if (targetGitVersion != null) {
				String[] items = targetGitVersion.split("\\.");
				if (items.length > 3) {
					targetGitHash = "000" + Integer.toHexString(Integer.parseInt(items[items.length - 2]));
					targetGitHash = "Target " + targetGitHash.substring(targetGitHash.length() - 3);
				}
			}
		} catch (Exception e) {
			; // eat it!
		}
		
		return targetGitHash;
	}
		
	/**
	 * 
	 * @param includeBuildMeta If 'true' you wil also get metadata such as date and targedGitHash
	 */
	public static String appVersionExpanded(boolean includeBuildMeta) {
		// Base form is "versionName (versionCode)".
		String versionExpanded = PPStringUtils.machineFormat("%s (%s)",appVersionName(true),appVersionCode());
		
		if (includeBuildMeta) {
            // Version codes above one billion are treated as seconds since the epoch; the 1000l
            // multiplier converts them to milliseconds in long arithmetic, so 1500000000 becomes
            // 1500000000000 ms before formatting.
            if (appVersionCode() > 1000000000) {
                String versionDate = dateFormat.format( new Date(appVersionCode() * 1000l)) ;
                versionExpanded = PPStringUtils.machineFormat("%s [%s]", versionExpanded, versionDate);
            }
			if (!targetGitHash().isEmpty())
				versionExpanded = PPStringUtils.machineFormat("%s [%s]", versionExpanded, targetGitHash());
		}
		
		return versionExpanded;
	}
	
	public static String androidVersion() {
		String securityPatch = "";
		// SECURITY_PATCH exists only from API 23, so older devices get an empty last field.
		if (Build.VERSION.SDK_INT >= 23)
			securityPatch = Build.VERSION.SECURITY_PATCH;

		return PPStringUtils.machineFormat("%s API %s (%s) %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.VERSION.INCREMENTAL,securityPatch);
	}

    /**
     * Creates a throwaway WebView to read its user-agent string and caches the result. Without a
     * context, or if creating the view fails, it returns null and tries again on the next call.
     */
    public static String webViewVersion() {

        if (webViewVersion == null && Application.context() != null) {
            try {
                webViewVersion = (new WebView(Application.context())).getSettings().getUserAgentString();
            } catch (Exception ignored) {
            }
        }
        return webViewVersion;
    }
	public static String deviceInfo() {
		return PPStringUtils.machineFormat(
            "%s %s %s (%s) [%s] %s",
            Build.MANUFACTURER,Build.BRAND,Build.MODEL,Build.BOOTLOADER,Build.ID,Build.SERIAL
        );
	}



    /**
	 * @return String with application Id and modified/installed dates
     */
	public static String appMetaData() {
		// Reads fields that only initAppVersionInfo fills, and does not call it, so they hold
		// values only after another version helper such as appVersionName has run.
		return PPStringUtils.machineFormat("%s (Updated %s)",appPackageName,appModifiedDates);
	}
	
	//
	// Generic parameter handling capabilities
	//
	
	private Object objectForKey(Dictionary dictionary, String key) {
		Object obj = null;
		if (dictionary != null && key != null) {
			// The device-specific key is checked first, so "Features~tablet" on a tablet overrides
			// "Features". The suffix is added only to the key given here, so keys inside a
			// returned dictionary have no device variants.
			String adaptedKey = PPStringUtils.machineFormat(PPTheme.currentTheme().isPhone() ? "%s~phone" : "%s~tablet", key);
			obj = dictionary.objectForKey(adaptedKey);
			if (obj == null)
				obj = dictionary.objectForKey(key);
		}
		return obj;
	}

	private String castString(Object obj) {
		return obj == null ? null : (String)obj; 
	}

	private boolean castBoolean(Object obj) {
		return castBoolean(obj, false);
	}

	private boolean castBoolean(Object obj, boolean defaultIfNotSpecified) {
		// A missing value gives the default; a present value that is not a Boolean throws
		// ClassCastException.
		return obj != null ? (Boolean)obj : defaultIfNotSpecified;
	}

	private Dictionary castDictionary(Object obj) {
		// Returns an empty Dictionary for a missing value, so chained lookups such as
		// featureForKey never hit null.
		return obj == null ? new Dictionary() : (Dictionary)obj; 
	}

	public String stringForKey(String key) {
		return castString(objectForKey(_configDict, key));
	}

	public boolean booleanForKey(String key) {
		return castBoolean(objectForKey(_configDict, key));
	}
	
	public Dictionary dictionaryForKey(String key) {
		return castDictionary(objectForKey(_configDict, key)); 
	}
	
    @SuppressWarnings("unused")
	private String stringFromDictionaryForKey(String dictionaryKey, String valueKey) {
    	Dictionary paramsDict = dictionaryForKey(dictionaryKey);
    	Object obj = paramsDict.objectForKey(valueKey);
    	// Empty strings are reported as null, like a missing key.
    	return (obj!=null && ((String)obj).length()!=0) ? (String)obj : null;
    }
    
	private Object featureForKey(String key) {
		// Only the "Features" key gets the phone or tablet variant; the feature key itself is
		// looked up as given.
		return castDictionary(objectForKey(_configDict, "Features")).objectForKey(key);
	}

	@SuppressWarnings("unchecked")
	public ArrayList arrayForKey(String key) {
		Object obj = objectForKey(_configDict, key);
		// A missing key gives a new empty list, so callers can iterate without a null check.
		return obj == null ? new ArrayList() : (ArrayList)obj;
	}


	
	//
	// Development mode
	//
	
	private static Boolean developmentMode = null;
    /**
     * Notification id for the next development warning; it grows by one after each warning so
     * later warnings do not replace earlier ones.
     */
    private static int developmentWarningIndex = 13000;
	
	public static boolean isDevelopmentMode() {
        // Until Application.filesDir() is available the flag is not read or cached, so the method
        // reports true and checks again on the next call.
        if (developmentMode==null && Application.filesDir() != null) {
            PPConfig config = sharedConfig();
            developmentMode = config.booleanForKey("Enable Development Mode");

            if (developmentMode)
                PPLog.Log("Development mode enabled");
        }
        return developmentMode == null ? true : developmentMode;
    }

	@Deprecated
	public static boolean showDebugLog() {
        return isDevelopmentMode();
    }

    public static void showDevelopmentOnlyWarning(String error) {
        // The toast and notification are shown before the mode check, so the warning is visible
        // even when the RuntimeException follows outside development mode.
        Toast.makeText(Application.context(), error, Toast.LENGTH_LONG).show();
        PPAppUtils.showNotification(developmentWarningIndex, "Warning!", "", error);
        if (isDevelopmentMode()==false) {
            throw new RuntimeException(error);
        }
        // Reached only in development mode, because otherwise the method has already thrown.
        developmentWarningIndex++;
    }

}
