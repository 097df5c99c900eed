package com.norsaria.hessati.api.basic

/**
 * Server validation errors: global holds a general error code, every other field the message for
 * the form field of the same name. Any of them may be absent.
 */
data class ValidationError(
    val global: String? = null,
    val account_type: String? = null,
    val phone: String? = null,
    val name: String? = null,
    val email: String? = null,
    val birth_date: String? = null,
    val gender: String? = null,
    val profile: String? = null,
    val degree: String? = null,
    val nationality: String? = null,
    val bank_name: String? = null,
    val account_holder_name: String? = null,
    val iban: String? = null,
    val account_number: String? = null,
    val experience: String? = null,
    val education_level: String? = null,
    val due_date: String? = null,
    val bid: String? = null
)
