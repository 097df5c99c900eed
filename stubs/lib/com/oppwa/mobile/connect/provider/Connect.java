// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.provider.Connect (vendor SDK, not served).
package com.oppwa.mobile.connect.provider;

public final class Connect {
    private Connect() {
    }

    /** Which payment server a checkout goes to; the stand-in reaches neither, so every checkout stays unpaid. */
    public enum ProviderMode {
        /**
         * Only LIVE is defined here, and the SDK also has a TEST mode.
         */
        LIVE
    }
}
