/*
 * Models a subject list response: nullable payload of subjects with nested categories, plus
 * nullable errors and message.
 */
package com.norsaria.hessati.api.model

data class SubjectsResult (
	val data: Data?,
	val errors: Errors?,
	val message: String?
) {
	data class Data (
		val more_available: String?,
		val result: String?,
		val subjects: List<Subject>?
	) {
		/**
		 * isCheck is the only var, defaults to false and counts in equals.
		 */
		data class Subject (
			val app_percentage: String?,
			val category: Category?,
			val description: String?,
			val image: String?,
			val name: String?,
			val subject_id: String?,
			var isCheck: Boolean = false
		) {
			data class Category (
				val category_id: String?,
				val description: String?,
				val image: String?,
				val name: String?
			)
		}
	}

	data class Errors (
		val global: String?
	)
}
