/*
 * Stand-in for Tencent Beacon's BeaconConfig (com.tencent.beacon.event.open). Takes the switches
 * the app sets; this stand-in collects nothing, so none of them change anything.
 */
package com.tencent.beacon.event.open;

public class BeaconConfig {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Like every switch in this builder, the flag is ignored and the config built is empty,
         * whereas the Beacon SDK applies these settings.
         */
        public Builder auditEnable(boolean enable) {
            return this;
        }

        public Builder bidEnable(boolean enable) {
            return this;
        }

        public Builder qmspEnable(boolean enable) {
            return this;
        }

        public Builder pagePathEnable(boolean enable) {
            return this;
        }

        public Builder setNormalPollingTime(long time) {
            return this;
        }

        public Builder collectMACEnable(boolean enable) {
            return this;
        }

        public Builder collectIMEIEnable(boolean enable) {
            return this;
        }

        public Builder collectAndroidIdEnable(boolean enable) {
            return this;
        }

        public Builder collectProcessInfoEnable(boolean enable) {
            return this;
        }

        public BeaconConfig build() {
            return new BeaconConfig();
        }
    }
}
