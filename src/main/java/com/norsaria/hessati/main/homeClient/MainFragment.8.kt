package com.norsaria.hessati.main.homeClient

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.Marker
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.logout
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainFragment : Fragment() {

    private lateinit var mainActivity: MainActivity

    internal var startMarker: Marker? = null
    internal var mMarker: Marker? = null
    internal lateinit var model: NewOrderModel
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    internal val descendingTimerHandler = Handler()


    internal var bottom_sheet_new: RelativeLayout? = null
    internal var on_the_way_section_new: RelativeLayout? = null
    internal var shadow_bottom_new: View? = null
    private var ONLINE_LESSON_NEW: RelativeLayout? = null

    internal fun hasOrder() {

        var disposable: Disposable? = null
        showLoading(mainActivity)
        hideKeyboard(mainActivity)
        // observeOn before subscribeOn still runs the request on the io scheduler and delivers
        // results on the main thread. The callbacks read disposable, so it is declared first and
        // assigned here.
        disposable = ApiService.create().hasOrder()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ has_order_model ->
                    when {
                        has_order_model.message == "success" -> {

                            // A null order, or missing data, means there is no active order, so
                            // the new-order sheet is shown.
                            when (has_order_model.data?.order) {

                                null ->
                                    // show new shadow and bottom sheet container
                                {
                                    myCurrentOrder = null
                                    bottom_sheet_new?.visibility = View.VISIBLE
                                    shadow_bottom_new?.visibility = View.VISIBLE
                                    ONLINE_LESSON_NEW?.visibility = View.GONE
                                    on_the_way_section_new?.visibility = View.GONE
                                    getBottomSheetDialog()?.dismiss()

                                    // remove old markers
                                    startMarker?.remove()

                                    // show center point
                                    showCenteredPoint()

                                    // move the map back to the current location
                                    requireView().findViewById<CardView>(R.id.currentLocation).callOnClick()

                                    // show point on the middle of map
                                    showCenteredPoint()

                                }
                                else ->
                                // hide shadow and bottom sheet container
                                {
                                    // This branch is reached only when data?.order was non-null,
                                    // so the !! holds.
                                    myCurrentOrder = has_order_model.data!!.order
                                    bottom_sheet_new?.visibility = View.GONE
                                    shadow_bottom_new?.visibility = View.GONE
                                    on_the_way_section_new?.visibility = View.GONE
                                    ONLINE_LESSON_NEW?.visibility = View.GONE
                                    getBottomSheetDialog()?.dismiss()

                                    // handle current order
                                    orderProcess()

                                    // remove old markers
                                    mMarker?.remove()
                                    // The reference is dropped so a marker already removed from
                                    // the map is not reused.
                                    mMarker = null

                                    // hide center point
                                    hideCenteredPoint()

                                    // stop the descending timer
                                    descendingTimerHandler.removeCallbacksAndMessages(null)
                                    runnableCodeForDescendingTimer = null
                                }
                            }
                        }
                        // The ignoreCase comparisons are null-safe. A missing errors or global
                        // gives false, so the flow falls through to the else branch.
                        has_order_model.errors?.global.equals("token_invalid", true) || has_order_model.errors?.global.equals("account_pending_verification", true) -> {
                            // The stored token and user are cleared before AccountActivity opens.
                            // finishAffinity then closes this task's activities, so back cannot
                            // return to the signed-in screen.
                            Hawk.put("Token", null)
                            saveUser(null)
                            logout(getMainActivity())
                            showToast(getMainActivity(), resources.getString(R.string.token_invalid), ToastableType.Warning)
                            getMainActivity().startActivity(Intent(getMainActivity(), AccountActivity::class.java))
                            getMainActivity().finishAffinity()
                        }
                        else -> {
                            // Unlike the check above, this match is exact and case-sensitive.
                            when (has_order_model.errors?.global) {
                                "account_is_blocked_by_admin_please_try_again_later" -> {
                                    logout(getMainActivity())

                                    Hawk.put("Token", null)
                                    saveUser(null)
                                    showToast(getMainActivity(), resources.getString(R.string.account_is_blocked_by_admin_please_try_again_later), ToastableType.Warning)
                                    getMainActivity().startActivity(Intent(getMainActivity(), AccountActivity::class.java))
                                    getMainActivity().finishAffinity()
                                }
                                else -> showToast(getMainActivity(), resources.getString(R.string.someError))
                            }
                        }
                    }

                    // Both success paths end here. The subscription is released and the loading
                    // indicator is dismissed whatever branch was taken above.
                    disposable?.dispose()
                    dissmisLoading(getMainActivity())
                }, {
                    disposable?.dispose()
                    // Failures are routed to handelApiError, which cannot cancel here. Its retry
                    // calls hasOrder again, which shows loading anew.
                    handelApiError(mainActivity, it, cancellable = false) {
                        hasOrder()
                    }

                    it.printStackTrace()
                })
    }

    /**
     * Both radio buttons are set explicitly on every click so that exactly one stays checked. Each
     * row and its button share identical logic.
     */
    private fun Remotevideo() {
        // in-person lesson is selected by default
        requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=true


        // in-person row: select it, show cash option and pick cash
        requireView().findViewById<LinearLayout>(R.id.radio_button_attendingTheTeacher).setOnClickListener{
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=true
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=false
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.VISIBLE
            // The in-person choice sends "0" to the model. Remote video sends "1".
            model.set_remote("0")
            // callOnClick runs the cash button's own listener, so the payment state follows the
            // lesson type.
            requireView().findViewById<RadioButton>(R.id.cash).callOnClick()

        }

        // in-person radio button: same as its row
        requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).setOnClickListener{
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=true
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=false
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.VISIBLE
            model.set_remote("0")
            requireView().findViewById<RadioButton>(R.id.cash).callOnClick()

        }


        // remote video row: select it, hide cash option and pick credit
        requireView().findViewById<LinearLayout>(R.id.radio_button_remoteVideo).setOnClickListener{
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=false
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=true
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.GONE
            model.set_remote("1")
            // Cash is hidden for remote video, so credit is forced to keep the payment choice
            // valid.
            requireView().findViewById<RadioButton>(R.id.credit).callOnClick()

        }

        // remote video radio button: same as its row
        requireView().findViewById<RadioButton>(R.id.remoteVideo).setOnClickListener{
            requireView().findViewById<RadioButton>(R.id.attendingTheTeacher).isChecked=false
            requireView().findViewById<RadioButton>(R.id.remoteVideo).isChecked=true
            requireView().findViewById<RelativeLayout>(R.id.CashGone).visibility=View.GONE
            model.set_remote("1")
            requireView().findViewById<RadioButton>(R.id.credit).callOnClick()

        }
    }
}
