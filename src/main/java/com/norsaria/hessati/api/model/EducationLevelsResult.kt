/*
 * Models a payload whose Data carries a list of key/value education-level pairs; the list and each
 * entry may be null, so callers must check both.
 */
package com.norsaria.hessati.api.model

data class EducationLevelsResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val education_levels: List<EducationLevel?>?,
        val result: String?
    ) {
        data class EducationLevel(
            val key: String?,
            val value: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
