/*
 * No-op callback passed as the cancel action of the credit-payment prompt.
 */
package com.norsaria.hessati.main.homeTeacher

internal object CustomerPaidCancelAction : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
