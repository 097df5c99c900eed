// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.exception.PaymentError (vendor SDK, not served):
// why a checkout failed, handed back in its result intent.
package com.oppwa.mobile.connect.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The code and message can be read only through toString here, whereas the SDK's PaymentError has
 * getErrorCode and getErrorMessage.
 */
public final class PaymentError implements Parcelable {
    private final String errorCode;
    private final String errorMessage;

    public PaymentError(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(errorCode);
        out.writeString(errorMessage);
    }

    public static final Creator<PaymentError> CREATOR = new Creator<PaymentError>() {
        @Override
        public PaymentError createFromParcel(Parcel in) {
            return new PaymentError(in.readString(), in.readString());
        }

        @Override
        public PaymentError[] newArray(int size) {
            return new PaymentError[size];
        }
    };
}
