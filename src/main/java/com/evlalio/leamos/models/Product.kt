/*
 * Holds the display and pricing strings of a Play Billing product. init copies each value from a
 * SkuDetails into a fresh Product, and a Product built without init keeps an empty string in every
 * field.
 */
package com.evlalio.leamos.models

import com.android.billingclient.api.SkuDetails

class Product {
    var title: String = ""
    var sku: String = ""
    var description: String = ""
    var freeTrialPeriod: String = ""
    var subscriptionPeriod: String = ""
    var currencyCode: String = ""
    var originalPrice: String = ""
    var price: String = ""

    companion object {
        @JvmStatic
        fun init(details: SkuDetails): Product {
            val product = Product()

            product.title = details.title
            product.sku = details.sku
            product.description = details.description
            product.freeTrialPeriod = details.freeTrialPeriod
            product.subscriptionPeriod = details.subscriptionPeriod
            product.originalPrice = details.originalPrice
            // currencyCode comes from priceCurrencyCode, the one field whose source name differs.
            product.currencyCode = details.priceCurrencyCode
            product.price = details.price

            return product
        }
    }
}
