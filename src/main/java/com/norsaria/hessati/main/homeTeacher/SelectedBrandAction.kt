/*
 * Writes the brand tapped in the adapter into the reference that BrandConfirmClick later reads.
 */
package com.norsaria.hessati.main.homeTeacher

import kotlin.jvm.internal.Ref

internal class SelectedBrandAction(val value: Ref.ObjectRef<String>) : (String) -> Unit {
    override fun invoke(brand: String) {
        value.element = brand
    }
}
