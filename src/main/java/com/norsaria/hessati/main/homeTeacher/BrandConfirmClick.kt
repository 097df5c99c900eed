/*
 * Confirms the brand picked in the payment dialog. With no brand chosen it shows a toast.
 * Otherwise it clears every checked flag in the activity's brand list, stores the brand in
 * Constants.Config.PAYMENT_BRANDS and asks CreditUtil for a checkout id, with
 * CheckoutIdReceivedAction and CheckoutIdErrorAction as the callbacks.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View

import com.norsaria.hessati.Constants
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.showToast

import kotlin.jvm.internal.Ref

internal class BrandConfirmClick(
    val parent: CustomerPaidDialogAction,
    private val value: Ref.ObjectRef<String>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // value is shared with SelectedBrandAction, which writes the tapped brand into it.
        if (value.element == "") {
            showToast(parent.parent.activity,parent.parent.activity.resources.getString(R.string.add_card))
        } else {
            // unselect all items
            parent.parent.activity.paymentBrands?.forEach {
                it?.isChecked = false
            }
            // selected item
            Constants.Config.PAYMENT_BRANDS = setOf(value.element)
            // A null amount due is sent as "0".
            CreditUtil.requestCheckoutId(
                parent.parent.activity,
                parent.parent.paymentAmountDue ?: "0",
                payment_brand = value.element,
                callbackSuccess = CheckoutIdReceivedAction(this),
                callbackError = CheckoutIdErrorAction(this)
            )

        }
    }

}
