/*
 * Mutable phone and code pair; both stay null until assigned.
 */
package com.norsaria.hessati.api.model

class VertifyCodeModel(
    var phone: String? = null,
    var code: String? = null
)
