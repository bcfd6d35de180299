package com.draratix.mediate;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This is a helper class abstracting away all of the details of analytics event formation and
 * transmission. You should never have to call this directly.
 */
class HyprMediateAnalyticsManager {

    /**
     * Lazily created by getInstance and then reused for the life of the process.
     */
    protected static HyprMediateAnalyticsManager sharedInstance;

    /**
     * HyprMediateAnalyticsManager uses a singleton model. You can get the shared instance
     * here.
     *
     * @return The shared instance of HyprMediateAnalyticsManager
     */
    static synchronized HyprMediateAnalyticsManager getInstance() {
        // The method is synchronized, so two concurrent first calls cannot create two instances.
        if (sharedInstance == null) {
            sharedInstance = new HyprMediateAnalyticsManager();
        }
        return sharedInstance;
    }

    /**
     * For use in analytics events. We want to be able to send the stack trace to our server.
     *
     * @param e The exception to get the stack trace for
     * @return A string representation of the stack trace.
     */
    private static String getStackTrace(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        // Newlines and tabs become spaces, so the trace is sent as one line. For example, "X:
        // msg\n\tat a.b(C.java:1)" becomes "X: msg  at a.b(C.java:1)", with two spaces before
        // "at".
        return stringWriter.toString().replaceAll("\n", " ").replaceAll("\t", " ");
    }

    /**
     * This method will add info about the given adapter to the given json object.
     *
     * @param parameters the parameters to add adapter info to
     * @param adapter the adapter that this info is about
     * @return a JsonObject of parameters with adapter info added
     */
    protected JsonObject addAdapterInfoToParameters(@Nullable JsonObject parameters,
                                                    @NonNull HyprMediateAdapter adapter) {
        // Every method in this class asserts that it runs on the main looper. Callers must stay on
        // the UI thread.
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // A null input gets a fresh object. A non-null object is changed in place and returned, so
        // the caller sees the added keys.
        if (parameters == null) {
            parameters = new JsonObject();
        }

        String adapterName = HyprMediateHelper.getInstance().adapterName(adapter);
        // Values are only added when the key is absent. Keys the caller has already set win over
        // the adapter-derived values.
        updateDictionaryIfKeyDoesNotExist(parameters, "ad_provider_name", adapterName);

        HyprMediateAdapterInfo info = HyprMediateHelper.getInstance().adapterInfos().get(adapterName);
        // The provider id and eCPM are added only when an info entry is registered under this
        // adapter's name.
        if (info != null) {
            updateDictionaryIfKeyDoesNotExist(parameters,
                    "ad_provider_id",
                    info.adProviderId());
            updateDictionaryIfKeyDoesNotExist(parameters,
                    "ad_provider_eCPM",
                    info.eCPM());
        }

        updateDictionaryIfKeyDoesNotExist(parameters,
                "ad_provider_adapter_version",
                adapter.version());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "ad_provider_sdk_version",
                adapter.adProviderSdkVersion());

        return parameters;
    }

    /**
     * Builds the object sent under "keen". It holds one addon, "keen:ip_to_geo", that reads the
     * "ip_address" property and writes "ip_geo_info". A fresh object is built on every call.
     */
    protected JsonObject getKeenObject() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        JsonObject result = new JsonObject();

        JsonObject input = new JsonObject();
        input.addProperty("ip", "ip_address");

        JsonObject ipToGeo = new JsonObject();
        ipToGeo.addProperty("name", "keen:ip_to_geo");
        ipToGeo.add("input", input);
        ipToGeo.addProperty("output", "ip_geo_info");

        JsonArray addons = new JsonArray();
        addons.add(ipToGeo);

        result.add("addons", addons);
        return result;
    }

    /**
     * This only writes to the local log and never sends anything. Null parameters print as "null".
     * When an adapter is given, its name is prefixed in brackets.
     */
    public void logError(@Nullable final JsonObject parameters,
                                  @Nullable final HyprMediateAdapter adapter,
                                  @Nullable final Exception exception) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (adapter == null) {
            HyprMediateLog.e((parameters == null ? "null" : parameters.get("error_type"))
                    + " - "
                    + (parameters != null ? parameters.get("error_description") : "null")
                    + (exception != null ? (" - " + getStackTrace(exception)) : ""));
        } else {
            HyprMediateLog.e("[" + adapter + "] "
                    + (parameters == null ? "null" : parameters.get("error_type"))
                    + " - "
                    + (parameters != null ? parameters.get("error_description") : "null")
                    + (exception != null ? (" - " + getStackTrace(exception)) : ""));
        }
    }

    /**
     * This method assumes that all data is correct and will post it to the provided url.
     * @param url Where to post the analytic data to
     * @param parameters the analytic parameters to send
     * @param apiKey the api key to use for this request
     */
    protected void postToUrl(@NonNull final String url,
                             @NonNull final JsonObject parameters,
                             @NonNull final String apiKey) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Fallback body, sent only if serializing the parameters throws an AssertionError.
        // Otherwise the next line replaces it.
        String jsonString = "{error_type:\"analyticsJsonSerializationError\",error_title:\"HYPRMediateAnalyticsManager postToURL\",error_description:\"JSON toString failed\"}";

        try {
            jsonString = parameters.toString();
        } catch (java.lang.AssertionError e) {
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonString);

        Request request = new Request.Builder().url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiKey)
                .header("Content-Length", String.valueOf(jsonString.length()))
                .post(body)
                .build();

        // A final copy so the response callback can log what was posted.
        final String postBody = jsonString;

        // enqueue returns at once. OkHttp runs these callbacks on its own worker thread, not the
        // main looper, and they only log.
        HyprMediateHelper.getInstance().okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HyprMediateLog.w("Analytics error: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBody = "";
                try {
                    // Any failure from here on lands in the catch: a missing body, a reply that
                    // isn't JSON, or JSON that isn't an object. Each is then also logged by the
                    // debug line below.
                    responseBody = response.body().string();
                    JsonElement element = new JsonParser().parse(responseBody);
                    JsonObject json = element.getAsJsonObject();
                    // Only a JSON object reply containing "created" counts as success and stays
                    // silent.
                    if (json.has("created")) {
                        return;
                    }
                } catch (Exception e) {
                    HyprMediateLog.e("Exception getting body of analytics endpoint response.", e);
                }
                HyprMediateLog.d("Error: Given a POST of\n"
                        + postBody +
                        "\nanalytics endpoint returned \n"
                        + " + " + responseBody);
            }
        });
    }

    /**
     * Try to record an ad displayed analytics event.  Note that extra data
     * will be written into the parameters dictionary when this method is called.
     */
    public void recordAdDisplayed(@Nullable JsonObject parameters,
                                  @NonNull HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // In test mode no event is built or sent.
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        // The parameters object is changed in place: adapter fields are added here and common
        // fields in writeEvent.
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdDisplayed,
                parameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Try to record an ad finished analytics event.  Note that extra data
     * will be written into the parameters dictionary when this method is called.
     */
    public void recordAdFinished(@Nullable JsonObject parameters,
                                 @NonNull HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdFinished,
                parameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Try to record an ad started analytics event.  Note that extra data
     * will be written into the parameters dictionary when this method is called.
     */
    public void recordAdStarted(@Nullable JsonObject parameters,
                                @NonNull HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAdStarted,
                parameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    public void recordAvailabilityRequested(final JsonObject parameters, final HyprMediateAdapter adapter, final String context) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }

        // The adapter must not be null here, because addAdapterInfoToParameters calls
        // adapter.version().
        JsonObject newParameters = parameters;
        if (newParameters == null) {
            newParameters = new JsonObject();
        }
        // "context" is added before the adapter fields. A context already in the parameters is
        // kept, and a null context adds nothing.
        updateDictionaryIfKeyDoesNotExist(newParameters, "context", context);

        newParameters = addAdapterInfoToParameters(newParameters, adapter);

        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAvailabilityRequested,
                newParameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    public void recordAvailabilityResponseTrue(final JsonObject parameters, final HyprMediateAdapter adapter, String context) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }

        JsonObject newParameters = parameters;
        if (newParameters == null) {
            newParameters = new JsonObject();
        }
        // Same order as recordAvailabilityRequested: the context first, then the adapter fields,
        // which never overwrite it.
        updateDictionaryIfKeyDoesNotExist(newParameters, "context", context);

        newParameters = addAdapterInfoToParameters(newParameters, adapter);

        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventAvailabilityResponseTrue,
                newParameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Try to record an error analytics event with adapter information but without a stack trace.
     */
    public void recordError(@Nullable final JsonObject parameters,
                            @Nullable final HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        recordError(parameters, adapter, null);
    }

    /**
     * Try to record an error analytics event with a stack trace and adapter information.
     * Note that extra
     * info about the error will be written into the parameters dictionary when this method is called.
     */
    public void recordError(@Nullable final JsonObject parameters,
                            @Nullable final HyprMediateAdapter adapter,
                            @Nullable final Exception exception) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Logging happens before the test-mode check, so errors still reach the local log in test
        // mode.
        logError(parameters, adapter, exception);

        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }

        JsonObject newParameters = parameters;
        if (newParameters == null) {
            newParameters = new JsonObject();
        }

        // Unlike the other record methods, a null adapter is accepted here. The adapter fields are
        // then simply left out.
        if (adapter != null) {
            newParameters = addAdapterInfoToParameters(newParameters, adapter);
        }

        if (exception != null) {
            // addProperty replaces any "stack_trace" the caller set, unlike the add-if-absent
            // fields.
            newParameters.addProperty("stack_trace", getStackTrace(exception));
        }

        // Errors go to the error-reporting endpoint and key, not the analytics ones.
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventError,
                newParameters,
                HyprMediateHelper.getInstance().errorReportingEndpoint(),
                HyprMediateHelper.getInstance().errorReportingAPIKey());
    }

    public void recordMediateAvailabilityRequested(final String context) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }

        // No adapter fields are added. The event carries only "context" plus the common fields
        // from writeEvent.
        JsonObject parameters = new JsonObject();
        updateDictionaryIfKeyDoesNotExist(parameters, "context", context);

        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventMediateAvailabilityRequested,
                parameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    public void recordMediateAvailabilityResponseTrue(final JsonObject parameters, final HyprMediateAdapter adapter, String context) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }

        JsonObject newParameters = parameters;
        if (newParameters == null) {
            newParameters = new JsonObject();
        }
        updateDictionaryIfKeyDoesNotExist(newParameters, "context", context);

        newParameters = addAdapterInfoToParameters(newParameters, adapter);

        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventMediateAvailabilityResponseTrue,
                newParameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Try to record an reward delivered analytics event.  Note that extra data
     * will be written into the parameters dictionary when this method is called.
     */
    public void recordRewardDelivered(@Nullable JsonObject parameters,
                                      @NonNull HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        if (HyprMediateHelper.getInstance().testModeEnabled()) {
            return;
        }
        if (parameters == null) {
            parameters = new JsonObject();
        }
        parameters = addAdapterInfoToParameters(parameters, adapter);
        writeEvent(HYPRMediateAnalyticsEvent.HYPRMediateAnalyticsEventRewardDelivered,
                parameters,
                HyprMediateHelper.getInstance().analyticsEndpoint(),
                HyprMediateHelper.getInstance().analyticsAPIKey());
    }

    /**
     * Add a key to a dictionary if that key does not already exist.
     *
     * @param parameters The analytics data that will be sent out.
     * @param key        The key to add.
     * @param value      The value to add if there is no existing value.
     */
    protected void updateDictionaryIfKeyDoesNotExist(@NonNull JsonObject parameters,
                                                     @NonNull String key,
                                                     @NonNull Object value) {
        // Never overwrites a key that is already present. The first writer of a key wins, which is
        // why caller-supplied values take priority.
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Do not overwrite existing values if this is called.
        if (parameters.get(key) == null) {
            // A null value leaves the key absent rather than storing JSON null.
            if (value == null) {
                return;
            }

            if (value instanceof String) {
                parameters.addProperty(key, (String) value);
            } else if (value instanceof Number) {
                parameters.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                parameters.addProperty(key, (Boolean) value);
            } else if (value instanceof JsonElement) {
                parameters.add(key, (JsonElement) value);
            } else {
                // Any other type throws. Every getter whose result is passed in here must return a
                // String, Number, Boolean or JsonElement.
                throw new RuntimeException("Unexpected value type for analytics event");
            }
        }
    }

    /**
     * This method pads a given parameters dictionary with additional custom fields before
     * sending it out to the server.
     *
     * @param reportingEndpoint if an analytics event, then use the analytics endpoint,
     *                          otherwise, use the error reporting endpoint
     * @param eventName         the event to record
     */
    protected void writeEvent(@NonNull final HYPRMediateAnalyticsEvent eventName,
                              @NonNull final JsonObject parameters,
                              @NonNull final String reportingEndpoint,
                              @NonNull final String APIKey) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // A null endpoint drops the event after logging. Nothing is posted and the parameters are
        // not padded.
        if (null == reportingEndpoint) {
            HyprMediateLog.e("Error: Reporting endpoint unavailable.");
            return;
        }

        HyprMediateHelper helper = HyprMediateHelper.getInstance();

        // The server config and generated config are attached only when full-config logging is on.
        if (helper.logFullConfig()) {
            updateDictionaryIfKeyDoesNotExist(parameters,
                    "config_from_server",
                    helper.appConfig());
            updateDictionaryIfKeyDoesNotExist(parameters,
                    "generated_config",
                    helper.generateCurrentConfiguration());
        }

        updateDictionaryIfKeyDoesNotExist(parameters,
                "generation_number",
                helper.generationNumber());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "daily_view_count",
                HyprUserCapping.todaysViewCount());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "platform",
                "" + System.getProperty("os.name"));
        updateDictionaryIfKeyDoesNotExist(parameters, "platform_name", "Android");
        updateDictionaryIfKeyDoesNotExist(parameters,
                "platform_version",
                android.os.Build.VERSION.RELEASE);
        updateDictionaryIfKeyDoesNotExist(parameters, "device_type", android.os.Build.MODEL);
        // The literal placeholder "${keen.ip}" is sent, not a real address. The addon from
        // getKeenObject names "ip_address" as its input.
        updateDictionaryIfKeyDoesNotExist(parameters, "ip_address", "${keen.ip}");
        updateDictionaryIfKeyDoesNotExist(parameters,
                "connection_type",
                helper.getConnectionType());
        updateDictionaryIfKeyDoesNotExist(parameters, "device_locale", helper.locale());
        updateDictionaryIfKeyDoesNotExist(parameters, "app_id", helper.appId());
        updateDictionaryIfKeyDoesNotExist(parameters, "app_name", helper.appName());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "distributor_id",
                helper.distributorId());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "distributor_name",
                helper.distributorName());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "sdk_version",
                HyprMediate.getInstance().version());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "adapter_api_version",
                2);
        updateDictionaryIfKeyDoesNotExist(parameters,
                "is_production",
                !helper.isDevelopmentBuild());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "user_id",
                helper.userId());
        updateDictionaryIfKeyDoesNotExist(parameters,
                "custom_info",
                helper.customInfo());

        // Exactly one identity branch runs. Without a gaid, the device id is sent. Otherwise the
        // advertising id is sent, with the tracking flag set to the inverse of optedOutGaid.
        if (helper.gaid() == null) {
            updateDictionaryIfKeyDoesNotExist(parameters, "device_unique_id", helper.deviceId());
        } else {
            updateDictionaryIfKeyDoesNotExist(parameters, "advertising_id", helper.gaid());
            updateDictionaryIfKeyDoesNotExist(parameters,
                    "advertising_tracking_enabled",
                    !helper.optedOutGaid());
        }

        Activity activity = helper.mainActivity();

        // mainActivity must not be null, because getPackageName is called without a guard.
        String bundlePackageName = activity.getPackageName();
        updateDictionaryIfKeyDoesNotExist(parameters, "bundle_id", bundlePackageName);
        // If the package lookup throws, the error is logged and the installer and version fields
        // are skipped. bundle_id has already been added by then.
        try {
            String installerPackageName = activity.getPackageManager().getInstallerPackageName(bundlePackageName);
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(bundlePackageName, 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            updateDictionaryIfKeyDoesNotExist(parameters, "installer_package_name", installerPackageName);
            updateDictionaryIfKeyDoesNotExist(parameters, "application_version_name", versionName);
            updateDictionaryIfKeyDoesNotExist(parameters, "application_version_code", versionCode);
        } catch (Exception e) {
            HyprMediateLog.e("Exception parsing package name", e);
        }


        // Plain add replaces any "keen" value the caller supplied.
        parameters.add("keen", getKeenObject());

        // An endpoint "B" and an event name "E" give "B/events/E".
        String endpoint = reportingEndpoint + "/events/" + eventName.getEventName();
        postToUrl(endpoint, parameters, APIKey);
    }
}
