// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.checkout.meta.CheckoutStorePaymentDetailsMode
// (not served).
package com.oppwa.mobile.connect.checkout.meta;

/**
 * Only ALWAYS is defined here, and the SDK's enum has further modes.
 */
public enum CheckoutStorePaymentDetailsMode {
    /** The card is always stored for later payments. */
    ALWAYS
}
