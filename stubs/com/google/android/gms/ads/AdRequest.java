// Stand-in for the Google Mobile Ads SDK's AdRequest: an ad request built with its Builder. It
// only records the test devices it names; nothing is sent anywhere.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {
    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
    }

    /** Used by the stand-in ads for their log lines. */
    int testDeviceCount() {
        return testDevices.size();
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            if (deviceId != null && !testDevices.contains(deviceId)) {
                testDevices.add(deviceId);
            }
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
