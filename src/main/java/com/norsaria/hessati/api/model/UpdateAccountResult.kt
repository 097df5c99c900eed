/*
 * Models the reply to an account update as an optional Data payload, an optional ValidationError
 * and a message. All three may be absent. Data pairs a result string with a mutable User, and User
 * nests a list of AD entries.
 */
package com.norsaria.hessati.api.model

import com.norsaria.hessati.api.basic.ValidationError

data class UpdateAccountResult (
    val data: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    /**
     * Holds one nullable global string. The errors property above is typed ValidationError, not
     * this class.
     */
    data class Errors(
        val global: String?
    )

    data class Data(
        val result: String?,
        val user: User?
    ) {
        /**
         * Every field is a nullable var, and as a data class its equals, hashCode and copy cover
         * all forty constructor properties, so changing a field changes its hash. Only the last
         * six have defaults, so the no-argument constructor passes exactly thirty-four nulls. A
         * new parameter without a default needs another null there.
         */
        data class User(
            var account_holder_name: String?,
            var account_number: String?,
            var age: String?,
            var bank_name: String?,
            var cv: String?,
            var degree: String?,
            var education_level: String?,
            var email: String?,
            var experience: String?,
            var experience_certificate: String?,
            var gender: String?,
            var iban: String?,
            var id_card: String?,
            var image: String?,
            var name: String?,
            var nationality: String?,
            var online: String?,
            var phone: String?,
            var profile: String?,
            var rating: String?,
            var subjects: List<SubjectsResult.Data.Subject>?,
            var token: String?,
            var type: String?,
            var user_id: String?,

            var total_cost: String?,
            var hours_count: String?,
            var total_cost_per_hour: String?,
            var students_count: String?,
            var total_spent: String?,
            var courses_count: String?,
            var teachers_count: String?,
            var nationality_flag: String?,

            var bank: BanksResult.Data.Bank?,

            var ads: List<AD>?,

            var new_notifications: String? = null,
            var is_verified_by_admins: String? = null,
            var balance: String? = null,

            var latitude: String? = null,
            var longitude: String? = null,
            var address: String? = null


        ) {
            /** An empty user, filled in field by field by the registration and profile forms. */
            constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null)

            // Unlike User, all four fields are non-null, so each ad must be built with every
            // value.
            data class AD(
                var ad_id: String,
                var title: String,
                var image: String,
                var link: String
            )
        }

    }
}
