/*
 * Builds the app's dialogs from layouts and in code, and shows them all through showSafely so that
 * a screen already gone does not crash. Most layout dialogs go through revealDialog, which ties
 * opening and closing to anchor.revealShow; their buttons close by calling revealShow with false
 * and the dialog, not dismiss. The contact and suggest forms use plain AlertDialogs whose send
 * button is rewired after show, then call ApiService in the shared pattern: loading on, request on
 * io, result on the main thread, loading off, dispose. A token_invalid reply ends the session
 * through tokenInvalid.
 */
package com.norsaria.hessati.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.CategorieResult
import com.norsaria.hessati.api.model.DetailDomain
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.main.paymentMethod.PaymentBrandsAdapter
import com.norsaria.hessati.utils.ConstValue.LANGUAGE_ARABIC
import com.norsaria.hessati.utils.ConstValue.LANGUAGE_ENGLISH
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * A dialog around dialogView that opens with a circular reveal from anchor; back plays the reveal
 * backwards and closes it. The caller wires its buttons and shows it with showSafely.
 */
private fun revealDialog(activity: Activity, anchor: View, dialogView: View): AlertDialog {
    // Not cancelable, so touches outside cannot close the dialog without the reveal animation.
    val dialog = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle).setView(dialogView).create()
    dialog.setCancelable(false)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setOnShowListener { anchor.revealShow(dialogView, true, null) }
    // Returning true for both the down and the up event of back stops the default cancel. Only the
    // up event starts the closing reveal, so one press closes the dialog once.
    dialog.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) anchor.revealShow(dialogView, false, dialog)
        keyCode == KeyEvent.KEYCODE_BACK
    }
    return dialog
}

// show throws BadTokenException once the activity's window is gone; the dialog is then skipped.
private fun AlertDialog.showSafely() {
    try {
        show()
    } catch (e: WindowManager.BadTokenException) {
        Log.e("Hessati", "dialog not shown: ${e.message}")
    }
}

/**
 * Yes/no question; onConfirm runs only on yes.
 */
@SuppressLint("InflateParams")
fun confirmationDialog(activity: Activity, anchor: View, title: String, message: String, onConfirm: () -> Unit) {
    val dialogView = activity.layoutInflater.inflate(R.layout.dialog_logout, null)
    val dialog = revealDialog(activity, anchor, dialogView)
    dialogView.findViewById<TextView>(R.id.title1).text = title
    dialogView.findViewById<TextView>(R.id.title2).text = message
    // The layout's yes button is btnDialog on the student screens and done on the teacher's.
    listOfNotNull(dialogView.findViewById<View>(R.id.btnDialog), dialogView.findViewById<View>(R.id.done)).forEach {
        it.setOnClickListener {
            anchor.revealShow(dialogView, false, dialog)
            // onConfirm runs right away, while the closing reveal is still playing.
            onConfirm()
        }
    }
    dialogView.findViewById<View>(R.id.cancel).setOnClickListener { anchor.revealShow(dialogView, false, dialog) }
    dialog.showSafely()
}

/**
 * A message with a title and one button that closes it.
 */
@Suppress("FunctionName")
@SuppressLint("InflateParams")
fun SimpleDialog(activity: Activity, anchor: View, title: String, message: String) {
    val dialogView = activity.layoutInflater.inflate(R.layout.dialog_logout, null)
    val dialog = revealDialog(activity, anchor, dialogView)
    dialogView.findViewById<TextView>(R.id.title1).text = title
    dialogView.findViewById<TextView>(R.id.title2).text = message
    // With cancel gone, the one remaining button only closes the dialog.
    dialogView.findViewById<View>(R.id.cancel).visibility = View.GONE
    listOfNotNull(dialogView.findViewById<View>(R.id.btnDialog), dialogView.findViewById<View>(R.id.done)).forEach {
        it.setOnClickListener { anchor.revealShow(dialogView, false, dialog) }
    }
    dialog.showSafely()
}

/**
 * No connection: the dialog cannot be closed by back or outside touches, only by retrying.
 */
fun Activity.noInternet(positiveClick: () -> Unit) {
    AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        .setMessage(R.string.noInternet)
        .setCancelable(false)
        .setOnKeyListener(NoInternetKeyListener)
        .setPositiveButton(R.string.label_retry) { dialog, _ ->
            dialog.dismiss()
            // The dialog is dismissed first, so positiveClick runs with it already closed.
            positiveClick()
        }
        .create().showSafely()
}

@JvmName("noInternetFor")
fun noInternet(activity: Activity, positiveClick: () -> Unit) = activity.noInternet(positiveClick)

/**
 * Asks before a card is charged; message names the amount.
 */
fun showCreditPayment(activity: Activity, message: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // The dialog is not cancelable and both buttons close it, so exactly one of onConfirm and
    // onCancel runs per dialog.
    AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.label_pay) { _, _ -> onConfirm() }
        .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
        .create().showSafely()
}

/**
 * Tells that order orderId was canceled; closes by itself after seven seconds.
 */
@SuppressLint("InflateParams")
fun Activity.showOrderCanceledDialog(anchor: View, orderId: String?) {
    val dialogView = layoutInflater.inflate(R.layout.dialog_order_canceled, null)
    val dialog = revealDialog(this, anchor, dialogView)
    dialogView.findViewById<View>(R.id.dialog_cancel_button).setOnClickListener { anchor.revealShow(dialogView, false, dialog) }
    dialogView.findViewById<TextView>(R.id.order_number_text_view).text = resources.getString(R.string.canceled_order_id, orderId)
    // A finishing activity gets neither the dialog nor the timer.
    if (isFinishing) return
    dialog.showSafely()
    val handler = Handler(Looper.getMainLooper())
    // The isShowing check skips a dialog that is already closed or was never shown.
    val autoDismiss = Runnable { if (dialog.isShowing) dialog.dismiss() }
    handler.postDelayed(autoDismiss, 7000)
    // Removing the callback on any dismissal stops the delayed runnable from holding the dialog
    // for the rest of the seven seconds.
    dialog.setOnDismissListener { handler.removeCallbacks(autoDismiss) }
}

@JvmName("showOrderCanceledDialogFor")
fun showOrderCanceledDialog(activity: Activity, anchor: View, orderId: String?) =
    activity.showOrderCanceledDialog(anchor, orderId)

/**
 * Confirms that the lesson was booked.
 */
@SuppressLint("InflateParams")
fun Activity.showSuccessDialog() {
    val dialogView = layoutInflater.inflate(R.layout.dialog_success, null)
    val dialog = AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setView(dialogView).create()
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Unlike the reveal dialogs this one is cancelable, so back and outside touches also close it.
    dialog.setOnShowListener(SuccessDialogShowListener)
    dialogView.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }
    dialog.showSafely()
}

/**
 * A remote lesson is paid by a recurring card payment: lists the brands that support it.
 */
@SuppressLint("InflateParams")
fun supportsRecurring(activity: Activity, anchor: View, brands: List<PaymentBrands.Data.PaymentBrand?>?) {
    val dialogView = activity.layoutInflater.inflate(R.layout.dialog_payment_method, null)
    val dialog = revealDialog(activity, anchor, dialogView)
    val recycler = dialogView.findViewById<RecyclerView>(R.id.recyclerPaymentBrands)
    recycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    // in this mode the rows have no choice, so selectItem is never called
    recycler.adapter = PaymentBrandsAdapter(brands ?: listOf(), activity, true) { Log.i("Hessati", "brand $it") }
    // These are the layout's closing buttons. An id the layout lacks gives null and is skipped by
    // the safe call.
    listOf(R.id.imageView11, R.id.btnSubmit, R.id.done, R.id.pay, R.id.upload).forEach { id ->
        dialogView.findViewById<View>(id)?.setOnClickListener { anchor.revealShow(dialogView, false, dialog) }
    }
    dialog.showSafely()
}

/**
 * Guide shown once after registration, over the home screen, until it is tapped.
 */
fun showFirstTime(activity: Activity?, container: View) {
    // A container that is not a ViewGroup cannot hold the guide, so nothing is shown.
    val parent = container as? ViewGroup ?: return
    // The 32dp padding doubles as the elevation, which lifts the guide above siblings drawn at a
    // lower elevation.
    val padding = parent.context.convertDpToPx(32)
    val guide = TextView(activity ?: parent.context).apply {
        setText(R.string.first_time_guide)
        setTextColor(Color.WHITE)
        textSize = 18f
        gravity = Gravity.CENTER
        setPadding(padding, padding, padding, padding)
        // Black at alpha 200 of 255 dims the screen under the text.
        setBackgroundColor(Color.argb(200, 0, 0, 0))
        elevation = padding.toFloat()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    // The first tap removes the guide. Nothing is recorded here, so showing it only once is up to
    // the caller.
    guide.setOnClickListener { parent.removeView(guide) }
    parent.addView(guide)
}

/**
 * Language choice. Arabic is handled by ChangeLanguageClickListener, English the same way; a
 * signed-in user (isLogin) also tells the server.
 */
@JvmName("changeLanguageFor")
fun changeLanguage(activity: Activity, anchor: View, isLogin: Boolean = false) {
    val dialogView = dialogColumn(activity)
    val dialog = revealDialog(activity, anchor, dialogView)
    dialogView.addView(TextView(activity).apply {
        setText(R.string.change_language)
        textSize = 18f
    })
    // Each language's name is written in that language, so the choice is readable whatever the
    // current locale.
    val arabic = optionView(activity, Locale(LANGUAGE_ARABIC).getDisplayLanguage(Locale(LANGUAGE_ARABIC)))
    arabic.setOnClickListener(ChangeLanguageClickListener(activity, anchor, dialogView, dialog, isLogin))
    val english = optionView(activity, Locale(LANGUAGE_ENGLISH).getDisplayLanguage(Locale(LANGUAGE_ENGLISH)))
    english.setOnClickListener {
        // Choosing the language already in use does nothing and leaves the dialog open.
        if (LocaleManager.getLanguage(activity) != LANGUAGE_ENGLISH) {
            anchor.revealShow(dialogView, false, dialog)
            Hawk.put("Lang", LANGUAGE_ENGLISH)
            // A signed-in user goes through updateLanguage, which restarts only after the server
            // agrees. Anyone else switches and restarts at once.
            if (isLogin)
                updateLanguage(LANGUAGE_ENGLISH, activity, isLogin)
            else
                LocaleManager.setNewLocale(activity, LANGUAGE_ENGLISH).restartApp(isLogin)
        }
    }
    dialogView.addView(arabic)
    dialogView.addView(english)
    dialog.showSafely()
}

fun Activity.changeLanguage(anchor: View, isLogin: Boolean = false) = changeLanguage(this, anchor, isLogin)

/**
 * Contact details from the server and a message form sent to contact_us.
 */
@JvmName("connectUsFor")
fun connectUs(activity: Activity, details: DetailDomain.Data.Details?) {
    val form = dialogColumn(activity)
    // Null and blank entries are dropped; when none are left, no contact text is shown.
    val contacts = listOfNotNull(details?.phone, details?.phone2, details?.contact_email).filter { it.isNotBlank() }
    if (contacts.isNotEmpty()) form.addView(TextView(activity).apply {
        text = contacts.joinToString("\n")
        // Linkify turns phone numbers and email addresses into tappable dial and mail links.
        Linkify.addLinks(this, Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES)
    })
    val subject = textField(activity, R.string.label_subject, false)
    val message = textField(activity, R.string.label_details, true)
    form.addView(subject)
    form.addView(message)
    val dialog = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        .setTitle(R.string.label_contact_us).setView(form)
        .setPositiveButton(R.string.label_send, null).setNegativeButton(R.string.cancel, null).create()
    // set after show, so a failed check does not close the dialog
    dialog.setOnShowListener {
        // Replacing the button's listener drops AlertDialog's automatic dismiss, so the dialog now
        // closes only on success or on cancel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            when {
                subject.text.isNullOrBlank() -> activity.showToast(activity.resources.getString(R.string.subject_required))
                // The message may be empty. Only more than 300 characters is refused; for example,
                // 301 characters shows contactUsMax.
                message.text.length > 300 -> activity.showToast(activity.resources.getString(R.string.contactUsMax))
                else -> {
                    var disposable: Disposable? = null
                    activity.showLoading()
                    disposable = ApiService.Factory.create().connectUs(subject.text.toString(), message.text.toString())
                        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                        .subscribe({
                            activity.dissmisLoading()
                            disposable?.dispose()
                            if (it.message.equals(ConstValue.SUCCESS, true)) {
                                // A failed send keeps the dialog and its text, so the user can try
                                // again.
                                dialog.dismiss()
                                activity.showToast(activity.resources.getString(R.string.label_success), ToastableType.Success)
                            } else if (it.errors?.global == "token_invalid") tokenInvalid(activity)
                            else activity.showToast(activity.resources.getString(R.string.someError), ToastableType.Warning)
                        }) {
                            activity.dissmisLoading()
                            disposable?.dispose()
                            activity.showToast(activity.resources.getString(R.string.noInternet))
                            Log.e("Throwable", it.toString())
                        }
                }
            }
        }
    }
    dialog.showSafely()
}

fun Activity.connectUs(details: DetailDomain.Data.Details?) = connectUs(this, details)

/**
 * Loads the subject categories, then offers the suggest-a-subject form (sent by
 * SuggestSubjectClickListener).
 */
fun getCategoriesData(activity: Activity) {
    var disposable: Disposable? = null
    activity.showLoading()
    disposable = ApiService.Factory.create().getCategories()
        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
        .subscribe({
            activity.dissmisLoading()
            disposable?.dispose()
            val categories = it.data?.categories
            // Categories win even if errors are also set. Only a reply without categories is
            // checked for token_invalid.
            when {
                categories != null -> showSuggestSubject(activity, categories)
                it.errors?.global == "token_invalid" -> tokenInvalid(activity)
                else -> activity.showToast(activity.resources.getString(R.string.someError), ToastableType.Warning)
            }
        }) {
            activity.dissmisLoading()
            disposable?.dispose()
            activity.showToast(activity.resources.getString(R.string.noInternet))
            Log.e("Throwable", it.toString())
        }
}

private fun showSuggestSubject(activity: Activity, categories: List<CategorieResult.Data.Category>) {
    val form = dialogColumn(activity)
    // Holds the chosen category id, which is null until a row is picked.
    // SuggestSubjectClickListener gets the holder itself, so it sees the last choice made before
    // send.
    val categoryId = Ref.ObjectRef<String?>()
    val spinner = Spinner(activity)
    NorsariaSpinner(spinner, getDefaultSpinnerAdapter(activity, activity.resources.getString(R.string.choose_category), categories.map { it.name }),
        object : NorsariaSpinner.Callback {
            override fun onItemSelected(position: Int) {
                // position counts from the first category, not from the hint row, so it indexes
                // categories directly: the row after the hint gives categories[0].
                categoryId.element = categories[position].category_id
            }
        })
    val title = textField(activity, R.string.label_subject, false)
    val notes = textField(activity, R.string.label_notes, true)
    form.addView(spinner)
    form.addView(title)
    form.addView(notes)
    val dialog = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        .setTitle(R.string.label_suggest).setView(form)
        .setPositiveButton(R.string.label_send, null).setNegativeButton(R.string.cancel, null).create()
    // set after show, so a failed check does not close the dialog
    dialog.setOnShowListener {
        // The custom listener replaces the default handler, so the dialog does not close by itself
        // on send.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(SuggestSubjectClickListener(activity, title, notes, categoryId, dialog))
    }
    dialog.showSafely()
}

// An invalid token ends the session, as the other screens do.
fun tokenInvalid(activity: Activity) {
    // logout clears the stored session before any screen is closed.
    logout(activity)
    activity.showToast(activity.resources.getString(R.string.token_not_provided))
    // finishAffinity closes this activity and those below it in the task, so back from the sign-in
    // screen cannot return to a signed-in screen.
    activity.finishAffinity()
    activity.startActivity(Intent(activity, AccountActivity::class.java))
    activity.animateStart()
}

/**
 * A vertical white column with 20dp padding, which the code-built dialogs fill with their views.
 */
private fun dialogColumn(activity: Activity) = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    val padding = activity.convertDpToPx(20)
    setPadding(padding, padding, padding, padding)
    setBackgroundColor(Color.WHITE)
}

private fun optionView(activity: Activity, label: String) = TextView(activity).apply {
    text = label
    textSize = 16f
    val padding = activity.convertDpToPx(12)
    setPadding(0, padding, 0, padding)
}

/**
 * Multi-line fields start three lines tall; single-line fields stay one line.
 */
private fun textField(activity: Activity, hintRes: Int, multiLine: Boolean) = EditText(activity).apply {
    setHint(hintRes)
    inputType = if (multiLine) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT
    if (multiLine) minLines = 3
}
