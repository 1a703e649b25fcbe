/*
 * Holds the four values Omni's initialize uses and passes them through unchanged. The environment
 * and API key build the merchant API client. The context sets up the card-reader library and its
 * store password. The location id is added to every recorded sale and refund. Nothing here checks
 * the values.
 */
package com.dravemex.android;

import android.content.Context;

import com.dravemex.omni.networking.OmniApi;

/** What Omni is set up with: the app's context, the merchant's location, the API to use and the merchant's API key. */
public class InitParams {
    private final Context context;
    private final String locationId;
    private final OmniApi.Environment environment;
    private final String apiKey;

    public InitParams(Context context, String locationId, OmniApi.Environment environment, String apiKey) {
        this.context = context;
        this.locationId = locationId;
        this.environment = environment;
        this.apiKey = apiKey;
    }

    public Context getContext() {
        return context;
    }

    public String getLocationId() {
        return locationId;
    }

    public OmniApi.Environment getEnvironment() {
        return environment;
    }

    public String getApiKey() {
        return apiKey;
    }
}
