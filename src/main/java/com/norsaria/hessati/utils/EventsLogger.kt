/*
 * Sends the app's account, search and shop events to Firebase Analytics from any Activity, and
 * repeats some of them to Facebook App Events. Each Log_ extension copies its arguments into a
 * Bundle under fixed key names. It stores the activity's Firebase instance in the shared
 * firebaseAnalytics property and then logs the bundle under a fixed event name. The log extensions
 * do the same through a fresh Facebook logger. Neither family calls the other, so a screen that
 * wants both sinks must call both. Top-level forms that take the activity first only forward to
 * the extensions.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.os.Bundle

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.norsaria.hessati.api.model.HasOrderResult
import java.math.BigDecimal
import java.util.Currency

// Re-obtained from the calling activity before every logged event
lateinit var firebaseAnalytics: FirebaseAnalytics

/**
 * Every Log_ function assigns firebaseAnalytics before it reads it, so the lateinit property is
 * never read uninitialised in this file. FirebaseAnalytics.getInstance returns the app-wide
 * instance, so whichever activity makes the call, events reach the same Firebase sink.
 */
fun Activity.Log_LogIn(method : String){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("method", method)

    }
    firebaseAnalytics?.logEvent("login", bundle)

}
/**
 * The user's search text is sent unchanged under search_term, so an empty query is logged as an
 * empty string.
 */
fun Activity.Log_Search(search_term : String){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("search_term", search_term)
    }
    firebaseAnalytics?.logEvent("search", bundle)
}
/**
 * All five values go in as strings, value included, and each nullable argument is put into the
 * bundle as it is. The Facebook form logSelectContent takes value as a Double, because Facebook
 * uses that number as a sum.
 */
fun Activity.Log_SelectContent(currency : String,
                               items :   String?,
                               transaction_id : String?,
                               shipping : String?,
                               value: String?){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("currency", currency)
        putString("transaction_id", transaction_id)
        putString("shipping", shipping)
        putString("value", value)
        putString("items", items)
    }
    firebaseAnalytics?.logEvent("select_content", bundle)
}
fun Activity.Log_SignUp(method : String){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("method", method)

    }
    firebaseAnalytics?.logEvent("sign_up", bundle)
}
/**
 * Unlike Log_SelectContent, value is stored with putDouble here, so Firebase receives it as a
 * number rather than as text.
 */
fun Activity.Log_AddPaymentInfo(coupon : String,
                                currency : String,
                                payment_type : String,
                                value : Double){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {

        putString("coupon", coupon)
        putString("currency", currency)
        putString("payment_type", payment_type)
        putDouble("value", value)
    }
    firebaseAnalytics?.logEvent("add_payment_info", bundle)
}
/**
 * Carries the same fields as Log_AddPaymentInfo plus the address, which is sent as a single string
 * under the address key.
 */
fun Activity.Log_AddShippingInfo(coupon : String,
                                 currency : String,
                                 payment_type : String,
                                 address : String,
                                 value : Double){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {

        putString("coupon", coupon)
        putString("currency", currency)
        putString("payment_type", payment_type)
        putString("address", address)
        putDouble("value", value)
    }
    firebaseAnalytics?.logEvent("add_shipping_info", bundle)
}
/**
 * The payload is built exactly as in Log_AddPaymentInfo; only the event name begin_checkout
 * differs.
 */
fun Activity.Log_BeginCheckout(coupon : String,
                                currency : String,
                                payment_type : String,
                                value : Double){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {

        putString("coupon", coupon)
        putString("currency", currency)
        putString("payment_type", payment_type)
        putDouble("value", value)
    }
    firebaseAnalytics?.logEvent("begin_checkout", bundle)
}
/**
 * The arguments are renamed on the way in: title goes under content, notes under term and
 * category_id under item_category. A null category is still put into the bundle.
 */
fun Activity.Log_GenerateLead(title : String,
                               notes : String,
                               category_id : String?){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("content", title)
        putString("term", notes)
        putString("item_category", category_id)
    }
    firebaseAnalytics?.logEvent("generate_lead", bundle)
}
/**
 * Accepts a null order. In that case order_id goes in as null, and the elvis operator makes value
 * 0.0. With an order whose payment amount is 150, value is 150.0. Currency is always SAR, whatever
 * the order itself holds.
 */
fun Activity.Log_Purchase(item: HasOrderResult.Data.Order?){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("order_id", item?.order_id)
        putString("coupon", item?.coupon.toString())
        putString("currency", "SAR")
        putDouble("value", item?.actual_payment_amount?.toDouble() ?: 0.0)

    }
    firebaseAnalytics?.logEvent("purchase", bundle)
}
/**
 * The amount arrives as value but is stored under the price key. The Facebook form logViewItem
 * instead passes it as the event's summed value.
 */
fun Activity.Log_ViewItem(item_id : String,
                              item_name : String,
                              currency : String,
                              value: Double){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_id", item_id)
        putString("item_name", item_name)
        putString("currency", currency)
        putDouble("price", value)
    }
    firebaseAnalytics?.logEvent("view_item", bundle)
}
/**
 * quantity is a string here, so a caller holding a count must convert it first. For example, 2
 * must be passed as "2".
 */
fun Activity.Log_AddToCart(item_id : String,
                          item_name : String,
                          item_list_name : String,
                          quantity : String,
                          currency : String,
                          value: Double){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_id", item_id)
        putString("item_name", item_name)
        putString("item_list_name", item_list_name)
        putString("quantity", quantity)
        putString("currency", currency)
        putDouble("price", value)
    }
    firebaseAnalytics?.logEvent("add_to_cart", bundle)
}
/**
 * The category id and name are sent as the item_list_id and item_list_name pair, so this event
 * lines up with the item_list_name that the cart and product events send.
 */
fun Activity.Log_CategoryViewed(category_name : String,
                           category_id : String){
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_list_id", category_id)
        putString("item_list_name", category_name)
    }
    firebaseAnalytics?.logEvent("view_category", bundle)
}
/**
 * The three creative and location arguments default to null. A caller can pass only the promotion
 * id and name, and the other keys are then put in as null.
 */
fun Activity.Log_PromotionViewed(promotion_id: String,
                             promotion_name: String,
                             creative_name : String? = null,
                             creative_slot : String? = null,
                             location_id : String? = null){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("promotion_id", promotion_id)
        putString("promotion_name", promotion_name)
        putString("creative_name", creative_name)
        putString("creative_slot", creative_slot)
        putString("location_id", location_id)
    }
    firebaseAnalytics?.logEvent("view_promotion", bundle)

}
/**
 * Uses the same keys as Log_PromotionViewed; only the event name select_promotion differs. A view
 * and a click on the same promotion can therefore be matched by promotion_id.
 */
fun Activity.Log_PromotionClicked(promotion_id: String,
                                 promotion_name: String,
                                 creative_name : String? = null,
                                 creative_slot : String? = null,
                                 location_id : String? = null){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("promotion_id", promotion_id)
        putString("promotion_name", promotion_name)
        putString("creative_name", creative_name)
        putString("creative_slot", creative_slot)
        putString("location_id", location_id)
    }
    firebaseAnalytics?.logEvent("select_promotion", bundle)

}
/**
 * The payload is the same as in Log_ProductAddedtoWishlist, sent under the select_item event.
 */
fun Activity.Log_ProductClicked(item_id : String,
                                item_name : String,
                                item_list_name : String,
                                currency : String,
                                value: Double){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_id", item_id)
        putString("item_name", item_name)
        putString("item_list_name", item_list_name)
        putString("currency", currency)
        putDouble("price", value)
    }
    firebaseAnalytics?.logEvent("select_item", bundle)

}
/**
 * Every string argument is nullable, so this can be called with a product whose fields are not all
 * loaded. Only price must be given.
 */
fun Activity.Log_ProductRemoved(item_id : String?,
                                item_name : String?,
                                item_list_name : String?,
                                currency : String?,
                                value: Double){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_id", item_id)
        putString("item_name", item_name)
        putString("item_list_name", item_list_name)
        putString("currency", currency)
        putDouble("price", value)
    }
    firebaseAnalytics?.logEvent("remove_from_cart", bundle)

}
/**
 * The coupon description is stored under items and the maximum discount under value, both as text.
 */
fun Activity.Log_CouponEntered(coupon: String,
                               maxDiscount: String,
                               description: String){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("coupon", coupon)
        putString("items", description)
        putString("value", maxDiscount)
    }
    firebaseAnalytics?.logEvent("coupon_entered", bundle)

}
/**
 * Sends the coupon id under the COUPON_ID key next to the code under coupon. Any of the four may
 * be null and is stored as null.
 */
fun Activity.Log_CouponApplied(coupon_code: String?,
                               coupon_id: String?,
                               maxDiscount: String?,
                               description: String?){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("COUPON_ID", coupon_id)
        putString("coupon", coupon_code)
        putString("items", description)
        putString("value", maxDiscount)
    }
    firebaseAnalytics?.logEvent("coupon_applied", bundle)

}
/**
 * Unlike the entered, applied and removed coupon events, maxDiscount is a Double here and goes in
 * through putDouble, so this one event carries value as a number.
 */
fun Activity.Log_CouponDenied(coupon_code: String,
                               maxDiscount: Double,
                               description: String){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("coupon", coupon_code)
        putString("items", description)
        putDouble("value", maxDiscount)
    }
    firebaseAnalytics?.logEvent("coupon_denied", bundle)

}
/**
 * The payload is built exactly as in Log_CouponEntered, under the event name coupon_removed.
 */
fun Activity.Log_CouponRemoved(coupon: String,
                               maxDiscount: String,
                               description: String){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("coupon", coupon)
        putString("items", description)
        putString("value", maxDiscount)
    }
    firebaseAnalytics?.logEvent("coupon_removed", bundle)

}
/**
 * Sends the same five fields as Log_ProductClicked, under the add_to_wishlist event.
 */
fun Activity.Log_ProductAddedtoWishlist(item_id : String,
                                item_name : String,
                                item_list_name : String,
                                currency : String,
                                value: Double){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_id", item_id)
        putString("item_name", item_name)
        putString("item_list_name", item_list_name)
        putString("currency", currency)
        putDouble("price", value)
    }
    firebaseAnalytics?.logEvent("add_to_wishlist", bundle)

}
/**
 * The removal is logged under the event name remove_from_wish_list.
 */
fun Activity.Log_ProductRemovedfromWishlist(item_id : String,
                                item_name : String,
                                item_list_name : String,
                                currency : String,
                                value: Double){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_id", item_id)
        putString("item_name", item_name)
        putString("item_list_name", item_list_name)
        putString("currency", currency)
        putDouble("price", value)
    }
    firebaseAnalytics?.logEvent("remove_from_wish_list", bundle)

}
/**
 * Carries the same fields as Log_AddToCart, quantity as a string included, but under its own event
 * name.
 */
fun Activity.Log_WishlistProductAddedtoCart(item_id: String,
                                            item_name: String,
                                            item_list_name: String,
                                            quantity: String,
                                            currency : String,
                                            value: Double){

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle().apply {
        putString("item_id", item_id)
        putString("item_name", item_name)
        putString("item_list_name", item_list_name)
        putString("quantity", quantity)
        putString("currency", currency)
        putDouble("price", value)
    }
    firebaseAnalytics?.logEvent("add_cart_from_wish_list", bundle)

}

// Plain forms of the events above, called with the activity first.
@JvmName("Log_LogInFor")
fun Log_LogIn(activity: Activity, method: String) = activity.Log_LogIn(method)
/**
 * An extension on Activity compiles to a static method that takes the activity first. Without
 * JvmName, each plain form would have the same JVM signature as its extension and would not
 * compile. The For suffix gives each plain form its own JVM name, while Kotlin callers keep the
 * shared name.
 */
@JvmName("Log_SignUpFor")
fun Log_SignUp(activity: Activity, method: String) = activity.Log_SignUp(method)
@JvmName("Log_SearchFor")
fun Log_Search(activity: Activity, search_term: String) = activity.Log_Search(search_term)
@JvmName("Log_SelectContentFor")
fun Log_SelectContent(activity: Activity, currency: String, items: String?, transaction_id: String?, shipping: String?, value: String?) =
    activity.Log_SelectContent(currency, items, transaction_id, shipping, value)
@JvmName("Log_BeginCheckoutFor")
fun Log_BeginCheckout(activity: Activity, coupon: String, currency: String, payment_type: String, value: Double) =
    activity.Log_BeginCheckout(coupon, currency, payment_type, value)
@JvmName("Log_GenerateLeadFor")
fun Log_GenerateLead(activity: Activity, title: String, notes: String, category_id: String?) =
    activity.Log_GenerateLead(title, notes, category_id)
/**
 * Forwards a possibly null order unchanged, so the zero-value fallback in Log_Purchase still
 * applies.
 */
@JvmName("Log_PurchaseFor")
fun Log_Purchase(activity: Activity, item: HasOrderResult.Data.Order?) = activity.Log_Purchase(item)
@JvmName("Log_ViewItemFor")
fun Log_ViewItem(activity: Activity, item_id: String, item_name: String, currency: String, value: Double) =
    activity.Log_ViewItem(item_id, item_name, currency, value)

// The same events sent a second time, to Facebook's App Events (activated in App.onCreate), under
// Facebook's standard names and parameters where it has them.

// Facebook's logger can only be made once its SDK is initialised (its app id in the manifest);
// until then this second sink is off, as App's activateApp then is.
private fun Activity.facebookLogger(): AppEventsLogger? =
    if (FacebookSdk.isInitialized()) AppEventsLogger.newLogger(this) else null
/**
 * Logged under Facebook's completed-registration event, with the method under Facebook's
 * registration-method key.
 */
fun Activity.logSignUp(method: String) {
    facebookLogger()?.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,
        Bundle().apply { putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method) })
}
/**
 * The search text goes under Facebook's search-string parameter rather than search_term.
 */
fun Activity.logSearch(search_term: String) {
    facebookLogger()?.logEvent(AppEventsConstants.EVENT_NAME_SEARCHED,
        Bundle().apply { putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, search_term) })
}
/**
 * value is passed as Facebook's valueToSum, a number Facebook adds up across events, rather than
 * as a bundle key. item_name goes under the content parameter and item_id under content id.
 */
fun Activity.logViewItem(item_id: String, item_name: String, currency: String, value: Double) {
    facebookLogger()?.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, value, Bundle().apply {
        putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, item_id)
        putString(AppEventsConstants.EVENT_PARAM_CONTENT, item_name)
        putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency)
    })
}
/**
 * item_list_name is sent as the content type, and value again goes in as valueToSum. For example,
 * two adds at 25.0 would contribute 50.0 to the total.
 */
fun Activity.logAddToCart(item_id: String, item_name: String, item_list_name: String, currency: String, value: Double) {
    facebookLogger()?.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, value, Bundle().apply {
        putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, item_id)
        putString(AppEventsConstants.EVENT_PARAM_CONTENT, item_name)
        putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, item_list_name)
        putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency)
    })
}
/**
 * Facebook has standard keys for none of coupon and payment_type, so they keep the same plain keys
 * as the Firebase payload.
 */
fun Activity.logBeginCheckout(coupon: String, currency: String, payment_type: String, value: Double) {
    facebookLogger()?.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, value, Bundle().apply {
        putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency)
        putString("coupon", coupon)
        putString("payment_type", payment_type)
    })
}
// Facebook has no select-content event; it keeps Firebase's name and keys.
fun Activity.logSelectContent(currency: String, items: String?, transaction_id: String?, shipping: String?, value: Double) {
    // A null items, transaction_id or shipping is put into the bundle as null, as in the Firebase
    // form.
    facebookLogger()?.logEvent("select_content", value, Bundle().apply {
        putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency)
        putString("items", items)
        putString("transaction_id", transaction_id)
        putString("shipping", shipping)
    })
}
/**
 * The amount reaches Facebook as BigDecimal(Double), which takes the double's exact binary value.
 * An amount of 150.5 stays 150.5, while a missing order or amount gives 0. Currency.getInstance
 * accepts SAR because it is an ISO 4217 code. The safe call on coupon keeps a missing coupon null
 * instead of turning it into text.
 */
fun Activity.logPurchse(item: HasOrderResult.Data.Order?) {
    facebookLogger()?.logPurchase(BigDecimal(item?.actual_payment_amount?.toDouble() ?: 0.0),
        Currency.getInstance("SAR"), Bundle().apply {
            putString("order_id", item?.order_id)
            putString("coupon", item?.coupon?.toString())
        })
}

/**
 * These carry the same JvmName suffix for the same signature clash as the Firebase plain forms.
 * Each one only forwards to its extension, so a call does nothing while Facebook's SDK is not
 * initialised.
 */
@JvmName("logSignUpFor")
fun logSignUp(activity: Activity, method: String) = activity.logSignUp(method)
@JvmName("logSearchFor")
fun logSearch(activity: Activity, search_term: String) = activity.logSearch(search_term)
@JvmName("logViewItemFor")
fun logViewItem(activity: Activity, item_id: String, item_name: String, currency: String, value: Double) =
    activity.logViewItem(item_id, item_name, currency, value)
@JvmName("logBeginCheckoutFor")
fun logBeginCheckout(activity: Activity, coupon: String, currency: String, payment_type: String, value: Double) =
    activity.logBeginCheckout(coupon, currency, payment_type, value)
@JvmName("logSelectContentFor")
fun logSelectContent(activity: Activity, currency: String, items: String?, transaction_id: String?, shipping: String?, value: Double) =
    activity.logSelectContent(currency, items, transaction_id, shipping, value)
/**
 * The plain form keeps the extension's spelling logPurchse, and Kotlin callers must use that name.
 */
@JvmName("logPurchseFor")
fun logPurchse(activity: Activity, item: HasOrderResult.Data.Order?) = activity.logPurchse(item)
