/*
 * Checks a rating dialog's input and sends the rating to the API. The star count is read through
 * the shared Ref, while the chosen option id is read from the activity. A request goes out only
 * when an option id is set. The reply then closes the dialog, shows a warning or shows a generic
 * error, and the loading indicator is dismissed in every outcome.
 */
package com.norsaria.hessati.main.homeClient

import android.util.Log
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

internal class RatingSubmitClickListener internal constructor(private val activity: MainActivity,
                                                             private val ratingBarRef: Ref.ObjectRef<RatingBar>,
                                                             private val orderReview: HasOrderResult.Data.Order?,
                                                             private val alertDialog: AlertDialog)
    : View.OnClickListener {
    override fun onClick(view: View?) {

        // If stars are given but no option is chosen, the submission is blocked with a toast.
        if (ratingBarRef.element.rating > 0) {
            if (activity.rating_option_id.isNullOrEmpty()) {
                showToast(activity, activity.resources.getString(R.string.you_should_choose_rating_option))
                return
            }
        }

        // If an option is chosen but there are zero stars, the submission is blocked with a toast.
        // If both are empty, the code falls through and nothing is sent.
        if (ratingBarRef.element.rating == 0F && !activity.rating_option_id.isNullOrEmpty()) {
            showToast(activity, activity.resources.getString(R.string.you_should_put_rating))
            return
        }

        // Reaching this point with an option id means the stars are above zero, so the request
        // carries both values.
        if (!activity.rating_option_id.isNullOrEmpty()) {
            val ratingDisposable = Ref.ObjectRef<Disposable>()
            ratingDisposable.element = null
            showLoading(activity)
            // A missing order sends an empty order id, and the rating is sent as float text; for
            // example, 4 stars becomes "4.0".
            ratingDisposable.element = ApiService.create().addRating(orderReview?.order_id ?: "",
                    ratingBarRef.element.rating.toString(),
                    activity.rating_option_id ?: "")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .distinctUntilChanged()
                    .subscribe({ result ->
                        if (result.message.equals("success",true)){
                            // Only this result text closes the dialog. Any other success reply
                            // shows its result as a warning.
                            if (result.data?.result.equals("thank_you_for_rating",true)){

                                alertDialog.dismiss()
                            }else{

                                showToast(activity, result.data?.result?:"",ToastableType.Warning)
                            }
                        }else{

                            // Any message other than "success", compared without regard to letter
                            // case, gives the generic error toast.
                            showToast(activity, activity.resources.getString(R.string.someError))

                        }
                        ratingDisposable.element?.dispose()
                        dissmisLoading(activity)
                    }, { e ->
                        dissmisLoading(activity)
                        ratingDisposable.element?.dispose()
                        // Failures are only logged, and the dialog stays open.
                        Log.e("Throwable", e.toString())
                    })

        }
    }

}
