/*
 * Error path of the rating submission from ShowRatingDialogSubmitListener: reloads order state,
 * hides loading and the paid section, disposes the rating subscription via the shared Ref and logs
 * the throwable. The rating dialog itself stays open.
 */
package com.norsaria.hessati.main.homeTeacher

import android.util.Log
import android.view.View

import com.norsaria.hessati.utils.dissmisLoading

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class ShowRatingDialogErrorConsumer(
    private val outer: ShowRatingDialogSubmitListener,
    private val ratingDisposable: Ref.ObjectRef<Disposable?>
): Consumer<Throwable> {
    override fun accept(throwable: Throwable?) {
        outer.fragment.hasOrder()
        dissmisLoading(outer.fragment.homeActivity)
        outer.fragment.paid_section_new?.visibility = View.GONE

        ratingDisposable.element?.dispose()

        Log.e("Throwable", throwable.toString())
    }
}
