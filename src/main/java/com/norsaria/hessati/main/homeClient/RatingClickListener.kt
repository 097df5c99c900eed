/*
 * Checks the rating dialog's star value against the fragment's chosen rating option, then sends
 * the rating for the order to the API on an IO thread while a loading indicator shows. A reply
 * goes to RatingReplyConsumer and an error goes to RatingErrorConsumer. Both receive the same
 * disposable holder, so either one can end the subscription.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import android.widget.RatingBar

import androidx.appcompat.app.AlertDialog

import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlin.jvm.internal.Ref

class RatingClickListener(
    val fragment: MainFragment,
    private val ratingBarRef: Ref.ObjectRef<RatingBar>,
    private val orderReview: HasOrderResult.Data.Order?,
    private val alertDialog: AlertDialog?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Stars without a chosen option are rejected with a toast. For example, a rating of 3.0
        // with a null option stops here.
        if (ratingBarRef.element.rating > 0 && fragment.rating_option_id.isNullOrEmpty()) {
            fragment.mainActivity?.showToast(fragment.resources.getString(R.string.you_should_choose_rating_option))
            return
        }
        // A chosen option with zero stars is rejected in the same way.
        if (ratingBarRef.element.rating == 0f && !fragment.rating_option_id.isNullOrEmpty()) {
            fragment.mainActivity?.showToast(fragment.resources.getString(R.string.you_should_put_rating))
            return
        }

        // Past the checks, stars and option are either both set or both empty. When both are
        // empty, the dialog just closes and nothing is sent.
        if (!fragment.rating_option_id.isNullOrEmpty()) {
            // The holder exists before subscribing so the consumers can capture it. Its element is
            // filled in once subscribe returns.
            val ratingDisposable = Ref.ObjectRef<Disposable?>()
            ratingDisposable.element = null
            fragment.mainActivity.showLoading()
            // A missing order id or option becomes an empty string. The float rating is sent as
            // text, such as "4.0".
            ratingDisposable.element = ApiService.create().addRating(
                orderReview?.order_id ?: "",
                ratingBarRef.element.rating.toString(),
                fragment.rating_option_id ?: ""
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(
                    RatingReplyConsumer(fragment, alertDialog!!, ratingDisposable),
                    RatingErrorConsumer(this, ratingDisposable)
                )
        } else alertDialog?.dismiss()
    }
}
