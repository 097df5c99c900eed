/*
 * Lets a click on any view open the rating spinner inside the given dialog view.
 */
package com.norsaria.hessati.main.homeClient

import android.view.View
import android.widget.Spinner
import com.norsaria.hessati.R

class RatingSpinnerClickListener(val dialogView: View) : View.OnClickListener{
    override fun onClick(view: View?) {
        dialogView.findViewById<Spinner>(R.id.rating_spinner).performClick()
    }

}
