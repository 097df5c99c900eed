/*
 * Models a category list reply in which data, errors and message may each be null.
 */
package com.norsaria.hessati.api.model

data class CategorieResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val categories: List<Category>?,
        val result: String?
    ) {
        data class Category(
            val category_id: String?,
            val name: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
