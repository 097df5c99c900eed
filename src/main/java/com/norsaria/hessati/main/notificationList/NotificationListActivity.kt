/*
 * Shows notifications page by page: onCreate sets up the list and requests page 1, each successful
 * response appends its items to the list the adapter shares and records whether more pages exist,
 * and the scroll callback fetches the next page when they do. A token_invalid error clears the
 * stored user and opens AccountActivity, and other failures close the screen.
 */
package com.norsaria.hessati.main.notificationList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.NotificationListResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.RecyclerScroller
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_notification_list.*

class NotificationListActivity : AppCompatActivity() {
    var disposable: Disposable? = null
    // This is the list instance the adapter reads, so addAll followed by notifyDataSetChanged is
    // what makes new pages appear, and pages accumulate rather than replace each other.
    var data: MutableList<NotificationListResult.Data.Notification>? = ArrayList()
    // Stays false until a response reports more_available "1", so scrolling does nothing before
    // the first page arrives.
    private var canLoadMore = false
    private var currentPage = 1
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)
        App.currentDisplayedActivity = this

        back.setOnClickListener {
            finish()
        }

        initRecycler()

        loadNotifications()
    }

    private fun loadNotifications() {
        showLoading()
        hideKeyboard(this)
        // The page number goes into the URL, e.g. currentPage 3 requests
        // auth/notifications?page=3.
        disposable = ApiService.create()
            .getNotifications("${BaseApi.url}auth/notifications?page=$currentPage")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result?.message != null && result.message == "success") {
                    // Re-evaluated on every successful page, so any value other than "1" stops
                    // further loads.
                    canLoadMore = result?.data?.more_available == "1"

                    data?.addAll(result.data?.notifications ?: ArrayList())
                    recycler.adapter?.notifyDataSetChanged()
                } else if (result?.errors?.global == "token_invalid") {

                    // Clears the local user record and the stored token and user before restarting
                    // at AccountActivity; finishAffinity closes this activity and those below it
                    // in the task.
                    DatabaseHelper.getHelper(this).deleteUserState()
                    Hawk.put("Token", null)
                    Hawk.put("User", null)
                    showToast(resources.getString(R.string.token_not_provided))
                    finishAffinity()
                    val intent = Intent(this, AccountActivity::class.java)
                    startActivity(intent)
                    animateStart(this)
                } else {
                    showToast(resources.getString(R.string.someError))
                    finish()
                }


                // Runs after all three result branches, so the subscription is disposed and the
                // loading indicator closed either way.
                disposable?.dispose()
                dissmisLoading(this)
            }, { throwable ->
                disposable?.dispose()
                dissmisLoading(this)
                Log.e("Throwable", throwable.toString())
                finish()

            })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a request still in flight so its callbacks don't run against a destroyed activity.
        disposable?.dispose()
    }

    private fun initRecycler() {
        val adapter = NotificationAdapter(data, this@NotificationListActivity)
        recycler.layoutManager =
            LinearLayoutManager(this@NotificationListActivity, RecyclerView.VERTICAL, false)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter

        recycler.setOnScrollListener(RecyclerScroller(null, null) {
            if (canLoadMore) {
                // The page is advanced before the call, e.g. after page 1 reported more, page 2 is
                // requested and its items appended.
                currentPage++
                loadNotifications()
            }
        })
    }
}
