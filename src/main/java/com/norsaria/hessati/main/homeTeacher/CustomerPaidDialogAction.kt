package com.norsaria.hessati.main.homeTeacher

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norsaria.hessati.R
import com.norsaria.hessati.main.paymentMethod.PaymentBrandsAdapter
import com.norsaria.hessati.utils.revealShow

import kotlin.jvm.internal.Ref

/**
 * Builds and shows the payment-brand picker, revealed from its own view.
 */
internal class CustomerPaidDialogAction(val parent: CustomerPaidRunnable) : () -> Unit {
    override fun invoke() {
        val dialogBuilder = AlertDialog.Builder(parent.activity, R.style.MyAlertDialogStyle)
        val inflater = parent.activity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_payment_method, null)

        dialogBuilder.setView(dialogView)
        // The adapter's selection callback writes this shared holder and the submit click reads
        // it. An empty string means no brand is chosen.
        val selectedBrand = Ref.ObjectRef<String>()
        selectedBrand.element = ""

        val alertDialog: AlertDialog = dialogBuilder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so back goes through the key listener below and closes with the reveal
        // animation.
        alertDialog.setCancelable(false)

        // inside the view scopes below, "parent" would resolve to View.getParent()
        val activity = parent.activity

        dialogView.apply {

            findViewById<RecyclerView>(R.id.recyclerPaymentBrands).apply{

                layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

                itemAnimator = DefaultItemAnimator()
                val adapter = PaymentBrandsAdapter(activity.paymentBrands, activity,
                    selectItem = SelectedBrandAction(selectedBrand))
                this.adapter = adapter
            }

            findViewById<ImageView>(R.id.imageView11).setOnClickListener {

                revealShow(dialogView,dialogView,false,alertDialog)

                // Closing clears every checked flag in the shared paymentBrands list, so no
                // selection carries into the next dialog.
                activity.paymentBrands?.forEach {
                    it?.isChecked = false
                }
            }

            // Shares selectedBrand with the adapter callback, so submit sees the last brand
            // picked.
            findViewById<Button>(R.id.btnSubmit).setOnClickListener(BrandConfirmClick(this@CustomerPaidDialogAction, selectedBrand))

        }
        alertDialog.setOnShowListener {
            revealShow(dialogView,dialogView,true,null)
        }

        // Returning true consumes back and skips default handling. Unlike the close icon, this
        // path leaves the paymentBrands checked flags unchanged.
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(dialogView,dialogView,false,alertDialog)
                true
            } else false
        }
        alertDialog.show()

    }
}
