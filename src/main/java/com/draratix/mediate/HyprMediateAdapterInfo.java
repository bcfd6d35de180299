/*
 * A mutable record of one loaded adapter: the adapter instance, the configuration section it was
 * set up with, its eCPM and its ad provider id. Every getter and setter first calls the
 * main-looper assertion, which is what lets the fields go unsynchronized. No value is checked or
 * derived here; each is stored exactly as given.
 */
package com.draratix.mediate;

import com.google.gson.JsonObject;

/**
 * What HyprMediate keeps about a loaded adapter, stored per provider name in
 * HyprMediateHelper.adapterInfos.
 */
class HyprMediateAdapterInfo {

    private HyprMediateAdapter adapter;
    private JsonObject configuration;
    /**
     * Stored as given, with no range check.
     */
    private double eCPM;
    private long adProviderId;

    HyprMediateAdapter adapter() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return adapter;
    }

    void setAdapter(HyprMediateAdapter adapter) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.adapter = adapter;
    }

    /**
     * The provider's section of the configuration it was last initialized with.
     */
    void setConfiguration(JsonObject configuration) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.configuration = configuration;
    }

    double eCPM() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return eCPM;
    }

    void setECPM(double eCPM) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.eCPM = eCPM;
    }

    long adProviderId() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        return adProviderId;
    }

    void setAdProviderId(long adProviderId) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        this.adProviderId = adProviderId;
    }
}
