/*
 * Validates and submits a rating from the rating dialog. The star value comes from a RatingBar
 * held in a Ref and the chosen option from the fragment's rating_option_id; a mismatched pair
 * shows a toast and keeps the dialog open. A complete pair goes to addRating on an IO thread, with
 * results delivered on the main thread to the success and error consumers.
 */
package com.norsaria.hessati.main.homeTeacher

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

class ShowRatingDialogSubmitListener(
    val fragment: HomeFragment,
    val ratingBar: Ref.ObjectRef<RatingBar>,
    val orderReview: HasOrderResult.Data.Order?,
    val alertDialog: AlertDialog?
): View.OnClickListener {
    override fun onClick(view: View?) {
        // Stars without an option, for example rating 3.0 with an empty option id, are rejected.
        if (ratingBar.element.rating > 0 && fragment.rating_option_id.isNullOrEmpty()) {
            fragment.homeActivity.let {
                showToast(it, fragment.resources.getString(R.string.you_should_choose_rating_option))
            }
            return
        } else if (ratingBar.element.rating == 0f && !fragment.rating_option_id.isNullOrEmpty()) {
            fragment.homeActivity.let {
                showToast(it, fragment.resources.getString(R.string.you_should_put_rating))
            }
            return
        } else if (!fragment.rating_option_id.isNullOrEmpty()) {
            // The Ref exists before subscribing so both consumers can later read the assigned
            // Disposable and dispose it.
            val ratingDisposable: Ref.ObjectRef<Disposable?> = Ref.ObjectRef()
            ratingDisposable.element = null

            showLoading(fragment.homeActivity)
            ratingDisposable.element = ApiService.create().addRating(
                orderReview?.order_id,
                ratingBar.element.rating.toString(),
                fragment.rating_option_id
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(ShowRatingDialogSuccessConsumer(this, ratingDisposable),
                    ShowRatingDialogErrorConsumer(this, ratingDisposable)
                )

        } else {
            alertDialog?.dismiss()
        }
    }
}
