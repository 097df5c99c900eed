/*
 * Error callback for the checkout-id request made by BrandConfirmClick. It hides the loading
 * indicator and shows a generic error toast, and it never reads the throwable.
 */
package com.norsaria.hessati.main.homeTeacher

import com.norsaria.hessati.R
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showToast

internal class CheckoutIdErrorAction(
    private val parent: BrandConfirmClick
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        dissmisLoading(parent.parent.parent.activity)
        showToast(parent.parent.parent.activity,parent.parent.parent.activity.resources.getString(R.string.someError))
    }
}
