/*
 * Bottom sheet that loads cancellation reasons from the server, lets the user pick one, and
 * returns the chosen reason key with an optional typed message through selectItem. After the view
 * exists, fetchData starts the request and initRecycler installs a SuspendOrderAdapter over the
 * same data list. Reasons that arrive later are appended to that list and shown by a refresh.
 * Choosing a reason enables the remark area and arms the send button, which returns the key and
 * message and closes the sheet.
 */
package com.norsaria.hessati.main.sheet.cancel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.ComplaintReasonsModel
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.sheet_cancel.view.*

class CancelSheets(private val activity: Activity, val selectItem: (String?,String) -> Unit) : BottomSheetDialogFragment() {
    var disposable: Disposable? = null
    var selectDisposable: Disposable? = null
    // Shared with the adapter built in initRecycler. It is only appended to here and never
    // replaced, so the adapter always sees the loaded reasons.
    var data: MutableList<ComplaintReasonsModel.Data.ComplaintReason?>? = arrayListOf()

    companion object {
        fun getInstance(activity: Activity, selectItem: (String?,String) -> Unit) = CancelSheets(activity, selectItem)
    }

    override fun getTheme(): Int = R.style.BaseBottomSheetDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.sheet_cancel, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The response is observed on the main thread, so it is handled after this method returns.
        // By then initRecycler has set the adapter that the refresh uses.
        fetchData()
        initRecycler()
    }

    override fun onResume() {
        super.onResume()

    }

    private fun fetchData() {
        activity.showLoading()
        activity.hideKeyboard()
        disposable = ApiService.Factory.create().getComplaintReasons()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(Consumer {
                    // Only the exact message text success counts as a good response. A null
                    // cancel_reasons list adds nothing.
                    if (it.message == "success") {
                        data?.addAll(it.data?.cancel_reasons ?: arrayListOf())
                        requireView().recycler.adapter?.notifyDataSetChanged()
                    } else {
                        // An invalid token signs the user out. The stored user state, token and
                        // user are cleared, every activity in the task is finished, and the
                        // account screen is opened.
                        if (it?.errors?.global == "token_invalid") {
                            DatabaseHelper.getHelper(activity).deleteUserState()
                            Hawk.put("Token", null)
                            Hawk.put("User", null)
                            activity.showToast(resources.getString(R.string.token_not_provided))
                            activity.finishAffinity()
                            activity.startActivity(Intent(activity, AccountActivity::class.java))
                            activity.animateStart()
                        } else {
                            activity.showToast(resources.getString(R.string.someError))
                            dismiss()
                        }
                    }
                    // Both handlers dispose the subscription and hide the loading indicator. A
                    // failed request also closes the sheet.
                    disposable?.dispose()
                    activity.dissmisLoading()
                }, Consumer {
                    Log.e("Throwable", it.toString())
                    disposable?.dispose()
                    activity.dissmisLoading()
                    dismiss()
                })
    }

    // Starts empty rather than null, so the send check rejects it until a reason with a key is
    // chosen.
    var reasonKey: String? = ""
    var message: String = ""
    private fun initRecycler() {
        // The send listener is set only after the first selection and is replaced on each later
        // one. A reason with a null or empty key still arms it, but send is then refused with a
        // toast.
        val suspendOrderAdapter = SuspendOrderAdapter(data, activity) {
            reasonKey = it
            requireView().remark_section.alpha = 1f
            requireView().message_text.isEnabled = true
            requireView().send.setOnClickListener {
                if (reasonKey.isNullOrEmpty()) {
                    activity.showToast(activity.resources.getString(R.string.you_should_choose_reason))

                    return@setOnClickListener
                }
                message = requireView().message_text.text.toString()
                selectItem.invoke(reasonKey,message)
                dismiss()
            }

        }
        requireView().recycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().recycler.itemAnimator = DefaultItemAnimator()
        requireView().recycler.adapter = suspendOrderAdapter
    }
}
