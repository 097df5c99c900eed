/*
 * Wraps the given text in double quotes: abc becomes "abc".
 */
package com.norsaria.hessati.main.profile

object QuoteFunction: (String) -> String {
    override fun invoke(text: String): String {
        return "\"$text\""
    }
}
