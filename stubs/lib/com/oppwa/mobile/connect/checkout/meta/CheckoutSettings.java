// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.checkout.meta.CheckoutSettings (vendor SDK, not
// served): the settings of one checkout, turned into the intent that opens the stand-in CheckoutActivity.
package com.oppwa.mobile.connect.checkout.meta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.Connect;

import java.util.ArrayList;
import java.util.Set;

public final class CheckoutSettings {
    private final String checkoutId;
    private final Set<String> paymentBrands;
    private final Connect.ProviderMode providerMode;
    private CheckoutSkipCVVMode skipCVVMode = CheckoutSkipCVVMode.NEVER;
    private boolean windowSecurityEnabled = true;
    private String locale;
    private boolean totalAmountRequired;
    private CheckoutStorePaymentDetailsMode storePaymentDetailsMode;
    private String shopperResultUrl;

    public CheckoutSettings(String checkoutId, Set<String> paymentBrands, Connect.ProviderMode providerMode) {
        this.checkoutId = checkoutId;
        this.paymentBrands = paymentBrands;
        this.providerMode = providerMode;
    }

    public CheckoutSettings setSkipCVVMode(CheckoutSkipCVVMode mode) {
        skipCVVMode = mode;
        return this;
    }

    /** With window security on, the checkout screen may not be captured in screenshots. */
    public CheckoutSettings setWindowSecurityEnabled(boolean enabled) {
        windowSecurityEnabled = enabled;
        return this;
    }

    /** "ar_AR" shows the checkout screen in Arabic; anything else in English. */
    public CheckoutSettings setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public CheckoutSettings setTotalAmountRequired(boolean required) {
        totalAmountRequired = required;
        return this;
    }

    public CheckoutSettings setStorePaymentDetailsMode(CheckoutStorePaymentDetailsMode mode) {
        storePaymentDetailsMode = mode;
        return this;
    }

    public CheckoutSettings setShopperResultUrl(String url) {
        shopperResultUrl = url;
        return this;
    }

    /**
     * The intent for the stand-in checkout screen, to start for a result. The stand-in has no submit step to hold, so
     * it never calls the before-submit receiver named here.
     */
    public Intent createCheckoutActivityIntent(Context context, ComponentName receiver) {
        // The skip-CVV mode, the store-card mode, total-amount-required and the shopper result URL
        // only end up in the details text shown on the screen, whereas the SDK acts on them: it
        // asks for or skips the CVV, stores the card and returns through the URL.
        return new Intent(context, CheckoutActivity.class)
                .putExtra(CheckoutActivity.EXTRA_CHECKOUT_ID, checkoutId)
                .putStringArrayListExtra(CheckoutActivity.EXTRA_PAYMENT_BRANDS, new ArrayList<>(paymentBrands))
                .putExtra(CheckoutActivity.EXTRA_PROVIDER_MODE, providerMode.name())
                .putExtra(CheckoutActivity.EXTRA_LOCALE, locale)
                .putExtra(CheckoutActivity.EXTRA_WINDOW_SECURITY, windowSecurityEnabled)
                .putExtra(CheckoutActivity.EXTRA_DETAILS, "CVV: " + skipCVVMode + ", store card: " + storePaymentDetailsMode
                        + ", total amount required: " + totalAmountRequired + ", return: " + shopperResultUrl);
    }
}
