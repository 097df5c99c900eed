/*
 * Checked-change listener whose callback does nothing, so toggling a button triggers no side
 * effect.
 */
package com.norsaria.hessati.main.homeTeacher

import android.widget.CompoundButton

internal object NoOpCheckedChangeListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {

    }
}
