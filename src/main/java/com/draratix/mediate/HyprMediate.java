/*
 * Runs ad mediation as one shared instance that every public call goes through, using several
 * ad-provider adapters in turn. initialize loads a configuration and builds an ordered list of
 * adapters, creating each one by reflection or reusing it by name. It also registers activity
 * lifecycle callbacks and fetches device identifiers the first time. checkInventory and showAd ask
 * every adapter at once, each with a timeout, and pick the first one in list order that reports an
 * ad. DelegateHandler sends adapter events on to the listener and to analytics. All state is read
 * on the main looper: the busy flag, the current adapter and the adapter list. Public entry points
 * repost themselves there, and initialize must run first, because a stored user id is what marks
 * the SDK as initialized.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The interface for interacting with the hyprMediate SDK
 *
 * To use HyprMediate:
 *      1) call HyprMediate.initialize before any other methods in HyprMediate
 *          a) call checkInventory to check ad availability before calling showAd
 *          b) call setUserId with a new user id whenever the app obtains one after initialization.
 *      2) listen for rewards via the HyprMediateListener object passed as an argument to the initialize call.
 */
public class HyprMediate {
    /**
     * Returned by version() and quoted in the unsupported-adapter message; it is separate from the
     * adapter API version 2 that initializeAdProvider demands of each adapter.
     */
    protected static final int kHYPRMediateSDKVersionNumber = 56;

    /**
     * Created lazily by the synchronized getInstance; DelegateHandler and the lifecycle callbacks
     * reach shared state through getInstance rather than through an enclosing reference.
     */
    static HyprMediate HyprMediateSharedInstance = null;

    /**
     * Set to the main activity on first initialization and then to every activity that resumes;
     * showAd compares it with the main activity to detect a call from a different screen.
     */
    protected Activity mLastActivity;
    /**
     * Stays null until a configuration loads with no validation errors; each such load replaces it
     * with a fresh list whose order follows adProviderConfigurations, and that order is the
     * priority used by checkCanShowAd.
     */
    protected List<HyprMediateAdapter> _adapters = null;

    /**
     * Protected - Main Looper access only
     */
    protected HyprMediateListener _mediateListener = null;
    /**
     * Held so the single callbacks object registered on the Application stays referenced; it is
     * created only during the first initialization.
     */
    protected Application.ActivityLifecycleCallbacks _activityLifecycleCallbacks;
    /**
     * Set only when a configuration response fails validation with HTTP 406; once true, public
     * calls return early and this class never clears it.
     */
    boolean wasDisabled;
    /**
     * True from the start of a public initialize, showAd or checkInventory until that operation's
     * completion path, so overlapping calls are refused instead of interleaving.
     */
    protected boolean _isBusy;

    /**
     * Adapter whose ad is on screen: set just before showAd hands over, cleared by the finish
     * callback or by a new availability check; null lets late finish callbacks be ignored.
     */
    private HyprMediateAdapter mCurrentAdapter = null;
    /**
     * One handler instance is passed to every adapter's init, so all adapter events funnel through
     * the same methods.
     */
    protected DelegateHandler mDelegateHandler = new DelegateHandler();

    public int version() {
        return kHYPRMediateSDKVersionNumber;
    }

    /**
     * Protected so instances normally come from getInstance while subclasses remain possible.
     */
    protected HyprMediate() {}

    /**
     * This returns the single instance of the HyprMediate SDK.
     * It creates the instance if it has not been created previously.
     */
    public static synchronized HyprMediate getInstance() {

        // Synchronized creation means concurrent first calls from different threads still share
        // one instance.
        if(HyprMediateSharedInstance == null) {
            HyprMediateSharedInstance = new HyprMediate();
        }
        return HyprMediateSharedInstance;
    }

    //Used internally only
    protected static class GatherAdapterInfo {
        /**
         * Scratch holder filled by the assignment callbacks in initializeAdProvider: the provider
         * name (spaces stripped later), its eCPM, numeric provider id and blacklist regex.
         */
        public String _name;
        public double _eCPM;
        public long _adProviderId;
        public String _blacklist;
    }

    /**
     * Can return null before any configuration has loaded, so callers check before iterating.
     */
    protected List<HyprMediateAdapter> adapters() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return _adapters;
    }

    //region Initializing mediation

    /**
     * This is called to initialize the mediation SDK.
     *
     * This should be called on application startup or when a user id has become available after launch.
     *
     * @param mainActivity Your primary/root activity for the application. This must be non-null.
     * @param mediateAPIKey This is the mediation API key associated with the application.
     * @param userId This is the id you wish to use to identify the user of the app. It should not contain
     *               personally identifiable information.
     * @param customInfo This is a json string for custom info.
     * @param mediateListener This is the listener that will receive calls for HyprMediate
     */
    @MainThread
    public void initialize(Activity mainActivity, String mediateAPIKey, String userId, @Nullable String customInfo, @Nullable HyprMediateListener mediateListener) {

        // Off the main thread the same call is reposted to the main looper and this call returns
        // at once, so the caller gets no synchronous effect and no exception from here.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    initialize(mainActivity, mediateAPIKey, userId, customInfo, mediateListener);
                }
            };
            HyprMediateHelper.getInstance().runOnMainThread(runnable);
            return;
        }

        // Checked only after the thread hop, so a null activity throws on the main thread rather
        // than on the caller's thread.
        if (mainActivity == null) {
            throw new IllegalArgumentException("mainActivity needs to be non null");
        }
        // Exceptions are enabled only for debuggable apps; isBlacklisted consults this flag before
        // throwing for an outdated adapter.
        HyprUtilities.getInstance().setCanThrowException(HyprUtilities.isAppDebuggable(mainActivity));
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // Stored before any early return, so it is updated even when the SDK is disabled or the OS
        // is too old, and later steps such as isTestModeInManifest and initGaid read it.
        HyprMediateHelper.getInstance().setMainActivity(mainActivity);

        // The listener is replaced before the disabled and OS checks, so a refused initialize
        // still swaps in the new listener.
        setListener(mediateListener);

        if (isDisabled()) {
            return;
        }

        if (isUnsupportedAndroidOSVersion()) {
            return;
        }

        // A null customInfo keeps whatever custom info was stored earlier; invalid JSON is
        // recorded as an error and then null is stored, clearing the earlier value.
        if(customInfo != null) {
            JsonElement json = null;
            try {
                json = new JsonParser().parse(customInfo);
            } catch(Exception e) {
                JsonObject error = new JsonObject();
                error.addProperty("error_type", "initializationError");
                error.addProperty("error_title", "customInfo passed to initialize is invalid");
                error.addProperty("error_description","Invalid customInfo json: " + customInfo);
                HyprMediateAnalyticsManager.getInstance().recordError(error,null, e);
            }
            HyprMediateHelper.getInstance().setCustomInfo(json);
        }


        // validateStringArgument throws when a debugger is attached and otherwise records the
        // error and returns false, so a bad key or user id ends initialization here.
        if (!validateStringArgument(mediateAPIKey, "HyprMediate.initialize(<main activity>, %s, <user id>, <listener>) mediateAPIKey")) {
            return;
        }

        if (!validateStringArgument(userId, "HyprMediate.initialize(<main activity>, <api key>, %s, <listener>) userId")) {
            return;
        }

        // The busy check comes after validation, so while a show, inventory check or earlier
        // initialize is pending the new request is only logged and dropped.
        if (isBusy()) {
            HyprMediateLog.d("Please wait for all callbacks to be called before re-initializing the SDK");
            return;
        }

        // Busy is set before the asynchronous work and cleared only inside OnCompleted, which runs
        // once both the configuration and the advertising id are in.
        setIsBusy(true);
        initialize(mediateAPIKey, userId, new InitializeCompletedCallback() {
            @Override
            public void OnCompleted() {

                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                
                setIsBusy(false);

                HyprMediateLog.d("HyprMediate initialization complete");

                if (_mediateListener != null && _mediateListener instanceof HyprMediateListenerWithInit) {
                    ((HyprMediateListenerWithInit)_mediateListener).hyprMediateInitializationComplete();
                }

            }
        });
    }

    @MainThread
    public void initialize(Activity mainActivity, String mediateAPIKey, String userId, @Nullable HyprMediateListener mediateListener) {
        // Passing null customInfo means any custom info from an earlier initialize is kept.
        initialize(mainActivity, mediateAPIKey, userId, null, mediateListener);
    }

    /**
     * Internal method to initialize mediation asynchronously
     *
     * @param completedCallback Callback that will be called when initalization is complete
     */
    @MainThread
    protected void initialize(String mediateAPIKey, String userId, final InitializeCompletedCallback completedCallback) {

        // Shared by public initialize and by the configuration refresh in
        // findFirstAdapterWhichCanShowAd; it never touches the busy flag, leaving that to its
        // callers.
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // A fresh pending-assignment list drops anything queued by an earlier pass;
        // flushPendingAssignments later applies what validation queues here.
        HyprMediateHelper.getInstance().setPendingAssignments(new ArrayList<>());

        // Initialized means a user id is stored, so on the very first call the lifecycle
        // registration, device id and advertising id fetch below run once and are skipped on
        // refreshes.
        boolean initializationPreviouslyComplete = hasBeenInitialized();

        // Starts true on refreshes so completion is not held back; on the first call it becomes
        // true only when initGaid reports back.
        final AtomicBoolean gaidFetched = new AtomicBoolean(initializationPreviouslyComplete);

        //If we need it, get the GAID before continuing - we just need to get it once.
        if(!initializationPreviouslyComplete) {
            Activity mainActivity = HyprMediateHelper.getInstance().mainActivity(); //Ok to use this because it's the first time.

            // Runs once because the user id stored a few lines below makes hasBeenInitialized true
            // for every later call, even if the configuration request fails.
            registerActivityLifecycleCallbacks(mainActivity);
            setLastActivity(mainActivity);

            String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            HyprMediateHelper.getInstance().setDeviceId(androidId);

            HyprMediateHelper.getInstance().initGaid(mainActivity, new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    gaidFetched.set(true);
                }
            });

        }

        // Key and user id are stored before the request, so a later refresh can reuse them and
        // setUserId works even while the configuration is still loading.
        HyprMediateHelper.getInstance().setMediateAPIKey(mediateAPIKey);
        HyprMediateHelper.getInstance().setUserId(userId);

        HyprMediateHelper.getInstance().requestConfiguration(mediateAPIKey, new HyprMediateHelper.ConfigurationCallback() {
            @Override
            public void OnResult(int httpStatus, JsonObject json) {

                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                // A null body skips both configuration blocks and goes straight to the completion
                // step.
                if (json != null) {
                    boolean isError = false;
                    try {
                        // A missing or non-primitive status throws and is treated as not an error.
                        // For example {"status":"error","message":"bad token"} records "bad
                        // token", while {"status":"error"} lands in the catch and records "Unknown
                        // error".
                        String status = json.getAsJsonPrimitive("status").getAsString();
                        isError = "error".equals(status);
                    } catch (RuntimeException e) {
                        isError = false;
                    }
                    if (isError) {
                        try {
                            HyprMediateHelper.getInstance().recordError(
                                    "configurationError",
                                    "Configuration failed to load. Please check your API token.",
                                    json.getAsJsonPrimitive("message").getAsString());
                        } catch (Exception e) {
                            HyprMediateHelper.getInstance().recordError(
                                    "configurationError",
                                    "Configuration failed to load. Please check your API token.",
                                    "Unknown error");
                        }
                    } else {

                        // Captured before validateRootConfiguration may change it, so logTestMode
                        // below fires only on the first configuration, when appConfig is still
                        // null, or when the mode flips.
                        boolean previousTestMode = HyprMediateHelper.getInstance().testModeEnabled();
                        HyprMediateHelper.getInstance().validateRootConfiguration(json);

                        // The manifest flag can only switch test mode on; a false or missing flag
                        // leaves the configuration's value alone.
                        if(isTestModeInManifest()) {
                            HyprMediateLog.d("Test mode in meta file");
                            HyprMediateHelper.getInstance().setTestModeEnabled(true);
                        }

                        HyprMediateHelper.getInstance().validateVirtualCurrency("virtualCurrency", json);
                        HyprMediateHelper.getInstance().validateAnalytics("analyticsConfiguration", json);
                        HyprMediateHelper.getInstance().validateErrorReporting("errorReportingConfiguration", json);

                        JsonArray adProviderConfigurations = HyprMediateHelper.getInstance().arrayOfSections(json, "adProviderConfigurations");

                        // Adapters are rebuilt only when the provider array exists and the root,
                        // virtual-currency, analytics and error-reporting sections produced no
                        // validation errors; otherwise the previous adapter list stays in use.
                        if (adProviderConfigurations != null && HyprMediateHelper.getInstance().validationErrors().isEmpty()) {
                            HyprMediateHelper.getInstance().flushPendingAssignments();
                            int len = adProviderConfigurations.size();

                            if (HyprMediateHelper.getInstance().appConfig() == null || HyprMediateHelper.getInstance().testModeEnabled() != previousTestMode) {
                                logTestMode();
                            }

                            // A new list replaces the old one; adapter objects survive across
                            // refreshes only through the adapterInfos cache keyed by provider
                            // name.
                            setAdapters(new ArrayList<HyprMediateAdapter>());

                            for (int i = 0; i < len; i++) {
                                JsonObject provider = adProviderConfigurations.get(i).getAsJsonObject();
                                HyprMediateAdapter adapter = initializeAdProvider(provider);
                                // A successful provider flushes its queued assignments before
                                // joining the list; a rejected one has its pending validation
                                // errors reported and is left out, and the loop goes on to the
                                // next provider.
                                if (adapter != null) {
                                    HyprMediateHelper.getInstance().flushPendingAssignments();
                                    adapters().add(adapter);
                                } else {
                                    HyprMediateHelper.getInstance().reportPendingValidationErrorsForAppConfig(json);
                                }
                            }
                        }
                    }
                }

                // Errors added during provider setup, such as adapter init failures or a bad
                // blacklist regex, also land in validationErrors and stop this configuration from
                // being stored as appConfig.
                if (json != null) {
                    if (HyprMediateHelper.getInstance().validationErrors().isEmpty()) {

                        HyprMediateHelper.getInstance().setAppConfig(json);

                    } else {
                        // Only a 406 response with validation errors disables the SDK and forces
                        // test mode; other failing statuses just report the errors.
                        if (httpStatus == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                            HyprMediateHelper.getInstance().setTestModeEnabled(true);
                            wasDisabled = true;
                        }

                        HyprMediateHelper.getInstance().reportPendingValidationErrorsForAppConfig(json);

                    }
                }


                //Finish initialization only after advertising identifier has been fetched
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs once right away and, while the advertising id is still outstanding,
                        // passes itself back to runBlock with 1.0, so completion and the busy
                        // release wait for the id. With an interval of 3600 the next refresh is
                        // set to now plus 3,600,000 ms.
                        if(gaidFetched.get()) {
                            HyprMediateHelper.getInstance().setNextAppConfigRefreshTime(new Date(new Date().getTime() + TimeUnit.SECONDS.toMillis(HyprMediateHelper.getInstance().appConfigRefreshInterval())));
                            completedCallback.OnCompleted();
                        } else {
                            HyprMediateHelper.getInstance().runBlock(this, 1.0);
                        }
                    }
                }.run();

            }
        });


    }

    /**
     * Returns a ready adapter for one provider entry or null when the entry is invalid,
     * blacklisted, fails to init or has no usable adapter class.
     */
    protected HyprMediateAdapter initializeAdProvider(JsonObject adProvider) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        /* This method is used to initialize the ad providers to perform mediation */
        final GatherAdapterInfo info = new GatherAdapterInfo();

        // Each assignment object writes into info only when applied; the flush below runs any
        // queued assignments, so info's fields are read only after it.
        final HyprMediateHelper.AssignString setName = new HyprMediateHelper.AssignString() {
            @Override
            public void apply() {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                info._name = _value;
            }
        };

        // The lowest eCPM still worth the minimum reward, from reward = eCPM × rate / 1000. With
        // rewardMin 5 and exchange rate 100 it is 1000 × 5 / 100 = 50.0. With round-up enabled any
        // eCPM from 0 is accepted, since the clamp in recordRewardReceived lifts small rewards.
        double minimum_ecpm = (HyprMediateHelper.getInstance().virtualCurrencyRoundUp()) ? 0.0 : 1000.00 * HyprMediateHelper.getInstance().virtualCurrencyRewardMin() / HyprMediateHelper.getInstance().virtualCurrencyExchangeRate();

        // The && chain stops at the first field that fails, so later fields are not validated and
        // the provider is rejected with null.
        if (!(HyprMediateHelper.getInstance().applyToDestinationNonEmptyString(setName, adProvider, "providerName") &&
                HyprMediateHelper.getInstance().applyToDestinationDouble(new HyprMediateHelper.AssignDouble() {
                    @Override
                    public void apply() {
                        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                        info._eCPM = _value;
                    }
                }, adProvider, "eCPM", minimum_ecpm, Double.MAX_VALUE) &&
                HyprMediateHelper.getInstance().applyToDestinationLong(new HyprMediateHelper.AssignLong() {
                    @Override
                    public void apply() {
                        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                        info._adProviderId = _value;
                    }
                }, adProvider, "providerID") &&
                HyprMediateHelper.getInstance().applyToDestinationNonEmptyString(new HyprMediateHelper.AssignString() {
                    @Override
                    public void apply() {
                        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                        info._blacklist = _value;
                    }
                }, adProvider, "sdkBlacklistRegex"))) {
            return null;
        }
        HyprMediateHelper.getInstance().flushPendingAssignments();

        // The stripped name serves as both the cache key and the class name, so "Ad Net" becomes
        // "AdNet" and later "AdNet_HyprAdapter".
        info._name = info._name.replace(" ", "");

        // The shared custom info is added into this provider's configuration object, so the
        // adapter's init sees it as "custom_info".
        if (HyprMediateHelper.getInstance().customInfo() != null) {
            adProvider.add("custom_info", HyprMediateHelper.getInstance().customInfo());
        }

        // A name already in the cache reuses that adapter object instead of creating a new one by
        // reflection.
        if (HyprMediateHelper.getInstance().adapterInfos() != null && HyprMediateHelper.getInstance().adapterInfos().get(info._name) != null) {

            HyprMediateLog.d("Reusing adapter for " + info._name);

            HyprMediateAdapterInfo adapterInfo = HyprMediateHelper.getInstance().adapterInfos().get(info._name);
            HyprMediateAdapter adapter = adapterInfo.adapter();

            // The blacklist is checked again on reuse because a refreshed configuration can carry
            // a different regex.
            if (isBlacklisted(info._blacklist, adapter)) {
                return null;
            }
            // Only the marketplace adapter is re-initialized with the new configuration; other
            // reused adapters just take the new eCPM, keeping their stored configuration and
            // provider id.
            if (adapter instanceof HyprMarketplace_HyprAdapter) {
                adapter = adapter.init(HyprMediateHelper.getInstance().mainActivity(), adProvider, HyprMediateHelper.getInstance().userId(), mDelegateHandler);
                if(adapter != null) {
                    updateInfo(adProvider, info, adapterInfo);
                }
            } else {
                adapterInfo.setECPM(info._eCPM);
            }
            return adapter;
        } else {
            HyprMediateLog.d("Initializing adapter for " + info._name);
            // For example the name "AdNet" loads com.draratix.mediate.AdNet_HyprAdapter.
            String adapterName = info._name + "_HyprAdapter";

            try {
                Class<?> adapterClass = Class.forName("com.draratix.mediate." + adapterName);
                // newInstance needs an accessible no-argument constructor; its failures are turned
                // into messages by the catch blocks below.
                Object obj = adapterClass.newInstance();

                // Exactly adapter API version 2 is accepted; anything else, or an object that is
                // not an adapter, falls to the error message below.
                if (obj instanceof HyprMediateAdapter && 2 == ((HyprMediateAdapter) obj).requiredAdapterAPIVersion()) {
                    HyprMediateAdapter adapter = (HyprMediateAdapter) obj;

                    if (isBlacklisted(info._blacklist, adapter)) {
                        return null;
                    }

                    HyprMediateAdapter initializedAdapter = adapter.init(HyprMediateHelper.getInstance().mainActivity(), adProvider, HyprMediateHelper.getInstance().userId(), mDelegateHandler);
                    // The cache entry is created only when init returns non-null, and it holds the
                    // object init was called on, while the caller receives init's return value.
                    if(initializedAdapter != null) {
                        HyprMediateAdapterInfo adapterInfo = new HyprMediateAdapterInfo();
                        adapterInfo.setAdapter(adapter);
                        updateInfo(adProvider, info, adapterInfo);
                    }
                    return initializedAdapter;
                } else {
                    // Builds a message that explains whether the version was wrong or the class is
                    // not an adapter at all, then passes it to handleInvalidAdapterFailure.
                    String message = "";
                    if (obj instanceof HyprMediateAdapter) {
                        message = "Adapter " + adapterName + " version " + ((HyprMediateAdapter) obj).version();
                        message += " is unsupported. It expected hyprMediate Android SDK Adapter API version ";
                        message += ((HyprMediateAdapter) obj).requiredAdapterAPIVersion();
                        message += ", but this SDK version " + version() + " has Adapter API version 2. Visit our website to download the latest hyprMediate Android SDK and ad provider adapters.";
                    } else {
                        message = obj + ", an instance of " + adapterName + ", does not implement the HYPRMediateAdapter interface. Visit our website to download the latest hyprMediate Android SDK and ad provider adapters.";
                    }
                    handleInvalidAdapterFailure(message);
                }
            } catch (ClassNotFoundException e) {
                // Every reflection failure becomes a message for handleInvalidAdapterFailure,
                // which throws InvalidAdapterException when a debugger is attached and otherwise
                // records an analytics error; the method then returns null.
                String message = "Adapter " + adapterName + " is unavailable. Please follow the 'Adding Ad Providers' documentation to setup the ad provider in your project.";

                handleInvalidAdapterFailure(message);

            } catch (IllegalAccessException e) {
                String message = "Adapter " + adapterName + " must have a default constructor and must be a non-abstract class.";

                handleInvalidAdapterFailure(message);

            } catch (InstantiationException e) {
                String message = "Exception thrown when instantiating " + adapterName + ": " + e.getMessage();
                handleInvalidAdapterFailure(message);

            } catch (ExceptionInInitializerError e) {
                String message = "Exception thrown when instantiating " + adapterName + ": " + e.getMessage();
                handleInvalidAdapterFailure(message);

            } catch (SecurityException e) {
                String message = "Exception thrown when instantiating " + adapterName + ": " + e.getMessage();
                handleInvalidAdapterFailure(message);

            }
            return null;
        }
    }

    /**
     * Non-static inner class, yet every method reaches shared state through
     * HyprMediate.getInstance() rather than through the enclosing instance.
     */
    class DelegateHandler implements HyprMediateAdapterDelegate {


        @Override
        public void mediateAdapterErrorOccurred(@NonNull  HyprMediateAdapter fromAdapter, @NonNull HyprMediateError error) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            HyprMediateLog.i(fromAdapter.getClass().getSimpleName() + " returned " + error.toString());
            // Only reward errors go to analytics; every error is logged and forwarded to the
            // listener.
            if(error.errorType() == HyprMediateError.ErrorType.REWARD_ERROR) {
                JsonObject errorJson = new JsonObject();
                errorJson.addProperty("error_type", error.errorType().toString());
                errorJson.addProperty("error_title", error.errorTitle());
                errorJson.addProperty("error_description", error.errorDescription());
                HyprMediateAnalyticsManager.getInstance().recordError(errorJson, fromAdapter);
            }
            if (HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateErrorOccurred(error);
            }
        }

        @Override
        public void mediateAdapterFailedToDisplay(@NonNull HyprMediateAdapter fromAdapter, @NonNull HyprMediateError error) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            // A display failure releases the busy flag but leaves mCurrentAdapter set; the next
            // availability check clears it.
            HyprMediate.getInstance().setIsBusy(false);

            JsonObject errorJson = new JsonObject();
            errorJson.addProperty("error_type", error.errorType().toString());
            errorJson.addProperty("error_title", error.errorTitle());
            errorJson.addProperty("error_description", error.errorDescription());

            HyprMediateAnalyticsManager.getInstance().recordError(errorJson, fromAdapter);

            if (HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateErrorOccurred(error);
            }
        }

        /**
         * Init failures are not sent to the listener; they become validation errors, so the
         * configuration pass that triggered them ends without storing appConfig and reports them
         * instead.
         */
        @Override
        public void mediateAdapterFailedToInitializeWithError(@NonNull HyprMediateAdapter fromAdapter, @NonNull String description) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            JsonObject json = new JsonObject();
            json.addProperty("error_type", "configurationError");
            json.addProperty("error_title", "An adapter could not be initialized");
            json.addProperty("error_description", description);
            json.addProperty("ad_provider_sdk_version", fromAdapter.adProviderSdkVersion());
            json.addProperty("ad_provider_adapter_version", fromAdapter.version());
            HyprMediateHelper.getInstance().validationErrors().add(json);

        }

        @Override
        public void mediateAdapterFinishedDisplaying(@NonNull HyprMediateAdapter fromAdapter) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            // Null means this display was already finished, for example by the main activity
            // resuming, so a second finish callback neither releases busy again nor notifies the
            // listener twice.
            if(HyprMediate.getInstance().mCurrentAdapter == null) {
                HyprMediateLog.d("Delayed finish callback received for " + fromAdapter.getClass().getSimpleName());
                return;
            }
            HyprMediate.getInstance().mCurrentAdapter = null;
            HyprMediate.getInstance().setIsBusy(false);

            if(HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateFinishedDisplaying();
            }
            HyprMediateAnalyticsManager.getInstance().recordAdFinished(null, fromAdapter);
        }

        @Override
        public void mediateAdapterRewardReceived(@NonNull HyprMediateAdapter fromAdapter) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            // The reward amount is computed and sent to analytics before the listener is told, so
            // the listener always receives the clamped amount.
            HyprMediateReward reward = recordRewardReceived(fromAdapter);
            HyprMediateLog.i("Reward received: " + reward.toString());
            if(HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateRewardDelivered(reward);
            }
        }

        @Override
        public void mediateStartedDisplaying(@NonNull HyprMediateAdapter fromAdapter) {
            HyprUtilities.getInstance().assertMyLooperIsMainLooper();

            if(HyprMediate.getInstance().listener() != null) {
                HyprMediate.getInstance().listener().hyprMediateStartedDisplaying();
            }
            HyprMediateAnalyticsManager.getInstance().recordAdStarted(null, fromAdapter);
        }



    }

    /**
     * Stores the provider's configuration, eCPM and id, creating the cache map on first use, keyed
     * by the space-stripped provider name.
     */
    protected void updateInfo(JsonObject adProvider, GatherAdapterInfo info, HyprMediateAdapterInfo adapterInfo) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        adapterInfo.setConfiguration(adProvider);
        adapterInfo.setECPM(info._eCPM);
        adapterInfo.setAdProviderId(info._adProviderId);

        if (HyprMediateHelper.getInstance().adapterInfos() == null) {
                HyprMediateHelper.getInstance().setAdapterInfos(new HashMap<>());
        }

        HyprMediateHelper.getInstance().adapterInfos().put(info._name, adapterInfo);
    }

    public void setUserId(String value) {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    setUserId(value);
                }
            };
            HyprMediateHelper.getInstance().runOnMainThread(runnable);
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (isDisabled()) {
            return;
        }

        if (isUnsupportedAndroidOSVersion()) {
            return;
        }

        // Because initialization is marked by a stored user id, setUserId cannot stand in for
        // initialize; it is refused before the first initialize.
        if (!hasBeenInitialized()) {
            HyprMediateLog.e("HyprMediate was not initialized before calling setUserId");
            return;
        }

        if (!validateStringArgument(value, "HyprMediate.setUserId(%s) userId")) {
            return;
        }

        // The new id is stored even when no adapters exist yet, so adapters created by a later
        // configuration pass receive it through init.
        HyprMediateHelper.getInstance().setUserId(value);

        if (adapters() == null) {
            return;
        }

        for (HyprMediateAdapter adapter : adapters()) {
            adapter.setUserId(value);
        }
    }
    //endregion

    //region Handling mediation availability and reporting

    protected boolean hasBeenInitialized() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Becomes true as soon as the internal initialize stores the user id, before the
        // configuration arrives and even if it later fails.
        return HyprMediateHelper.getInstance().userId() != null;
    }



    protected boolean isUnsupportedAndroidOSVersion() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // JELLY_BEAN is API level 16, which is why the log message cites Android 4.1.
        boolean unsupportedAndroidVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        if (unsupportedAndroidVersion) {
            HyprMediateLog.e("HyprMediate requires Android OS version 4.1 or newer. SDK disabled.");
        }
        return unsupportedAndroidVersion;
    }

    protected boolean isDisabled() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return wasDisabled;
    }

    protected boolean isBusy() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return _isBusy;
    }

    /**
     * The change is logged every time, which helps trace which path released or took the flag.
     */
    protected void setIsBusy(boolean isBusy) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        _isBusy = isBusy;
        HyprMediateLog.d("isBusy set to " + isBusy);
    }

    @Nullable
    protected HyprMediateListener listener() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return _mediateListener;
    }

    @MainThread
    public void setListener(@Nullable HyprMediateListener listener) {
        // Off the main thread the assignment is reposted, so a listener set from a background
        // thread takes effect only after the main looper runs it.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setListener(listener);
                }
            };
            HyprMediateHelper.getInstance().runOnMainThread(runnable);
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        _mediateListener = listener;
    }

    protected Activity lastActivity() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mLastActivity;
    }

    protected void setLastActivity(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        mLastActivity = activity;
    }

    /**
     * Refusals here are reported through hyprMediateErrorOccurred, while checkInventory reports
     * them as hyprMediateCanShowAd(false).
     */
    public void showAd() {

        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    showAd();
                }
            };
            HyprMediateHelper.getInstance().runOnMainThread(runnable);
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        // Each refusal leaves the busy flag untouched and notifies the listener only when one is
        // set.
        if (isDisabled()) {
            if (listener() != null) {
                listener().hyprMediateErrorOccurred(
                new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), "The SDK is disabled"));
            }
            return;
        }

        if (isUnsupportedAndroidOSVersion()) {
            if (listener() != null) {
                listener().hyprMediateErrorOccurred(
                        new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), "HyprMediate requires Android OS version 4.1 or newer. SDK disabled."));
            }
            return;
        }

        if (!hasBeenInitialized()) {
            if (listener() != null) {
                listener().hyprMediateErrorOccurred(new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), "The SDK has not been initialized"));
            }
            return;
        }

        if (isBusy()) {
            if (listener() != null) {
                String description = "HyprMediate is busy. Wait for HyprMediate to call your listener before making new calls to HyprMediate.";
                listener().hyprMediateErrorOccurred(
                        new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR, HyprMediateError.ErrorType.AD_ERROR.toString(), description));
            }
            return;
        }

        // Busy stays set until no ad is found, the adapter fails to display, the adapter finishes,
        // or the main activity resumes while an ad is current.
        setIsBusy(true);

        // lastActivity is the most recently resumed activity; a mismatch is only recorded for
        // analytics and the show still goes ahead.
        if (lastActivity() != HyprMediateHelper.getInstance().mainActivity()) {
            String description = "Show ad was called from an activity different from the activity used to initialize mediation.  This may cause undesired behavior with ad providers.  Please use the same activity for initialization and showing ads.";
            description += "\n\tThe registered activity is " + HyprMediateHelper.getInstance().mainActivity().getClass().getSimpleName();
            description += "\n\tThe calling activity is " + lastActivity().getClass().getSimpleName();

            JsonObject error = new JsonObject();
            error.addProperty("error_type", "wrongActivity");
            error.addProperty("error_title", "showAd called from wrong Activity");
            error.addProperty("error_description", description);

            HyprMediateAnalyticsManager.getInstance().recordError(error, null);
        }

        findFirstAdapterWhichCanShowAd(new AdapterCallback() {
            @Override
            public void OnResult(HyprMediateAdapter adapter) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();

                if (adapter != null) {
                    HyprMediateLog.i(adapter.getClass().getSimpleName() + " is showing an ad");
                    // The view count goes up before the ad is shown, so
                    // HyprUserCapping.atViewLimit counts this view in the next availability check.
                    HyprUserCapping.incrementTodaysViewCount();
                    HyprMediateAnalyticsManager.getInstance().recordAdDisplayed(null, adapter);
                    // Assigned before adapter.showAd so a finish callback fired during that call
                    // finds a current adapter and is not ignored.
                    HyprMediate.getInstance().mCurrentAdapter = adapter;
                    adapter.showAd(HyprMediateHelper.getInstance().mainActivity());
                } else {
                    setIsBusy(false);
                    if (listener() != null) {
                        listener().hyprMediateErrorOccurred(
                                new HyprMediateError(HyprMediateError.ErrorType.AD_ERROR,
                                        HyprMediateError.ErrorType.AD_ERROR.toString(), "No ad available."));
                    }
                }
            }
        }, "showAd");
    }

    /**
     * For example eCPM 50 with exchange rate 100 gives 50 × 100 / 1000 = 5.0, so 5 units; eCPM
     * 12.34 gives 1.234, which the cast truncates to 1 before the clamp.
     */
    protected HyprMediateReward recordRewardReceived(@NonNull HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        String adapterName = HyprMediateHelper.getInstance().adapterName(adapter);

        // Looks the adapter up by the same name that updateInfo used as the cache key, so the eCPM
        // is the one stored at the latest configuration.
        HyprMediateAdapterInfo info = HyprMediateHelper.getInstance().adapterInfos().get(adapterName);

        JsonObject json = new JsonObject();

        long awarded = (long) (info.eCPM() * HyprMediateHelper.getInstance().virtualCurrencyExchangeRate() / 1000.0);

        long min = HyprMediateHelper.getInstance().virtualCurrencyRewardMin();

        // With no configured maximum the upper bound is Long.MAX_VALUE, so only the minimum
        // constrains the amount.
        long max = Long.MAX_VALUE;
        Long configuredMax = HyprMediateHelper.getInstance().virtualCurrencyRewardMax();
        if(configuredMax != null) {
            max = configuredMax.longValue();
        }

        // Max is applied first and min last, so the result is never below min even if min exceeds
        // max. With min 5 and max 20, 30 becomes 20 and 1 becomes 5.
        awarded = Math.max(min, Math.min(max, awarded));
        HyprMediateReward reward = new HyprMediateReward(HyprMediateHelper.getInstance().virtualCurrencyName(), awarded);

        // Analytics receives the inputs and the result, so the awarded amount can be traced back
        // to eCPM, rate and bounds.
        json.addProperty("ad_provider_eCPM",info.eCPM());
        json.addProperty("virtual_currency_exchange_rate", HyprMediateHelper.getInstance().virtualCurrencyExchangeRate());
        json.addProperty("virtual_currency_awarded", reward.virtualCurrencyAmount());
        json.addProperty("virtual_currency_name", HyprMediateHelper.getInstance().virtualCurrencyName());
        json.addProperty("virtual_currency_reward_max", HyprMediateHelper.getInstance().virtualCurrencyRewardMax());
        json.addProperty("virtual_currency_reward_min", HyprMediateHelper.getInstance().virtualCurrencyRewardMin());
        json.addProperty("virtual_currency_round_up", HyprMediateHelper.getInstance().virtualCurrencyRoundUp());

        HyprMediateAnalyticsManager.getInstance().recordRewardDelivered(json, adapter);

        return reward;
    }

    @Nullable
    protected HyprMarketplace_HyprAdapter getHyprMarketplaceAdapter() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        if (adapters() == null) {
            return null;
        }

        for (HyprMediateAdapter adapter : adapters()) {
            if (adapter instanceof HyprMarketplace_HyprAdapter) {
                return (HyprMarketplace_HyprAdapter)adapter;
            }
        }
        return null;
    }

    protected void findFirstAdapterWhichCanShowAd(final AdapterCallback callback, final String reason) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // No ad is current while availability is checked, even after a display failure that was
        // not followed by a finish, so a resume meanwhile finishes nothing.
        mCurrentAdapter = null;

        // Once the refresh time has passed, the configuration is fetched and the adapters rebuilt
        // before the availability check runs; otherwise the check runs right away on the current
        // adapters.
        if (new Date().compareTo(HyprMediateHelper.getInstance().nextAppConfigRefreshTime()) >= 0) { //currentTime >= nextAppConfigRefreshTime
            initialize(HyprMediateHelper.getInstance().mediateAPIKey(), HyprMediateHelper.getInstance().userId(),
                    new InitializeCompletedCallback() {
                        @Override
                        public void OnCompleted() {
                            HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                            checkCanShowAd(callback, reason);
                        }
                    });
        } else {
            checkCanShowAd(callback, reason);
        }
    }

    /**
     * Per-adapter slot states for one availability check; each slot leaves UNKNOWN at most once.
     */
    protected enum AvailabilityState {
        MEDIATION_AVAILABILITY_STATE_UNKNOWN,
        MEDIATION_AVAILABILITY_STATE_AVAILABLE,
        MEDIATION_AVAILABILITY_STATE_UNAVAILABLE

        }

    /**
     * Asks every adapter in parallel and answers with the first AVAILABLE adapter in list order,
     * but only after every adapter ahead of it has answered or timed out.
     */
    protected void checkCanShowAd(final AdapterCallback callback, final String context) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

                HyprMediateAnalyticsManager.getInstance().recordMediateAvailabilityRequested(context);

        int count = (adapters() == null) ? 0 : adapters().size();

        // At the daily view limit, or with no adapters, the caller gets null at once and no
        // adapter is asked.
        if (HyprUserCapping.atViewLimit() || count == 0) {
            callback.OnResult(null);
            return;
        }

        final List<AvailabilityState> availabilityResults = new ArrayList<>(count);

        //Prepare the array of availability results
        for (int i = 0; i < count; i++) {
            availabilityResults.add(AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNKNOWN);
        }

        // Makes sure the caller's callback fires at most once, even though every adapter and every
        // timeout feeds the same logic.
        final AtomicBoolean hasReturnedAnswer = new AtomicBoolean(false);

        for (int i = 0; i < count; i++) {
            final int adapterIndex = i;
            final HyprMediateAdapter adapter = adapters().get(adapterIndex);

            HyprMediateAnalyticsManager.getInstance().recordAvailabilityRequested(null, adapter, context);

            // Set by whichever comes first, the adapter's real answer or the timeout, so only that
            // first answer counts for the per-adapter analytics.
            final AtomicBoolean canShowAdCallbackWasCalled = new AtomicBoolean(false);

            final CanShowAdCallback canShowAdCallback = new CanShowAdCallback() {
                @Override
                public void OnResult(boolean canShowAd) {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();

                    if (!canShowAdCallbackWasCalled.getAndSet(true)) {
                        if(canShowAd) {
                            HyprMediateAnalyticsManager.getInstance().recordAvailabilityResponseTrue(null, adapter, context);
                        }
                    }

                    // A slot is written only once and only while no answer has gone out, so late
                    // or duplicate adapter answers change nothing.
                    if (availabilityResults.get(adapterIndex) == AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNKNOWN &&
                            !hasReturnedAnswer.get()) {

                        availabilityResults.set(adapterIndex,
                                (canShowAd ? AvailabilityState.MEDIATION_AVAILABILITY_STATE_AVAILABLE : AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNAVAILABLE));
                        HyprMediateLog.d(context + ": Adapter " + (canShowAd ? "can" : "cannot") + " show an ad: " + adapter);

                        // Scans in priority order. For [UNAVAILABLE, AVAILABLE, UNKNOWN], adapter
                        // 1 is returned without waiting for adapter 2; for [UNKNOWN, AVAILABLE]
                        // the scan waits; if all are UNAVAILABLE, null is returned.
                        HyprMediateAdapter adapterToReturn = null;
                        int i = 0;
                        while (i < count) {
                            AvailabilityState availability = availabilityResults.get(i);
                            if (availability == AvailabilityState.MEDIATION_AVAILABILITY_STATE_AVAILABLE) {
                                adapterToReturn = adapters().get(i);

                                HyprMediateAnalyticsManager.getInstance().recordMediateAvailabilityResponseTrue(null, adapterToReturn, context);
                                break;
                            } else if (availability == AvailabilityState.MEDIATION_AVAILABILITY_STATE_UNKNOWN) {
                                // Leaves this callback without answering, because an earlier
                                // adapter is still pending; that adapter's own answer or timeout
                                // reruns the scan.
                                return;
                            }

                            i++;
                        }

                        hasReturnedAnswer.set(true);
                        callback.OnResult(adapterToReturn);

                    }
                }
            };


            // The adapter's answer is routed through a wrapper so it is checked for the main
            // looper before reaching the shared callback.
            adapter.canShowAd(new CanShowAdCallback() {
                @Override
                public void OnResult(boolean canShowAd) {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    canShowAdCallback.OnResult(canShowAd);
                }
            });

            //This will time out the canShowAd call and continue showing ads.
            // Timeout for this adapter. If it has not answered within canShowAdTimeoutInSeconds,
            // it is treated as unable to show, so one silent adapter cannot stall the whole check.
            HyprMediateHelper.getInstance().runBlock(new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    // A timeout after a real answer does nothing; a real answer after a timeout is
                    // ignored, since the flag and slot are already set. The "this" in the log is
                    // the timeout runnable.
                    if (!canShowAdCallbackWasCalled.get()) {
                        HyprMediateLog.w(context + ": Adapter timed out trying to check availability: " +adapter + " according to " + this);
                        JsonObject error = new JsonObject();
                        error.addProperty("error_type", "canShowAdError");
                        error.addProperty("error_title","canShowAdTimeout");
                        error.addProperty("error_description","Adapter did not call canShowAd before timeout expired.");
                        HyprMediateAnalyticsManager.getInstance().recordError(error, adapter);
                        canShowAdCallback.OnResult(false);
                    }
                }
            }, HyprMediateHelper.getInstance().canShowAdTimeoutInSeconds());

        }
    }

    /**
     * Holds the busy flag only for the lookup, and answers every refusal with
     * hyprMediateCanShowAd(false) instead of an error.
     */
    public void checkInventory() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                    checkInventory();
                }
            };
            HyprMediateHelper.getInstance().runOnMainThread(runnable);
            return;
        }

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        if (isDisabled()) {
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }
        
        if (isUnsupportedAndroidOSVersion()) {
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }

        if (!hasBeenInitialized()) {
            HyprMediateLog.w("HyprMediate was not initialized before calling canShowAd");
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }

        if (isBusy()) {
            HyprMediateLog.w("HyprMediate is busy. Wait for HyprMediate to call your listener before making new calls to HyprMediate.");
            if (listener() != null) {
                listener().hyprMediateCanShowAd(false);
            }
            return;
        }

        setIsBusy(true);

        findFirstAdapterWhichCanShowAd(new AdapterCallback() {
            @Override
            public void OnResult(HyprMediateAdapter adapter) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                // Busy is released before the listener runs, so the listener can call showAd
                // straight from hyprMediateCanShowAd.
                setIsBusy(false);
                if (listener() != null) {
                    listener().hyprMediateCanShowAd(adapter != null);
                }
            }
        }, "canShowAd");

    }

    /**
     * Called by the lifecycle callbacks only for the main activity, and forwarded to every adapter
     * in list order.
     */
    protected void onPause(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        //Lifecycle handling
        if (adapters() == null) {
            return;
        }

        for (HyprMediateAdapter adapter : adapters()) {
            adapter.onPause(activity);
        }
    }

    /**
     * Also called only for the main activity, before the resume handler decides whether a display
     * should be treated as finished.
     */
    protected void onResume(Activity activity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        //Lifecycle handling
        if (adapters() == null) {
            return;
        }

        for (HyprMediateAdapter adapter : adapters()) {
            adapter.onResume(activity);
        }
    }    //endregion

    //region Helpers
    protected void logTestMode() {
        // Called only when the first configuration loads or the test mode changes, so the log
        // shows the mode once per change.
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        String message = (HyprMediateHelper.getInstance().testModeEnabled() ? "Mediate is in test mode." : "Mediate is not in test mode.");
        HyprMediateLog.i(message);
    }

    /**
     * With a debugger attached the failure throws InvalidAdapterException to the caller of
     * initializeAdProvider; otherwise it is logged and recorded, and setup carries on.
     */
    protected void handleInvalidAdapterFailure(String reason) {
        //Common method to handle the adapter invalid case
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprMediateLog.e(reason);
        if (HyprMediateHelper.getInstance().isInDebugger()) {
            raiseInvalidAdapterException("Invalid adapter. " + reason);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("error_type", "invalidAdapter");
            error.addProperty("error_title", "An adapter could not be initialized.");
            error.addProperty("error_description", reason);

            HyprMediateAnalyticsManager.getInstance().recordError(error, null);
        }
    }

    /**
     * Same split as handleInvalidAdapterFailure, but it throws IllegalArgumentException, which is
     * how validateStringArgument stops a debug run on a bad argument.
     */
    protected void handleParameterError(String error) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprMediateLog.e(error);
        if (HyprMediateHelper.getInstance().isInDebugger()) {
            throw new IllegalArgumentException("Invalid argument. " + error);
        } else {
            JsonObject errorJson = new JsonObject();
            errorJson.addProperty("error_type", "invalidArgument");
            errorJson.addProperty("error_title", "The SDK received an invalid argument in Release mode.");
            errorJson.addProperty("error_description", error);

            HyprMediateAnalyticsManager.getInstance().recordError(errorJson, null);
        }
    }

    /**
     * Unchecked, so it can pass through the configuration callback; the package-private
     * constructor means only this package creates it.
     */
    static public class InvalidAdapterException extends RuntimeException {
        InvalidAdapterException(String message) {
            super(message);
        }
    }

    protected void raiseInvalidAdapterException(String reason) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        throw new InvalidAdapterException(reason);
    }





    /**
     * Matches against the adapter's version and its ad-provider SDK version together, using the
     * name from the same adapterName lookup used for the cache.
     */
    protected boolean isBlacklisted(String blacklistRegEx, HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        String adapterName = HyprMediateHelper.getInstance().adapterName(adapter);
        return isBlacklisted(blacklistRegEx, adapterName, adapter.version(), adapter.adProviderSdkVersion());
    }

    protected boolean isBlacklisted(String blacklistRegEx, String adapterName, int adapterVersion, String adProviderSdkVersion) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        Pattern blacklist;
        try {
            // An invalid regex throws PatternSyntaxException, an IllegalArgumentException, which
            // is caught here; it adds a validation error and treats the adapter as blacklisted.
            blacklist = Pattern.compile(blacklistRegEx);
        } catch (IllegalArgumentException e) {
            JsonObject json = new JsonObject();
            json.addProperty("error_type", "configurationError");
            json.addProperty("error_title", "Blacklisted versions regex for " + adapterName + " is invalid");
            json.addProperty("error_description", "Unable to create an Pattern instance from sdkBlacklistRegex value " + blacklistRegEx);
            HyprMediateHelper.getInstance().validationErrors().add(json);
            return true;
        }

        // For adapter version 3 and SDK "7.1.0" the text is "3|7.1.0"; find() looks for a match
        // anywhere in it, and a literal bar must be escaped in the regex, as in "^3\|".
        String versions = adapterVersion + "|" + adProviderSdkVersion;
        Matcher matcher = blacklist.matcher(versions);
        if(matcher.find()) {
            HyprMediateLog.e(adapterName + " is an outdated adapter. Visit our website to find the latest HyprMediate Android SDK and ad provider adapters." );
            // Throws only when initialize found the app debuggable; otherwise the adapter is just
            // skipped.
            if(HyprUtilities.getInstance().getCanThrowException()) {raiseInvalidAdapterException(adapterName + " is an outdated adapter. Visit our website to find the latest HyprMediate Android SDK and ad provider adapters."); }
            return true;
        }
        return false;
    }

    /**
     * With format "HyprMediate.setUserId(%s) userId", null gives "HyprMediate.setUserId(null)
     * userId is a required argument." and "" gives "HyprMediate.setUserId("") userId must be a non
     * empty string."
     */
    protected boolean validateStringArgument(String value, String outputFormat) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        String errorFormat;
        String messagePart;

        if (value == null) {
            errorFormat = "%s is a required argument.";
            messagePart = "null";
        } else if (value.isEmpty()) {
            errorFormat = "%s must be a non empty string.";
            messagePart = "\"\"";
        } else {
            return true;
        }
        handleParameterError(String.format(errorFormat, String.format(outputFormat, messagePart)));
        return false;
    }
    //endregion

    protected interface AdapterCallback {
        /**
         * Receives the chosen adapter, or null when none can show an ad.
         */
        void OnResult(HyprMediateAdapter adapter);
    }
    public interface CanShowAdCallback {
        /**
         * Public so adapters can answer availability; in checkCanShowAd only the first answer for
         * each adapter counts.
         */
        void OnResult(boolean canShowAd);
    }

    interface InitializeCompletedCallback {
        /**
         * Fired once both the configuration response and the advertising id have arrived.
         */
        void OnCompleted();
    }

    /**
     * Reads the boolean meta-data key "testmode"; a missing key gives false, and any exception,
     * such as a missing meta-data bundle, is logged and also gives false.
     */
    private boolean isTestModeInManifest() {
        Context context = HyprMediateHelper.getInstance().mainActivity();
        boolean isInTestMode = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            isInTestMode = metaData.getBoolean("testmode");
        } catch(Exception e) { HyprMediateLog.e("Exception parsing value " + e.getMessage()); }

        return isInTestMode;
    }

    /**
     * Only the resumed and paused callbacks act; the others just check the looper, and the
     * callbacks see every activity in the application.
     */
    protected void registerActivityLifecycleCallbacks(Activity activity) {

        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        _activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                // Every resumed activity becomes the last activity, which is what showAd checks
                // against the main activity.
                setLastActivity(activity);
                if (HyprMediateHelper.getInstance().mainActivity() == activity) {
                    onResume(activity);
                    // If the main activity resumes while busy with an ad showing, that display is
                    // finished as if the adapter had reported it; the adapter's own finish
                    // callback, if it arrives later, then finds no current adapter and is ignored.
                    if (!isBusy()) {
                        return;
                    } else {
                        if (getInstance().mCurrentAdapter != null) {
                            mDelegateHandler.mediateAdapterFinishedDisplaying(HyprMediate.getInstance().mCurrentAdapter);
                        }
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                if (HyprMediateHelper.getInstance().mainActivity() == activity) {
                    onPause(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(_activityLifecycleCallbacks);

    }

    //region mutators
    protected void setAdapters(ArrayList<HyprMediateAdapter> adapters) {
                // Replaced wholesale on each successful configuration pass; adapters are added to
                // the new list afterwards through adapters().
                HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                _adapters = adapters;
    }
    //endregion
}
