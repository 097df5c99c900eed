/*
 * Models a teacher offers response: a nullable payload listing offers, plus nullable errors and
 * message.
 */
package com.norsaria.hessati.api.model

data class TeacherOffersResult (
	val data: Data?,
	val errors: Errors?,
	val message: String?
) {
	data class Data (
		val more_available: String?,
		val offers: List<Offer>?,
		val result: String?
	) {
		/**
		 * Only created_at is non-null; order reuses HasOrderResult's nested order type.
		 */
		data class Offer (
			val bid: String?,
			val offer_id: String?,
			val order: HasOrderResult.Data.Order?,
			val order_id: String?,
			val service_provider_notes: String?,
			val status: String?,
			val created_at: String,
			val cost_per_hour: String?
		)
	}

	data class Errors (
		val global: String?
	)
}
