/*
 * Handles a rating reply. A "thank_you_for_rating" result clears the fragment's chosen rating
 * option and closes the dialog. Any other result is shown as a warning. A non-success message
 * makes the fragment reload its order state and shows a generic error. In every case the
 * subscription is disposed through the shared reference and loading is dismissed.
 */
package com.norsaria.hessati.main.homeClient

import androidx.appcompat.app.AlertDialog
import com.norsaria.hessati.R
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showToast
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class RatingReplyConsumer(val fragment: MainFragment, val alertDialog: AlertDialog, val ratingDisposable: Ref.ObjectRef<Disposable?>) :
    Consumer<MainReplay> {
    override fun accept(replay: MainReplay) {

        if (replay.message.equals("success", true)) {

            // The result is matched ignoring case, so a reply whose data is null falls to the
            // warning branch.
            if (replay.data?.result.equals("thank_you_for_rating", true)) {
                fragment.rating_option_id = null
                alertDialog.dismiss()
            } else {

                if (fragment.mainActivity != null)
                    fragment.mainActivity.showToast(
                        replay.data?.result ?: "",
                        ToastableType.Warning
                    )
            }


        } else {
            fragment.hasOrder()
            fragment.mainActivity.showToast(fragment.mainActivity.resources.getString(R.string.someError))

        }
        ratingDisposable.element?.dispose()
        dissmisLoading(fragment.mainActivity)

    }

}
