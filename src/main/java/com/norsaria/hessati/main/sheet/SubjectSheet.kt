/*
 * Shows a bottom sheet that loads the subject list from ApiService, filters it with a search box
 * that tolerates Arabic spelling variants, and passes each tapped subject to selectItem.
 * onViewCreated starts the fetch when data is null, builds the RecyclerView over displaydata, and
 * wires the search box. data keeps the full response, while displaydata is the list the adapter
 * draws. The fetch and every search change refill displaydata from data in place. In single-choice
 * mode a tap unchecks every other subject and closes the sheet.
 */
package com.norsaria.hessati.main.sheet

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.norsaria.hessati.R
import com.norsaria.hessati.api.ApiService
import com.norsaria.hessati.api.model.SubjectsResult
import com.norsaria.hessati.auth.AccountActivity
import com.norsaria.hessati.db.DatabaseHelper
import com.norsaria.hessati.utils.animateStart
import com.norsaria.hessati.utils.dissmisLoading
import com.norsaria.hessati.utils.hideKeyboard
import com.norsaria.hessati.utils.Log_AddToCart
import com.norsaria.hessati.utils.Log_Search
import com.norsaria.hessati.utils.logAddToCart
import com.norsaria.hessati.utils.logSearch
import com.norsaria.hessati.utils.showLoading
import com.norsaria.hessati.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * selectItem receives the tapped subject, and isOneChoose switches to single selection. Subjects
 * that chooseSubject contains are marked isCheck once the fetch succeeds.
 */
class SubjectSheet(private val activity: Activity, val selectItem: (SubjectsResult.Data.Subject) -> Unit, val isOneChoose: Boolean = false, var chooseSubject: List<SubjectsResult.Data.Subject>? = arrayListOf() ) : BottomSheetDialogFragment() {

    var mAdapter: SubjectAdapter? = null
    var disposable: Disposable? = null
    /**
     * Full subject list from the last successful fetch. It stays null until then, so search
     * filters nothing before the response arrives.
     */
    var data: SubjectsResult.Data? = null
    /**
     * Handed to SubjectAdapter in initRecycler. The list is only cleared and refilled, never
     * reassigned.
     */
    var displaydata: MutableList<SubjectsResult.Data.Subject>? = arrayListOf()
    var message: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onStart() {
        super.onStart()
        var bottomSheet: View? = null
        // Stretches the dialog's sheet container to full height so the sheet can hold the whole
        // list.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
            bottomSheet = it
            it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        view?.let {
            // Posted so it runs after layout, when measuredHeight is known. Setting peekHeight to
            // the content height opens the sheet fully instead of partly collapsed. The
            // container's parent is also made transparent so the sheet style shows through.
            it.post {
                val parent = it.parent as View?
                val params = parent?.layoutParams as CoordinatorLayout.LayoutParams?
                val behavior = params?.behavior
                val bottomSheetBehavior = behavior as BottomSheetBehavior<View>
                bottomSheetBehavior.peekHeight = it.measuredHeight
                (bottomSheet?.parent as View?)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }
    }

    /**
     * Closes the keyboard that the search box may have opened.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        activity.hideKeyboard()
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_subject, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }

        // Fetches only when no data is held, so a view recreated on the same instance reuses the
        // list already loaded.
        if (data == null) {
            fetchSubjects()
            if ((chooseSubject?.size ?: 0) > 0)
                data?.subjects?.forEach { subject ->
                    if (chooseSubject?.contains(subject) == true) {
                        subject?.isCheck = true
                    }
                }
        }

        initRecycler()


        // Reacts to each text change after a 10 ms debounce. distinctUntilChanged skips repeated
        // events that are equal.
        view.findViewById<EditText>(R.id.search).textChangeEvents()
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe {
                // Spelling variants of the query so that alef/hamzah, yeh/alef maqsurah,
                // waw/waw hamzah and heh/teh marbuta forms all match
                val queryAlef = it.text.toString().replace('أ', 'ا')
                    .replace('إ', 'ا')
                    .replace('ى', 'ي')
                    .replace('ئ', 'ي')
                    .replace('ؤ', 'و')
                    .replace('ه', 'ة')

                val queryAlefHamzaAbove = it.text.toString().replace('ا', 'أ')
                    .replace('إ', 'أ')
                    .replace('ي', 'ى')
                    .replace('ئ', 'ى')
                    .replace('ؤ', 'و')
                    .replace('ه', 'ة')

                val queryAlefHamzaBelow = it.text.toString().replace('ا', 'إ')
                    .replace('أ', 'إ')
                    .replace('ي', 'ئ')
                    .replace('ى', 'ئ')
                    .replace('ؤ', 'و')
                    .replace('ه', 'ة')

                val queryHamzahDown = it.text.toString().replace('أ', 'ا')
                    .replace('إ', 'ا')
                    .replace('ى', 'ي')
                    .replace('ئ', 'ي')
                    .replace('و', 'ؤ')
                    .replace('ة', 'ه')

                val queryHamzahUp = it.text.toString().replace('ا', 'أ')
                    .replace('إ', 'أ')
                    .replace('ي', 'ى')
                    .replace('ئ', 'ى')
                    .replace('و', 'ؤ')
                    .replace('ة', 'ه')

                val queryHamzah = it.text.toString().replace('ا', 'إ')
                    .replace('أ', 'إ')
                    .replace('ي', 'ئ')
                    .replace('ى', 'ئ')
                    .replace('و', 'ؤ')
                    .replace('ة', 'ه')

                 // Each variant rewrites every matching letter in the query. For example, typing أ
                 // yields ا in queryAlef and إ in queryAlefHamzaBelow, so subjects containing any
                 // of the three forms match.
                 val queries = listOf(
                     queryAlef
                     , queryAlefHamzaAbove
                     , queryAlefHamzaBelow
                     , queryHamzahDown
                     , queryHamzahUp
                     , queryHamzah
                     )

                // A blank or whitespace-only query restores the full list from data.
                if (it.text.toString().trim().isEmpty()) {
                    displaydata?.clear()
                    displaydata?.addAll(data?.subjects ?: arrayListOf())
                } else {
                    displaydata?.clear()
                    displaydata
                        ?.addAll(
                            data?.subjects?.filter {
                                // A subject is kept if its name or its category name contains any
                                // trimmed variant, ignoring case. A null name or category simply
                                // fails that test.
                                queries.any { query ->
                                    (it?.name?.contains(query.trim(), true) == true
                                            ||
                                            (it?.category?.name?.contains(
                                                query.trim(),
                                                true
                                            ) == true))
                                }
                            }?.toMutableList() ?: arrayListOf()
                        )

                }
                // A full refresh is needed because the list contents were replaced in place.
                mAdapter?.notifyDataSetChanged()
            }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun fetchSubjects() {
        activity.showLoading()
        activity.hideKeyboard()

        // One-shot request: results arrive on the main thread, and the subscription is disposed in
        // both callbacks once an answer arrives.
        disposable = ApiService.Factory.create().getSubjects()
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                { result ->
                    if (result?.message == "success") {
                        activity.Log_Search("Subjects")
                        activity.logSearch("Subject")
                        data = result.data
                        // Marks as checked every fetched subject that chooseSubject contains, so
                        // earlier picks appear selected. This is skipped when chooseSubject is
                        // null or empty.
                        if ((chooseSubject?.size ?: 0) > 0)
                        data?.subjects?.forEach { subject ->
                            if (chooseSubject?.contains(subject) == true) {
                                subject?.isCheck = true
                            }
                        }
                        // Appends without clearing, relying on displaydata still being empty from
                        // construction.
                        displaydata?.addAll(data?.subjects ?: arrayListOf())
                        requireView().findViewById<RecyclerView>(R.id.recycler).adapter?.notifyDataSetChanged()
                    } else {
                        activity.apply {
                            // An invalid token logs the user out. It deletes the stored user
                            // state, nulls Token and User in Hawk, closes the whole task with
                            // finishAffinity, and opens AccountActivity.
                            if (result?.errors?.global == "token_invalid") {
                                DatabaseHelper.getHelper(activity).deleteUserState()
                                Hawk.put("Token", null)
                                Hawk.put("User", null)
                                activity.showToast(this@SubjectSheet.resources.getString(R.string.token_not_provided))
                                finishAffinity()
                                startActivity(Intent(activity, AccountActivity::class.java))
                                animateStart()
                            } else {
                                // Any other failure reports a generic error and closes the sheet.
                                activity.showToast(this@SubjectSheet.resources.getString(R.string.someError))
                                this@SubjectSheet.dismiss()
                            }
                        }
                    }
                    // Runs after either branch, so the loading indicator is always dismissed.
                    disposable?.dispose()
                    activity.dissmisLoading()
                }, {
                    // A network or parsing failure is only logged, then the loader and the sheet
                    // are closed.
                    Log.e("Throwable", "$it")
                    disposable?.dispose()
                    activity.dissmisLoading()
                    dismiss()
                }
            )
    }


    private fun initRecycler() {

        // Wraps the caller's callback. It skips null subjects and logs an add-to-cart event with
        // the subject id and name, a quantity of "1", SAR currency and a value of 0.0.
        mAdapter = SubjectAdapter(data = displaydata, activity = activity, isOneChoose = isOneChoose, selectItem = {
            it?.let(selectItem)
            activity.Log_AddToCart(it?.subject_id.toString(),it?.name.toString(),"","1", "SAR", 0.0)
            activity.logAddToCart(it?.subject_id.toString(),it?.name.toString(),"", "SAR", 0.0)
            if(isOneChoose){
                // Walks the full data list rather than displaydata, so subjects hidden by the
                // current search are unchecked too. The comparison uses subject_id, leaving only
                // the tapped subject checked.
                data?.subjects?.forEach { subject ->
                    if (subject?.subject_id != it?.subject_id && subject != null  ) {
                        subject.isCheck = false
                    }
                }
                // Single-choice mode closes after one pick. Multi-choice mode stays open for more
                // taps.
                dismiss()
            }


        })
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = mAdapter
    }

    /**
     * onCreateDialog reads this theme, so the BottomSheetDialog is built with
     * BaseBottomSheetDialog.
     */
    override fun getTheme() = R.style.BaseBottomSheetDialog

    companion object {
        /**
         * chooseSubject defaults to null here. A null or empty value leaves every fetched subject
         * unchecked.
         */
        fun getInstance(activity: Activity, isOneChoose: Boolean, chooseSubject: List<SubjectsResult.Data.Subject>? = null, selectItem: (SubjectsResult.Data.Subject) -> Unit) =
            SubjectSheet(
                activity = activity,
                selectItem = selectItem,
                isOneChoose = isOneChoose,
                chooseSubject = chooseSubject
            )
    }

}
