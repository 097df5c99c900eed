/*
 * Shows a teacher's profile. It fetches the user by id from the API and fills the views and an
 * image slider with the reply. onCreate gets the id from an "id" extra, or else from the user_id
 * of a JSON "data" extra parsed with Gson. Either way it calls getUserData. Only a successful
 * reply sets teacherProfile and then calls initView and setSliderViews. A token_invalid error
 * clears stored credentials and sends the user to AccountActivity.
 */
package com.norsaria.hessati.main.teacherProfile

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import com.smarteist.autoimageslider.IndicatorAnimations
import com.smarteist.autoimageslider.SliderAnimations

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_teacher_profile.*

class TeacherProfileActivity : AppCompatActivity() {
    // The id sent to getUserById; it stays empty when neither extra supplies one.
    var id=""
    // Null until a reply arrives; every read below is null-safe, so missing fields show as blank
    // text.
    private var teacherProfile: UpdateAccountResult.Data.User?=null
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }
    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_profile)
        // Set here as well as in onResume, so the activity is registered before the first resume.
        App.currentDisplayedActivity = this
        if (!intent.getStringExtra("id").isNullOrEmpty()){
            id=intent.getStringExtra("id")!!
            getUserData()
        }else{
            // This parsed profile only supplies the id; no view reads it before the server reply
            // replaces it. A missing "data" extra makes Gson return null, so id becomes "".
            teacherProfile = Gson().fromJson<UpdateAccountResult.Data.User>(intent.getStringExtra("data"),UpdateAccountResult.Data.User::class.java)
            id=teacherProfile?.user_id ?: ""
            getUserData()
        }

        back.setOnClickListener { finish()}
    }
    private fun initView(){
        nationality_flag.loadImage(teacherProfile?.nationality_flag)
        // A missing rating shows as zero stars.
        rating_bar.rating = teacherProfile?.rating?.toFloat() ?: 0f
        user_name.text=teacherProfile?.name
        description.text=teacherProfile?.education_level
        total_cost_per_hour.text=teacherProfile?.total_cost_per_hour
        hours_count.text=teacherProfile?.hours_count
        students_count.text=teacherProfile?.students_count
        degree_text.text=teacherProfile?.degree
        experience.text=teacherProfile?.experience
        education_level.text=teacherProfile?.education_level
        // Builds one line per subject, e.g. category Math and subject Algebra give "Math\ Algebra
        // ,\n ".
        var s=""
        teacherProfile?.subjects?.forEach {
            s+= "${it?.category?.name}\\ ${it?.name} ,\n "
        }
        user_image.loadImage(teacherProfile?.image)
        specialization_teach.text=s
        // Any value other than "female", including null, shows the male label.
        gender_text.text=if (teacherProfile?.gender=="female"){resources.getString(R.string.female)}else{resources.getString(R.string.male)}
        profile_text.text=teacherProfile?.profile
        // Only the exact string "1" shows the verified section; anything else hides it.
        if (teacherProfile?.is_verified_by_admins == "1"){
            verifiy_section.visibility= View.VISIBLE
        }else{
            verifiy_section.visibility= View.GONE

        }
    }
    private fun setSliderViews() {
        val sliderAdapter = SliderAdapter(this, teacherProfile?.ads)
        imageSlider.setSliderAdapter(sliderAdapter)
        imageSlider.setIndicatorAnimation(IndicatorAnimations.WORM)
        imageSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
        imageSlider.setAutoCycleDirection(2)

        imageSlider.setIndicatorSelectedColor(Color.WHITE)
        // Unselected indicators are drawn in translucent white, against solid white for the
        // selected one.
        imageSlider.setIndicatorUnselectedColor(Color.parseColor("#56FFFFFF"))
        imageSlider.setScrollTimeInSec(4)

        imageSlider.startAutoCycle()
    }
    // Runs one request per call and shows a loading dialog until either callback dismisses it.
    private fun getUserData() {
        // Kept as a local so the callbacks can dispose it after the single result.
        var userDisposable: Disposable? = null
        showLoading()
        // The network call runs on the io scheduler and results return on the main thread, because
        // the callbacks touch views.
        userDisposable = ApiService.create().getUserById(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                // The "success" check ignores case.
                if (it.message.equals("success", true)) {
                    teacherProfile = it.data?.user
                    initView()
                    setSliderViews()

                } else {
                    // An invalid token wipes the stored user state and the Hawk Token and User
                    // entries. finishAffinity then closes this task's activities before the
                    // account screen opens.
                    if (it.errors?.global == "token_invalid") {
                        DatabaseHelper.getHelper(this).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(resources.getString(R.string.token_not_provided))
                        finishAffinity()
                        startActivity(Intent(this, AccountActivity::class.java))
                        animateStart(this)
                    } else {
                        showToast(resources.getString(R.string.someError))
                    }
                }
                // Runs on every reply path, so the loading dialog never stays open after a
                // response.
                dissmisLoading(this)
                userDisposable?.dispose()
            }, {
                // On a failed request the dialog closes but no message appears, and the views stay
                // empty.
                dissmisLoading(this)
                userDisposable?.dispose()
            })
    }
}
