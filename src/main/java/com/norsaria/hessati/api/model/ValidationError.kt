/*
 * Optional error strings: one global, one for email and one for phone.
 */
package com.norsaria.hessati.api.model

class ValidationError(val global: String?, val email: String?, val phone: String?)
