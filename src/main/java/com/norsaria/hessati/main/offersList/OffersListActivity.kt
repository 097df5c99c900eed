/*
 * Shows the teacher's pending offers one page at a time. onCreate wires the back button, builds
 * the RecyclerView with an OfferAdapter that shares the `data` list, then loads page 1. Each
 * successful reply appends its offers to that same list, refreshes the adapter and records whether
 * more pages exist. The scroll callback then requests the next page. A "token_invalid" reply logs
 * the user out to AccountActivity, and any other failure shows a toast or logs the error, then
 * closes this screen.
 */
package com.norsaria.hessati.main.offersList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.norsaria.hessati.App
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.model.TeacherOffersResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.Log_Search
import com.norsaria.hessati.utils.logSearch
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.RecyclerScroller
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_offers_list.*

class OffersListActivity : AppCompatActivity() {
    // The base context passes through LocaleManager.setLocale, so resources are read through the
    // context it returns.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }
    var disposable: Disposable? = null
    // The adapter holds this same list instance. It must be changed in place, never reassigned, or
    // the adapter stops seeing new pages.
    var data: MutableList<TeacherOffersResult.Data.Offer>? = mutableListOf()
    // The page starts at 1 and only ever increases.
    private var currentPage: Int = 1
    // This stays false until a reply reports more pages, so scrolling before the first load
    // fetches nothing.
    private var canLoadMore = false
    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offers_list)
        // This is also set here so the screen is registered before onResume first runs.
        App.currentDisplayedActivity = this

        back.setOnClickListener { finish() }
        initRecycler()
        loadOffers()

    }
    private fun loadOffers() {
        showLoading()
        hideKeyboard()
        // The URL carries the current page and a PENDING filter. For example, page 2 requests
        // orders/teacher_offers?page=2&status=PENDING on BaseApi.url.
        disposable = ApiService.create()
            .getTeacherOffers(
              "${BaseApi.url}orders/teacher_offers?page=${currentPage}&status=PENDING"
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                when {
                    result.message == "success" -> {
                        Log_Search(this, "Offers")
                        logSearch(this, "Offers")
                        // Only the string "1" enables another page. Null or any other value ends
                        // pagination.
                        this.canLoadMore = result.data?.more_available == "1"
                    // Offers are appended, not replaced, so earlier pages stay on screen. A null
                    // offers list adds nothing.
                    this.data?.addAll(result.data?.offers ?: mutableListOf())
                    recycler.adapter?.notifyDataSetChanged()
                    }
                    else -> {
                        // A null errors object falls back to an empty string, so it goes to the
                        // generic branch.
                        if ((result?.errors?.global ?: "") == "token_invalid") {
                            DatabaseHelper.getHelper(this).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart()
                        }else{
                            showToast(resources.getString(R.string.someError))
                            // Any reply other than success or an invalid token closes the screen
                            // after the toast.
                            finish()
                        }
                    }
                }
                disposable?.dispose()
                dissmisLoading()
            }, {
                disposable?.dispose()
                dissmisLoading()
                Log.e("Throwable", it.toString())
                // A request error also closes the screen, whichever page was being loaded.
                finish()
            })
    }
    private fun initRecycler() {
        val adapter = OfferAdapter(data,this@OffersListActivity)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter
        // The page number is incremented before loadOffers runs, because loadOffers reads
        // currentPage when it builds the URL.
        recycler.setOnScrollListener(RecyclerScroller(null, null) {
            if (canLoadMore) {
                currentPage++
                loadOffers()
            }

        })
    }

}
