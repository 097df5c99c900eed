/*
 * Runs the teacher's home screen: a navigation drawer around one hosted HomeFragment, whose menu
 * opens the order, payment, page and transaction screens and whose header and counters are filled
 * from a details request made at creation. Location tracking is started only for a stored user
 * whose online flag is "1" and only once location permission is held; it is stopped, together with
 * the socket, during logout. Debt payment runs as a chain: getAccount stores the debt in the
 * shared money value, customerPaid loads payment brands and shows the amount prompt, and the
 * checkout result arrives in onActivityResult or onNewIntent. In either of those,
 * CreditUtil.requestPaymentStatus checks the saved resourcePath, and paidMoney then reports the
 * amount to the server. Several requests treat a "token_invalid" error the same way: they wipe the
 * stored user state, token and user, close the task and open AccountActivity.
 */
package com.norsaria.hessati.main.homeTeacher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import co.omarhaj.core.session.ChatSDK
import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.Display
import com.google.android.material.navigation.NavigationView
import com.norsaria.hessati.App
import com.norsaria.hessati.CreditUtil
import com.norsaria.hessati.LocationService
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.Socket
import com.norsaria.hessati.api.model.DetailDomain
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.main.offersList.OffersListActivity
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
import com.norsaria.hessati.utils.connectUs
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getCategoriesData
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.isServiceRunning
import com.norsaria.hessati.utils.openInPlay
import com.norsaria.hessati.utils.replaceFragment
import com.norsaria.hessati.utils.revealShow
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showSnakbar
import com.norsaria.hessati.utils.showToast
import com.oppwa.mobile.connect.exception.PaymentError
import com.oppwa.mobile.connect.provider.Transaction
import com.oppwa.mobile.connect.provider.TransactionType
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*
import java.util.ArrayList
import kotlin.math.abs

@Suppress("DEPRECATION")
class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Bundle key under which resourcePath survives recreation, so a checkout that is still open
     * when the activity is rebuilt can be checked later in onNewIntent.
     */
    private val STATE_RESOURCE_PATH = "STATE_RESOURCE_PATH"
    /**
     * Only HomeFragment instances are ever assigned here, which the cast in
     * onRequestPermissionsResult depends on.
     */
    private var currentFragment: Fragment? = null
    /**
     * Null until getSideData succeeds; choosing the contact entry before then passes null to
     * connectUs.
     */
    private var details: DetailDomain.Data.Details? = null
    private var logoutDisposable: Disposable? = null
     var homeFragment: HomeFragment? = null
    /**
     * Set to true only by checkPermission when location permission is already held, and cleared by
     * enabledLocation once the service has been started, so each grant starts the service once.
     */
    var startLocation: Boolean = false
    /**
     * The base context is replaced by the one LocaleManager.setLocale returns, so every string and
     * layout this activity resolves uses that context's locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null means the framework restores no saved fragments; a fresh HomeFragment is
        // always added below, and only resourcePath is read back from savedInstanceState.
        super.onCreate(null)
        setContentView(R.layout.activity_home)
        // The screen stays on as long as this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        homeFragment = HomeFragment()
        // The messaging token is registered on every creation, before any drawer or fragment
        // setup.
        NotificationUtil.registerFcmToken(this)
        hideKeyboard()
        getSideData()
        // Inside an Activity a bare getUser() is Context.getUser() (a UserHandle), so the stored
        // user is read through the utils function by its full name.
        if (user == null)
            user = com.norsaria.hessati.utils.getUser()
        // The toggle links the drawer to the toolbar's navigation icon; syncState must run after
        // the listener is added so the icon matches the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setNavMenuItemThemeColors()
        // Restores a checkout resource path that was saved before recreation, so a pending payment
        // check is not lost.
        if (savedInstanceState != null)
            resourcePath = savedInstanceState.getString(STATE_RESOURCE_PATH)
        currentFragment = HomeFragment()
        // The container receives a new HomeFragment on every onCreate, and currentFragment keeps
        // the reference that results and permission callbacks are forwarded to.
        replaceFragment(mainFragmentContainer.id, currentFragment!!)
        initUserDataInDrawer()
        // The drawer header is filled before the fragment's views exist, so the ids it shares with
        // fragment_home (user_name2, rating_bar2, online2, …) still resolve to the header here.
        runOnUiThread(UserDataInDrawerRunnable(this))
        // Checks for an app update and shows the result as a dialog: the update button opens the
        // store page through openInPlay, dismiss does nothing, and "do not show again" is left to
        // the library.
        AppUpdater(this)
            .setTitleOnUpdateAvailable(resources.getString(R.string.updateAvailable))
            .setContentOnUpdateAvailable(resources.getString(R.string.updateAvailableMsg))
            .setTitleOnUpdateNotAvailable(resources.getString(R.string.updateNotAvailable))
            .setContentOnUpdateNotAvailable(resources.getString(R.string.updateNotAvailableMsg))
            .setButtonUpdate(resources.getString(R.string.update))
            .setButtonUpdateClickListener { _, _ -> openInPlay(this) }
            .setButtonDismiss(resources.getString(R.string.cancel))
            .setButtonDismissClickListener { _, _ -> }
            .setButtonDoNotShowAgain(resources.getString(R.string.donotShowAgain))
            .setIcon(R.drawable.c5)
            .setCancelable(true)
            .setDisplay(Display.DIALOG)
            .start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so it is kept in the same bundle that onCreate later reads back.
        outState.putString(STATE_RESOURCE_PATH, resourcePath)
    }

    override fun onStart() {
        super.onStart()
        // On every start the first menu item is checked and passed through
        // onNavigationItemSelected, which also closes the drawer; the method returns false, so the
        // item is marked checked by hand here.
        nav_view.menu.getItem(0).isChecked = true
        onNavigationItemSelected(nav_view.menu.getItem(0))

        initViews()
        // The stored user is read again on each start, so changes saved by other screens, such as
        // the online flag, are seen by startLocationService.
        user = com.norsaria.hessati.utils.getUser()
    }

    /**
     * Holds a dialog that another part of the app may set; onResume closes it and clears the
     * reference.
     */
    var pendingDialog: AlertDialog? = null

    override fun onResume() {
        super.onResume()
        // Records this activity as the one on screen, for code elsewhere that needs the current
        // activity.
        App.currentDisplayedActivity = this
        // Any dialog still held in pendingDialog is closed whenever the activity resumes.
        pendingDialog?.dismiss()
        pendingDialog = null
        initUserDataInDrawer()
        // Background location is a separate permission only from Android 10 (Q), hence the version
        // guard required by checkBackground's annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            checkBackground()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun checkBackground() {
        val backgroundPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val fineLocationGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Background access is requested only when fine or coarse access is already granted and
        // background access is not; because this runs on every resume, the prompt returns after
        // each resume while it stays denied.
        if ((fineLocationGranted == PackageManager.PERMISSION_GRANTED || coarseLocationGranted == PackageManager.PERMISSION_GRANTED) && backgroundPermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 2000 reaches onRequestPermissionsResult, which passes it to the
            // fragment without handling it itself.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                2000
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results, including codes 1002 and 2000, are handled by the fragment; the cast
        // holds because currentFragment is only ever a HomeFragment.
        if (currentFragment != null)
            (currentFragment as HomeFragment).onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initUserDataInDrawer() {
        // runOnUiThread runs the block at once when already on the main thread, and otherwise
        // posts it; either way user is refreshed from storage.
        runOnUiThread {
            user = com.norsaria.hessati.utils.getUser()
        }
    }

    internal fun stopLocationService() {
        // Stops tracking and removes notification id 0 before disconnecting the socket; logout
        // calls this before it clears the stored user.
        stopService(Intent(this, LocationService::class.java))
        NotificationUtil.remove(this, 0)
        Socket.staticDisconnect()
    }

    fun startLocationService() {
        // The service starts only if it is not already running and the stored user exists with
        // online equal to "1"; for example, online "0" or null does nothing.
        if (!isServiceRunning(LocationService::class.java) && user != null) {
            if (user!!.online != null && user!!.online == "1") {
                checkPermission()
            }
        }
    }

    private fun checkPermission() {
        // Runs the start only when permission is already held; otherwise a permission request is
        // made and startLocation stays false.
        checkPermission({
            startLocation = true
            enabledLocation()
        })
    }

    private fun checkPermission(
        funResult: () -> Unit,
        code: Int = 1002
    ) {
        val fineLocationGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The request is made if either fine or coarse access is missing, so a device with only
        // coarse access is asked again for both.
        if (fineLocationGranted != PackageManager.PERMISSION_GRANTED || coarseLocationGranted != PackageManager.PERMISSION_GRANTED) {
            val permissionsArray =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
                else arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            // The callback is not called on this path; the result arrives asynchronously in
            // onRequestPermissionsResult with the given code, 1002 by default.
            ActivityCompat.requestPermissions(this, permissionsArray, code)

        } else {
            funResult()
        }
    }

    internal fun enabledLocation() {
        try {
            // Only a pending start from checkPermission launches the service. If startService
            // throws, for example when the platform refuses a start, the exception is swallowed
            // and startLocation stays true.
            if (startLocation) {
                startService(Intent(this, LocationService::class.java))
                startLocation = false
            }
        } catch (e: Throwable) {
        }
    }

    private fun initViews() {
        initUserDataInDrawer()
    }

    private fun setNavMenuItemThemeColors() {
        val checked = intArrayOf(android.R.attr.state_checked)
        val enabled = intArrayOf(android.R.attr.state_enabled)
        val pressed = intArrayOf(android.R.attr.state_pressed)
        val focused = intArrayOf(android.R.attr.state_focused)
        val empty = intArrayOf(android.R.attr.state_empty)
        val black = Color.parseColor("#000000")
        val white = Color.parseColor("#ffffff")
        val selectedColor = Color.parseColor("#276EF1")

        // A ColorStateList takes the first state set that matches, so order matters: a checked
        // item (which is also enabled) gets the selected color because checked comes first, while
        // an enabled item that is not checked falls through to black.
        val textColors = ColorStateList(
            arrayOf(checked, enabled, pressed, focused, empty),
            intArrayOf(selectedColor, black, selectedColor, selectedColor, selectedColor)
        )
        val iconColors = ColorStateList(
            arrayOf(checked, enabled, pressed, focused, empty),
            intArrayOf(selectedColor, black, selectedColor, selectedColor, selectedColor)
        )
        nav_view.itemIconTintList = iconColors
        nav_view.itemTextColor = textColors

        val m: Menu = nav_view.menu
        // Both top-level items and their submenu items get the custom font; a submenu's children
        // are styled before their parent item.
        for (i in 0 until m.size()) {
            val mi = m.getItem(i)

            //for applying a font to subMenu ...
            val subMenu = mi.subMenu
            if (subMenu != null && subMenu.size() > 0) {
                for (j in 0 until subMenu.size()) {
                    val subMenuItem = subMenu.getItem(j)
                    applyFontToMenuItem(subMenuItem)
                }
            }
            applyFontToMenuItem(mi)
        }
    }

    private fun applyFontToMenuItem(mi: MenuItem) {
        // The typeface is loaded from assets again for each menu item passed in.
        val font = Typeface.createFromAsset(assets, "font/effra_std_rg.ttf")
        val mNewTitle = SpannableString(mi.title)
        // The span covers the whole title, from 0 to its length, with inclusive bounds.
        mNewTitle.setSpan(
            CustomTypefaceSpan("", font),
            0,
            mNewTitle.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        mi.title = mNewTitle
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; only a closed drawer lets back reach the default
        // behaviour.
        if (drawer_layout.isDrawerOpen(GravityCompat.START))
            drawer_layout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.home -> {
                // Nothing to do when the home fragment is already shown
                if (currentFragment == null || currentFragment !is HomeFragment) {
                    val homeUser = com.norsaria.hessati.utils.getUser()
                    if (homeUser != null) {
                        // Only a stored user of type "service_provider" gets a new HomeFragment;
                        // any other stored user only has the drawer data refreshed, and with no
                        // stored user nothing happens.
                        if (homeUser.type.equals("service_provider")) {
                            currentFragment = HomeFragment()
                            replaceFragment(mainFragmentContainer.id, currentFragment!!)
                            initUserDataInDrawer()
                        } else initUserDataInDrawer()
                    }
                }
            }
            R.id.sign_out -> {
                showLogoutDialog()
            }
            R.id.account_statement -> {
                startActivity(Intent(this, TransactionsActivity::class.java))
            }
            R.id.offers -> {
                startActivity(Intent(this, OffersListActivity::class.java))
            }
            R.id.current_order -> {
                val dataBundle = Bundle()
                // All three order entries open the same PreviousOrdersActivity and differ only in
                // the TYPE extra: CURRENTORDER, SCHEDULED or FINISHED.
                dataBundle.putString("TYPE", "CURRENTORDER")
                val i = Intent(this, PreviousOrdersActivity::class.java)
                // Setting flags to 0 clears any intent flags, so the target opens with the default
                // launch behaviour.
                i.flags = 0
                i.putExtras(dataBundle)
                startActivity(i)
            }
            R.id.schedule_lessons -> {
                val dataBundle = Bundle()
                dataBundle.putString("TYPE", "SCHEDULED")
                val i = Intent(this, PreviousOrdersActivity::class.java)
                i.flags = 0
                i.putExtras(dataBundle)
                startActivity(i)
            }
            R.id.previous_lessons -> {
                val dataBundle = Bundle()
                dataBundle.putString("TYPE", "FINISHED")
                val i = Intent(this, PreviousOrdersActivity::class.java)
                i.flags = 0
                i.putExtras(dataBundle)
                startActivity(i)
            }
            R.id.paid -> {
                getAccount()
            }
            R.id.payment_methods -> {
                val intent = Intent(this, PaymentMethodActivity::class.java)
                startActivity(intent)
            }
            // Receives whatever details getSideData has loaded so far, which may be null.
            R.id.connect_us -> connectUs(details)
            R.id.about_app -> {
                val dataBundle = Bundle()
                dataBundle.putString("PAGE", "About")
                val i = Intent(this, PagesActivity::class.java)
                i.flags = 0
                i.putExtras(dataBundle)
                startActivity(i)
            }
            R.id.privacy_policy -> {
                val dataBundle = Bundle()
                dataBundle.putString("PAGE", "PRIVACY")
                val i = Intent(this, PagesActivity::class.java)
                i.flags = 0
                i.putExtras(dataBundle)
                startActivity(i)
            }
            R.id.share_the_app -> {
                // Shares a plain-text store link built from this app's packageName through the
                // system chooser, with an empty chooser title.
                ShareCompat.IntentBuilder.from(this)
                    .setType("text/plain")
                    .setChooserTitle("")
                    .setText("http://play.google.com/store/apps/details?id=$packageName")
                    .startChooser()
            }
            R.id.suggest -> getCategoriesData(this)
            R.id.change_language -> changeLanguage(drawer_layout, true)
        }

        // Every selection closes the drawer, even when it only opens another activity or dialog.
        drawer_layout.closeDrawer(GravityCompat.START)
        // Returning false tells NavigationView not to show the item as selected; onStart checks
        // its item by hand.
        return false
    }

    fun getSideData() {
        hideKeyboard()
        var disposable: Disposable? = null
        // The variable is declared before the subscription so both callbacks can dispose it after
        // the single response or error.
        disposable =
            ApiService.create().getDetails().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    // Only a "success" message updates details and the drawer; any other message
                    // or error leaves them as they were, with no feedback to the user.
                    if (it.message != null && (it.message == "success")) {
                        details = it.data?.details
                        initSideBar()
                    }
                    disposable?.dispose()
                }, {
                    disposable?.dispose()
                })
    }

    private fun initSideBar() {
        // The balance is shown with a " SAR" suffix, for example 150 becomes "150 SAR".
        findViewById<TextView>(R.id.total_cost_per_hour).text = "${details?.balance} SAR"
        findViewById<TextView>(R.id.hours_count).text = details?.hours_count
        findViewById<TextView>(R.id.students_count).text = details?.students_count
        // The schedule, current-order and offers menu items show their server counts as badges.
        setMenuCounter(R.id.schedule_lessons, details?.scheduled_orders)
        setMenuCounter(R.id.current_order, details?.current_orders)
        setMenuCounter(R.id.offers, details?.offers_count)

        // Each social icon opens its details link with ACTION_VIEW; these listeners are attached
        // only after a successful details load.
        findViewById<ImageView>(R.id.facebook).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(details?.facebook))
            startActivity(i)
        }

        findViewById<ImageView>(R.id.twitter).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(details?.twitter))
            startActivity(i)
        }

        findViewById<ImageView>(R.id.instagram).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(details?.instagram))
            startActivity(i)
        }

        findViewById<ImageView>(R.id.youtube).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(details?.youtube))
            startActivity(i)
        }
    }

    private fun setMenuCounter(@IdRes itemId: Int, count: String?) {
        (nav_view.menu.findItem(itemId).actionView as TextView).text = count
    }

    /**
     * Reuses the logout dialog layout with the change-language texts; result runs only when the
     * done button is pressed, after the reveal-out animation starts and the dialog is dismissed.
     */
    private fun confirmationDialog(result: () -> Unit) {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_logout, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // The dialog cannot be cancelled by touching outside it; back is handled by the key
        // listener below so it can play the closing animation.
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        //Text attribute
        dialogView.findViewById<TextView>(R.id.title1).text =
            resources.getString(R.string.change_language)
        dialogView.findViewById<TextView>(R.id.title2).text =
            resources.getString(R.string.do_you_want_change_language)

        dialogView.findViewById<Button>(R.id.done).setOnClickListener {
            revealShow(mainFragmentContainer, dialogView!!, false, alertDialog)
            alertDialog.dismiss()
            result()
        }
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(mainFragmentContainer, dialogView!!, false, alertDialog)
            alertDialog.dismiss()
        }
        // The reveal-in animation starts once the dialog's window is shown, when the view can be
        // animated.
        alertDialog.setOnShowListener {
            revealShow(mainFragmentContainer, dialogView!!, true, null)
        }
        // Back closes the dialog with the same animation as cancel and consumes the event; every
        // other key falls through to the default handling.
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(mainFragmentContainer, dialogView!!, false, alertDialog)
                alertDialog.dismiss()
                true
            } else false
        }
        // A BadTokenException, thrown when the activity's window is no longer valid, is swallowed
        // so the dialog simply does not appear.
        try {
            alertDialog.show()
        } catch (badToken: WindowManager.BadTokenException) {
        }
    }

    /**
     * Asks for confirmation with the plain dialog_logout layout; cancel only closes it, and done
     * starts the server logout.
     */
    private fun showLogoutDialog() {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_logout, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.done).setOnClickListener {
            alertDialog.dismiss()
            // The server logout must succeed before anything local is cleared. The chat session
            // (its results ignored), location tracking and the socket stop first, then the stored
            // state, token and user are removed, and finishAffinity closes the whole task before
            // the account screen opens.
            logout {
                ChatSDK.auth().logout()
                    .subscribe({ }, { })
                stopLocationService()
                DatabaseHelper.getHelper(this).deleteUserState()
                Hawk.put("Token", null)
                Hawk.put("User", null)
                finishAffinity()
                startActivity(Intent(this, AccountActivity::class.java))
                animateStart(this)
            }
        }
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            alertDialog.dismiss()
        }
        try {
            alertDialog.show()
        } catch (badToken: WindowManager.BadTokenException) {
        }
    }

    /**
     * The loading indicator stays up until the server answers. On "success" resultFun runs; a
     * global "an_error_occured" error clears the stored state and returns to the account screen;
     * any other reply only shows an error toast.
     */
    internal fun logout(resultFun: () -> Unit) {
        hideKeyboard()
        showLoading(this)
        logoutDisposable =
            ApiService.create().logout().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe({ logout ->
                    if (logout.message.equals("success"))
                        resultFun()
                    else {
                        if (logout.errors?.global == "an_error_occured") {
                            DatabaseHelper.getHelper(this).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(this, resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        } else
                            showToast(this, getString(R.string.someError))
                    }
                    // The loading indicator is dismissed in both the response and the error path,
                    // after any navigation from resultFun has started.
                    dissmisLoading(this)
                    logoutDisposable?.dispose()
                }, {
                    dissmisLoading(this)
                    logoutDisposable?.dispose()
                })
    }

    private var contactDisposable: Disposable? = null

    override fun onDestroy() {
        super.onDestroy()
        contactDisposable?.dispose()

        logoutDisposable?.dispose()

        contactDisposable?.dispose()
    }

    /**
     * Holds the bare checkout id between the checkout result and its status check; null means
     * there is nothing to check.
     */
    protected var resourcePath: String? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The fragment sees every result first, whatever its code.
        currentFragment?.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            // Result code 100 carries the transaction and its resource path; 101 only dismisses
            // loading, and 102 shows a generic error and ignores the error extra it reads.
            100 -> {
                val transaction = data?.getParcelableExtra<Transaction>(
                    "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION"
                )
                resourcePath = data?.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH")
                // The checkout resource path is reduced to its bare id, for example
                // "/v1/checkouts/ABC123/payment" becomes "ABC123", and that id is what
                // CreditUtil.requestPaymentStatus receives here or later in onNewIntent. Each
                // check clears it, so a checkout is checked and paid once.
                resourcePath = resourcePath?.replace("/v1/checkouts/", "")
                    ?.replace("/payment", "")
                // A SYNC transaction is checked at once. Otherwise it is checked here only if the
                // current intent already has the callback scheme; if not, resourcePath is kept for
                // onNewIntent.
                if (transaction?.transactionType == TransactionType.SYNC) {
                    showLoading(this)
                    CreditUtil.requestPaymentStatus(this, resourcePath, {
                        if (it == null) {
                            dissmisLoading(this)
                            showToast(this, getString(R.string.creditError))
                        } else paidMoney()
                    }, {
                        dissmisLoading(this)
                        showToast(this, getString(R.string.creditError))
                    })
                    resourcePath = null
                } else {
                    if (CreditUtil.hasCallbackScheme(this, this.intent)) {
                        showLoading(this)
                        CreditUtil.requestPaymentStatus(this, resourcePath, {
                            if (it == null) {
                                dissmisLoading(this)
                                showToast(this, getString(R.string.creditError))
                            } else paidMoney()
                        }, {
                            dissmisLoading(this)
                            showToast(this, getString(R.string.creditError))
                        })
                        resourcePath = null
                    }
                }
            }
            101 -> dissmisLoading(this)
            102 -> {
                val error = data?.getParcelableExtra<PaymentError>(
                    "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR"
                )
                showToast(this, getString(R.string.someError))
            }
        }
    }

    /**
     * Loads the account. A positive debt, for example "25.5", sets money to 25.5 and starts
     * customerPaid("25.5"). A zero or missing debt shows a success toast saying there is nothing
     * to pay, and any other result shows the server message as a warning.
     */
    private fun getAccount() {
        var accountDisposable: Disposable? = null
        showLoading(this)
        accountDisposable = ApiService.create().getAccount().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                // The message is compared ignoring case, so "Success" also counts as success.
                val isSuccess = it.message.equals("success", true)
                if (isSuccess) {
                    if (it.data?.result == "successfully_loaded_the_debt") {
                        if ((it.data.debt?.toFloat() ?: 0f) > 0f) {
                            money = it.data.debt?.toDouble() ?: 0.0
                            customerPaid(money.toString())
                        } else {
                            showToast(
                                this,
                                resources.getString(R.string.you_do_not_have_a_debt_to_pay),
                                ToastableType.Success
                            )
                        }
                    } else {
                        showToast(this, it?.message ?: "", ToastableType.Warning)
                    }
                } else {
                    // An invalid token wipes the stored state, token and user, and restarts at the
                    // account screen; every other failure only shows a toast.
                    if (it?.errors?.global == "token_invalid") {
                        DatabaseHelper.getHelper(this).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(this, resources.getString(R.string.token_not_provided))
                        finishAffinity()
                        startActivity(Intent(this, AccountActivity::class.java))
                        animateStart(this)
                    } else {
                        showToast(this, getString(R.string.someError))
                    }
                }
                dissmisLoading(this)
                accountDisposable?.dispose()
            }, {
                dissmisLoading(this)
                accountDisposable?.dispose()
                Log.e("Throwable", it.toString())
            })

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // if the intent is called when the application has been already opened, we have to update the intent
        // that is returned by getIntent().
        // If we don't do that, the intent that was received when the application was created
        // would be still returned by the getIntent() method
        this.intent = intent
        // Only an intent that arrives while a checkout id is pending and that has the callback
        // scheme triggers the status check; the id is then cleared so the same checkout is not
        // reported twice.
        if (resourcePath != null)
            if (CreditUtil.hasCallbackScheme(this, intent)
            ) {
                showLoading(this)
                CreditUtil.requestPaymentStatus(this, resourcePath, {
                    if (it == null) {
                        dissmisLoading(this)
                        showSnakbar(drawer_layout.id, getString(R.string.creditError))
                    } else paidMoney()
                }, {
                    dissmisLoading(this)
                    showSnakbar(drawer_layout.id, getString(R.string.creditError))
                })
                resourcePath = null
            }
    }

    /**
     * Runs on the UI thread; the brands request and the amount prompt start together, so the
     * prompt may appear before the brands have loaded.
     */
    private fun customerPaid(paymentAmountDue: String) {
        runOnUiThread {
            // paymentBrands is reset to an empty list and refilled from the server; the brand dialog
            // lists them once the amount prompt is confirmed.
            paymentBrands = mutableListOf()
            getPaymentBrands()
            CustomerPaidRunnable(this, paymentAmountDue).run()
        }
    }


    /**
     * Holds the brands subscription so its own callbacks can dispose it after the single response.
     */
    var paymentBrandsDisposable: Disposable? = null
    var statusDisposable: Disposable? = null
    /**
     * Refreshed from storage in onCreate, onStart, onResume and on home selection;
     * startLocationService reads its online flag.
     */
    var user: UpdateAccountResult.Data.User? = null
    /**
     * Filled by getPaymentBrands, which only appends, so customerPaid empties it first.
     */
    var paymentBrands: MutableList<PaymentBrands.Data.PaymentBrand>? = mutableListOf()

    /**
     * Sends the stored debt as a positive amount, for example money 25.5 becomes "25.5". A
     * successful "added_payment_successfully" result shows nothing; any other successful result
     * shows the message as a warning. The loading indicator raised by the caller is dismissed on
     * every path.
     */
    private fun paidMoney() {
        var paidDisposable: Disposable? = null
        paidDisposable =
            ApiService.create().pay_debt(
                abs(money).toString()
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                    val isSuccess = it.message.equals("success", true)
                    if (isSuccess) {
                        if (it.data?.result != "added_payment_successfully") {
                            showToast(this, it?.message ?: "", ToastableType.Warning)
                        }
                    } else {
                        if (it?.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(this).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(this, resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        } else {
                            showToast(this, getString(R.string.someError))
                        }
                    }
                    dissmisLoading(this)
                    paidDisposable?.dispose()
                }, {
                    dissmisLoading(this)
                    paidDisposable?.dispose()
                    Log.e("Throwable", it.toString())
                })

    }

    /**
     * Appends the server's brands to paymentBrands. A null brand list adds nothing, and
     * "token_invalid" ends the session like the other requests.
     */
    private fun getPaymentBrands() {
        showLoading(this)
        hideKeyboard()
        paymentBrandsDisposable = ApiService.create().paymentBrands().observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
                if (it.message != null && (it.message == "success")) {
                    paymentBrands?.addAll(it.data?.payment_brands ?: ArrayList())
                } else if (it?.errors?.global == "token_invalid") {
                    DatabaseHelper.getHelper(this).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(this, resources.getString(R.string.token_not_provided))
                    finishAffinity()
                    startActivity(Intent(this, AccountActivity::class.java))
                    animateStart(this)
                } else
                    showToast(this, getString(R.string.someError))
                paymentBrandsDisposable?.dispose()
                dissmisLoading(this)
            }, {
                paymentBrandsDisposable?.dispose()
                dissmisLoading(this)
                Log.e("Throwable", it.toString())
            })
    }

    /**
     * Shared by all instances and kept while the process lives: getAccount writes the debt here
     * and paidMoney reads it after the checkout, even if the activity was recreated in between.
     */
    companion object {
        var money = 0.0
    }
}
