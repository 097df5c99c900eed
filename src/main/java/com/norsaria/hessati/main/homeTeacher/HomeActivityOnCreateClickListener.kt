/*
 * A dialog click listener that dismisses the dialog whichever button was pressed.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.DialogInterface

object HomeActivityOnCreateClickListener : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface?, which: Int) {
    dialog?.dismiss()
  }
}
