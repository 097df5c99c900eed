/*
 * Holds a non-null, reassignable checkout_id used as the data of PrepareCheckoutApiResult.
 */
package com.norsaria.hessati.api.model

class PrepareCheckoutData(
    var checkout_id: String
)
