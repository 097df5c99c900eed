/*
 * Shows the user's transactions with balance, credit and debit totals, filtered by month and
 * loaded page by page. onCreate builds the month labels, wires the spinner and the recycler, then
 * fetches page 1. loadData asks for the current page and month and appends the rows to the list
 * the adapter reads. A scroll to the end asks for the next page only if the last reply said more
 * is available. Picking a month resets the paging. A token_invalid reply clears the stored session
 * and opens AccountActivity. Any other error reply or failed request closes this screen.
 */
package com.norsaria.hessati.main.transactions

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
import com.norsaria.hessati.api.model.TransResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.LocaleManager
import com.norsaria.hessati.utils.RecyclerScroller
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.getDefaultSpinnerAdapter
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.norsaria.hessati.utils.component.spinner.NorsariaSpinner
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_transactions.*

class TransactionsActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    // Month labels filled in onCreate. Index 0 is the "all" label, and the rest run January to
    // December, in step with months_number.
    var months: MutableList<String>? = null
    // The same list instance is handed to TransactionAdapter in initRecycler. It must be cleared
    // and appended to, never reassigned, or the adapter would keep showing the old list.
    var data: MutableList<TransResult.Data.Transaction>? = mutableListOf()
    private var currentPage = 1
    // True only when the last reply had more_available equal to "1". Any other value, or null,
    // stops further paging.
    private var canLoadMore = false
    var month: String = ""
    // Holds the query value for each spinner position. For example, position 3, the March label,
    // gives month "3".
    var months_number = mutableListOf("", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")

    override fun onResume() {
        super.onResume()
        // The screen in front, where dialogs from pushes (e.g. an order canceled) are shown.
        App.currentDisplayedActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transactions)
        App.currentDisplayedActivity = this
        months = mutableListOf(resources.getString(R.string.all), resources.getString(R.string.january), resources.getString(R.string.february), resources.getString(R.string.march), resources.getString(R.string.april), resources.getString(R.string.may), resources.getString(R.string.june), resources.getString(R.string.july), resources.getString(R.string.august), resources.getString(R.string.september), resources.getString(R.string.october), resources.getString(R.string.november), resources.getString(R.string.december))
        back.setOnClickListener {
            finish()
        }
        NorsariaSpinner(
                spinner_month, getDefaultSpinnerAdapter(this, resources.getString(R.string.all), months
                ?: mutableListOf()), object : NorsariaSpinner.Callback {
                    override fun onItemSelected(position: Int) {
                        // Picking a month restarts paging at page 1, drops a request still
                        // running and empties the list before fetching, so rows from the
                        // previous filter are not mixed in.
                        month = months_number[position]
                        currentPage = 1
                        disposable?.dispose()
                        data?.clear()
                        recycler.adapter?.notifyDataSetChanged()
                        loadData()
                    }
                }, resources.getColor(R.color.colorHint))

        initRecycler()
        loadData()
    }
    // Subscription of the request in flight. It is disposed when the month changes and again once
    // a reply or an error has been handled.
    var disposable: Disposable? = null
    private fun loadData() {
        showLoading()
        hideKeyboard(this)
        // Builds the query from the current page and month. For example, currentPage 2 and month
        // "5" request auth/transactions?page=2&month=5.
        disposable = ApiService.Factory.create().getTransactions("${BaseApi.url}auth/transactions?page=$currentPage&month=$month")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ result ->
                    if (result.message == "success") {
                        canLoadMore = result.data?.more_available == "1"
                        // Appends rather than replaces, so earlier pages stay visible. A null
                        // transactions list adds nothing.
                        data?.addAll(result.data?.transactions
                                ?: mutableListOf())
                        // The totals are overwritten by each page's reply, so they show the values
                        // from the latest response.
                        total_amount.text = "${result.data?.balance} SAR"
                        credit_text.text = "(${result.data?.credit} SAR)"
                        debit_text.text = "(${result.data?.debit} SAR)"
                        recycler.adapter?.notifyDataSetChanged()
                    } else {

                        val global = result?.errors?.global
                        if (global == "token_invalid") {
                            // Clears the stored user state and the Hawk token and user.
                            // finishAffinity closes this task's activities before AccountActivity
                            // is started.
                            DatabaseHelper.getHelper(this).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            showToast(resources.getString(R.string.token_not_provided))
                            finishAffinity()
                            startActivity(Intent(this, AccountActivity::class.java))
                            animateStart(this)
                        } else {
                            // Any other failed reply shows a generic error toast and leaves the
                            // screen.
                            showToast(resources.getString(R.string.someError))
                            finish()
                        }
                    }
                    disposable?.dispose()
                    dissmisLoading(this)
                }, { throwable ->
                    disposable?.dispose()
                    dissmisLoading(this)
                    Log.e("Throwable", throwable.toString())
                    finish()
                })
    }

    private fun initRecycler() {
        val transactionAdapter = TransactionAdapter(data, this)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = transactionAdapter
        // Loads the next page when the list reaches its end
        recycler.setOnScrollListener(RecyclerScroller(null, null, {
            // currentPage is raised before the request, so loadData fetches the next page. With
            // canLoadMore false, reaching the end does nothing.
            if (canLoadMore) {
                currentPage++
                loadData()
            }
        }))
    }
}
