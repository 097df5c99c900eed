/*
 * Each click builds a new OpenMapApplyAction around this listener and gives it to MainFragment's
 * permission check.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View

class OpenMapClickListener(val fragment: MainFragment):View.OnClickListener {
  override fun onClick(p0: View?) {
    // The click never applies location directly; it always goes through checkPopPermission.
    fragment.checkPopPermission(OpenMapApplyAction(this))
  }
}
