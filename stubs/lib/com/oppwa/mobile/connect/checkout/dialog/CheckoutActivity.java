// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity (vendor SDK, not
// served): the billing stand-in. Its screen (built in code) shows the checkout id, the payment brands, Pay and
// Cancel. No payment provider is reachable from here, so Pay answers unpaid: RESULT_ERROR (102) with a
// PaymentError; Cancel and Back answer RESULT_CANCELED (101). Only a test's own call of approveNextCheckout()
// makes the next Pay answer paid: RESULT_OK (100) with a SYNC Transaction and the checkout's resource path.
package com.oppwa.mobile.connect.checkout.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oppwa.mobile.connect.exception.PaymentError;
import com.oppwa.mobile.connect.provider.Transaction;
import com.oppwa.mobile.connect.provider.TransactionType;

import java.util.ArrayList;

public class CheckoutActivity extends Activity {
    public static final int RESULT_OK = 100;
    public static final int RESULT_CANCELED = 101;
    public static final int RESULT_ERROR = 102;
    public static final String CHECKOUT_RESULT_TRANSACTION = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION";
    public static final String CHECKOUT_RESULT_RESOURCE_PATH = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH";
    public static final String CHECKOUT_RESULT_ERROR = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR";
    public static final String EXTRA_CHECKOUT_ID = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID";
    public static final String EXTRA_PAYMENT_BRANDS = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRANDS";
    public static final String EXTRA_PROVIDER_MODE = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_PROVIDER_MODE";
    public static final String EXTRA_LOCALE = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_LOCALE";
    public static final String EXTRA_WINDOW_SECURITY = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_WINDOW_SECURITY";
    public static final String EXTRA_DETAILS = "com.oppwa.mobile.connect.checkout.dialog.EXTRA_DETAILS";

    private static boolean approveNext;

    /** Test hook, never called by the app: the next checkout submitted with Pay answers paid. */
    public static synchronized void approveNextCheckout() {
        approveNext = true;
    }

    private static synchronized boolean takeApproval() {
        boolean approved = approveNext;
        approveNext = false;
        return approved;
    }

    private String checkoutId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        checkoutId = in.getStringExtra(EXTRA_CHECKOUT_ID);
        if (checkoutId == null) {
            finishWith(RESULT_ERROR, new Intent().putExtra(CHECKOUT_RESULT_ERROR,
                    new PaymentError("CHECKOUT_SETTINGS_MISSING", "The checkout was started without a checkout id")));
            return;
        }
        if (in.getBooleanExtra(EXTRA_WINDOW_SECURITY, true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Only a locale starting with "ar" changes the language here, while the SDK's checkout
        // screen is translated into more languages than Arabic and English.
        boolean arabic = String.valueOf(in.getStringExtra(EXTRA_LOCALE)).startsWith("ar");

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(arabic ? "الدفع" : "Checkout");
        root.addView(title);
        TextView details = new TextView(this);
        details.setText(checkoutId + " (" + in.getStringExtra(EXTRA_PROVIDER_MODE) + ")\n" + in.getStringExtra(EXTRA_DETAILS));
        root.addView(details);

        RadioGroup brands = new RadioGroup(this);
        ArrayList<String> brandList = in.getStringArrayListExtra(EXTRA_PAYMENT_BRANDS);
        for (String brand : brandList != null ? brandList : new ArrayList<String>()) {
            RadioButton b = new RadioButton(this);
            b.setText(brand);
            brands.addView(b);
            // The brand picked here is never read when Pay is pressed, whereas the SDK goes on to
            // a payment form for the chosen brand.
            if (brands.getChildCount() == 1) brands.check(b.getId());
        }
        root.addView(brands);

        Button pay = new Button(this);
        pay.setText(arabic ? "ادفع" : "Pay");
        pay.setOnClickListener(v -> submit());
        root.addView(pay);
        Button cancel = new Button(this);
        cancel.setText(arabic ? "إلغاء" : "Cancel");
        cancel.setOnClickListener(v -> finishWith(RESULT_CANCELED, new Intent()));
        root.addView(cancel);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, new Intent());
    }

    private void submit() {
        if (takeApproval()) {
            // The Transaction handed back holds only its type, with none of the payment details
            // that the SDK's paid transaction carries.
            finishWith(RESULT_OK, new Intent()
                    .putExtra(CHECKOUT_RESULT_TRANSACTION, new Transaction(TransactionType.SYNC))
                    .putExtra(CHECKOUT_RESULT_RESOURCE_PATH, "/v1/checkouts/" + checkoutId + "/payment"));
        } else {
            finishWith(RESULT_ERROR, new Intent().putExtra(CHECKOUT_RESULT_ERROR,
                    new PaymentError("PAYMENT_PROVIDER_UNREACHABLE", "No payment provider is reachable; nothing was charged")));
        }
    }

    private void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
