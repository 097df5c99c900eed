// Stand-in for the OPPWA mobile SDK's com.oppwa.mobile.connect.provider.Transaction (vendor SDK, not served): the
// transaction a paid checkout hands back in its result intent.
package com.oppwa.mobile.connect.provider;

import android.os.Parcel;
import android.os.Parcelable;

public final class Transaction implements Parcelable {
    private final TransactionType transactionType;

    /**
     * Only a type is held here, whereas the SDK's Transaction also carries the payment params and,
     * when asynchronous, a redirect URL.
     */
    public Transaction(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(transactionType.name());
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(TransactionType.valueOf(in.readString()));
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
