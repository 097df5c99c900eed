/*
 * Binds order rows for the orders lists and runs the row actions against the server.
 * onBindViewHolder derives state flags from each order's type and status and shows only the
 * fitting buttons. It hands every button a click object built with the order, this adapter, the
 * holder and the position. The network methods share one pattern: show loading, call ApiService on
 * an io thread and answer on the main thread. They accept a "success" message, refresh the row or
 * report the error, then dismiss and dispose. Rating needs getRatingOption first, since it fills
 * the options that the dialog and addRating read.
 */
package com.norsaria.hessati.main.previousOrders

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.omarhaj.core.interfaces.ThreadType
import co.omarhaj.core.session.ChatSDK
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.main.sheet.PreviousOrderOffersSheets
import com.norsaria.hessati.main.sheet.cancel.CancelSheets
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.norsaria.hessati.utils.confirmationDialog
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.loadImage
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.tokenInvalid
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Rows of the orders lists (type FINISHED, SCHEDULED, CURRENTORDER or NOW). A row shows the order
 * and only the actions that fit its state and the user's side: the student rates the teacher,
 * starts the lesson, cancels, picks an offer, calls or chats with the teacher and makes a scheduled
 * order the current one; the teacher rates the student, cancels, calls or chats with the student
 * and navigates to the lesson. Open orders of the current lists can be followed on the home.
 * The adapter keeps the list it is given, so rows follow later changes to it.
 */
class PreviousOrderAdapter(
    data: MutableList<HasOrderResult.Data.Order>?,
    activity: PreviousOrdersActivity,
    private val type: String
) : RecyclerView.Adapter<PreviousOrderAdapter.PreviousOrderViewHolder>() {

    /**
     * Every method below returns early when this is null, so clearing it turns later actions and
     * answers into no-ops.
     */
    var activity: PreviousOrdersActivity? = activity
    /**
     * Rows removed or replaced here change the same list the caller holds.
     */
    var myData: MutableList<HasOrderResult.Data.Order>? = data

    /**
     * Filled by getRatingOption before each dialog opens; the spinner shows these options in this
     * order.
     */
    private var ratingOptions: List<RatingOptionsResult.Data.RatingOption?>? = null
    /**
     * The option picked in the open dialog, reset each time a dialog opens; submit needs it
     * non-empty.
     */
    private var rating_option_id: String? = null

    /**
     * A getter, so the user is read again on every use; a missing user or any other type counts as
     * a student.
     */
    private val isTeacher: Boolean get() = getUser()?.type == "service_provider"

    /**
     * All views are found once per holder; a layout missing any of these ids makes holder creation
     * fail, because the fields are non-null.
     */
    class PreviousOrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var order_number: TextView = view.findViewById(R.id.order_number)
        var subject_name: TextView = view.findViewById(R.id.subject_name)
        var name: TextView = view.findViewById(R.id.name)
        var image: ImageView = view.findViewById(R.id.image)
        var date: TextView = view.findViewById(R.id.date)
        var time: TextView = view.findViewById(R.id.time)
        var address: TextView = view.findViewById(R.id.address)
        var price: TextView = view.findViewById(R.id.price)

        // student actions
        var rate: View = view.findViewById(R.id.rate)
        var start_lesson: View = view.findViewById(R.id.start_lesson)
        var cancel: View = view.findViewById(R.id.cancel)
        var call_teacher: View = view.findViewById(R.id.call_teacher)
        var chat: View = view.findViewById(R.id.chat)
        var make_default: View = view.findViewById(R.id.make_default)
        var offers: View = view.findViewById(R.id.offers)

        // teacher actions
        var rate_student: View = view.findViewById(R.id.rate_student)
        var cancel_lesson: View = view.findViewById(R.id.cancel_lesson)
        var call_student: View = view.findViewById(R.id.call_student)
        var chat_student: View = view.findViewById(R.id.chat_student)
        var navigate: View = view.findViewById(R.id.navigate)

        // both sides
        var follow_order: View = view.findViewById(R.id.follow_order)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviousOrderViewHolder {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the view itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_previous_order, parent, false)
        return PreviousOrderViewHolder(v)
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount(): Int = myData?.size ?: 0

    override fun onBindViewHolder(holder: PreviousOrderViewHolder, position: Int) {
        val order = myData?.get(position)
        val teacher = isTeacher
        val status = order?.status
        // Either field can mark the end state: an order of type CANCELED with any status, or any
        // type with status CANCELED, counts as canceled.
        val canceled = order?.type == "CANCELED" || status == "CANCELED"
        val finished = order?.type == "FINISHED" || status == "LESSON_ENDED"
        // Open means neither canceled nor finished. Example: type SCHEDULED with status
        // RECEIVING_OFFERS is open and receiving, but not coming.
        val open = order != null && !canceled && !finished
        val receiving = open && status == "RECEIVING_OFFERS"
        val coming = open && (status == "TEACHER_IS_ON_HIS_WAY" || status == "TEACHER_IS_READY_FOR_ONLINE_LESSON")
        val hasTeacher = order?.service_provider != null

        holder.order_number.text = order?.order_id
        holder.subject_name.text = order?.subject?.name
        // Each side sees the other party: the teacher sees the customer, the student sees the
        // teacher.
        holder.name.text = if (teacher) order?.customer?.name else order?.service_provider?.name
        holder.image.loadImage(if (teacher) order?.customer?.image else order?.service_provider?.image)
        holder.date.text = order?.date
        holder.time.text = order?.time
        holder.address.text =
            if (order?.is_remote == "1") activity?.resources?.getString(R.string.remoteVideo) else order?.address
        // A finished lesson shows what it cost, any other order the agreed price per hour.
        val price = if (finished) order?.payment_amount else order?.cost_per_hour
        // The text is set even when the view is hidden. Example: a finished order with
        // payment_amount "120" shows "120 SAR".
        holder.price.visibility = if (price.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.price.text = "$price SAR"

        // Example: a student's finished order with a teacher and service_provider_rating "0" or
        // "0.0" shows rate, while "4.0" hides it.
        holder.rate.show(!teacher && finished && hasTeacher && notRated(order?.service_provider_rating))
        // Example: status TEACHER_IS_ON_HIS_WAY with teacher_arrived "0" hides the button until
        // the flag becomes "1"; an online-ready status needs no flag.
        holder.start_lesson.show(
            !teacher && open && (status == "TEACHER_IS_READY_FOR_ONLINE_LESSON" ||
                    (status == "TEACHER_IS_ON_HIS_WAY" && order?.teacher_arrived == "1"))
        )
        // Cancel stays available while offers come in or the teacher is coming; any other status
        // hides it.
        holder.cancel.show(!teacher && (receiving || coming))
        holder.call_teacher.show(!teacher && open && hasTeacher)
        holder.chat.show(!teacher && open && hasTeacher)
        // Only orders of type SCHEDULED can be made the current one.
        holder.make_default.show(!teacher && open && order?.type == "SCHEDULED")
        holder.offers.show(!teacher && receiving)

        holder.rate_student.show(teacher && finished && notRated(order?.customer_rating))
        holder.cancel_lesson.show(teacher && coming)
        // Unlike the chat button, calling the student needs no teacher on the order.
        holder.call_student.show(teacher && open)
        holder.chat_student.show(teacher && open && hasTeacher)
        // Navigation needs a non-remote order with both coordinates; once latitude is non-null,
        // order is known non-null, so longitude needs no safe call.
        holder.navigate.show(teacher && open && hasTeacher && order?.is_remote != "1" && order?.latitude != null && order.longitude != null)

        // Depends on the list this adapter was built for as well as the order: lists other than
        // CURRENTORDER and NOW never show it.
        holder.follow_order.show(open && (type == "CURRENTORDER" || type == "NOW"))

        // Listeners are set again on every bind because holders are recycled, and each captures
        // this bind's order and position. Rate, cancel and chat use one click class for both
        // sides, while the two call buttons use different ones.
        holder.rate.setOnClickListener(PreviousOrderRateClick(order, this, holder, position))
        holder.start_lesson.setOnClickListener(PreviousOrderStartLessonClick(order, this, holder, position))
        holder.cancel.setOnClickListener(PreviousOrderCancelClick(order, this, holder, position))
        holder.call_student.setOnClickListener(PreviousOrderCallStudentClick(order, this, holder, position))
        holder.chat.setOnClickListener(PreviousOrderChatClick(order, this, holder, position))
        holder.make_default.setOnClickListener(PreviousOrderMakeDefaultClick(order, this, holder, position))
        holder.rate_student.setOnClickListener(PreviousOrderRateClick(order, this, holder, position))
        holder.call_teacher.setOnClickListener(PreviousOrderCallTeacherClick(order, this, holder, position))
        holder.chat_student.setOnClickListener(PreviousOrderChatClick(order, this, holder, position))
        holder.cancel_lesson.setOnClickListener(PreviousOrderCancelClick(order, this, holder, position))
        holder.offers.setOnClickListener(PreviousOrderOffersClick(order, this, holder, position))
        holder.follow_order.setOnClickListener(PreviousOrderFollowClick(order, this, holder, position))
        holder.navigate.setOnClickListener(PreviousOrderNavigateClick(order, this, holder, position))
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no room in the row.
     */
    private fun View.show(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** A rating the server has not set yet comes as null, empty or zero. */
    private fun notRated(rating: String?) = rating.isNullOrEmpty() || rating.toFloatOrNull() == 0f

    /**
     * Cancel the order of the row with a reason from CancelSheets.
     */
    fun cancelOrder(position: Int) {
        val activity = activity ?: return
        // The position is fixed when the sheet opens; a null reason is passed on as an empty
        // string.
        CancelSheets.getInstance(activity) { reason, message ->
            PreviousOrderCancelOrderAction(this, position).invoke(reason ?: "", message)
        }.show(activity.supportFragmentManager, "bottomSheetDialog")
    }

    /**
     * The student picks one of the offers of the row's order. A canceled order leaves the list,
     * a picked offer reloads the row.
     */
    fun pickOrder(order: HasOrderResult.Data.Order?, position: Int) {
        val activity = activity ?: return
        // true reloads the row by id; false removes it only if the captured position is still
        // inside the list, which may have shrunk while the sheet was open.
        PreviousOrderOffersSheets.getInstance(activity, order?.order_id) { selected ->
            if (selected) {
                refreshOrder(order?.order_id)
            } else if (position < (myData?.size ?: 0)) {
                myData?.removeAt(position)
                // A full rebind also refreshes the positions captured by the other rows'
                // listeners.
                notifyDataSetChanged()
            }
        }.show(activity.supportFragmentManager, "bottomSheetDialog")
    }

    /**
     * After a confirmation, starts the lesson of the order, then reloads its row.
     */
    fun startLesson(order_id: String?) {
        val activity = activity ?: return
        // A null order_id returns before any dialog is shown.
        val id = order_id ?: return
        confirmationDialog(
            activity, PreviousOrdersActivity.activityMainContainer,
            activity.resources.getString(R.string.start_lesson),
            activity.resources.getString(R.string.do_you_want_start_lesson)
        ) {
            var disposable: Disposable? = null
            showLoading(activity)
            // Runs only after the user confirms in the dialog.
            disposable = ApiService.create().startOrder(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ replay ->
                    if (replay.message.equals("success", true)) {
                        // Only this result reloads the row; another success result shows the
                        // server's message as a warning.
                        if (replay.data?.result == "lesson_has_been_started_successfully")
                            refreshOrder(id)
                        else
                            showToast(activity, replay.message ?: "", ToastableType.Warning)
                    } else onError(replay.errors?.global)
                    // Loading is dismissed and the subscription ended after whichever branch ran,
                    // and again on failure below.
                    dissmisLoading(activity)
                    disposable?.dispose()
                }, {
                    dissmisLoading(activity)
                    disposable?.dispose()
                    Log.e("Throwable", it.toString())
                })
        }
    }

    /**
     * Opens the chat room of the order: the public thread named after the order id.
     */
    fun openMyRoom(order_id: String?) {
        val activity = activity ?: return
        // Rooms are matched by name: order "123" opens the public thread named "123". Any failure
        // while listing threads counts as no room.
        val thread = try {
            ChatSDK.thread().getThreads(ThreadType.Public)?.firstOrNull { it.name == order_id }
        } catch (e: Throwable) {
            Log.e("Throwable", e.toString())
            null
        }
        // A missing id or room shows a message instead of opening the chat.
        if (order_id == null || thread == null) {
            showToast(activity, activity.resources.getString(R.string.you_can_not_start_message))
            return
        }
        // Both values are saved before the chat activity starts.
        Hawk.put("RoomId", thread.entityID)
        Hawk.put("OrderId", order_id)
        ChatSDK.ui().startChatActivityForID(activity, thread.entityID)
    }

    /**
     * Makes the order the user's current (important) one, then reloads its row.
     */
    fun setDefault(order_id: String?) {
        val activity = activity ?: return
        val id = order_id ?: return
        var disposable: Disposable? = null
        showLoading(activity)
        // Success shows a confirmation and reloads the row so it shows the order's new state.
        disposable = ApiService.create().makeOrderDefault(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ replay ->
                if (replay.message.equals("success", true)) {
                    showToast(activity, activity.resources.getString(R.string.save_successfully), ToastableType.Success)
                    refreshOrder(id)
                } else onError(replay.errors?.global)
                dissmisLoading(activity)
                disposable?.dispose()
            }, {
                dissmisLoading(activity)
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }

    /**
     * Loads the rating options, then shows the bill and rating dialog of the row's order.
     */
    fun getRatingOption(position: Int) {
        val activity = activity ?: return
        // The order is taken now, by position; a position outside the list returns before anything
        // loads.
        val order = myData?.getOrNull(position) ?: return
        var disposable: Disposable? = null
        showLoading(activity)
        disposable = ApiService.create().getRatingOptions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                if (it.message.equals("success", true)) {
                    // Missing options become an empty list: the dialog still opens, but submit
                    // then cannot pass the option check.
                    ratingOptions = it.data?.rating_options ?: arrayListOf()
                    showRatingDialog(order, position)
                } else onError(it.errors?.global)
                dissmisLoading(activity)
                disposable?.dispose()
            }, {
                dissmisLoading(activity)
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }

    /**
     * Builds and shows the bill and rating dialog for one order, reading the ratingOptions that
     * getRatingOption filled.
     */
    private fun showRatingDialog(order: HasOrderResult.Data.Order, position: Int) {
        val activity = activity ?: return
        val anchor = PreviousOrdersActivity.activityMainContainer
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_bill_rating, null)
        val dialog = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle).setView(dialogView).create()
        dialog.setCancelable(true)
        // Set before show, while the window still takes feature requests.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background leaves only the layout's own background visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogView.findViewById<TextView>(R.id.payment_date).text = order.date
        dialogView.findViewById<TextView>(R.id.hour_of_lesson).text = order.time_spent_serving
        // Any method other than "credit_card", null included, is shown as cash.
        dialogView.findViewById<TextView>(R.id.payment_method).text = activity.resources.getString(
            if (order.payment_method == "credit_card") R.string.credit else R.string.cash
        )
        dialogView.findViewById<TextView>(R.id.cost_per_hour).text = order.cost_per_hour
        dialogView.findViewById<TextView>(R.id.order_id).text = order.order_id
        // The dialog shows payment_amount_due, while the row shows payment_amount.
        dialogView.findViewById<TextView>(R.id.payment_amount).text = order.payment_amount_due
        dialogView.findViewById<View>(R.id.app_percent_section).visibility = View.GONE
        dialogView.findViewById<View>(R.id.vat_section).visibility = View.GONE
        // Closing goes through revealShow with false and the dialog instead of dismissing at once.
        dialogView.findViewById<View>(R.id.close_dialog).setOnClickListener {
            revealShow(anchor, dialogView, false, dialog)
        }

        // Cleared so a choice made in an earlier dialog cannot be submitted with this one.
        rating_option_id = null
        NorsariaSpinner(
            dialogView.findViewById<Spinner>(R.id.rating_spinner),
            getDefaultSpinnerAdapter(
                activity, activity.resources.getString(R.string.choose_rating_type),
                ratingOptions?.map { it?.option }?.toMutableList() ?: arrayListOf()
            ),
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    // The callback's position indexes ratingOptions directly; getOrNull leaves the
                    // id null for an index outside that list.
                    rating_option_id = ratingOptions?.getOrNull(position)?.rating_option_id
                }
            }, activity.resources.getColor(R.color.colorHint)
        )

        val typeOfRating = dialogView.findViewById<TextView>(R.id.type_of_rating)
        val ratingBar = dialogView.findViewById<RatingBar>(R.id.ratingBar)
        // Only whole values from 1 to 5 get a label; anything else, such as 0 or 2.5, clears it.
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            typeOfRating.text = when (rating) {
                1f -> activity.resources.getText(R.string.very_bad)
                2f -> activity.resources.getText(R.string.bad)
                3f -> activity.resources.getText(R.string.good)
                4f -> activity.resources.getText(R.string.very_good)
                5f -> activity.resources.getText(R.string.excellent)
                else -> ""
            }
        }

        dialogView.findViewById<View>(R.id.submit).setOnClickListener {
            // The rating is checked before the option. Example: 4 stars with an option picked
            // sends "4.0", the Float's text form. The !! follows the non-empty check, because a
            // mutable property is not smart-cast.
            when {
                ratingBar.rating == 0f ->
                    showToast(activity, activity.resources.getString(R.string.you_should_put_rating))
                rating_option_id.isNullOrEmpty() ->
                    showToast(activity, activity.resources.getString(R.string.you_should_choose_rating_option))
                else -> addRating(order, position, ratingBar.rating.toString(), rating_option_id!!, dialog)
            }
        }

        // The reveal animation starts from the shared container once the dialog is on screen.
        dialog.setOnShowListener { revealShow(anchor, dialogView, true, null) }
        dialog.show()
    }

    /**
     * Sends the rating for the order, using an empty id when order_id is null, and on thanks marks
     * the row as rated locally.
     */
    private fun addRating(
        order: HasOrderResult.Data.Order, position: Int, rating: String, optionId: String, dialog: AlertDialog
    ) {
        val activity = activity ?: return
        var disposable: Disposable? = null
        showLoading(activity)
        disposable = ApiService.create().addRating(order.order_id ?: "", rating, optionId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message.equals("success", true)) {
                    // Compared ignoring case; a missing data object gives false, so it takes the
                    // warning branch.
                    if (result.data?.result.equals("thank_you_for_rating", true)) {
                        // The student rates the teacher, the teacher the student; the row then
                        // no longer offers rating.
                        if (isTeacher) order.customer_rating = rating else order.service_provider_rating = rating
                        // No reload: once the local rating is set, notRated turns false on rebind,
                        // since for example "5.0" parses to 5.
                        notifyItemChanged(position)
                        // The dialog stays open on any other outcome, so the user can submit
                        // again.
                        dialog.dismiss()
                    } else showToast(activity, result.message ?: "", ToastableType.Warning)
                } else onError(result.errors?.global)
                dissmisLoading(activity)
                disposable?.dispose()
            }, {
                dissmisLoading(activity)
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }

    /**
     * Reloads one order from the server and puts it in its row. In the current orders list an
     * order that got an offer or was canceled leaves the list, as when the list is loaded.
     */
    private fun refreshOrder(order_id: String?) {
        val activity = activity ?: return
        var disposable: Disposable? = null
        // No loading view is shown for a reload, so none is dismissed below. The id is
        // percent-encoded before it joins the query.
        disposable = ApiService.create().getOrders("${BaseApi.url}orders?order_id=" + Uri.encode(order_id))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                val fresh = it.data?.orders?.firstOrNull()
                // The row is found by id, not by position, so it still matches after other rows
                // moved.
                val index = myData?.indexOfFirst { o -> o.order_id == order_id } ?: -1
                // Here the message must equal "success" exactly, case included.
                if (it.message == "success" && fresh != null && index >= 0) {
                    // Example: in the CURRENTORDER list, a fresh order with an offer or of type
                    // CANCELED is removed; in any other list it replaces the old entry.
                    if (type == "CURRENTORDER" && (fresh.offer != null || fresh.type == "CANCELED"))
                        myData?.removeAt(index)
                    else
                        myData?.set(index, fresh)
                    notifyDataSetChanged()
                } else if (it.message != "success") onError(it.errors?.global)
                // A success answer without the order or without a matching row changes nothing and
                // shows nothing; either way the subscription ends here.
                disposable?.dispose()
            }, {
                disposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }

    /**
     * An invalid token signs the user out to the account screen; any other error is shown.
     */
    private fun onError(global: String?) {
        val activity = activity ?: return
        if (global == "token_invalid") tokenInvalid(activity)
        else showToast(activity, activity.resources.getString(R.string.someError))
    }
}
