/*
 * Models a toggle response: nullable online and result values, errors and message.
 */
package com.norsaria.hessati.api.model

data class ToggelResult (
	val data: Data?,
	val errors: Errors?,
	val message: String?
) {
	data class Data (
		val online: String?,
		val result: String?
	)

	data class Errors (
		val global: String?
	)
}
