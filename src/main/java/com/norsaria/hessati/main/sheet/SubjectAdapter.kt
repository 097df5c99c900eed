/*
 * Shows subjects as check boxes labelled with the category name and the subject name, and keeps
 * each subject's isCheck flag in step with taps. A tap writes to the flags in the shared list,
 * reports the tapped subject through selectItem, then redraws every row from those flags.
 */
package com.norsaria.hessati.main.sheet

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.SubjectsResult

class SubjectAdapter(private val data: List<SubjectsResult.Data.Subject?>?, val activity: Activity, val isOneChoose: Boolean, val selectItem: (SubjectsResult.Data.Subject?) -> Unit) : RecyclerView.Adapter<SubjectAdapter.SubjectViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subject, parent, false)
        return SubjectViewHolder(view)
    }

    override fun getItemCount(): Int = data?.size ?: 0

    override fun onBindViewHolder(holder: SubjectViewHolder, position: Int) {
        try {
            val subject = data?.get(position)
            holder.check.isChecked = subject?.isCheck ?: false
            // A null category or name shows as the text null in the label.
            holder.check.text = "${subject?.category?.name}" + '/' + "${subject?.name}"
            holder.check.setOnClickListener {
                // In single-choice mode every flag is cleared before the toggle, so tapping a
                // subject that is already checked leaves it checked: its true is cleared to false,
                // then flipped back to true.
                if (isOneChoose) {
                    data?.forEach {
                        it?.isCheck = false
                    }
                }
                subject?.isCheck = !(subject?.isCheck ?: false)
                selectItem.invoke(subject)
                notifyDataSetChanged()
            }

        } catch (e: Throwable) {
        }
    }

    class SubjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var check: CheckBox = view.findViewById(R.id.subject_check)


    }

}
