/*
 * Shows a paged list of the user's orders of one kind, chosen by the "TYPE" intent extra, fetched
 * from the server one page at a time. onCreate fixes the type, binds an adapter to the shared data
 * list and loads page 1, and scrolling loads later pages while the server reports more. Each
 * successful response appends to that same list and refreshes the adapter. An invalid token logs
 * the user out, and any other failure closes the screen.
 */
package com.norsaria.hessati.main.previousOrders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.RecyclerScroller
import com.norsaria.hessati.utils.Log_Search
import com.norsaria.hessati.utils.logSearch
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_previous_orders.*

class PreviousOrdersActivity : AppCompatActivity() {

    companion object {
        /**
         * Set in onCreate to this screen's root container, so the most recently created instance
         * wins; reading it before any instance exists throws because it is lateinit.
         */
        lateinit var activityMainContainer: ViewGroup
    }

    var disposable: Disposable? = null
    // This same list instance is handed to the adapter, and it is only appended to, so new pages
    // appear after notifyDataSetChanged.
    var data: MutableList<HasOrderResult.Data.Order>? = mutableListOf()
    private var currentPage = 1
    // Starts false, so scrolling does not page until a response reports more_available as "1".
    private var canLoadMore = false
    var type = "FINISHED"
    // For "CURRENTORDER" this becomes empty and the request carries "type=" with no value; every
    // other type is sent as is.
    var urlType = "FINISHED"

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Null is passed instead of savedInstanceState, so the framework restores none of the
        // sheets (built with their callbacks) after a rotation; the list is loaded afresh.
        super.onCreate(null)
        setContentView(R.layout.activity_previous_orders)
        App.currentDisplayedActivity = this
        activityMainContainer = mainContainer
        back.setOnClickListener {
            finish()
        }
        // The extra is required: a missing "TYPE" throws here before anything loads.
        type = intent.getStringExtra("TYPE")!!
        urlType = if (type == "CURRENTORDER") "" else type
        initRecycler()
        loadOrders()
        header_title.text = when (type) {
            "CURRENTORDER" -> resources.getString(R.string.current_orders2)
            "NOW" -> resources.getString(R.string.current_orders)
            "SCHEDULED" -> resources.getString(R.string.schedule_lessons)
            else -> resources.getString(R.string.previous_lessons)
        }
    }

    private fun initRecycler() {
        val recyclerAdapter = PreviousOrderAdapter(data, this, type)
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = recyclerAdapter
        recycler.setOnScrollListener(
            RecyclerScroller(
                null,
                null,
                {
                    // Example: page 1 returns more_available "1", so reaching the trigger sets
                    // currentPage to 2 and requests page=2.
                    if (canLoadMore) {
                        currentPage++
                        loadOrders()
                    }
                }
            )
        )
    }

    private fun loadOrders() {
        showLoading(this)
        hideKeyboard(this)
        disposable = ApiService.create()
            .getOrders("${BaseApi.url}orders?page=$currentPage&type=$urlType")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                {
                    if (it.message == "success") {
                        Log_Search(this, "Previous Orders")
                        logSearch(this, "Previous Orders")
                        // Any value other than "1", including a missing data block, stops further
                        // paging.
                        canLoadMore = it.data?.more_available == "1"
                        // Current orders keep only entries with no offer and a type other than
                        // "CANCELED"; a null entry passes, since both checks are then true.
                        if (type == "CURRENTORDER") {
                            data?.addAll(
                                it.data?.orders?.filter { order ->
                                    order?.offer == null && order?.type != "CANCELED"
                                }?.toMutableList() ?: mutableListOf()
                            )
                        } else {
                            data?.addAll(it.data?.orders ?: mutableListOf())
                        }
                        recycler.adapter?.notifyDataSetChanged()
                    } else if (it?.errors?.global == "token_invalid") {
                        // Clears the stored session before finishAffinity closes this task's
                        // activities and the login screen starts.
                        DatabaseHelper.getHelper(this).deleteUserState()
                        Hawk.put("Token", null)
                        Hawk.put("User", null)
                        showToast(this, resources.getString(R.string.token_not_provided))
                        finishAffinity()
                        startActivity(Intent(this, AccountActivity::class.java))
                        animateStart(this)
                    } else {
                        showToast(this, resources.getString(R.string.someError))
                        finish()
                    }
                    // Runs after every branch of a response, so the loading dialog is always
                    // dismissed.
                    disposable?.dispose()
                    dissmisLoading(this)
                },
                {
                    disposable?.dispose()
                    dissmisLoading(this)
                    Log.e("Throwable", it.toString())
                    // A network or parsing error logs the throwable and closes the screen without
                    // a toast.
                    finish()
                }
            )
    }
}
