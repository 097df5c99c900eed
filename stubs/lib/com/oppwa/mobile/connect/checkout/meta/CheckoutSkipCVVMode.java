// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.checkout.meta.CheckoutSkipCVVMode (not served).
package com.oppwa.mobile.connect.checkout.meta;

/**
 * Only NEVER is defined here, and the SDK's enum has further modes.
 */
public enum CheckoutSkipCVVMode {
    /** The CVV is always asked for. */
    NEVER
}
