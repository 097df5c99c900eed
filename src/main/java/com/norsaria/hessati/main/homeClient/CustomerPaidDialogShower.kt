/*
 * Builds and shows a payment-method dialog that cannot be cancelled, listing the payment brands
 * from the fragment's paymentBrandList. Picking a brand writes it into a shared holder. The pay
 * button's CustomerPaidClickListener reads that holder, along with this shower, the dialog view
 * and a holder for the dialog. The close icon and the back key both call revealShow with false and
 * the dialog, anchored on the fragment's credit radio button, while showing calls it with true.
 * The close icon also unchecks every brand.
 */
package com.norsaria.hessati.main.homeClient

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.main.paymentMethod.PaymentBrandsAdapter
import com.norsaria.hessati.utils.revealShow
import kotlin.jvm.internal.Ref

class CustomerPaidDialogShower(val runnable: CustomerPaidRunnable):()->Unit {
  override fun invoke() {
          val builder :AlertDialog.Builder =
            AlertDialog.Builder(runnable.fragment.mainActivity,R.style.MyAlertDialogStyle)
          val inflater =runnable. fragment.layoutInflater
          val dialogView: View = inflater.inflate(R.layout.dialog_payment_method, null)
          // Shared holder so the pay button sees the brand chosen later in the list
          val defBrand = Ref.ObjectRef<String>()
          defBrand.element = ""
          builder.setView(dialogView)
          var alertDialog: AlertDialog?=null
          alertDialog = builder.create()
          alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
          val window = alertDialog!!.window
          if (null != window) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
          }
          // Back presses and outside taps no longer cancel the dialog, so the back key is left to
          // the key listener below.
          alertDialog.setCancelable(false)
          val brandsRecyclerView=dialogView .findViewById(R.id.recyclerPaymentBrands) as RecyclerView

          brandsRecyclerView.layoutManager = LinearLayoutManager(
            runnable. fragment.mainActivity, LinearLayoutManager.VERTICAL, false
          )
          brandsRecyclerView.itemAnimator=DefaultItemAnimator()
          // The adapter callback overwrites the holder on each pick, so the pay button gets the
          // last brand chosen.
          val adapter = PaymentBrandsAdapter(
            runnable.fragment.paymentBrandList,
            runnable.fragment.mainActivity){
            defBrand.element=it }
          brandsRecyclerView.adapter=adapter


          (dialogView.findViewById(R.id.imageView11) as ImageView).setOnClickListener {
            val view = runnable.fragment.view!!.findViewById<View>(R.id.credit) as RadioButton
            revealShow(view, dialogView, false, alertDialog)
            // Clears isChecked on every brand in the fragment's own list and skips null items.
            runnable.fragment.paymentBrandList?.forEach { item-> item?.isChecked=false }
          }
          (dialogView.findViewById(R.id.pay) as Button).setOnClickListener(
                  CustomerPaidClickListener(
                          this,
                          defBrand,
                          dialogView,
                          Ref.ObjectRef<AlertDialog?>().apply { element = alertDialog }
                  )
          )
          alertDialog.setOnShowListener {
            val view = runnable.fragment.view!!.findViewById<View>(R.id.credit) as RadioButton
            revealShow(view, dialogView, true, null)
          }
          alertDialog.setOnKeyListener { arg0, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              val view = runnable.fragment.view!!.findViewById<View>(R.id.credit) as RadioButton
              revealShow(view, dialogView, false, alertDialog)
              // Returning true consumes the back key; any other key returns false and gets default
              // handling.
              return@setOnKeyListener true
            }
            false
          }
          alertDialog.show()
  }
}
