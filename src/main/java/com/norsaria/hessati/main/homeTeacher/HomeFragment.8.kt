package com.norsaria.hessati.main.homeTeacher

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager.BadTokenException
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.utils.revealShow

class HomeFragment : Fragment()

{
    /**
     * Shared by every HomeFragment instance: the map, the current order and the timer handler.
     */
    companion object {
        var mMap: GoogleMap? = null
        var myCurrentOrder: HasOrderResult.Data.Order? = null

        @SuppressLint("CheckResult")
        fun clearAllMarkers(){
            mMap?.clear()
        }
        /**
         * Handler() binds to the looper of the thread that first initialises this companion
         * object.
         */
        private val descendingTimerHandler = Handler()
        var runnableCodeForDescendingTimer: Runnable?=null

        fun stopDescendingTimer() {
            // Drop every pending callback and message of the descending timer.
            descendingTimerHandler.removeCallbacksAndMessages(null)
        }
    }

    private lateinit var activity: HomeActivity


    /**
     * Shows the offer dialog for order_id. It shows the app percentage, the VAT and the minimum
     * bid from myCurrentOrder, and recalculates the total as the price is typed.
     */
    @SuppressLint("InflateParams")
    private fun initPaidView(order_id: String) {
        val builder = AlertDialog.Builder(activity,R.style.MyAlertDialogStyle)
        val layoutInflater = layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_offer, null)
        builder.setView(dialogView)
        val alertDialog: AlertDialog = builder.create()
        // Not cancelable, so back and outside touches don't dismiss it directly. Back goes through
        // the key listener instead, which plays the closing reveal first.
        alertDialog.setCancelable(false)
        // Window features must be requested before the dialog is shown.
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        // These are vars captured by the text watcher and by the click listener's lambda, so the
        // listener always sees the latest computed total.
        var priceWithoutVat = 0F

        var vatValue = 0F
        var priceWithVat = 0F
        val percentTV: TextView = dialogView.findViewById(R.id.percent)
        val vatTV: TextView = dialogView.findViewById(R.id.vat_text)

        val priceWithVatTV: TextView = dialogView.findViewById(R.id.all_price)
        val price: EditText = dialogView.findViewById(R.id.price)
        val allPriceTV = dialogView.findViewById<TextView>(R.id.priceWithoutVat)
        val vatPriceTV = dialogView.findViewById<TextView>(R.id.vat)
        val noteET = dialogView.findViewById<EditText>(R.id.note)
        percentTV.text = resources.getString(R.string.app_percent) + "(" + myCurrentOrder?.app_percentage?.toFloat() + "%)"
        vatTV.text = resources.getString(R.string.vat) + "(" + myCurrentOrder?.vat?.toFloat() + "%)"

        // textChangeEvents emits the current text when subscribed, so the three amounts are filled
        // in before any typing. The 10 ms debounce folds rapid keystrokes into one recalculation
        // on the main thread.
        price.textChangeEvents()
            .debounce (10, java.util.concurrent.TimeUnit.MILLISECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe { event ->
                // Recalculate the app share, the VAT and the total for the entered price
                val enteredPrice = event.text.toString().toFloatOrNull() ?: 0F
                // Adds the app percentage to the entered price, then VAT on that sum. For example,
                // a price of 100 with app_percentage 10 and vat 15 gives 110, then a VAT of 16.5
                // and a total of 126.5. A missing percentage or VAT counts as 0, and text that
                // isn't a number counts as a price of 0.
                priceWithoutVat = enteredPrice + enteredPrice * (myCurrentOrder?.app_percentage?.toFloat() ?: 0F) / 100
                allPriceTV.text = "$priceWithoutVat SAR"
                vatValue = priceWithoutVat * (myCurrentOrder?.vat?.toFloat() ?: 0F) / 100
                vatPriceTV.text = "$vatValue SAR"
                priceWithVat = priceWithoutVat + vatValue
                priceWithVatTV.text = "$priceWithVat SAR"
            }


        val minimum: TextView = dialogView.findViewById(R.id.minimum)

        minimum.text = "${myCurrentOrder?.min_bid} SAR"

        val offerButton: Button = dialogView.findViewById(R.id.offer_button)

        // The total is read when the button is clicked, after the price watcher has updated it
        offerButton.setOnClickListener(
            PaidOfferClickListener(this, dialogView, alertDialog, price, order_id, noteET) { priceWithVat }
        )

        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        cancelBtn.setOnClickListener {

            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            // Runs the closing reveal from mainContainer before the dialog is dismissed.
            revealShow(container, dialogView, false, alertDialog as Dialog)

            alertDialog.dismiss()
        }


        alertDialog.setOnShowListener {
            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, true, null)
        }
        // Back is consumed here so the closing reveal runs before dismissal. Other keys fall
        // through to default handling.
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog as Dialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }
    }

    /**
     * Shows the success dialog with reveal animations. It closes by button, back key or after 7
     * seconds.
     */
    @SuppressLint("InflateParams")
    private fun showSuccess() {
        val builder = AlertDialog.Builder(activity,R.style.MyAlertDialogStyle)
        val layoutInflater = layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_success, null)
        builder.setView(dialogView)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)

        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        cancelBtn.setOnClickListener {

            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, false, alertDialog as Dialog)

            alertDialog.dismiss()
        }
        alertDialog.setOnShowListener {
            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, true, null)
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog as Dialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }
        val handler = Handler()
        val r = object:Runnable{
            override fun run() {
                alertDialog.dismiss()
            }
        }
        // Closes the dialog on its own after 7000 ms.
        handler.postDelayed(r, 7000)

        // Removes the pending auto-close when the dialog is dismissed earlier, so the runnable
        // doesn't keep the dialog referenced.
        alertDialog.setOnDismissListener{
            handler.removeCallbacks(r)
        }
    }

    /**
     * Shows message in the cancel dialog. It closes by button, back key or after 7 seconds.
     */
    @SuppressLint("InflateParams")
    internal fun showCancel(message: String) {
        val builder = AlertDialog.Builder(activity,R.style.MyAlertDialogStyle)
        val layoutInflater = layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_cancel, null)
        builder.setView(dialogView)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)

        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))



        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        cancelBtn.setOnClickListener {

            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, false, alertDialog as Dialog)

            alertDialog.dismiss()
        }

        val tv = dialogView.findViewById<TextView>(R.id.text2)
        tv.text = message

        alertDialog.setOnShowListener {
            val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
            revealShow(container, dialogView, true, null)
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog as Dialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }
        val handler = Handler()
        val r = object:Runnable{
            override fun run() {
                alertDialog.dismiss()
            }
        }
        handler.postDelayed(r, 7000)

        alertDialog.setOnDismissListener{
            handler.removeCallbacks(r)
        }
    }

    /**
     * Shows the offer-accepted dialog on the currently displayed activity, which may not be this
     * fragment's host.
     */
    @SuppressLint("InflateParams")
    private fun showOfferAccept() {
        // Builds on whichever activity is currently displayed and skips the dialog when that
        // activity is finishing, since its window can't host it.
        if(App.currentDisplayedActivity.isFinishing) return
        val builder = AlertDialog.Builder(App.currentDisplayedActivity,R.style.MyAlertDialogStyle)
        val layoutInflater = activity.layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_accept_offer, null)
        builder.setView(dialogView)

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val cancelBtn= dialogView.findViewById<ImageView>(R.id.cancel)
        cancelBtn.setOnClickListener {

            // The reveal animation only runs when the fragment view has a mainContainer. Dismissal
            // happens either way.
            if (requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)!=null){
                val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                revealShow(container, dialogView, false, alertDialog as Dialog)
            }

            alertDialog.dismiss()
        }
        alertDialog.setOnShowListener {
            if (requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)!=null){
                val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                revealShow(container, dialogView, true, null)
            }
        }
        alertDialog.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val container = requireView().findViewById<CoordinatorLayout>(R.id.mainContainer)
                    revealShow(container, dialogView, false, alertDialog as Dialog)
                    alertDialog.dismiss()
                    true
                }
                else -> false
            }
        }
        try{
            alertDialog.show()
        }
        catch (e:BadTokenException){
            // The host window is no longer valid, so the dialog is not shown
        }


        val handler = Handler()
        val r = object:Runnable{
            override fun run() {
                alertDialog.dismiss()
            }
        }
        handler.postDelayed(r, 7000)

        alertDialog.setOnDismissListener{
            handler.removeCallbacks(r)
        }







    }
}
