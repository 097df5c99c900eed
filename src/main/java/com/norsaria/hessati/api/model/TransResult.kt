/*
 * Nullable model of a transaction-list response: a message string, an optional global error key,
 * and data holding balance, credit and debit strings, a more_available string, a result string and
 * the transaction list.
 */
package com.norsaria.hessati.api.model

data class TransResult(val data: Data?, val errors: Errors?, val message: String?) {
    data class Data(
        val balance: String?, val credit: String?, val debit: String?,
        val more_available: String?, val result: String?,
        val transactions: List<Transaction>?
    ) {
        data class Transaction(
            val entity_id: String?,
            val amount: String?,
            val created_at: String?,
            val description: String?,
            val entity_type: String?,
            val from: String?,
            val title: String?,
            val to: String?,
            val type: String?
        )
    }

    data class Errors(val global: String?)
}
