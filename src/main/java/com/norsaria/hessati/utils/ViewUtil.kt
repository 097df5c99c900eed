/*
 * Extension helpers for toasts, a modal loading dialog, the soft keyboard, transitions, a circular
 * reveal, fragments, snackbars and a typeface span. Most have a top-level twin that takes a
 * nullable receiver and does nothing on null. Two pieces of state are shared. toastTypeface is set
 * once by initToastable and read by every showToast. loadingDialogs links each activity to the
 * dialog that showLoading opened, until dissmisLoading removes it.
 */
package com.norsaria.hessati.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewAnimationUtils
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import com.norsaria.hessati.R
import java.util.WeakHashMap
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Look of a toast: each type has its own background colour. A toast shown without a type is Info.
 */
enum class ToastableType(val color: Int) {
    /**
     * Each value is a colour resource id, not a colour. showToast resolves it against its context.
     */
    Success(android.R.color.holo_green_dark),
    Warning(android.R.color.holo_orange_dark),
    Info(android.R.color.holo_blue_dark)
}

// The app's font for toast texts, loaded once by initToastable; null keeps the system font.
private var toastTypeface: Typeface? = null

/**
 * Called once from App.onCreate, before any toast is shown.
 */
fun initToastable(app: Application) {
    // createFromAsset throws a RuntimeException when the asset is missing or unreadable. The catch
    // then leaves the system font.
    toastTypeface = try {
        Typeface.createFromAsset(app.assets, "font/effra_std_rg.ttf")
    } catch (e: RuntimeException) {
        null
    }
}

fun Context.showToast(message: String, type: ToastableType = ToastableType.Info) {
    // This is 12 dp in pixels. At density 2.0 it is 24 px, which gives 48 px side padding, 24 px
    // top and bottom padding and a 24 px corner radius.
    val padding = convertDpToPx(12)
    val textView = TextView(this).apply {
        text = message
        setTextColor(Color.WHITE)
        toastTypeface?.let { typeface = it }
        setPadding(padding * 2, padding, padding * 2, padding)
        background = GradientDrawable().apply {
            cornerRadius = padding.toFloat()
            setColor(ContextCompat.getColor(this@showToast, type.color))
        }
    }
    // The toast uses the custom TextView in place of the platform layout and stays on screen for
    // LENGTH_LONG.
    Toast(applicationContext).apply {
        duration = Toast.LENGTH_LONG
        @Suppress("DEPRECATION")
        view = textView
    }.show()
}

/**
 * The JvmName is needed because Context.showToast(String, ToastableType) compiles to the same JVM
 * signature as this function. Without it the two declarations would clash.
 */
@JvmName("showToastFor")
fun showToast(context: Context?, text: String, toastType: ToastableType = ToastableType.Info) {
    context?.showToast(text, toastType)
}

// One loading dialog per activity, so a second showLoading does not stack another one.
private val loadingDialogs = WeakHashMap<Activity, Dialog>()

/**
 * Modal progress dialog over the activity until dissmisLoading; cancelable lets back close it.
 */
fun Activity.showLoading(cancelable: Boolean = false) {
    // A dialog that was closed some other way, such as cancelled with back, is no longer showing,
    // so a new one replaces it in the map.
    if (isFinishing || loadingDialogs[this]?.isShowing == true) return
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(ProgressBar(this))
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setCancelable(cancelable)
    dialog.setCanceledOnTouchOutside(false)
    loadingDialogs[this] = dialog
    try {
        // The dialog is stored before show. If show fails because the window token is gone, the
        // entry is removed, so the map never holds a dialog that never appeared.
        dialog.show()
    } catch (e: WindowManager.BadTokenException) {
        loadingDialogs.remove(this)
    }
}

@JvmName("showLoadingFor")
fun showLoading(activity: Activity?, cancelable: Boolean = false) {
    activity?.showLoading(cancelable)
}

fun Activity.dissmisLoading() {
    // Removing the entry first makes a second call return at once. The map is weak on the
    // activity, so entries of destroyed activities can be dropped.
    val dialog = loadingDialogs.remove(this) ?: return
    try {
        // isShowing is false when the user has already cancelled a cancelable dialog.
        if (dialog.isShowing) dialog.dismiss()
    } catch (e: IllegalArgumentException) {
        // the activity window is already gone
    }
}

@JvmName("dissmisLoadingFor")
fun dissmisLoading(activity: Activity?) {
    activity?.dissmisLoading()
}

fun Activity.hideKeyboard() {
    // When no view has focus, the decor view's window token still names the window whose input
    // method should close.
    val view = currentFocus ?: window.decorView
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("hideKeyboardFor")
fun hideKeyboard(activity: Activity?) {
    activity?.hideKeyboard()
}

fun Activity.showKeyboard() {
    val view = currentFocus ?: window.decorView
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Screen transition for the activity just started.
 */
fun Activity.animateStart() {
    // This only affects the transition that was just requested, so it must be called right after
    // startActivity or finish.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
}

@JvmName("animateStartFor")
fun animateStart(activity: Activity?) {
    activity?.animateStart()
}

/**
 * Circular reveal of dialogView from the centre of this view. show = false plays it backwards and
 * then dismisses dialog.
 */
fun View.revealShow(dialogView: View, show: Boolean, dialog: Dialog?) {
    // A detached view cannot be animated. A hide request still dismisses the dialog so it does not
    // stay open.
    if (!dialogView.isAttachedToWindow) {
        if (!show) dialog?.dismiss()
        return
    }
    // a dialog just shown has no size yet: reveal once it is laid out
    if (!dialogView.isLaidOut) {
        // The call re-posts itself until dialogView has been measured and laid out.
        dialogView.post { revealShow(dialogView, show, dialog) }
        return
    }
    val location = IntArray(2).also { getLocationOnScreen(it) }
    val dialogLocation = IntArray(2).also { dialogView.getLocationOnScreen(it) }
    // This gives the centre of this view in dialogView's coordinates. If this 80×80 view is at
    // (100, 400) on screen and the dialog is at (0, 300), the centre is (140, 140).
    val cx = location[0] - dialogLocation[0] + width / 2
    val cy = location[1] - dialogLocation[1] + height / 2
    // The radius is the dialog's diagonal, so the circle covers the whole view from any centre
    // inside it. A 300×400 view gives 500.
    val radius = hypot(dialogView.width.toDouble(), dialogView.height.toDouble()).toFloat()
    val animator = ViewAnimationUtils.createCircularReveal(
        dialogView, cx, cy, if (show) 0f else radius, if (show) radius else 0f
    )
    animator.duration = 500
    if (show) {
        dialogView.visibility = View.VISIBLE
    } else {
        // When hiding, the view is only made invisible and the dialog dismissed after the circle
        // has shrunk to 0.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                dialogView.visibility = View.INVISIBLE
                dialog?.dismiss()
            }
        })
    }
    animator.start()
}

@JvmName("revealShowFor")
fun revealShow(view: View, dialogView: View, show: Boolean, dialog: Dialog?) {
    view.revealShow(dialogView, show, dialog)
}

/**
 * At density 2.625, 12 dp is 31.5, which rounds to 32 px.
 */
fun Context.convertDpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

fun FragmentActivity.replaceFragment(containerId: Int, fragment: Fragment) {
    // commit runs the replace asynchronously and throws if the activity has already saved its
    // state.
    supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
}

@JvmName("replaceFragmentFor")
fun replaceFragment(activity: FragmentActivity, containerId: Int, fragment: Fragment) {
    activity.replaceFragment(containerId, fragment)
}

/**
 * Snackbar in the view containerId; with onAction it offers a retry that runs it.
 */
fun Activity.showSnakbar(containerId: Int, message: String, onAction: ((Snackbar) -> Unit)? = null) {
    val snackbar = Snackbar.make(findViewById(containerId), message, Snackbar.LENGTH_LONG)
    // The callback gets the snackbar itself, so it can act on it, for example show it again.
    if (onAction != null) snackbar.setAction(R.string.label_retry) { onAction(snackbar) }
    snackbar.show()
}

/**
 * Draws a span in the given typeface (the app font in the drawer menus).
 */
class CustomTypefaceSpan(family: String, private val newType: Typeface) : TypefaceSpan(family) {

    /**
     * Drawing and measuring use the same typeface, so measured widths match the drawn glyphs.
     */
    override fun updateDrawState(ds: TextPaint) = applyCustomTypeFace(ds)

    override fun updateMeasureState(paint: TextPaint) = applyCustomTypeFace(paint)

    private fun applyCustomTypeFace(paint: Paint) {
        // keep a bold/italic style the old typeface asked for and the new one lacks
        val fake = (paint.typeface?.style ?: 0) and newType.style.inv()
        if (fake and Typeface.BOLD != 0) paint.isFakeBoldText = true
        if (fake and Typeface.ITALIC != 0) paint.textSkewX = -0.25f
        paint.typeface = newType
    }
}
