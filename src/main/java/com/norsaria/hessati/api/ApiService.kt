/*
 * Declares the Retrofit interface through which the app calls its backend, with one method per
 * HTTP endpoint and each call returned as an RxJava Observable. For most methods the Authorization
 * and locale headers are Kotlin default arguments that read the Hawk store under "Token" and
 * "Lang" each time the method is called, so they always reflect what is stored at that moment. An
 * empty token is used when none is stored, and "ar" is used when no language is stored. Paths are
 * resolved against BaseApi.url unless a method takes an @Url, in which case the caller supplies
 * the address. Callers get an instance from the Factory companion's create, which wires up Gson
 * decoding, the RxJava adapter and an OkHttp client.
 */
package com.norsaria.hessati.api

import com.google.gson.GsonBuilder
import com.norsaria.hessati.api.basic.BaseApi
import com.norsaria.hessati.api.basic.MainReplay
import com.norsaria.hessati.api.model.AccountResult
import com.norsaria.hessati.api.model.BanksResult
import com.norsaria.hessati.api.model.CategorieResult
import com.norsaria.hessati.api.model.CheckoutData
import com.norsaria.hessati.api.model.ComplaintReasonsModel
import com.norsaria.hessati.api.model.CountryResult
import com.norsaria.hessati.api.model.CouponsResult
import com.norsaria.hessati.api.model.CreateOrderResult
import com.norsaria.hessati.api.model.DetailDomain
import com.norsaria.hessati.api.model.DirectionModel
import com.norsaria.hessati.api.model.EducationLevelsResult
import com.norsaria.hessati.api.model.EndOrderResult
import com.norsaria.hessati.api.model.EnterPhoneResult
import com.norsaria.hessati.api.model.HasOrderResult
import com.norsaria.hessati.api.model.NewOrderModel
import com.norsaria.hessati.api.model.NotificationListResult
import com.norsaria.hessati.api.model.OffersResult
import com.norsaria.hessati.api.model.PaymentBrands
import com.norsaria.hessati.api.model.PaymentMethodsResult
import com.norsaria.hessati.api.model.PreviousOrdersResult
import com.norsaria.hessati.api.model.RatingOptionsResult
import com.norsaria.hessati.api.model.SubjectsResult
import com.norsaria.hessati.api.model.TeacherOffersResult
import com.norsaria.hessati.api.model.ToggelResult
import com.norsaria.hessati.api.model.TransResult
import com.norsaria.hessati.api.model.UpdateAccountResult
import com.norsaria.hessati.api.model.VertifyCodeModel
import com.norsaria.hessati.api.model.paymentStatusResult
import com.norsaria.hessati.utils.getUser
import com.orhanobut.hawk.Hawk
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Kotlin computes the default arguments in a helper before the proxy call, so Retrofit always
 * receives explicit values. Calling a method from Java would need every argument passed by hand.
 * Within one method, Retrofit ignores parameter order and matches headers and fields only by their
 * annotation names.
 */
interface ApiService {

    /**
     * This is the first step of sign-in, so it sends no Authorization header. A null phone is
     * dropped from the form by Retrofit rather than sent as an empty field. The reply is decoded
     * into EnterPhoneResult.
     */
    @FormUrlEncoded
    @POST("auth/enter_phone_number")
    fun enter_phone_number(
        @Field("phone") phone: String?,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<EnterPhoneResult>


    /**
     * The VertifyCodeModel is serialized to JSON by the Gson converter, and like
     * enter_phone_number it carries no Authorization header. It decodes into UpdateAccountResult,
     * the same type that update_account, getUserData and confirm_code return.
     */
    @POST("auth/verify_code")
    fun verify_code(
        @Body body: VertifyCodeModel ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<UpdateAccountResult>


    @GET("countries")
    fun getCountries(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<CountryResult>

    @GET("categories")
    fun getCategories(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<CategorieResult>

    /**
     * Every part is left out of the body when null, so an update sends only the fields it has
     * (registration, for one, sends no documents and no address).
     */
    @Multipart
    @POST("auth/enter_user_information")
    fun update_account(
        @Part("user_type") user_type: RequestBody?,
        @Part("phone") phone: RequestBody?,
        @Part("name") name: RequestBody?,
        @Part("email") email: RequestBody?,
        @Part("gender") gender: RequestBody?,
        @Part("profile") profile: RequestBody?,
        @Part("degree") degree: RequestBody?,
        @Part("nationality") nationality: RequestBody?,
        @Query("services[]")  services: List<String?>?,
        @Part("bank_name") bank_name: RequestBody?,
        @Part("account_holder_name") account_holder_name: RequestBody?,
        @Part("iban") iban: RequestBody?,
        @Part("account_number") account_number: RequestBody?,
        @Part("experience") experience: RequestBody?,
        @Part("education_level") education_level: RequestBody?,
        @Part image: MultipartBody.Part?,
        @Part id_card: MultipartBody.Part?,
        @Part experience_certificate: MultipartBody.Part?,
        @Part cv: MultipartBody.Part?,
        @Part("updating") updating: RequestBody?=null,
        @Part("address") address: RequestBody?=null,
        @Part("latitude") latitude: RequestBody?=null,
        @Part("longitude") longitude: RequestBody?=null,
        @Header("Authorization") authorization: String = Hawk.get("Token", ""),
        @Header("locale") locale: String = Hawk.get("Lang", "ar"),
      ): Observable<UpdateAccountResult>


    /**
     * The caller passes the whole request address, which Retrofit resolves against the base URL
     * when it is relative. Only the token header is sent, with no locale.
     */
    @GET @JvmSuppressWildcards
    fun get_registration_status(
        @Url url: String ,
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<paymentStatusResult>

    /**
     * No token and no locale header are attached, so the given URL must carry every parameter the
     * request needs.
     */
    @GET
    fun getDirectionsModel(
        @Url url: String
    ): Observable<DirectionModel>

    /**
     * The new language goes in the form body as "locale" instead of in a header. The caller must
     * pass it explicitly because it has no default.
     */
    @FormUrlEncoded
    @POST("locales/update_language")
    fun updateLanguage(
        @Field("locale")  locale:String,
        @Header("Authorization") token: String =Hawk.get("Token","") ,

    ): Observable<MainReplay>


    /**
     * This is a plain authenticated GET whose answer is decoded into HasOrderResult.
     */
    @GET("orders/has_orders")
    fun hasOrder(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<HasOrderResult>


    @GET("auth/banks")
    fun getBanks(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<BanksResult>

    /**
     * This reads the signed-in user's profile using only the stored token.
     */
    @GET("auth/get_user")
    fun getUserData(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<UpdateAccountResult>

   /**
    * This uses the same endpoint as getUserData with an added user_id query, so it returns another
    * user's data in the same UpdateAccountResult shape.
    */
   @GET("auth/get_user")
    fun getUserById(
        @Query("user_id") user_id :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<UpdateAccountResult>

    /**
     * Both subject and message are non-null, so both are always sent, even when they are empty
     * strings.
     */
    @FormUrlEncoded
    @POST("contact_us")
    fun connectUs(
        @Field("subject") subject :String ,
        @Field("message") message :String  ,
        @Header("locale")  lang:String=Hawk.get("Lang","ar") ,
        @Header("Authorization")  authorization :String=Hawk.get("Token","")  ,
    ): Observable<MainReplay>

    /**
     * The caller builds the full path, including any query string.
     */
    @GET
    fun getNotifications(
        @Url url :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<NotificationListResult>

    @GET("auth/coupons")
    fun getCoupons(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<CouponsResult>

    /**
     * The NewOrderModel is sent as a JSON body, and the reply is decoded into CreateOrderResult.
     */
    @POST("orders/create")
    fun createOrder(
        @Body model :NewOrderModel,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<CreateOrderResult>

    /**
     * This posts to orders/cancel. A null order_id or reason_key is omitted from the form, while
     * message is always sent.
     */
    @FormUrlEncoded
    @POST("orders/cancel")
    fun suspendOrder(
        @Field("order_id") order_id :String? ,
        @Field("reason_key") reason_key :String? ,
        @Field("message") message :String  ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    @FormUrlEncoded
    @POST("auth/suggest_subject")
    fun suggestSubject(
        @Field("subject_title") subject_title :String ,
        @Field("notes") notes :String ,
        @Field("category_id") category_id :String ,
        @Header("locale")  lang:String=Hawk.get("Lang","ar") ,
        @Header("Authorization") authorization: String =Hawk.get("Token","") ,
    ): Observable<MainReplay>

    /**
     * Like getNotifications and getTransactions, this takes a caller-built address and attaches
     * the stored token and language.
     */
    @GET
    fun getOrders(
        @Url url :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<PreviousOrdersResult>

    @GET
    fun getTransactions(
        @Url url :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<TransResult>

    @GET
    fun getTeacherOffers(
        @Url url :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<TeacherOffersResult>


    /**
     * The request body carries only order_id, which is left out entirely when it is null.
     */
    @FormUrlEncoded
    @POST("orders/decline")
    fun refuseOrder(
        @Field("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>


    @FormUrlEncoded
    @POST("orders/start_lesson")
    fun startOrder(
        @Field("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * The amount is sent as text exactly as passed, and payment_method defaults to "cash" unless
     * another value is supplied.
     */
    @FormUrlEncoded
    @POST("orders/student_paid")
    fun paidMoney(
        @Field("order_id") order_id :String? ,
        @Field("amount_paid") amount_paid :String ,
        @Field("payment_method") payment_method :String="cash" ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * Only the amount goes in the body. The server works out which account it belongs to from the
     * Authorization token.
     */
    @FormUrlEncoded
    @POST("orders/pay_debt")
    fun pay_debt(
        @Field("payment_amount") payment_amount :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * By default, room_id and order_id come from Hawk's "RoomId" and "OrderId". When those are
     * missing, the empty default string is still sent, because Retrofit drops only null fields and
     * not empty ones.
     */
    @FormUrlEncoded
    @POST("orders/send_chat_reminder")
    fun sendNotification(
        @Field("message") message :String  ,
        @Field("room_id") room_id :String=Hawk.get("RoomId","")  ,
        @Field("order_id") order_id :String=Hawk.get("OrderId","")  ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * This is a form POST that names a single order and is answered with MainReplay.
     */
    @FormUrlEncoded
    @POST("orders/notify_student_teacher_is_here")
    fun sendNotificationArrive(
        @Field("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * This is the only order-status call that decodes into EndOrderResult rather than MainReplay.
     */
    @FormUrlEncoded
    @POST("orders/end_lesson")
    fun endOrder(
        @Field("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<EndOrderResult>

    @FormUrlEncoded
    @POST("orders/make_order_important")
    fun makeOrderDefault(
        @Field("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    @FormUrlEncoded
    @POST("orders/switch_to_now")
    fun switch_to_now(
        @Field("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * The offer is identified by order_id here, whereas selectOffer identifies it by offer_id.
     */
    @FormUrlEncoded
    @POST("orders/offers/cancel")
    fun cancelOffer(
        @Field("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>


    @FormUrlEncoded
    @POST("orders/offers/select")
    fun selectOffer(
        @Field("offer_id") offer_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * All four fields are nullable, and any one passed as null is left out of the form.
     */
    @FormUrlEncoded
    @POST("orders/offers/create")
    fun createOffer(
        @Field("order_id") order_id :String? ,
        @Field("bid") bid :String? ,
        @Field("service_provider_notes") service_provider_notes :String? ,
        @Field("cost_per_hour") cost_per_hour :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * order_id goes in the query string, and it is omitted from the URL when it is null.
     */
    @GET("orders/offers")
    fun getOffers(
        @Query("order_id") order_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<OffersResult>

    @GET("orders/rating_options")
    fun getRatingOptions(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<RatingOptionsResult>

    /**
     * The rating is sent as text. A null order_id or rating_option_id drops that field from the
     * form.
     */
    @FormUrlEncoded
    @POST("orders/rate")
    fun addRating(
        @Field("order_id") order_id :String? ,
        @Field("rating") rating :String ,
        @Field("rating_option_id") rating_option_id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    @GET("auth/get_aside_details")
    fun getDetails(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<DetailDomain>

    @GET("auth/get_debt")
    fun getAccount(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<AccountResult>

    /**
     * This POST declares no body parameters, so Retrofit sends an empty body, and the result is
     * decoded into ToggelResult.
     */
    @POST("auth/toggle_online")
    fun toggleOnline(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<ToggelResult>

    @GET("subjects")
    fun getSubjects(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<SubjectsResult>

    @GET("auth/education_levels")
    fun getEducationLevels(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<EducationLevelsResult>

    @GET("orders/cancel_reasons")
    fun getComplaintReasons(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<ComplaintReasonsModel>

    /**
     * user_id defaults to the user_id of the stored user returned by getUser(). If there is no
     * stored user the value is null, and the field is left out of the form.
     */
    @FormUrlEncoded
    @POST("auth/logout")
    fun logout(
        @Field("user_id") user_id :String?=getUser()?.user_id,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>

    /**
     * Both amount and payment_method_id are non-null strings, so both are always present in the
     * form.
     */
    @FormUrlEncoded
    @POST("payments/repeated_payment")
    fun repeated_payment(
        @Field("amount") amount :String ,
        @Field("payment_method_id") payment_method_id :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<MainReplay>


    /**
     * The caller supplies the full status address, and only the token header is attached.
     */
    @GET @JvmSuppressWildcards
    fun get_payment_status(
        @Url url: String,
        @Header("Authorization") authorization: String = Hawk.get("Token", ""),
    ): Observable<paymentStatusResult>


    /**
     * This combines a caller-supplied address with a form field, so a single method can post a
     * coupon code to different endpoints.
     */
    @FormUrlEncoded
    @POST
    fun addCoupon(
        @Url url :String ,
        @Field("code") code :String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<CouponsResult>

    /**
     * This returns CouponsResult, the same type as deleteCard.
     */
    @FormUrlEncoded
    @POST("auth/make_payment_method_default")
    fun makeDefault(
        @Field("payment_method_id") id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<CouponsResult>

    /**
     * A null payment_method_id is omitted, and the request then carries only the headers.
     */
    @FormUrlEncoded
    @POST("auth/delete_payment_methods")
    fun deleteCard(
        @Field("payment_method_id") id :String? ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<CouponsResult>

    @GET("auth/payment_methods")
    fun getPaymentMethods(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<PaymentMethodsResult>

    @GET("payments/payment_brands")
    fun paymentBrands(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<PaymentBrands>

    /**
     * Because the return type is Response<ResponseBody>, the body is not decoded, and non-2xx
     * replies are emitted as values rather than errors. The caller must therefore check the status
     * code and read the raw body itself. Content-Type is set explicitly to JSON, and no locale
     * header is sent.
     */
    @POST("payments/checkout")
    fun prepare_checkout(
        @Body model :CheckoutData,
        @Header("Authorization") authorization: String = Hawk.get("Token", ""),
        @Header("Content-Type") content: String = "application/json",
    ): Observable<Response<ResponseBody>>

    /**
     * This POST has no body parameters and returns the raw response, so reading and parsing the
     * body is left to the caller.
     */
    @POST("payments/registration_form")
    fun getRegistrationForm(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<Response<ResponseBody>>


    /**
     * All four fields are non-nullable and always sent. The raw response is returned undecoded,
     * and no locale header is attached.
     */
    @FormUrlEncoded
    @POST("auth/save_fcm_token")
    fun store_fcm_tokens(
        @Field("device_id") device_id: String,
        @Field("token") fcm_token: String,
        @Field("op_type") op_type: String,
        @Field("user_id") user_id: String,
        @Header("Authorization") authorization: String = Hawk.get("Token", "")
    ): Observable<Response<ResponseBody>>

    /**
     * This POST carries only the two headers and no body fields.
     */
    @POST("auth/remove_account")
    fun removeAccount(
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,): Observable<MainReplay>


    /**
     * This starts a phone change for an authenticated user, and confirm_code finishes it. It
     * mirrors enter_phone_number but carries the stored token.
     */
    @FormUrlEncoded
    @POST("auth/update_phone_number")
    fun update_phone_number(
        @Field("new_phone") new_phone:String ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<EnterPhoneResult>

    /**
     * The verification body has the same shape that verify_code uses, but it is sent together with
     * the user's token.
     */
    @POST("auth/confirm_new_phone")
    fun confirm_code(
        @Body body: VertifyCodeModel ,
        @Header("Authorization") token: String =Hawk.get("Token","") ,
        @Header("locale")  locale:String=Hawk.get("Lang","ar") ,
    ): Observable<UpdateAccountResult>

    /**
     * Each call to create builds a new Gson, OkHttp client and Retrofit instance, so nothing is
     * shared between instances that are created separately.
     */
    companion object Factory {
        fun create(): ApiService {
            // Lenient mode lets Gson accept loosely formed JSON, such as single-quoted strings or
            // unquoted names, instead of failing the decode.
            val gson = GsonBuilder()
                .setLenient()
                .create()
            // Retrofit rejects a base URL whose path does not end in "/", and relative paths such
            // as "auth/banks" are appended after it. The client follows redirects and gives up
            // after 10 seconds on connecting or on reading. The RxJava adapter is what makes the
            // Observable return types legal.
            val retrofit = Retrofit.Builder()
                .baseUrl(BaseApi.url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(
                    OkHttpClient.Builder()
                        .followRedirects(true)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
            retrofit.responseBodyConverter<Error>(Error::class.java,
                arrayOf<Annotation>(object : Annotation {})
            )
            // The returned object is a dynamic proxy. By default, Retrofit checks each method's
            // annotations the first time that method is called, not at creation time.
            return retrofit.create(ApiService::class.java)
        }
    }
}
