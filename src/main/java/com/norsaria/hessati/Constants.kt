package com.norsaria.hessati

object Constants {

    /**
     * Holds constants related to payment configuration.
     * You could set brands here to be available for every checkout.
     */
    object Config {

        /**
         * To set Brands here that will be available for all checkouts.
         */
        var PAYMENT_BRANDS: Set<String> = setOf("")

    }

}
