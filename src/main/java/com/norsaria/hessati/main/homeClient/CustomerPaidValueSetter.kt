/*
 * Callback that stores the picked payment brand in the shared box, replacing any earlier pick.
 */
package com.norsaria.hessati.main.homeClient

import kotlin.jvm.internal.Ref

internal class CustomerPaidValueSetter(private val value: Ref.ObjectRef<String>) : (String) -> Unit {

    override fun invoke(brand: String) {
        value.element = brand
    }

}
