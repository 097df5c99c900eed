/*
 * Feeds a RecyclerView with payment brands, in one of two modes fixed at construction. Without
 * supportsRecurring, it shows every entry of data with a radio button for single selection and
 * reports the chosen brand's value through selectItem. With supportsRecurring, getItemCount builds
 * recurringBrands from data, and onBindViewHolder reads rows from that list. Binding in this mode
 * therefore depends on a count having been taken first. Radio buttons are hidden in this mode and
 * nothing can be selected.
 */
package com.norsaria.hessati.main.paymentMethod

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.hessati.R
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.utils.loadImageFromOtherSide

class PaymentBrandsAdapter (
    val data:List<PaymentBrands.Data.PaymentBrand?>?,
    val activity: Activity,
    val supportsRecurring: Boolean = false,
    val selectItem: (String) -> Unit
) : RecyclerView.Adapter<PaymentBrandsAdapter.PaymentBrandsAdapterViewHolder>() {
    /**
     * Filled only by getItemCount in recurring mode and never cleared. New recurring names found
     * in data are appended, and earlier entries stay.
     */
    var recurringBrands: MutableList<PaymentBrands.Data.PaymentBrand?>? = mutableListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentBrandsAdapterViewHolder {
        val view =
                LayoutInflater
                    .from(parent.context).inflate(R.layout.item_payment_brands, parent, false)

        return PaymentBrandsAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        // In recurring mode, data and each entry's supports_recurring must be non-null, or the !!
        // operators throw.
        if (!supportsRecurring){

        return    data?.size?:0
        }else{

            // collect recurring-capable brands into recurringBrands, skipping names already present
            var exist: PaymentBrands.Data.PaymentBrand?
            data!!.forEach { it ->
                if (it?.supports_recurring!!){
                    // Duplicates are matched by name. For [VISA, VISA, MADA], where only VISA
                    // recurs, recurringBrands becomes [VISA]. Repeated calls keep the same size
                    // because names already present are skipped.
                    exist = recurringBrands?.firstOrNull { item -> item?.name == it.name }
                    if (exist == null){
                        recurringBrands?.add(it)
                    }

                }
            }
            return recurringBrands?.size ?: 0

        }
    }


    /**
     *
     *   LAYOUT REFERENCES
     *
     */
    class PaymentBrandsAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var check:RadioButton = view.findViewById(R.id.subject_check)
        var value:TextView = view.findViewById(R.id.value)
        var logo:ImageView = view.findViewById(R.id.logo)
        var supports_recurring:ConstraintLayout = view.findViewById(R.id.supports_recurring)

    }

    override fun onBindViewHolder(holder: PaymentBrandsAdapterViewHolder, position: Int) {
        try {
            if (supportsRecurring){
                val itemData = recurringBrands?.get(position)
                holder.value.text = itemData?.name
                loadImageFromOtherSide(holder.logo,itemData?.logo)
                holder.check.visibility = View.GONE
                // Names are trimmed before matching, so " ApplePay " also hides the recurring
                // badge. Every other brand shows it.
                when (itemData?.name?.trim()) {
                    "ApplePay" -> {
                        holder.supports_recurring.visibility=View.GONE
                    }
                    else -> {
                        holder.supports_recurring.visibility=View.VISIBLE
                    }
                }
            }
            else {
                val itemData = data?.get(position)
                holder.check.isChecked = itemData?.isChecked ?: false
                holder.value.text = itemData?.name

                when (itemData?.name?.trim()) {
                    "ApplePay" -> {
                        holder.supports_recurring.visibility=View.GONE
                    }
                    else -> {
                        holder.supports_recurring.visibility=View.VISIBLE
                    }
                }

                loadImageFromOtherSide(holder.logo,itemData?.logo)
                // All flags are cleared first, so itemData is always false before the toggle, and
                // a tap selects it instead of unselecting it. For [A checked, B], tapping A leaves
                // A checked and B unchecked. notifyDataSetChanged then rebinds every row so only
                // one selection shows.
                holder.check.setOnClickListener {
                    data?.forEach { it1 -> it1?.isChecked = false }
                    itemData?.isChecked = !(itemData?.isChecked ?: false)
                    // A null item or a null value is reported as "".
                    selectItem.invoke(itemData?.value ?: "")
                    notifyDataSetChanged()
                }
            }


        } catch (e: Throwable) {

        }

    }


}
