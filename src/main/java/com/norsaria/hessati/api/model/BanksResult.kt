/*
 * Models a bank list reply in which data, errors and message may each be null.
 */
package com.norsaria.hessati.api.model

data class BanksResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val banks: List<Bank>?,
        val result: String?
    ) {
        data class Bank(
            val bank_id: String?,
            val name: String?,
            val logo: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
