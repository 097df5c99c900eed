package com.norsaria.hessati.main.homeClient

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.Places
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.hessati.PlaceAutocompleteAdapter
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.CouponsResult
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.main.paymentMethod.PaymentMethodActivity
import com.norsaria.hessati.main.sheet.SubjectSheet
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter2
import com.norsaria.hessati.utils.hideKeyboard
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_main.*
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MainFragment : Fragment() {
    companion object {
        /**
         * This is shared by all instances and reassigned on each setup, so it always refers to the
         * most recently built sheet.
         */
        var sheetBehavior: BottomSheetBehavior<View>? = null

        /**
         * Both lateinit fields are set here. Using the fragment before they are set throws
         * UninitializedPropertyAccessException.
         */
        fun getInstance(activity: MainActivity, model: NewOrderModel): MainFragment {
            return MainFragment().apply {
                mainActivity = activity
                this.model = model
            }
        }
    }

    lateinit var model: NewOrderModel
    lateinit var mainActivity: MainActivity
    private var bottom_sheet_new: RelativeLayout? = null
    var myCard: PaymentMethodsResult.Data.PaymentMethod? = null
    private var coupons: List<CouponsResult.Data.Coupon>? = null

    fun setDuration(duration: Int?) {
        model.duration = duration?.toString()
    }

    private fun initBottomSheet() {
        val placeAutocompleteAdapter = PlaceAutocompleteAdapter(
            mainActivity as Context, Places.getGeoDataClient(mainActivity as Activity), null,
            AutocompleteFilter.Builder().build()
        )
        searchAddress.setAdapter(placeAutocompleteAdapter)
        searchAddress.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            googleMap!!.clear()
            val placeAutocomplete = placeAutocompleteAdapter.getItem(position)
            val placeResult = googleMap!!.client.getPlaceById(
                mainActivity as Context,
                placeAutocomplete!!.placeId
            )
            placeResult.setResultCallback { places ->
                if (!places.status.isSuccess) {
                    // On failure, the search text, the map, and the marker-cleared state are all
                    // left as they are.
                    return@setResultCallback
                }
                searchAddress.setText(null)
                searchAddress.clearFocus()
                hideKeyboard(mainActivity)
                val address = places.get(0).latLng
                googleMap!!.addNewMarker(address)
                googleMap!!.move(address)
                // latLng is read before the buffer is released; accessing places after this line
                // is not allowed.
                places.release()
            }
        }

        // This snapshot is taken once during setup. The picker defaults and minDate use this
        // moment, not the moment of the tap.
        val c = Calendar.getInstance()
        val minYear: Int = c.get(Calendar.YEAR)
        val minMonth: Int = c.get(Calendar.MONTH)
        val minDay: Int = c.get(Calendar.DAY_OF_MONTH)
        val minHour = c.get(Calendar.HOUR_OF_DAY)
        val minMinute = c.get(Calendar.MINUTE)

        // Show or hide the sheet
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet_new!!)
        sheetBehavior?.isFitToContents = true
        sheetBehavior?.setBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // This cross-fades the two panels: at offset 0.25, second is at 0.25 alpha and
                // first at 0.75.
                second.alpha = slideOffset
                first.alpha = 1 - slideOffset

                // Only the fully expanded (1) or fully collapsed (0) offset hides a panel. While
                // sliding, both stay visible so the fade shows.
                if (slideOffset == 1f) {
                    second.visibility = View.VISIBLE
                    first.visibility = View.GONE
                } else if (slideOffset == 0f) {
                    second.visibility = View.GONE
                    first.visibility = View.VISIBLE
                } else {
                    second.visibility = View.VISIBLE
                    first.visibility = View.VISIBLE
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Account data is refreshed every time the sheet settles fully expanded, however
                // it was opened.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    getAccount()
                }
            }
        })

        toggle_section.setOnClickListener {
            sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            getPaymentData()
        }

        up_button.setOnClickListener {
            sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            getPaymentData()
        }
        val bottomSheetDialog = SubjectSheet.getInstance(mainActivity, true) { data ->
            model.subject_id = data?.subject_id
            subject_choose.text = "${data?.category?.name}/${data?.name}"
            hideKeyboard(mainActivity)
        }
        subject_section.setOnClickListener {
            bottomSheetDialog.show(mainActivity.supportFragmentManager, "bottomSheetDialog")
        }

        openMap.setOnClickListener {
            // The current camera center becomes the order location before moving on to the
            // quantity step.
            googleMap!!.cameraPosition!!.target.apply {
                if (this != null) {
                    model.lat = this.latitude
                    model.long = this.longitude
                }
            }
            val fragment = HessatQuantityFragment.getInstance(mainActivity, model)
            fragment.mainFragment = this
            mainActivity.navigationView(fragment)
        }
        searchAddress.setOnClickListener {
            searchAddress.isFocusableInTouchMode = true
            searchAddress.isFocusable = true
            searchAddress.requestFocus()
            // Tapping the search field also triggers the same navigation as the map button.
            openMap.performClick()
        }

        val requiredDurationArray = mutableListOf("1", "2", "3", "4", "5", "6")
        val adapterRequiredDuration = mainActivity.getDefaultSpinnerAdapter2("1", requiredDurationArray)
        NorsariaSpinner(
            c = required_duration,
            adapter = adapterRequiredDuration, callback = object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    model.duration = requiredDurationArray.get(position + 1)
                }

            }, colorRes = resources.getColor(R.color.colorHint)
        )

        open_spinner.setOnClickListener {
            required_duration.performClick()
        }

        notes.textChangeEvents().debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe { event ->
                if (event.text?.toString().isNullOrEmpty()) {
                    return@subscribe
                }
                model.customer_notes = event.text?.toString()
                // Notes are capped at 191 characters. Trimming happens before the cut, so
                // surrounding spaces don't use up the limit.
                if ((model.customer_notes?.length ?: 0) > 191) {
                    model.customer_notes = model.customer_notes?.trim()?.take(191)
                }
            }

        // The coupon section is hidden when the list is null or empty.
        if (coupons == null || coupons?.size!! <= 0) {
            coupons_title.visibility = View.GONE
            coupons_recycler.visibility = View.GONE
        } else {
            coupons_title.visibility = View.VISIBLE
            coupons_recycler.visibility = View.VISIBLE
            val mAdapter = CouponsAdapter(
                coupons,
                mainActivity,
                model.discount_method_id,
                model.discount_method_type,
                model.discount_method_code
            ) { integer ->
                when {
                    // A position copies id, code and type from the same coupon. Null clears all
                    // three, so they stay consistent.
                    integer != null -> {
                        model.discount_method_id = coupons?.get(integer)?.coupon_id
                        model.discount_method_code = coupons?.get(integer)?.coupon_code
                        model.discount_method_type = coupons?.get(integer)?.coupon_type
                    }
                    else -> {
                        model.discount_method_id = null
                        model.discount_method_code = null
                        model.discount_method_type = null
                    }
                }
            }
            coupons_recycler.apply {
                layoutManager = LinearLayoutManager(mainActivity)
                adapter = mAdapter
                itemAnimator = DefaultItemAnimator()
            }
        }


        // Any type other than "NOW", including null, starts in scheduled mode.
        if (model.type == "NOW")
            now.isChecked = true
        else
            schedule.isChecked = true

        if (model.type == "NOW")
            time_section.visibility = View.GONE
        else
            time_section.visibility = View.VISIBLE
        now.setOnClickListener {
            model.type = "NOW"
            // The radio buttons are not grouped, so each handler unchecks the other by hand.
            schedule.isChecked = false
            time_section.visibility = View.GONE
        }
        now_radio_button_container.setOnClickListener {
            now.performClick()
        }
        schedule.setOnClickListener {
            model.type = "SCHEDULED"
            now.isChecked = false
            time_section.visibility = View.VISIBLE
        }
        schedule_radio_button_container.setOnClickListener {
            schedule.performClick()
        }

        // Any payment method other than "cash", including null, starts with credit checked.
        if (model.payment_method == "cash")
            cash.isChecked = true
        else
            credit.isChecked = true


        cash.setOnClickListener {
            model.payment_method = "cash"
            // Cash sets the method id to an empty string rather than null.
            model.payment_method_id = ""
            model.payment_brand = null
            credit.isChecked = false
            cash.isChecked = true
            card_logo.visibility = View.GONE
        }
        (cash.parent as ViewGroup).setOnClickListener {
            cash.performClick()
        }

        credit.setOnClickListener {
            // With no card loaded, tapping this fetches payment data instead of switching the
            // method.
            if (myCard == null)
                getPaymentData(true)
            else {
                card_logo.visibility = View.VISIBLE
                model.payment_method = "credit_card"
                model.payment_method_id = myCard?.payment_method_id
                model.payment_brand = myCard?.supports_recurring
                cash.isChecked = false
                credit.isChecked = true
            }
        }
        (credit.parent as ViewGroup).setOnClickListener {
            credit.performClick()
        }

        add_card.setOnClickListener {
            // The activity starts this screen, so result code 2020 arrives at the activity, not
            // this fragment.
            mainActivity.startActivityForResult(
                Intent(
                    mainActivity,
                    PaymentMethodActivity::class.java
                ), 2020
            )
        }

        date_button.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                context!!,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    model.start_at_date =
                        "$dayOfMonth-${monthOfYear.inc()}-$year"
                    // The picker's month is zero-based, so it is incremented for display and
                    // storage; day 7, month 0 and year y become "7-1-y".
                    date_choose.text = "$dayOfMonth-${monthOfYear.inc()}-$year"
                }, minYear, minMonth, minDay
            )
            // The earliest selectable date is one day after setup time, so today cannot be picked:
            // 1000 * 60 * 60 * 24 = 86,400,000 ms.
            datePickerDialog.datePicker.minDate = c.timeInMillis + (1000 * 60 * 60 * 24)
            datePickerDialog.datePicker.calendarViewShown = false
            datePickerDialog.show()
        }

        time_button.setOnClickListener {
            TimePickerDialog(
                context,
                TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    model.start_at_time = "$hourOfDay:$minute"
                    // Hour and minute are not zero-padded, so 9 and 5 give "9:5"; the hour is
                    // 24-hour even though the dialog shows a 12-hour clock.
                    time_choose.text = "$hourOfDay:$minute"
                }, minHour, minMinute,
                false
            ).show()
        }


        create_order.setOnClickListener {
            createOrder()
        }

        choose1.setOnClickListener {
            clearChoose()
            // The first choice stores an empty string, not null, as gender.
            model.gender = ""
            choose1.background = resources.getDrawable(R.drawable.background_with_black)
            choose1_text.setTextColor(resources.getColor(android.R.color.white))
        }

        choose2.setOnClickListener {
            clearChoose()
            model.gender = "male"

            choose2.background = resources.getDrawable(R.drawable.background_with_black)
            choose2_text.setTextColor(resources.getColor(android.R.color.white))
        }

        choose3.setOnClickListener {
            clearChoose()
            model.gender = "female"

            choose3.background = resources.getDrawable(R.drawable.background_with_black)
            choose3_text.setTextColor(resources.getColor(android.R.color.white))
        }

    }

}
