/*
 * Handles the send-offer tap in the offer dialog: it closes the dialog with a reveal animation,
 * checks the typed price, and only then asks for confirmation before handing the offer to
 * HomeFragment.createOffer. Price and note are EditText views held in Ref.ObjectRef wrappers and
 * the total sits in a Ref.FloatRef, so each tap reads their values as they are at that moment. A
 * rejected price shows a toast, and the offer must be entered again.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.R
import com.norsaria.hessati.utils.confirmationDialog
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showToast
import kotlin.jvm.internal.Ref

internal class OfferClickListener(private val fragment: HomeFragment, private val dialogView: View,
                                  private val alertDialog: AlertDialog, private val price: Ref.ObjectRef<Any?>,
                                  private val orderId: String?, private val note: Ref.ObjectRef<Any?>,
                                  private val allPriceValue: Ref.FloatRef) : View.OnClickListener {
    override fun onClick(v: View) {
        // The dialog is closed before validation, so an invalid price leaves only a toast. An
        // empty price, or one that is not a number (e.g. "."), is incorrect.
        revealShow(fragment.requireView().findViewById(R.id.mainContainer), dialogView, false, alertDialog)
        alertDialog.dismiss()
        if ((price.element as EditText).text?.trim()?.toString()?.toFloatOrNull() == null) {
            fragment.homeActivity?.showToast(
                fragment.resources.getString(R.string.your_price_is_incorrect)
            )
        } else if (((price.element as EditText?)?.text?.trim()?.toString()?.toFloat() ?: 0f) < (HomeFragment.myCurrentOrder?.min_bid?.toFloat() ?: 0f)) {
            fragment.homeActivity?.showToast(
                fragment.resources.getString(R.string.your_price_should_be_bigger_than_minimum_order)
            )
        } else
            confirmationDialog(
                fragment.homeActivity,
                dialogView.findViewById<Button>(R.id.confirm),
                fragment.resources.getString(R.string.send_offer),
                fragment.resources.getString(R.string.do_you_want_send_offer)
            ) {
                //send offer
                val priceStr: String =
                    (price.element as EditText).text.toString()
                // The note is trimmed, while the price above is sent exactly as typed.
                val noteStr: String =
                    (note.element as EditText).text.trim().toString()
                // allPriceValue is a Float, so the total is sent as text such as "127.0".
                fragment.createOffer(
                    orderId,
                    priceStr,
                    noteStr,
                    allPriceValue.element.toString()
                )

            }
    }
}
