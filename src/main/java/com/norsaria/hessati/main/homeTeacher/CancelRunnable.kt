/*
 * Tears down the current order after a cancellation and resets the home screen.
 */
package com.norsaria.hessati.main.homeTeacher

import android.content.Context
import com.norsaria.hessati.utils.NotificationUtil

class CancelRunnable(private val consumer: CancelConsumer, private val text: String) : Runnable {
    override fun run() {

        // Dropping pending callbacks and nulling the shared runnable keeps ArrivalTimerTask from
        // posting itself again.
        HomeFragment.descendingTimerHandler.removeCallbacksAndMessages(null)
        HomeFragment.runnableCodeForDescendingTimer = null

        // Falls back to notification id 1 when there is no current order.
        NotificationUtil.remove(
            consumer.fragment.activity as Context,
            HomeFragment.myCurrentOrder?.order_id?.toInt() ?: 1
        )
        consumer.fragment.hasOrder()
        consumer.fragment.initEvents()
        consumer.fragment.showCancel(text)

        HomeFragment.mMap?.clear()


        consumer.fragment.studentPickedMyOffer = false
    }
}
