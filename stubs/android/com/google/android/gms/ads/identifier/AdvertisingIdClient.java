/*
 * Stand-in for Google Play services' advertising-id client, which no package registry serves.
 * It is not the real client: it holds no device advertising id, and answers with one id made for
 * this process and tracking left enabled. Only what HyprMediateHelper.initGaid calls is here.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PROCESS_ADVERTISING_ID = UUID.randomUUID().toString();

    /**
     * Blocks in the real client, so it is called off the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(PROCESS_ADVERTISING_ID, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
