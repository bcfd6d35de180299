/*
 * Keeps the SDK's process-wide state in one lazily created instance: the app's activity, user,
 * keys, advertising id, loaded adapters and the settings taken from the server configuration.
 * requestConfiguration fetches the configuration with OkHttp and hands the status and parsed JSON
 * back on the main looper. A validation pass starts with validateRootConfiguration, which clears
 * the last pass's errors, before the section validators run. Each validator stages good values as
 * Assignment objects and records bad ones in validationErrors. Staged values reach the live fields
 * only when flushPendingAssignments runs. reportPendingValidationErrorsForAppConfig sends the
 * errors not yet reported to analytics.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the SDK's state and settings, requests and validates the configuration, and moves work
 * onto the main looper. You should never have to call this directly.
 *
 * Apart from getInstance, runOnMainThread and runBlock, state is confined to the main looper.
 */
class HyprMediateHelper {

    /**
     * Lazily created by getInstance and then reused for the life of the process.
     */
    protected static HyprMediateHelper sharedInstance;

    /**
     * Used for the configuration request and the analytics posts.
     */
    final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * It must be set before requestConfiguration, getConnectionType or isDevelopmentBuild runs,
     * because each of them reads the package manager or a system service through it.
     */
    private Activity mainActivity;
    private String userId;
    private String mediateAPIKey;
    private String deviceId;
    /**
     * Null until initGaid's posted runnable runs. It stays null when the advertising id client
     * throws.
     */
    private String gaid;
    private boolean optedOutGaid;
    private JsonElement customInfo;
    private JsonObject appConfig;
    /**
     * Keyed by the provider name that adapterName derives.
     */
    private HashMap<String, HyprMediateAdapterInfo> adapterInfos;
    /**
     * Written directly by validateRootConfiguration and setTestModeEnabled. It is never staged
     * through pendingAssignments.
     */
    private boolean testModeEnabled = false;
    /**
     * Starts at the epoch, a moment already past, before any refresh time has been set.
     */
    private Date nextAppConfigRefreshTime = new Date(0);

    // Settings from the configuration. The refresh interval and canShowAd timeout work before the
    // first configuration arrives.
    private long appConfigRefreshInterval = 3600;
    private double canShowAdTimeoutInSeconds = 5.0;
    private boolean logFullConfig = false;
    /**
     * The fields from here down keep Java defaults (0, false or null) until the first flush of a
     * configuration that sets them.
     */
    private long generationNumber;
    private long appId;
    private String appName;
    private long distributorId;
    private String distributorName;
    /**
     * Null stands for no limit. A later configuration without the key sets it back to null.
     */
    private Long dailyViewLimit;
    private String virtualCurrencyName;
    private double virtualCurrencyExchangeRate;
    /**
     * Validation keeps this at 0 or more.
     */
    private long virtualCurrencyRewardMin;
    private Long virtualCurrencyRewardMax;
    private boolean virtualCurrencyRoundUp;
    private String analyticsEndpoint;
    private String analyticsAPIKey;
    private String errorReportingEndpoint;
    private String errorReportingAPIKey;

    /**
     * Validation errors of the current configuration pass. The first reportedValidationErrors of
     * them have been recorded already.
     */
    private final List<JsonObject> validationErrors = new ArrayList<>();
    /**
     * An index into validationErrors. It is reset to 0 together with the list at the start of each
     * pass.
     */
    private int reportedValidationErrors = 0;
    /**
     * Staged assignments of the current pass, in the order they were validated. A value rejected
     * by validation never enters this list, so it cannot overwrite a live field.
     */
    private List<Assignment> pendingAssignments = new ArrayList<>();

    /**
     * The method is synchronized, so two threads calling at once still create only one instance.
     * Only creation is guarded; the fields themselves rely on main-looper confinement.
     */
    static synchronized HyprMediateHelper getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HyprMediateHelper();
        }
        return sharedInstance;
    }

    //region Threads

    /**
     * Posts the runnable to the main looper. Safe to call from any thread.
     */
    void runOnMainThread(Runnable runnable) {
        // A new Handler is made per call. post only queues the runnable, so it runs on a later
        // looper turn, even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Posts the runnable to the main looper after the given number of seconds.
     */
    void runBlock(Runnable runnable, double seconds) {
        // Seconds are converted to milliseconds and truncated: 2.5 gives 2500 ms, and 0.0015 gives
        // 1 ms.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, (long) (seconds * 1000));
    }
    //endregion

    //region Configuration request

    interface ConfigurationCallback {
        /**
         * Called on the main looper. httpStatus is 0 and json null when no reply was had; json is
         * null too when the reply is not a JSON object.
         */
        void OnResult(int httpStatus, JsonObject json);
    }

    /**
     * The configuration server's address: the app's manifest meta-data "configurationEndpoint".
     */
    private String configurationEndpoint() {
        Context context = mainActivity();
        String endpoint = null;
        try {
            // GET_META_DATA is needed for metaData to be filled. An unknown package, a null
            // metaData bundle or a thrown lookup each end in the catch below and a null endpoint.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            endpoint = ai.metaData.getString("configurationEndpoint");
        } catch (Exception e) { HyprMediateLog.e("Exception parsing value " + e.getMessage()); }

        return endpoint;
    }

    void requestConfiguration(String apiKey, final ConfigurationCallback callback) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();

        String endpoint = configurationEndpoint();
        // HttpUrl.parse gives null for text that is not a well-formed http or https URL, so a
        // malformed value is treated like a missing one.
        HttpUrl url = (endpoint == null) ? null : HttpUrl.parse(endpoint);
        if (url == null) {
            HyprMediateLog.e("Configuration endpoint is missing or invalid: add a configurationEndpoint URL to the app's manifest meta-data");
            // The failure is still answered through the main looper, with status 0 and null JSON.
            // Callers therefore see the same asynchronous shape as a network failure.
            deliverConfiguration(callback, 0, null);
            return;
        }

        // The API key is sent as the whole Authorization header, with no scheme prefix.
        Request request = new Request.Builder().url(url)
                .header("Authorization", apiKey)
                .header("Accept", "application/json")
                .get()
                .build();

        // OkHttp calls back on its own worker thread; the result is handed to the main looper.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HyprMediateLog.e("Configuration request failed", e);
                // A connection failure or timeout reaches the callback as status 0, which tells it
                // apart from any HTTP status.
                deliverConfiguration(callback, 0, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JsonObject json = null;
                try {
                    // The whole body is read as a string. A JSON array or primitive leaves json
                    // null, and a parse error is logged, so the callback still fires with the HTTP
                    // status.
                    JsonElement element = new JsonParser().parse(response.body().string());
                    if (element.isJsonObject()) {
                        json = element.getAsJsonObject();
                    }
                } catch (Exception e) {
                    HyprMediateLog.e("Configuration response is not JSON", e);
                } finally {
                    // Closing releases the connection. The status line has already been read, so
                    // response.code() below still returns it.
                    response.close();
                }
                // For example, a 500 reply with an HTML body arrives as (500, null), and a 200
                // reply with {"testMode":true} arrives as (200, that object).
                deliverConfiguration(callback, response.code(), json);
            }
        });
    }

    private void deliverConfiguration(final ConfigurationCallback callback, final int httpStatus, final JsonObject json) {
        // Every configuration result goes through this post, whether it comes from the OkHttp
        // worker or from the early return. OnResult therefore runs on the main looper.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.OnResult(httpStatus, json);
            }
        });
    }
    //endregion

    //region Advertising id

    /**
     * Fetches the advertising id off the main looper (the client blocks), then posts done to the
     * main looper. If the client throws, the id stays null.
     */
    void initGaid(Activity activity, final Runnable done) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The thread captures only the application context, not the activity.
        final Context context = activity.getApplicationContext();

        // Each call starts its own thread. Two calls run two fetches, and each posts its own
        // result and runs its own done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                boolean optedOut = false;
                try {
                    // This call blocks on Google Play services, which is why it runs on this
                    // thread rather than on the main looper.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    id = info.getId();
                    optedOut = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    HyprMediateLog.w("Advertising id unavailable: " + e.getMessage());
                }
                final String fetchedId = id;
                final boolean fetchedOptedOut = optedOut;
                // The fields are written on the main looper, like the rest of this class's state.
                // done runs only after both fields are set.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
                        gaid = fetchedId;
                        optedOutGaid = fetchedOptedOut;
                        done.run();
                    }
                });
            }
        }, "HyprMediate advertising id").start();
    }

    String gaid() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return gaid;
    }

    boolean optedOutGaid() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return optedOutGaid;
    }
    //endregion

    //region Validation

    /**
     * A value validated now and applied later, by flushPendingAssignments, once the whole section
     * has passed.
     */
    abstract static class Assignment {
        public abstract void apply();
    }

    /**
     * The validator fills _value and then stages the object. apply later copies _value into the
     * live field.
     */
    abstract static class AssignString extends Assignment {
        public String _value;
    }

    abstract static class AssignDouble extends Assignment {
        public double _value;
    }

    abstract static class AssignLong extends Assignment {
        public long _value;
    }

    private abstract static class AssignBoolean extends Assignment {
        public boolean _value;
    }

    /**
     * For optional values: null when the key is absent.
     */
    private abstract static class AssignOptionalLong extends Assignment {
        public Long _value;
    }

    /**
     * Replaces the staged list outright, so anything staged before is dropped without being
     * applied.
     */
    void setPendingAssignments(List<Assignment> pendingAssignments) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.pendingAssignments = pendingAssignments;
    }

    /**
     * Applies every staged assignment in the order staged, and empties the list.
     */
    void flushPendingAssignments() {
        // The list is swapped before it is iterated. An apply that stages more values adds them to
        // the new list instead of the list being iterated, which avoids a
        // ConcurrentModificationException.
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        List<Assignment> assignments = pendingAssignments;
        pendingAssignments = new ArrayList<>();
        for (Assignment assignment : assignments) {
            assignment.apply();
        }
    }

    /**
     * Returns the live list, not a copy. It is cleared at the start of the next pass.
     */
    List<JsonObject> validationErrors() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return validationErrors;
    }

    /**
     * Each error is a JSON object with error_type "configurationError" and the same three keys
     * that recordError builds, so both kinds reach analytics in one shape.
     */
    private void addValidationError(String key, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error_type", "configurationError");
        error.addProperty("error_title", "Invalid configuration value for " + key);
        error.addProperty("error_description", description);
        validationErrors.add(error);
    }

    /**
     * An absent key (null) and a JSON null both count as not a number.
     */
    private static boolean isNumber(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
    }

    private static boolean isBoolean(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean();
    }

    boolean applyToDestinationNonEmptyString(AssignString destination, JsonObject json, String key) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonElement element = json.get(key);
        // The number 5, a JSON null and "" are all rejected. The error text includes the element
        // as JSON, so an absent key shows as "null".
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && !element.getAsString().isEmpty()) {
            destination._value = element.getAsString();
            pendingAssignments.add(destination);
            return true;
        }
        addValidationError(key, key + " must be a non empty string, but is " + element);
        return false;
    }

    boolean applyToDestinationDouble(AssignDouble destination, JsonObject json, String key, double min, double max) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonElement element = json.get(key);
        // Both bounds are inclusive. With min 0.0, a value of 0 passes and -0.5 fails.
        if (isNumber(element) && element.getAsDouble() >= min && element.getAsDouble() <= max) {
            destination._value = element.getAsDouble();
            pendingAssignments.add(destination);
            return true;
        }
        addValidationError(key, key + " must be a number from " + min + " to " + max + ", but is " + element);
        return false;
    }

    boolean applyToDestinationLong(AssignLong destination, JsonObject json, String key) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // A minimum of Long.MIN_VALUE lets any integral value that fits in a long pass.
        return applyToDestinationLong(destination, json, key, Long.MIN_VALUE);
    }

    private boolean applyToDestinationLong(AssignLong destination, JsonObject json, String key, long min) {
        JsonElement element = json.get(key);
        try {
            if (isNumber(element)) {
                // longValueExact throws on a fraction or on overflow. 3.0 gives 3, while 3.5 and
                // 1e20 both throw and fall into the catch.
                long value = element.getAsBigDecimal().longValueExact();
                if (value >= min) {
                    destination._value = value;
                    pendingAssignments.add(destination);
                    return true;
                }
            }
        } catch (ArithmeticException e) {
            // Not integral, or out of a long's range.
        }
        // Reached for an absent key, a non-number, a value below min, or a caught exception.
        addValidationError(key, key + " must be a whole number of at least " + min + ", but is " + element);
        return false;
    }

    private boolean applyToDestinationOptionalLong(final AssignOptionalLong destination, JsonObject json, String key) {
        // An absent key and a JSON null both mean unset and are staged as null. A later
        // configuration without the key therefore clears an earlier value.
        if (!json.has(key) || json.get(key).isJsonNull()) {
            destination._value = null;
            pendingAssignments.add(destination);
            return true;
        }
        // A present value is checked by wrapping the destination in an AssignLong, and the wrapper
        // is what gets staged. On flush it copies the long into the boxed _value and then runs the
        // destination's apply. The check uses the full long range.
        return applyToDestinationLong(new AssignLong() {
            @Override
            public void apply() {
                destination._value = _value;
                destination.apply();
            }
        }, json, key);
    }

    private boolean applyToDestinationBoolean(AssignBoolean destination, JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Only JSON true and false pass. The string "true" and the number 1 are rejected.
        if (isBoolean(element)) {
            destination._value = element.getAsBoolean();
            pendingAssignments.add(destination);
            return true;
        }
        addValidationError(key, key + " must be true or false, but is " + element);
        return false;
    }

    /**
     * The section under key. A missing section, or one that is not an object, is a validation
     * error, and gives null.
     */
    private JsonObject section(String key, JsonObject json) {
        // An absent section gives an error whose text ends in "null". Callers then return without
        // checking the section's keys, so those keys add no errors of their own.
        JsonElement element = json.get(key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        addValidationError(key, key + " must be an object, but is " + element);
        return null;
    }

    /**
     * The array under key, or null when there is none. A value that is not an array is a
     * validation error.
     */
    JsonArray arrayOfSections(JsonObject json, String key) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonElement element = json.get(key);
        // An absent or null value means there is no array and is not an error, unlike in section.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonArray()) {
            addValidationError(key, key + " must be an array, but is " + element);
            return null;
        }
        return element.getAsJsonArray();
    }

    /**
     * Starts a validation pass over a configuration: the errors of the last pass are dropped, test
     * mode is applied at once and the other root settings are staged.
     */
    void validateRootConfiguration(JsonObject json) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The reset happens here, so this method must start each pass. Running it after a section
        // validator would drop that validator's errors.
        validationErrors.clear();
        reportedValidationErrors = 0;

        JsonElement testMode = json.get("testMode");
        if (isBoolean(testMode)) {
            // Applied at once rather than staged, so test mode changes even when other values in
            // the same configuration fail.
            testModeEnabled = testMode.getAsBoolean();
        } else {
            addValidationError("testMode", "testMode must be true or false, but is " + testMode);
        }

        // Each key is checked on its own. A bad value adds its error but does not stop the
        // remaining keys from being staged.
        applyToDestinationLong(new AssignLong() {
            @Override
            public void apply() {
                appConfigRefreshInterval = _value;
            }
        }, json, "appConfigRefreshInterval");
        applyToDestinationDouble(new AssignDouble() {
            @Override
            public void apply() {
                canShowAdTimeoutInSeconds = _value;
            }
        }, json, "canShowAdTimeoutInSeconds", 0.0, Double.MAX_VALUE);
        applyToDestinationBoolean(new AssignBoolean() {
            @Override
            public void apply() {
                logFullConfig = _value;
            }
        }, json, "logFullConfig");
        applyToDestinationLong(new AssignLong() {
            @Override
            public void apply() {
                generationNumber = _value;
            }
        }, json, "generationNumber");
        applyToDestinationLong(new AssignLong() {
            @Override
            public void apply() {
                appId = _value;
            }
        }, json, "appId");
        applyToDestinationNonEmptyString(new AssignString() {
            @Override
            public void apply() {
                appName = _value;
            }
        }, json, "appName");
        applyToDestinationLong(new AssignLong() {
            @Override
            public void apply() {
                distributorId = _value;
            }
        }, json, "distributorId");
        applyToDestinationNonEmptyString(new AssignString() {
            @Override
            public void apply() {
                distributorName = _value;
            }
        }, json, "distributorName");
        // Staged as null when the key is absent or null.
        applyToDestinationOptionalLong(new AssignOptionalLong() {
            @Override
            public void apply() {
                dailyViewLimit = _value;
            }
        }, json, "dailyViewLimit");
    }

    void validateVirtualCurrency(String key, JsonObject json) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // When the section is missing or is not an object, nothing from it is staged and the
        // earlier currency settings stay in force.
        JsonObject section = section(key, json);
        if (section == null) {
            return;
        }
        applyToDestinationNonEmptyString(new AssignString() {
            @Override
            public void apply() {
                virtualCurrencyName = _value;
            }
        }, section, "name");
        applyToDestinationDouble(new AssignDouble() {
            @Override
            public void apply() {
                virtualCurrencyExchangeRate = _value;
            }
        }, section, "exchangeRate", Double.MIN_VALUE, Double.MAX_VALUE);
        applyToDestinationLong(new AssignLong() {
            @Override
            public void apply() {
                virtualCurrencyRewardMin = _value;
            }
        }, section, "rewardMin", 0);
        // Staged as null when absent. It is not compared with rewardMin here.
        applyToDestinationOptionalLong(new AssignOptionalLong() {
            @Override
            public void apply() {
                virtualCurrencyRewardMax = _value;
            }
        }, section, "rewardMax");
        applyToDestinationBoolean(new AssignBoolean() {
            @Override
            public void apply() {
                virtualCurrencyRoundUp = _value;
            }
        }, section, "roundUp");
    }

    void validateAnalytics(String key, JsonObject json) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The section name comes from the caller. The same code serves the error-reporting
        // section, and only the destination fields differ.
        validateEndpointSection(key, json, new AssignString() {
            @Override
            public void apply() {
                analyticsEndpoint = _value;
            }
        }, new AssignString() {
            @Override
            public void apply() {
                analyticsAPIKey = _value;
            }
        });
    }

    void validateErrorReporting(String key, JsonObject json) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        validateEndpointSection(key, json, new AssignString() {
            @Override
            public void apply() {
                errorReportingEndpoint = _value;
            }
        }, new AssignString() {
            @Override
            public void apply() {
                errorReportingAPIKey = _value;
            }
        });
    }

    /**
     * A reporting section: its "endpoint" and its "APIKey".
     */
    private void validateEndpointSection(String key, JsonObject json, AssignString endpoint, AssignString apiKey) {
        JsonObject section = section(key, json);
        if (section == null) {
            return;
        }
        // Both keys are checked even when the first fails, so a section missing both reports two
        // errors.
        applyToDestinationNonEmptyString(endpoint, section, "endpoint");
        applyToDestinationNonEmptyString(apiKey, section, "APIKey");
    }

    /**
     * Records the errors of this pass that were not recorded yet. They stay in the list, so that
     * appConfig, the configuration they were found in, is not stored.
     */
    void reportPendingValidationErrorsForAppConfig(JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Resumes from reportedValidationErrors. With 3 errors of which 1 was sent, errors 2 and 3
        // are sent and the index ends at 3. An immediate second call sends nothing.
        while (reportedValidationErrors < validationErrors.size()) {
            JsonObject error = validationErrors.get(reportedValidationErrors++);
            HyprMediateAnalyticsManager.getInstance().recordError(error, null);
        }
    }
    //endregion

    //region Derived values

    /**
     * The settings now in force, under the configuration's own names.
     */
    JsonObject generateCurrentConfiguration() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // The values come from the live fields, so values that are staged but not yet flushed do
        // not appear.
        JsonObject json = new JsonObject();
        json.addProperty("testMode", testModeEnabled);
        json.addProperty("appConfigRefreshInterval", appConfigRefreshInterval);
        json.addProperty("canShowAdTimeoutInSeconds", canShowAdTimeoutInSeconds);
        json.addProperty("logFullConfig", logFullConfig);
        json.addProperty("generationNumber", generationNumber);
        json.addProperty("appId", appId);
        json.addProperty("appName", appName);
        json.addProperty("distributorId", distributorId);
        json.addProperty("distributorName", distributorName);
        // Gson writes a null Number as JSON null, which is the same value
        // applyToDestinationOptionalLong accepts as unset. A fields still null before the first
        // flush, such as appName, appears as JSON null too.
        json.addProperty("dailyViewLimit", dailyViewLimit);

        JsonObject virtualCurrency = new JsonObject();
        virtualCurrency.addProperty("name", virtualCurrencyName);
        virtualCurrency.addProperty("exchangeRate", virtualCurrencyExchangeRate);
        virtualCurrency.addProperty("rewardMin", virtualCurrencyRewardMin);
        virtualCurrency.addProperty("rewardMax", virtualCurrencyRewardMax);
        virtualCurrency.addProperty("roundUp", virtualCurrencyRoundUp);
        json.add("virtualCurrency", virtualCurrency);

        JsonObject analytics = new JsonObject();
        analytics.addProperty("endpoint", analyticsEndpoint);
        analytics.addProperty("APIKey", analyticsAPIKey);
        json.add("analyticsConfiguration", analytics);

        JsonObject errorReporting = new JsonObject();
        errorReporting.addProperty("endpoint", errorReportingEndpoint);
        errorReporting.addProperty("APIKey", errorReportingAPIKey);
        json.add("errorReportingConfiguration", errorReporting);
        return json;
    }

    void recordError(String type, String title, String description) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Builds the same error shape as addValidationError, but with the caller's type instead of
        // "configurationError".
        JsonObject error = new JsonObject();
        error.addProperty("error_type", type);
        error.addProperty("error_title", title);
        error.addProperty("error_description", description);
        HyprMediateAnalyticsManager.getInstance().recordError(error, null);
    }

    /**
     * The adapter's provider name: FooBar_HyprAdapter gives FooBar, the key of adapterInfos.
     */
    String adapterName(HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // A class name without the suffix is returned whole, so MyAdapter stays MyAdapter.
        String name = adapter.getClass().getSimpleName();
        String suffix = "_HyprAdapter";
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    boolean isInDebugger() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Reports whether a debugger is attached at the moment of the call.
        return Debug.isDebuggerConnected();
    }

    boolean isDevelopmentBuild() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return HyprUtilities.isAppDebuggable(mainActivity());
    }

    /**
     * The active network's kind, such as "WIFI" or "MOBILE", or "none".
     */
    String getConnectionType() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both give "none".
        NetworkInfo networkInfo = (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
        return (networkInfo == null) ? "none" : networkInfo.getTypeName();
    }

    String locale() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Locale.toString gives language and country joined by an underscore, such as "en_US".
        return Locale.getDefault().toString();
    }
    //endregion

    //region Settings

    long appConfigRefreshInterval() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return appConfigRefreshInterval;
    }

    double canShowAdTimeoutInSeconds() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return canShowAdTimeoutInSeconds;
    }

    boolean logFullConfig() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return logFullConfig;
    }

    long generationNumber() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return generationNumber;
    }

    long appId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return appId;
    }

    String appName() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return appName;
    }

    long distributorId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return distributorId;
    }

    String distributorName() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return distributorName;
    }

    /**
     * Null when the configuration sets no daily view limit.
     */
    Long dailyViewLimit() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return dailyViewLimit;
    }

    String virtualCurrencyName() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return virtualCurrencyName;
    }

    double virtualCurrencyExchangeRate() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return virtualCurrencyExchangeRate;
    }

    long virtualCurrencyRewardMin() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return virtualCurrencyRewardMin;
    }

    /**
     * Null when the configuration sets no maximum reward.
     */
    Long virtualCurrencyRewardMax() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return virtualCurrencyRewardMax;
    }

    boolean virtualCurrencyRoundUp() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return virtualCurrencyRoundUp;
    }

    String analyticsEndpoint() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return analyticsEndpoint;
    }

    String analyticsAPIKey() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return analyticsAPIKey;
    }

    String errorReportingEndpoint() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return errorReportingEndpoint;
    }

    String errorReportingAPIKey() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return errorReportingAPIKey;
    }
    //endregion

    //region State

    Activity mainActivity() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mainActivity;
    }

    /**
     * Only the reference is stored. The helper keeps the activity until the reference is replaced.
     */
    void setMainActivity(Activity mainActivity) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.mainActivity = mainActivity;
    }

    String userId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return userId;
    }

    /**
     * This only stores the id. Adapters are told of the change separately through their own
     * setUserId.
     */
    void setUserId(String userId) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.userId = userId;
    }

    String mediateAPIKey() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return mediateAPIKey;
    }

    void setMediateAPIKey(String mediateAPIKey) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.mediateAPIKey = mediateAPIKey;
    }

    String deviceId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return deviceId;
    }

    void setDeviceId(String deviceId) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.deviceId = deviceId;
    }

    JsonElement customInfo() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return customInfo;
    }

    void setCustomInfo(JsonElement customInfo) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.customInfo = customInfo;
    }

    /**
     * The last configuration that passed validation, or null before one has.
     */
    JsonObject appConfig() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return appConfig;
    }

    void setAppConfig(JsonObject appConfig) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.appConfig = appConfig;
    }

    /**
     * Per provider name. Null until the first adapter is recorded.
     */
    HashMap<String, HyprMediateAdapterInfo> adapterInfos() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return adapterInfos;
    }

    void setAdapterInfos(HashMap<String, HyprMediateAdapterInfo> adapterInfos) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.adapterInfos = adapterInfos;
    }

    boolean testModeEnabled() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return testModeEnabled;
    }

    /**
     * Overrides the value validateRootConfiguration set, until the next pass writes it again.
     */
    void setTestModeEnabled(boolean testModeEnabled) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.testModeEnabled = testModeEnabled;
    }

    Date nextAppConfigRefreshTime() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return nextAppConfigRefreshTime;
    }

    /**
     * Stored as given. The getter returns this same mutable Date object, not a copy.
     */
    void setNextAppConfigRefreshTime(Date nextAppConfigRefreshTime) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.nextAppConfigRefreshTime = nextAppConfigRefreshTime;
    }
    //endregion
}
