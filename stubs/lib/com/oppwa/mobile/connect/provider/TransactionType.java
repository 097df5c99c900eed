// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.provider.TransactionType (vendor SDK, not served).
package com.oppwa.mobile.connect.provider;

public enum TransactionType {
    /** Finished when the checkout screen closes. */
    SYNC,
    /** Finished later, after the shopper comes back through the shopper result URL. */
    ASYNC
}
