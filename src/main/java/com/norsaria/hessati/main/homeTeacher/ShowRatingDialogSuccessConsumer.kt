/*
 * Handles the addRating reply. A case-insensitive "success" with result "thank_you_for_rating"
 * closes the rating dialog, while success with any other result shows the message as a warning
 * toast. Any other message reloads order state, hides the paid section and shows a generic error.
 * Every reply ends by disposing the rating subscription and dismissing loading.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View

import com.norsaria.hessati.R
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.ToastableType

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class ShowRatingDialogSuccessConsumer(
    private val outer: ShowRatingDialogSubmitListener,
    private val ratingDisposable: Ref.ObjectRef<Disposable?>
): Consumer<MainReplay> {
    override fun accept(result: MainReplay?) {
        // A null result makes the !! throw; a null message compares unequal and goes to the else
        // branch.
        if (result!!.message.equals("success", true)) {
            if (result.data?.result.equals("thank_you_for_rating", true)) {
                outer.alertDialog?.dismiss()
            } else {
                outer.fragment.homeActivity.let {
                    showToast(it, result.message ?: "", ToastableType.Warning)
                }
            }

        } else {
            outer.fragment.hasOrder()
            outer.fragment.paid_section_new?.visibility = View.GONE

            showToast(outer.fragment.homeActivity, outer.fragment.homeActivity.resources.getString(R.string.someError))
        }

        ratingDisposable.element?.dispose()
        dissmisLoading(outer.fragment.homeActivity)
    }
}
