/*
 * Holds shared string constants for response checks, language codes, gender filters, order timing
 * and payment methods.
 */
package com.norsaria.hessati.utils

object ConstValue {
    const val SUCCESS = "success"
    const val LANGUAGE_TURK = "tr"
    const val LANGUAGE_ARABIC = "ar"
    const val LANGUAGE_ENGLISH = "en"
    const val Male_choose = "male"
    const val Female_choose = "female"
    const val All_choose = ""

    const val SCHEDULED = "SCHEDULED"
    const val NOW = "NOW"
    const val cash = "cash"
    const val credit_card = "credit_card"

}
