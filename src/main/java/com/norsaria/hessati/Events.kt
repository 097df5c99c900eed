/*
 * Acts as an in-process event bus: each kind of app event has its own RxJava PublishSubject of
 * String, held privately in one singleton object. Producers, such as the broadcast receiver, call
 * a notify method that pushes a value with onNext, and consumers call the matching getter to
 * subscribe to that subject. A PublishSubject replays nothing, so a subscriber only sees values
 * emitted after it subscribes, and anything sent before then is lost. The getters return the
 * subject itself rather than an Observable view, so whoever holds one can also emit into it.
 */
package com.norsaria.hessati

import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * Being an object, the subjects are created once per process and shared by every caller. The
 * notify methods only ever call onNext, so none of these streams completes or errors here, and
 * subscriptions last until the subscriber disposes them.
 */
object Events {
    private val event_provider_order_created: PublishSubject<String> = PublishSubject.create<String>()
    private val event_provider_order_updated: PublishSubject<String> = PublishSubject.create<String>()
    private val event_customer_order_canceled: PublishSubject<String> =
        PublishSubject.create<String>()
    private val event_provider_change_location: PublishSubject<String> =
        PublishSubject.create<String>()
    private val event_update_screen: PublishSubject<String> = PublishSubject.create<String>()
    private val event_serivce_provider_accepted: PublishSubject<String> =
        PublishSubject.create<String>()
    private val event_serivce_delivered: PublishSubject<String> = PublishSubject.create<String>()
    private val event_complaint_has_arisen: PublishSubject<String> = PublishSubject.create<String>()
    private val event_serivce_finished: PublishSubject<String> = PublishSubject.create<String>()
    private val event_order_has_been_cancelled_by_admin: PublishSubject<String> =
        PublishSubject.create<String>()

    private val event_customer_payment_waiting_customer_confirmation: PublishSubject<String> =
        PublishSubject.create<String>()

    private val event_provider_start_order: PublishSubject<String> =
        PublishSubject.create<String>()

    private val event_no_provider_in_your_place: PublishSubject<String> =
        PublishSubject.create<String>()

    private val event_paid_success: PublishSubject<String> = PublishSubject.create<String>()
    private val event_your_offer_was_selected: PublishSubject<String> =
        PublishSubject.create<String>()

    /**
     * Fed by notifyOrderWasCanceled and read through event_order_was_canceled. It is a separate
     * stream from event_customer_order_canceled, so a subscriber to eventOrderCanceled does not
     * see inactivity cancellations.
     */
    private val ORDER_WAS_CANCELED_DUE_TO_INACTIVITY: PublishSubject<String> =
        PublishSubject.create<String>()

    private val event_YOUR_OFFER_WAS_NOT_SELECTED: PublishSubject<String> =
        PublishSubject.create<String>()

    fun notifyOrderWasCanceled(value: String) {
        ORDER_WAS_CANCELED_DUE_TO_INACTIVITY.onNext(value)
    }

    fun notifyYourOfferSelected(value: String) {
        event_your_offer_was_selected.onNext(value)
    }

    fun notifyYourOfferWasNotSelected(value: String) {
        event_YOUR_OFFER_WAS_NOT_SELECTED.onNext(value)
    }


    /**
     * Also reached through update_screen(), which passes an empty string, so subscribers should
     * not rely on the value to carry data.
     */
    fun notifyUpdateScreen(value: String) {
        event_update_screen.onNext(value)
    }

    /** Asks the open screens to reload, as the update_screen broadcast does. */
    fun update_screen() = notifyUpdateScreen("")

    /**
     * The broadcast receiver passes an empty string here, so a paid_success subscriber learns only
     * that the event happened.
     */
    fun paidSuccessfully(value: String) {
        event_paid_success.onNext(value)
    }

    fun notifyOrderCreated(value: String) {
        event_provider_order_created.onNext(value)
    }

    fun notifyOrderUpdated(value: String) {
        event_provider_order_updated.onNext(value)
    }

    /**
     * Pushes onto the customer-cancellation stream read by eventOrderCanceled; inactivity
     * cancellations go through notifyOrderWasCanceled instead.
     */
    fun notifyOrderCanceled(value: String) {
        event_customer_order_canceled.onNext(value)
    }

    fun notifyProviderChangeLocation(value: String) {
        event_provider_change_location.onNext(value)
    }

    fun notifySerivceProviderAccepted(value: String) {
        event_serivce_provider_accepted.onNext(value)
    }

    fun notifySerivceDelivered(value: String) {
        event_serivce_delivered.onNext(value)
    }

    fun notifyComplaintHasArisen(value: String) {
        event_complaint_has_arisen.onNext(value)
    }

    fun notifySerivceFinished(value: String) {
        event_serivce_finished.onNext(value)
    }

    fun notify_no_provider_in_your_place(value: String) {
        event_no_provider_in_your_place.onNext(value)
    }

    fun notify_order_has_been_cancelled_by_admin(value: String) {
        event_order_has_been_cancelled_by_admin.onNext(value)
    }

    // Emits a random id so every notification is distinct
    fun notify_customer_payment_waiting_customer_confirmation() {
        event_customer_payment_waiting_customer_confirmation.onNext(UUID.randomUUID().toString())
    }

    fun notify_provider_start_order(value: String) {
        event_provider_start_order.onNext(value)
    }

    /**
     * Subscribers pick their stream through these getters. Some names differ from the field they
     * return: event_offer_accept returns the your-offer-was-selected subject, and
     * event_event_provider_start_order returns the provider-start-order subject.
     */
    fun eventUpdateScreen(): PublishSubject<String> {
        return event_update_screen
    }

    fun eventOrderCreated(): PublishSubject<String> {
        return event_provider_order_created
    }

    fun eventOrderUpdated(): PublishSubject<String> {
        return event_provider_order_updated
    }

    fun eventOrderCanceled(): PublishSubject<String> {
        return event_customer_order_canceled
    }

    fun eventProviderChangeLocation(): PublishSubject<String> {
        return event_provider_change_location
    }

    fun eventSerivceProviderAccepted(): PublishSubject<String> {
        return event_serivce_provider_accepted
    }

    fun eventSerivceDelivered(): PublishSubject<String> {
        return event_serivce_delivered
    }

    fun eventComplaintHasArisen(): PublishSubject<String> {
        return event_complaint_has_arisen
    }

    fun eventSerivceFinished(): PublishSubject<String> {
        return event_serivce_finished
    }

    fun event_order_has_been_cancelled_by_admin(): PublishSubject<String> {
        return event_order_has_been_cancelled_by_admin
    }

    fun event_customer_payment_waiting_customer_confirmation(): PublishSubject<String> {
        return event_customer_payment_waiting_customer_confirmation
    }

    fun event_event_provider_start_order(): PublishSubject<String> {
        return event_provider_start_order
    }

    fun event_no_provider_in_your_place(): PublishSubject<String> {
        return event_no_provider_in_your_place
    }

    fun event_paid_success(): PublishSubject<String> {
        return event_paid_success
    }

    fun event_offer_accept(): PublishSubject<String> {
        return event_your_offer_was_selected
    }

    /**
     * Returns the inactivity-cancellation subject, not the customer-cancellation one.
     */
    fun event_order_was_canceled(): PublishSubject<String> {
        return ORDER_WAS_CANCELED_DUE_TO_INACTIVITY
    }

    fun event_YOUR_OFFER_WAS_NOT_SELECTED(): PublishSubject<String> {
        return event_YOUR_OFFER_WAS_NOT_SELECTED
    }
}
