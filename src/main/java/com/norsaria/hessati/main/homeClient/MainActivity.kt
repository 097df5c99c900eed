/*
 * Runs the home screen: a navigation drawer around a MainFragment, plus the account, logout,
 * bill-rating and debt-payment flows started from it. onCreate sets up the drawer and loads
 * sidebar details and payment brands. When the launching intent carries a SHOWBILL order id, it
 * fetches that order and opens a rating dialog for it. Every server call subscribes on the io
 * scheduler, delivers on the main thread and disposes itself in both callbacks. A token error
 * wipes the stored session and restarts at AccountActivity. Debt payment begins in getAccount,
 * which stores the debt in money; the checkout result then arrives in onActivityResult or
 * onNewIntent, where resourcePath and test gate one payment-status query that ends in paidMoney.
 */
package com.norsaria.hessati.main.homeClient

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

import co.omarhaj.core.session.ChatSDK

import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.Display
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.norsaria.hessati.App
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.EventsBroadcastReceiver
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.DetailDomain
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.pages.PagesActivity
import com.norsaria.hessati.main.paymentMethod.PaymentMethodActivity
import com.norsaria.hessati.main.previousOrders.PreviousOrdersActivity
import com.norsaria.hessati.main.transactions.TransactionsActivity
import com.norsaria.hessati.utils.CustomTypefaceSpan
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.NotificationUtil
import com.norsaria.hessati.utils.ToastableType
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.changeLanguage
import com.norsaria.hessati.utils.confirmationDialog
import com.norsaria.hessati.utils.connectUs
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getCategoriesData
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.getUser
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.openInPlay
import com.norsaria.hessati.utils.replaceFragment
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.oppwa.mobile.connect.exception.PaymentError
import com.oppwa.mobile.connect.provider.Transaction
import com.oppwa.mobile.connect.provider.TransactionType
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_main.*

import kotlin.jvm.internal.Ref
import kotlin.math.abs

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Wraps the base context with LocaleManager.setLocale before any resource is loaded, so
     * strings and layouts resolve in the locale that call picks rather than the device default.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    /**
     * The fragment shown in mainFragmentContainer. The code here only ever assigns a MainFragment
     * to it, and the cast in onRequestPermissionsResult relies on that.
     */
    private var currentFragment: Fragment? = null
    private var contactDisposable: Disposable? = null
    /**
     * Holds the subscription of whichever of logout or updateToTeacher ran last, since both write
     * it; onDestroy disposes it so a late reply cannot touch a destroyed activity.
     */
    private var logoutDisposable: Disposable? = null
    /**
     * onResume dismisses and clears whatever dialog is held here, so a dialog parked in this field
     * never survives the activity coming back to the front.
     */
    var dialog: AlertDialog? = null
    /**
     * Sidebar details from getDetails. It stays null until that call succeeds, so connectUs gets
     * null if the Connect item is tapped before then.
     */
    private var details: DetailDomain.Data.Details? = null
    var paymentBrandsDisposable: Disposable? = null
    /**
     * Filled by getPaymentBrands with addAll, so brands are appended rather than replaced if that
     * call runs again on the same instance.
     */
    var paymentBrandList : MutableList<PaymentBrands.Data.PaymentBrand>  = mutableListOf()
    /**
     * Set by the rating dialog's spinner to the rating_option_id of the option picked at that
     * position in ratingOptions.
     */
    var rating_option_id: String? = null
    // A field without accessors: Context has its own getUser().
    @JvmField var user: UpdateAccountResult.Data.User? = null

    companion object {
        /**
         * Set to drawer_layout in onCreate. Being lateinit, reading it before any MainActivity has
         * been created throws. As a companion field it is shared across instances and points at
         * the drawer of the most recently created activity.
         */
        lateinit var activityMainContainer: ViewGroup
        /**
         * Debt amount loaded by getAccount. It is shared process-wide, and paidMoney sends its
         * absolute value.
         */
        var money: Float =0F
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        activityMainContainer = drawer_layout
        // A non-empty SHOWBILL extra is taken as an order id and starts getData, which ends in the
        // bill rating dialog. onNewIntent repeats this check for intents delivered to a running
        // instance.
        if (!intent.getStringExtra("SHOWBILL").isNullOrEmpty()){
            getData(intent.getStringExtra("SHOWBILL"))
        }
        // Keeps the screen from sleeping while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        NotificationUtil.registerFcmToken(this)
        hideKeyboard(this@MainActivity)
        getSideData()
        // Fills user only when it is empty. onStart reloads it on every start anyway, so the value
        // set here is short-lived.
        if (user == null)
            user = com.norsaria.hessati.utils.getUser()

        // The toggle links the toolbar's navigation button to the drawer. syncState must run after
        // it is added as a listener so the icon matches the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setNavMenuItemThemeColors()
        // Restores a checkout path saved in onSaveInstanceState, so a payment callback arriving
        // after the activity is recreated can still be checked in onNewIntent.
        if (savedInstanceState != null)
            resourcePath = savedInstanceState.getString(STATE_RESOURCE_PATH)

        // The first screen is always a MainFragment built for an empty NewOrderModel.
        currentFragment = MainFragment.getInstance(this@MainActivity, NewOrderModel())
        replaceFragment(this@MainActivity, mainFragmentContainer.id, currentFragment!!)
        initUserDataInDrawer()
        val appUpdater = AppUpdater(this)

        // AppUpdater checks for a newer published version and, with Display.DIALOG, shows it as a
        // dialog. Update opens the store listing through openInPlay, and Dismiss does nothing
        // beyond closing the dialog.
        appUpdater
            .setTitleOnUpdateAvailable(resources.getString(R.string.updateAvailable))
            .setContentOnUpdateAvailable(resources.getString(R.string.updateAvailableMsg))
            .setTitleOnUpdateNotAvailable(resources.getString(R.string.updateNotAvailable))
            .setContentOnUpdateNotAvailable(resources.getString(R.string.updateNotAvailableMsg))
            .setButtonUpdate(resources.getString(R.string.update))
            .setButtonUpdateClickListener { dialog, which -> openInPlay(this@MainActivity) }
            .setButtonDismiss(resources.getString(R.string.cancel))
            .setButtonDismissClickListener { dialog, which -> }
            .setButtonDoNotShowAgain(resources.getString(R.string.donotShowAgain))
            .setIcon(R.drawable.c5)
            .setCancelable(true)
            .setDisplay(Display.DIALOG)
            .start()
        Hawk.get("Token", "")
        getPaymentBrands()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // Persists the pending checkout path under the same key that onCreate reads back.
        outState.putString(STATE_RESOURCE_PATH, resourcePath)
    }

    override fun onStart() {
        super.onStart()
        // Checks the first drawer item and runs its handler directly. That item's action therefore
        // runs, and the drawer closes, on every start, not just on first launch.
        nav_view.menu.getItem(0).isChecked = true
        onNavigationItemSelected(nav_view.menu.getItem(0))
        initViews()
        // Reloads the stored user on every start, so changes made in other screens are picked up
        // when returning here.
        user = com.norsaria.hessati.utils.getUser()
    }

    override fun onResume() {
        super.onResume()
        // Records this as the displayed activity each time it comes to the front.
        App.currentDisplayedActivity = this
        dialog?.dismiss()
        dialog = null
        initUserDataInDrawer()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards permission results to the fragment that requested them. The cast holds because
        // currentFragment is only assigned MainFragment instances in this class.
        if (currentFragment != null)
            (currentFragment as MainFragment).onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Posts InitUserDataInDrawerRunnable to the UI thread. runOnUiThread runs it at once when
     * already on that thread, as it is from the lifecycle callbacks that call this.
     */
    private fun initUserDataInDrawer() = runOnUiThread(InitUserDataInDrawerRunnable(this))

    /**
     * initViews, onCreate and onResume all end in the same drawer refresh.
     */
    private fun initViews() = initUserDataInDrawer()

    /**
     * Gives drawer items a blue-when-checked tint for icons and text, then applies the asset font
     * to every item title, including the titles of first-level submenu items.
     */
    private fun setNavMenuItemThemeColors() {
        val black = Color.parseColor("#000000")
        Color.parseColor("#ffffff")
        val navButtonBGColor: Int = Color.parseColor("#276EF1")

        // A ColorStateList uses the first row whose states all match, so row order decides the
        // result. A checked item is blue; any other enabled item is black even while pressed or
        // focused. The later rows only reach disabled items. Example: an enabled, pressed,
        // unchecked item fails row one, matches row two and is drawn black.
        val navMenuIconColorStates = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_empty)
            ), intArrayOf(navButtonBGColor, black, navButtonBGColor, navButtonBGColor,navButtonBGColor)
        )


        // Text uses the same rows and colors as the icons, so an item's title and icon always
        // change color together.
        val navMenuTextColorStates = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_empty)
            ), intArrayOf(navButtonBGColor, black, navButtonBGColor, navButtonBGColor,navButtonBGColor)
        )

        nav_view.itemIconTintList = navMenuIconColorStates
        nav_view.itemTextColor = navMenuTextColorStates

        val m = nav_view.menu
        var i = 0
        val size = m.size()
        // Walks each top-level item and, one level down, its submenu items. Deeper nesting is not
        // visited.
        while (i < size) {
            val mi = m.getItem(i)
            val subMenu = mi.subMenu
            if (subMenu != null && subMenu.size() > 0) {
                var j = 0
                val subMenuSize = subMenu.size()
                while (j < subMenuSize) {
                    val subMenuItem = subMenu.getItem(j)
                    applyFontToMenuItem(subMenuItem)
                    j++
                }
            }
            applyFontToMenuItem(mi)
            i++
        }
    }

    private fun applyFontToMenuItem(mi: MenuItem) {
        // Creates the typeface from assets on every call, which means once per menu item.
        val font = Typeface.createFromAsset(assets, "font/effra_std_rg.ttf")
        val mNewTitle = SpannableString(mi.title)
        // Spans the whole title, from 0 to its length, so the typeface covers every character. The
        // inclusive flags also extend it over text later inserted at either end.
        mNewTitle.setSpan(CustomTypefaceSpan("", font), 0, mNewTitle.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mi.setTitle(mNewTitle)
    }

    override fun onBackPressed() {
        // Back first collapses an expanded MainFragment bottom sheet, then closes an open drawer.
        // Only when neither applies does it fall through to the default, which leaves the
        // activity. The !! is only reached after the null check on sheetBehavior.
        if (MainFragment.sheetBehavior != null && MainFragment.sheetBehavior?.state!! == BottomSheetBehavior.STATE_EXPANDED )
            MainFragment.sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        else if (drawer_layout.isDrawerOpen(GravityCompat.START)) drawer_layout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.account_statement -> startActivity(Intent(this@MainActivity, TransactionsActivity::class.java))
            R.id.about_app -> {
                // PagesActivity chooses its content from the PAGE extra. Setting flags to 0 starts
                // the intent with no launch flags.
                val bundle = Bundle()
                bundle.putString("PAGE", "About")
                val intent = Intent(this@MainActivity, PagesActivity::class.java)
                intent.flags = 0
                intent.putExtras(bundle)
                startActivity(intent)
            }
            R.id.privacy_policy -> {
                val bundle = Bundle()
                bundle.putString("PAGE", "PRIVACY")
                val intent = Intent(this@MainActivity, PagesActivity::class.java)
                intent.flags = 0
                intent.putExtras(bundle)
                startActivity(intent)
            }
            // connectUs receives details, which is still null if getSideData has not yet
            // succeeded.
            R.id.connect_us -> connectUs(this@MainActivity, details)
            R.id.home -> {
                // Swaps in a fresh MainFragment only when another fragment is showing; when a
                // MainFragment is already shown, Home does nothing. For a user whose type is not
                // exactly "customer" (the check is case-sensitive) only the drawer is refreshed,
                // and with no stored user nothing happens.
                if (currentFragment !is MainFragment || currentFragment == null) {
                    val user = com.norsaria.hessati.utils.getUser()
                    if (user != null) {
                        if (user.type.equals("customer",ignoreCase = false)) {
                            currentFragment = MainFragment.getInstance(this@MainActivity, NewOrderModel())
                            replaceFragment(this@MainActivity, mainFragmentContainer.id, currentFragment!!)
                            initUserDataInDrawer()
                        } else initUserDataInDrawer()
                    }
                }
            }
            R.id.paid -> {
                // Debt payment starts with the account lookup, which decides whether there is
                // anything to pay.
                getAccount()
            }
            R.id.previous_lessons -> {
                val bundle = Bundle()
                // PreviousOrdersActivity lists orders filtered by the TYPE extra: FINISHED here,
                // SCHEDULED in the next branch.
                bundle.putString("TYPE", "FINISHED")
                val intent = Intent(this@MainActivity, PreviousOrdersActivity::class.java)
                intent.flags = 0
                intent.putExtras(bundle)
                startActivity(intent)
            }
            R.id.schedule_lessons -> {
                val bundle = Bundle()
                bundle.putString("TYPE", "SCHEDULED")
                val intent = Intent(this@MainActivity, PreviousOrdersActivity::class.java)
                intent.flags = 0
                intent.putExtras(bundle)
                startActivity(intent)            }
            // The five-argument call resolves to the imported helper, not the private one-argument
            // confirmationDialog below. Confirming runs updateToTeacher, which removes the account
            // on the server.
            R.id.update_to_teacher -> confirmationDialog(
                this@MainActivity,
                drawer_layout,
                resources.getString(R.string.notify),
                resources.getString(R.string.delete_message)
            ) {
                updateToTeacher()
            }
            R.id.suggest -> getCategoriesData(this)
            R.id.payment_methods -> startActivity(Intent(this@MainActivity, PaymentMethodActivity::class.java))
            R.id.language -> changeLanguage(this@MainActivity, drawer_layout, true)
            // Shares a plain-text store address built from this app's package name, through the
            // system chooser.
            R.id.share_the_app -> ShareCompat.IntentBuilder.from(this@MainActivity)
                .setType("text/plain")
                .setChooserTitle("")
                .setText("http://play.google.com/store/apps/details?id=" + packageName)
                .startChooser()
            R.id.sign_out ->  {
                // The chat session is logged out only once the dialog is confirmed.
                showLogoutDialog()
            }
        }
        // Every item closes the drawer. Returning false leaves the tapped item unhighlighted,
        // because NavigationView only marks an item as selected when the listener returns true.
        drawer_layout.closeDrawer(GravityCompat.START)
        return false
    }

    /**
     * Loads the sidebar details. Only a "success" message stores them and fills the sidebar; any
     * other message, or a failed call, is dropped without feedback.
     */
    fun getSideData() {
        hideKeyboard(this@MainActivity)
        var disposable: Disposable? = null
        // The callbacks read disposable after subscribe has assigned it. This works because the
        // reply is observed on the main thread, which can only run it after the current call has
        // returned.
        disposable = ApiService.create().getDetails().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe(
                {
                    if (it.message != null)
                        when (it.message) {
                            "success" -> {
                                details = it.data?.details
                                initSideBar()
                            }
                        }
                    disposable?.dispose()
                },
                {
                    disposable?.dispose()

                })

    }

    @SuppressLint("SetTextI18n")
    private fun initSideBar() {
        // The balance is shown with a fixed SAR suffix.
        total_spent.text = "${details?.balance} SAR"
        courses_count.text = details?.courses_count
        teachers_count.text = details?.teachers_count
        setMenuCounter(R.id.schedule_lessons , details?.scheduled_orders)
        // The addresses are read from details at the moment of the tap, not when the listener is
        // set.
        facebook.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(details?.facebook)))
        }
        twitter.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(details?.twitter)))

        }
        instagram.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(details?.instagram)))
        }
        youtube.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(details?.youtube)))

        }

    }

    private fun setMenuCounter(@IdRes itemId: Int, count: String?) {
        // The menu item's action view must be a TextView, or this cast throws ClassCastException.
        val view = nav_view.menu.findItem(itemId).actionView as TextView
        view.text = count
    }

    /**
     * Fetches one order by id for the bill dialog. On success it hands the first returned order to
     * getRatingOption. On a token_invalid error it resets the session; other errors and failed
     * calls are ignored.
     */
    private fun getData(order_id : String?) {
        var disposable: Disposable? = null
        hideKeyboard(this@MainActivity)
        // The id is URL-encoded before being appended as the order_id query value, so characters
        // such as & or spaces cannot break the query string.
        disposable = ApiService.create().getOrders(BaseApi.url + "orders?order_id=" + Uri.encode(order_id))
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                {
                    if (it.message == "success") {
                        getRatingOption(it.data?.orders?.get(0))
                    } else {
                        when (it.errors?.global) {
                            "token_invalid" -> {
                                DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                showToast(resources.getString(R.string.token_not_provided))
                                finishAffinity()
                                startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                                animateStart(this@MainActivity)
                            }
                        }
                    }

                    disposable?.dispose()
                },
                {
                    disposable?.dispose()
                })
    }
    /**
     * Filled by getRatingOption just before showRatingDialog runs; the rating spinner's positions
     * index into this list.
     */
    private var ratingOptions: List<RatingOptionsResult.Data.RatingOption?> = mutableListOf()

    /**
     * Loads the rating options with a loading overlay. Only after they arrive does it open the
     * rating dialog for the order. A token error resets the session; other errors show a generic
     * toast.
     */
    private fun getRatingOption(order: HasOrderResult.Data.Order?) {
        var ratingOptionDisposable: Disposable? = null
        showLoading()
        ratingOptionDisposable = ApiService.create().getRatingOptions().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                // The success check ignores case here.
                if (it.message.equals("success", true)) {
                    // A missing list becomes an empty one, so the dialog still opens, just with no
                    // options to choose.
                    ratingOptions = it.data?.rating_options ?: mutableListOf()
                    showRatingDialog(order)
                } else {
                    when (it.errors?.global) {
                        "token_invalid" -> {
                            DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                            animateStart(this@MainActivity)
                        }
                        else -> {
                            showToast(resources.getString(R.string.someError))
                        }
                    }
                }
                // Loading is dismissed on every outcome, including after the dialog has already
                // been opened.
                dissmisLoading(this)
                ratingOptionDisposable?.dispose()
            }, {
                dissmisLoading(this@MainActivity)
                ratingOptionDisposable?.dispose()
                Log.e("Throwable", it.toString())
            })

    }

    @SuppressLint("InflateParams")
    private fun showRatingDialog(orderReview: HasOrderResult.Data.Order?) {
        val builder =
            AlertDialog.Builder(this@MainActivity, R.style.MyAlertDialogStyle)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_bill_rating, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        // No title bar and a transparent window background leave only the inflated layout visible,
        // which lets revealShow animate it in and out.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<TextView>(R.id.payment_date).text = orderReview?.date
        dialogView.findViewById<TextView>(R.id.hour_of_lesson).text = orderReview?.time_spent_serving

        // Any payment method other than credit_card, including a null one, is labelled as cash.
        val txt = if (orderReview?.payment_method == "credit_card") {
            resources.getString(R.string.credit)
        } else {
            resources.getString(R.string.cash)
        }
        dialogView.findViewById<TextView>(R.id.payment_method).text = txt
        dialogView.findViewById<TextView>(R.id.cost_per_hour).text = orderReview?.cost_per_hour
        dialogView.findViewById<TextView>(R.id.payment_amount).text = orderReview?.payment_amount_due
        dialogView.findViewById<RelativeLayout>(R.id.app_percent_section).visibility = View.GONE
        dialogView.findViewById<RelativeLayout>(R.id.vat_section).visibility = View.GONE
        val curSpinner = dialogView.findViewById<Spinner>(R.id.rating_spinner)
        val emptyTxt = resources.getString(R.string.choose_rating_type)
        // Spinner labels follow the order of ratingOptions; a null option gives a null label.
        val listType: MutableList<String?> = ratingOptions.map { it?.option }.toMutableList()
        val typeAdapter = getDefaultSpinnerAdapter(this@MainActivity, emptyTxt, listType)
        NorsariaSpinner(curSpinner, typeAdapter,
            object : NorsariaSpinner.Callback {
                override fun onItemSelected(position: Int) {
                    rating_option_id = ratingOptions[position]?.rating_option_id
                }
            }, resources.getColor(R.color.colorHint))
        val type_of_rating2 = dialogView.findViewById<TextView>(R.id.type_of_rating2)
        val ratingBar = dialogView.findViewById<RatingBar>(R.id.rating_bar)
        // Whole-star values from 0 to 5 each pick a label. A fractional rating such as 2.5 matches
        // no branch and keeps the previous label.
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                if (rating == 0f) type_of_rating2.text = ""
                else if (rating == 1f) type_of_rating2.text =
                    resources.getText(R.string.very_bad)
                else if (rating == 2f) type_of_rating2.text = resources.getText(R.string.bad)
                else if (rating == 3f) type_of_rating2.text = resources.getText(R.string.good)
                else if (rating == 4f) type_of_rating2.text =
                    resources.getText(R.string.very_good)
                else if (rating == 5f) type_of_rating2.text =
                    resources.getText(R.string.excellent)
            }

        val btnDialog = dialogView.findViewById<Button>(R.id.btnDialog)
        btnDialog.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With zero stars a warning toast is shown and nothing is sent.
                if (ratingBar.rating == 0f) {
                    val message = resources.getString(R.string.choose_rate)
                    showToast(
                        message,
                        ToastableType.Warning
                    )
                    return
                }

                // Sends the rating with the picked option; the dialog closes once it is accepted.
                RatingSubmitClickListener(this@MainActivity, Ref.ObjectRef<RatingBar>().apply { element = ratingBar }, orderReview, alertDialog).onClick(v)
            }
        })
        // Opens with a reveal animation from drawer_layout. Back runs the reverse animation,
        // dismisses the dialog and consumes the key.
        alertDialog.setOnShowListener { revealShow(drawer_layout, dialogView, true, null) }
        alertDialog.setOnKeyListener(
            DialogInterface.OnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(drawer_layout, dialogView, false, alertDialog)
                    alertDialog.dismiss()
                    return@OnKeyListener true
                }
                return@OnKeyListener false
            }
        )
        // show throws BadTokenException when the activity's window token is gone, for instance
        // once it has finished. It is caught, so the dialog simply does not appear.
        try {
            alertDialog.show()
        } catch (ignored: WindowManager.BadTokenException) {

        }
    }

    /**
     * Calls removeAccount. On success it clears the session, shows the account-deleted message and
     * restarts at AccountActivity. Refusals such as unfinished orders or missing permission only
     * show a toast and leave the session intact.
     */
    private fun updateToTeacher() {
        hideKeyboard(this@MainActivity)
        showLoading()
         logoutDisposable = ApiService.create().removeAccount().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
            .subscribe({
                if (it.message == "success") {
                    DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(
                        resources.getString(R.string.your_account_delete_successful)
                    )
                    finishAffinity()
                    startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                    animateStart(this@MainActivity)
                } else {
                    when (it.errors?.global) {
                        "token_not_provided" -> {
                            DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(
                                resources.getString(R.string.token_not_provided)
                            )
                            finishAffinity()
                            startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                            animateStart(this@MainActivity)
                        }
                        "you_dont_have_permission_to_proceed" -> {
                            showToast(
                                resources.getString(R.string.you_dont_have_permission_to_proceed)
                            )
                        }
                        "you_have_unfinished_orders" -> {
                            showToast(
                                resources.getString(R.string.you_have_unfinished_orders)
                            )
                        }
                        else -> {
                            showToast(resources.getString(R.string.someError))
                        }
                    }
                }
                dissmisLoading(this@MainActivity)
                logoutDisposable?.dispose()
            }, {
                Log.e("Throwable", it.toString())
                dissmisLoading(this@MainActivity)
                logoutDisposable?.dispose()
            })
    }

    @SuppressLint("InflateParams")
    private fun confirmationDialog(
        result: () -> Unit
    ) {
        val builder = AlertDialog.Builder(
            this@MainActivity,
            R.style.MyAlertDialogStyle
        )
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_logout, null)
        builder.setView(dialogView)
        val d = builder.create()
        d.setCancelable(false)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<TextView>(R.id.title1).text = resources.getString(R.string.change_language)

        dialogView.findViewById<TextView>(R.id.title2).text = resources.getString(R.string.do_you_want_change_language)
        val btnDialog = dialogView.findViewById<Button>(R.id.btnDialog)
        val cancelDialog = dialogView.findViewById<Button>(R.id.cancel)

        // The dialog is dismissed before result runs, so result always starts with the dialog
        // already closed.
        btnDialog.setOnClickListener {
            revealShow(
                mainFragmentContainer,
                dialogView,
                false,
                d
            )
            d.dismiss()
            result.invoke()
        }
        cancelDialog.setOnClickListener {
            revealShow(
                mainFragmentContainer,
                dialogView,
                false,
                d
            )
            d.dismiss()
        }
        d.setOnShowListener { revealShow(mainFragmentContainer, dialogView, true, null) }
        d.setOnKeyListener(
                 DialogInterface.OnKeyListener { dialog, keyCode, event ->
                     if (keyCode == KeyEvent.KEYCODE_BACK) {
                        revealShow(
                            mainFragmentContainer,
                            dialogView,
                            false,
                            d
                        )
                        d.dismiss()
                        return@OnKeyListener true
                    }
                    return@OnKeyListener false
                }
        )
        try {
            d.show()
        } catch (ignored: WindowManager.BadTokenException) {

        }
        // Closes the dialog automatically after seven seconds
        val handler = Handler()
        val runnable = Runnable {
            // If this timeout closes the dialog, result is not called, the same as cancelling.
            if (d.isShowing) d.dismiss()
        }
        handler.postDelayed(runnable, (5 * 1400).toLong())

        // Stops the timer when the dialog is closed earlier
        d.setOnDismissListener { handler.removeCallbacks(runnable) }
    }

    @SuppressLint("InflateParams")
    private fun showLogoutDialog() {
        val builderSingle = AlertDialog.Builder(
            this@MainActivity,
            R.style.MyAlertDialogStyle
        )
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_logout, null)
        builderSingle.setView(dialogView)
        val d = builderSingle.create()
        d.setCancelable(false)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val btnDialog = dialogView.findViewById<Button>(R.id.btnDialog)
        val cancelDialog = dialogView.findViewById<Button>(R.id.cancel)

        btnDialog.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Order matters: the chat logout runs only inside the server logout's success
                // callback. Both chat outcomes lead to the same local reset, so a failed chat
                // logout still signs the user out here.
                logout {
                   ChatSDK.auth().logout().subscribe({
                        // The chat logout's callbacks are not observed on the main thread here, so
                        // all UI and session work goes through runOnUiThread.
                        runOnUiThread {
                            DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(
                                resources.getString(R.string.logged_out),
                                ToastableType.Success
                            )
                            finishAffinity()
                            startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                            animateStart(this@MainActivity)
                        }
                    }, { throwable ->
                         runOnUiThread{
                             DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                             Hawk.put("Token", null)
                             Hawk.put("User", null)
                             showToast(
                                 resources.getString(R.string.logged_out),
                                 ToastableType.Success
                             )
                             finishAffinity()
                             startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                             animateStart(this@MainActivity)
                         }                    })
                }
            }
        })

        cancelDialog.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                d.dismiss()
            }
        })
        // As in the other dialogs, a lost window token is swallowed rather than crashing.
        try {
            d.show()
        } catch (ignored: WindowManager.BadTokenException) {

        }
    }

    /**
     * Calls the server logout under a loading overlay. resultFun runs only on a "success" message.
     * An an_error_occured error forces the local session reset, other errors show a generic toast,
     * and a failed call just dismisses loading.
     */
    internal fun logout(resultFun: () -> Unit) {
        hideKeyboard(this@MainActivity)
        showLoading()
         logoutDisposable = ApiService.create().logout().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
            .subscribe({
                if (it.message == "success") {
                    resultFun.invoke()
                } else {
                    when (it.errors?.global) {
                        "an_error_occured" -> {
                            DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(
                                resources.getString(R.string.token_not_provided)
                            )
                            finishAffinity()
                            startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                            animateStart(this@MainActivity)
                        }
                        else -> {
                            showToast(resources.getString(R.string.someError))
                        }
                    }

                }
                dissmisLoading(this@MainActivity)
                logoutDisposable?.dispose()
            }, {
                dissmisLoading(this@MainActivity)
                logoutDisposable?.dispose()

            })
    }

    /**
     * Disposes pending subscriptions so their callbacks cannot run against a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        contactDisposable?.dispose()
        logoutDisposable?.dispose()
        contactDisposable?.let {
            it.dispose()
        }

    }

    
    /**
     * Forwards every result to the current fragment first, then handles checkout results by
     * resultCode. Code 100 brings a Transaction and a resource path, 101 only closes the loading
     * overlay, and 102 brings a PaymentError and shows a generic error.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        currentFragment?.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {

            100 -> {
                val transaction =
                    data?.getParcelableExtra<Transaction>("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION")
                resourcePath =
                    data?.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH")
                // Strips the endpoint parts, leaving the checkout id. Example:
                // "/v1/checkouts/ABC/payment" becomes "ABC".
                resourcePath = resourcePath?.replace("/v1/checkouts/", "")
                resourcePath = resourcePath?.replace("/payment", "")
                /* check the transaction type */
                if (transaction?.transactionType === TransactionType.SYNC) {
                    // test guards against duplicate queries. It is cleared before a status request
                    // and set back when the status is null or the request fails, so a second
                    // result or callback cannot start another query meanwhile.
                    if (test) {
                        test = false
                        showLoading()
                        CreditUtil.requestPaymentStatus(this, resourcePath,
                            { paymentStatus: String? ->
                                if (paymentStatus == null) {
                                    dissmisLoading(this@MainActivity)
                                    test = true
                                    showToast(
                                        resources.getString(R.string.creditError)
                                    )
                                } else {
                                    // A non-null status goes straight to paidMoney, which sets
                                    // test back when its own reply or failure arrives.
                                    paidMoney()

                                }
                            },
                            { error: Throwable ->
                                dissmisLoading(this@MainActivity)
                                test = true
                                showToast(
                                    resources.getString(R.string.creditError)
                                )
                            })
                        // Cleared once the request has started, since the request already holds
                        // the path it needs.
                        resourcePath = null
                    }
                } else if (CreditUtil.hasCallbackScheme(
                        this,
                        intent
                    ) && test
                ) {
                    test = false
                    showLoading()
                    CreditUtil.requestPaymentStatus(this, resourcePath,
                        { paymentStatus: String? ->
                            if (paymentStatus == null) {
                                dissmisLoading(this@MainActivity)
                                test = true
                                showToast(
                                    resources.getString(R.string.creditError)
                                )
                            } else {
                                paidMoney()

                            }
                        },
                        { error: Throwable ->
                            dissmisLoading(this@MainActivity)
                            test = true
                            showToast(
                                resources.getString(R.string.creditError)
                            )
                        })
                    resourcePath = null
                }
            }

            101 -> {
                dissmisLoading(this@MainActivity)
            }

            102 -> {
                val error = data?.getParcelableExtra<PaymentError>(
                    "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR"
                )
                showToast(resources.getString(R.string.someError))

            }
        }

    }

    /**
     * Handles intents delivered to the running instance, both new SHOWBILL bills and the payment
     * provider's callback.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as the hasCallbackScheme check in
        // onActivityResult, see this intent instead of the launch intent.
        setIntent(intent)
        if (!intent.getStringExtra("SHOWBILL").isNullOrEmpty()){
            getData(intent.getStringExtra("SHOWBILL"))
        }
        // Queries only when a checkout is pending, this intent is the payment callback and no
        // status query is already in flight.
        if (resourcePath != null && CreditUtil.hasCallbackScheme(
                this,
                intent
            ) && test
        ) {
            test = false
            showLoading()

            CreditUtil.requestPaymentStatus(this, resourcePath,{ paymentStatus: String? ->
                if (paymentStatus == null){
                    dissmisLoading(this@MainActivity)
                    test = true
                    showToast(resources.getString(R.string.creditError))
                }else {
                    paidMoney()
                }
           },
                { error: Throwable ->
                    dissmisLoading(this@MainActivity)
                    test = true
                    showToast(resources.getString(R.string.creditError))

            })
            resourcePath = null
        }
    }

    /**
     * Checkout id waiting for a status query; null when none is pending. It survives recreation
     * through the saved instance state.
     */
    protected var resourcePath: String? = null
    private val STATE_RESOURCE_PATH = "STATE_RESOURCE_PATH"
    /**
     * True while no payment-status query or debt payment is in progress.
     */
    var test = true

    /**
     * Loads the account. A successfully_loaded_the_debt result with a positive debt stores the
     * amount in money and opens the payment step through customerPaid; zero or missing debt shows
     * a no-debt toast. Token errors reset the session.
     */
    private fun getAccount() {
        var accountDisposable: Disposable? = null
        showLoading()

        accountDisposable = ApiService.create().getAccount().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged()
            .subscribe({
                if (it.message.equals("success", true)) {
                    when (it.data?.result) {
                            "successfully_loaded_the_debt" -> {

                                // A missing debt counts as 0. Example: debt "45.5" gives money
                                // 45.5 and customerPaid("45.5"), while "0" or null shows the
                                // no-debt toast instead.
                                if ((it.data?.debt?.toFloat() ?: 0F) > 0.0f){
                                    money = it.data?.debt?.toFloat() ?: 0F
                                    customerPaid(money.toString())
                                }
                                else {
                                    showToast(
                                        resources.getString(R.string.you_do_not_have_a_debt_to_pay),
                                        ToastableType.Success
                                    )
                                }
                            }
                        else -> {
                                // Any other result shows the server's message text as a warning,
                                // or an empty toast when it is null.
                                showToast(it.message ?: "", ToastableType.Warning)
                            }
                        }
                } else {
                    when (it.errors?.global) {
                        "token_invalid" -> {
                            DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                            animateStart(this@MainActivity)
                        }
                        else -> {
                            showToast(resources.getString(R.string.someError))
                        }
                    }
                }
                dissmisLoading(this@MainActivity)
                accountDisposable?.dispose()
            }, {
                dissmisLoading(this@MainActivity)
                accountDisposable?.dispose()
                Log.e("Throwable", it.toString())
            })
    }
    /**
     * Runs CustomerPaidRunnable with the amount as a string on the UI thread.
     */
    private fun customerPaid(payment_amount_due: String) = runOnUiThread(CustomerPaidRunnable(this, payment_amount_due))

    /**
     * Loads the accepted payment brands into paymentBrandList under a loading overlay; a token
     * error resets the session, other errors show a generic toast.
     */
    private fun getPaymentBrands() {
        showLoading()
        hideKeyboard(this@MainActivity)
            paymentBrandsDisposable =
                ApiService.create().paymentBrands().observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .distinctUntilChanged()
                    .subscribe({
                        if (it.message == "success") {
                            paymentBrandList.addAll( it.data?.payment_brands ?: mutableListOf())
                        } else {
                            when (it.errors?.global) {
                                "token_invalid" -> {
                                    DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                                    Hawk.put("Token", null)
                                    Hawk.put("User", null)
                                    showToast(
                                        resources.getString(R.string.token_not_provided)
                                    )
                                    finishAffinity()
                                    startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                                    animateStart(this@MainActivity)
                                }
                                else -> {
                                    showToast(
                                        resources.getString(R.string.someError)
                                    )
                                }
                            }
                        }
                        if (paymentBrandsDisposable != null)
                            paymentBrandsDisposable?.dispose()
                        dissmisLoading(this@MainActivity)

                    }, {
                        if (paymentBrandsDisposable != null)
                            paymentBrandsDisposable?.dispose()
                        dissmisLoading(this@MainActivity)
                        Log.e("Throwable", it.toString())
                    })
    }
        /**
         * Reports the payment of money to the server. On added_payment_successfully it shows a
         * success toast and broadcasts paid_success; any other result shows the server message.
         */
        fun paidMoney() {
            var paidDisposable: Disposable? = null
            paidDisposable =
                ApiService.create().pay_debt(abs(money  ).toString()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged()
                    .subscribe({
                        if (it.message.equals("success", true)) {
                                test = true
                                when (it.data?.result) {
                                    "added_payment_successfully" -> {
                                        showToast(
                                            resources.getString(R.string.paid_successful),
                                            ToastableType.Success
                                        )
                                        // An explicit intent to EventsBroadcastReceiver with
                                        // action paid_success and an empty data extra, so only
                                        // that receiver gets it.
                                        val intent = Intent(this@MainActivity, EventsBroadcastReceiver::class.java)
                                        intent.action = "paid_success"
                                        intent.putExtra("data", "")
                                        sendBroadcast(intent)
                                    }
                                    else -> {
                                        showToast(it.message ?: "", ToastableType.Warning)
                                    }
                                }
                        } else {
                            when (it.errors?.global) {
                                "token_invalid" -> {
                                    test = true
                                    DatabaseHelper.getHelper(this@MainActivity).deleteUserState()
                                    Hawk.put("Token", null)
                                    Hawk.put("User", null)
                                    showToast(resources.getString(R.string.token_not_provided))
                                    finishAffinity()
                                    startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                                    animateStart(this@MainActivity)
                                }
                                else -> {
                                    showToast(resources.getString(R.string.someError))
                                }
                            }
                        }

                        dissmisLoading(this@MainActivity)
                        paidDisposable?.dispose()
                    }, {
                        // After a failed call test is restored, so a later payment callback can
                        // query the status again.
                        test = true
                        dissmisLoading(this@MainActivity)
                        paidDisposable?.dispose()
                        Log.e("Throwable", it.toString())
                    })

    }
}
