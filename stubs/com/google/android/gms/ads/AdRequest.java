// Stand-in for the ad SDK's ad request (an ad service, not rebuilt here): the builder takes test
// device ids and builds a request that no ad server ever receives.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
