/*
 * Fills the home drawer and header views with the current teacher's data and wires up the online
 * switch and the profile links. With no user, it shows a message and goes back to the account
 * screen instead. Tapping the switch calls the toggle endpoint on an IO thread and handles the
 * result on the main thread. A success reply sets the stored online flag and the database state,
 * and starts or stops location tracking. Any other reply, or a failure, resets the switch to the
 * saved flag.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.Intent
import android.util.Log
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.makeramen.roundedimageview.RoundedImageView
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.toast
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.profile.ProviderProfileActivity
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.saveUser
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserDataInDrawerRunnable(private val homeActivity: HomeActivity) : Runnable {

    override fun run() {
        // Without a user the views cannot be filled, so the stack is closed and login reopened;
        // the return skips the rest of run.
        if (homeActivity.user == null) {
            homeActivity.run {
                toast(resources.getString(R.string.Problem_obtaining_user_data_please_log_in)
                )
            }
            homeActivity.finishAffinity()
            homeActivity.startActivity(Intent(homeActivity, AccountActivity::class.java))
            return
        }
        homeActivity.user?.let {
            // Balance is shown with a fixed SAR suffix; a null balance prints as "null SAR",
            // because string templates render null that way.
            homeActivity.findViewById<TextView>(R.id.total_cost_per_hour).text = "${homeActivity.user?.balance} SAR"
            homeActivity.findViewById<TextView>(R.id.hours_count).text = homeActivity.user?.hours_count
            loadImage(homeActivity.findViewById<RoundedImageView>(R.id.user_image), homeActivity.user?.image)
            homeActivity.findViewById<TextView>(R.id.students_count).text = homeActivity.user?.students_count
            // The rating falls back to 0 when the user has none.
            homeActivity.findViewById<RatingBar>(R.id.rating_bar).rating = homeActivity.user?.rating?.toFloat() ?: 0f
            homeActivity.findViewById<TextView>(R.id.user_name).text = homeActivity.user?.name
            homeActivity.findViewById<TextView>(R.id.description).text = homeActivity.user?.degree
            homeActivity.findViewById<TextView>(R.id.number_text).text = it.phone
            // user_name was already set above; this later write from it.name is the value that
            // stays.
            homeActivity.findViewById<TextView>(R.id.user_name).text = it.name
            loadImage(homeActivity.findViewById<RoundedImageView>(R.id.user_image2), homeActivity.user?.image)
            homeActivity.findViewById<RatingBar>(R.id.rating_bar2).rating = homeActivity.user?.rating?.toFloat() ?: 0f
            homeActivity.findViewById<TextView>(R.id.number_text2).text = it.phone
            homeActivity.findViewById<TextView>(R.id.user_name2).text = it.name
            // Only the string "1" counts as online; any other value, including null, shows the
            // switch off.
            homeActivity.findViewById<SwitchCompat>(R.id.online2).isChecked = homeActivity.user?.online == "1"
            // An empty listener replaces any earlier one, so the isChecked writes below run no
            // change handler.
            homeActivity.findViewById<SwitchCompat>(R.id.online2).setOnCheckedChangeListener { _, _ -> }
            // A tap flips the switch at once; the callbacks below then set it to the server's
            // answer or back to the saved flag.
            homeActivity.findViewById<SwitchCompat>(R.id.online2).onClick {
                // Work runs on Schedulers.io and results arrive on the main thread, so the
                // callbacks can touch views and show toasts; the disposable is kept on the
                // activity.
                homeActivity.statusDisposable = ApiService.Factory.create().toggleOnline().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe ({ res ->
                    homeActivity.statusDisposable?.dispose()
                    // Both checks ignore case, and any result other than user_is_now_offline is
                    // treated as the user now being online.
                    if (res.message.equals("success", true)) {
                        if (res.data?.result.equals("user_is_now_offline", true)) {
                            // The in-memory flag is changed before saveUser, so the stored copy
                            // matches what the switch will show.
                            homeActivity.user?.online = "0"
                            saveUser(homeActivity.user)
                            homeActivity.user?.user_id?.let {
                                DatabaseHelper.getHelper(homeActivity)
                                        .updateUserState(it, "0")
                            }
                            homeActivity.stopLocationService()
                            homeActivity.findViewById<SwitchCompat>(R.id.online2).isChecked = false
                        } else {
                            // Going online sets startLocation before starting the location
                            // service, the reverse of the offline branch.
                            homeActivity.user?.online = "1"
                            saveUser(homeActivity.user)
                            homeActivity.startLocation = true
                            homeActivity.user?.user_id?.let {
                                DatabaseHelper.getHelper(homeActivity)
                                        .updateUserState(it, "1")
                            }
                            homeActivity.startLocationService()
                            homeActivity.findViewById<SwitchCompat>(R.id.online2).isChecked = true
                        }
                    } else {
                        // A null errors or global falls through to the generic error toast.
                        when (res.errors?.global) {
                            "token_invalid" -> {
                                // An invalid token clears the database state, token and user, then
                                // restarts at the account screen.
                                DatabaseHelper.getHelper(homeActivity).deleteUserState()
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                showToast(homeActivity, homeActivity.resources.getString(R.string.token_not_provided))
                                homeActivity.finishAffinity()
                                homeActivity.startActivity(Intent(homeActivity, AccountActivity::class.java))
                                homeActivity.animateStart()
                            }
                            "you_are_not_yet_verified_by_admins_as_a_teacher" -> {
                                showToast(homeActivity, homeActivity.resources.getString(R.string.you_are_not_yet_verified_by_admins_as_a_teacher), ToastableType.Warning)
                            }
                            else -> showToast(homeActivity, homeActivity.resources.getString(R.string.someError))
                        }
                        // restore the switch to the saved state
                        homeActivity.findViewById<SwitchCompat>(R.id.online2).isChecked = homeActivity.user?.online == "1"
                    }
                }, { error ->
                    homeActivity.statusDisposable?.dispose()
                    // A failed call hides any loading indicator, puts the switch back to the saved
                    // flag and only logs the error.
                    dissmisLoading(homeActivity)
                    homeActivity.findViewById<SwitchCompat>(R.id.online2).isChecked = homeActivity.user?.online == "1"
                    error.run { Log.e("Throwable", this.toString()) }
                })
            }
            // The edit text and the header section both open the profile screen.
            homeActivity.findViewById<TextView>(R.id.edit).setOnClickListener {
                homeActivity.startActivity(Intent(homeActivity,
                        ProviderProfileActivity::class.java))
            }

            // The specialist label always shows the teacher string on this screen.
            homeActivity.findViewById<TextView>(R.id.specialist).text = homeActivity.resources.getString(R.string.teacher)
            homeActivity.findViewById<LinearLayout>(R.id.header_section).setOnClickListener {
                homeActivity.startActivity(Intent(homeActivity,
                        ProviderProfileActivity::class.java))
            }

        }
    }
}
