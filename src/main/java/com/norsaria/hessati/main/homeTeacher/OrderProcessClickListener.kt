/*
 * Click handler that opens the fragment's call-type dialog, titled from select_call_type, and
 * routes the choice to CallTypeSelectedListener; button2_new must be non-null or the !! throws.
 */
package com.norsaria.hessati.main.homeTeacher

import android.view.View

import com.norsaria.hessati.R

class OrderProcessClickListener(val fragment: HomeFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.callTypeDialog(fragment.button2_new!!, fragment.resources.getString(R.string.select_call_type), CallTypeSelectedListener(this))
    }
}
