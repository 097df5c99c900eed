/*
 * Recomputes the app fee, VAT and total for an offer each time the price field's text changes. The
 * rates come from HomeFragment.myCurrentOrder's app_percentage and vat, and each counts as 0 when
 * absent. Each result is stored in a FloatRef holder and also written into a TextView held in an
 * ObjectRef wrapper.
 */
package com.norsaria.hessati.main.homeTeacher

import android.widget.TextView
import com.jakewharton.rxbinding3.widget.TextViewTextChangeEvent
import io.reactivex.functions.Consumer
import kotlin.math.ceil
import kotlin.jvm.internal.Ref
import java.util.Locale

internal class PriceChangeConsumer<T>(
    private val appPercentValue: Ref.FloatRef,
    private val appPercent: Ref.ObjectRef<Any?>,
    private val vatValue: Ref.FloatRef,
    private val vat: Ref.ObjectRef<Any?>,
    private val allPriceValue: Ref.FloatRef,
    private val allPrice: Ref.ObjectRef<Any?>
) : Consumer<TextViewTextChangeEvent> {
    /**
     * Empty text, or text that is not yet a number (e.g. "."), counts as price 0. Each figure is
     * rounded up to a whole number, e.g. price 100, app 10%, VAT 15%: fee 10, VAT ceil(16.5)=17,
     * total 127.0.
     */
    override fun accept(it: TextViewTextChangeEvent) {
        val priceValue = if (it.text.isNullOrEmpty())
            0.00f
        else
            it.text.trim().toString().toFloatOrNull() ?: 0.00f
        appPercentValue.element =
            ceil(((HomeFragment.myCurrentOrder?.app_percentage?.toFloat() ?: 0f) * priceValue) / 100)
        (appPercent.element as TextView).text =
            String.format(Locale.ENGLISH, "%.2f", appPercentValue.element)

        // VAT is charged on the price plus the app fee, not on the price alone.
        vatValue.element =
            ceil(((HomeFragment.myCurrentOrder?.vat?.toFloat() ?: 0f) * (appPercentValue.element + priceValue)) / 100)
        (vat.element as TextView).text =
            String.format(Locale.ENGLISH, "%.2f", vatValue.element)

        // The fee and VAT are shown with two decimals, but the total is shown with Float.toString.
        allPriceValue.element =
            ceil(appPercentValue.element + vatValue.element + priceValue)

        (allPrice.element as TextView).text = allPriceValue.element.toString()
    }
}
