package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Product
import com.galvivo.iapv4.MarketProduct
import java.util.Currency
import java.util.Locale
import org.json.JSONObject

/**
 * An Amazon Appstore product. The Appstore gives the price only as display text in the user's marketplace
 * ("$1.99", "1,99 €"): the amount and the currency are read from it.
 */
class AmazonStoreProduct(val amazonProduct: Product) : MarketProduct() {
    init {
        marketPid = amazonProduct.sku
        marketTitle = amazonProduct.title
        marketDescription = amazonProduct.description
        marketPrice = amountOf(amazonProduct.price)
        marketCurrency = currencyOf(amazonProduct.price)
    }

    override fun toJSONObject(): JSONObject = super.toJSONObject()
        .put("sku", amazonProduct.sku)
        .put("productType", amazonProduct.productType.name)
        .put("price", amazonProduct.price)
        .put("title", amazonProduct.title)
        .put("description", amazonProduct.description)
        .put("smallIconUrl", amazonProduct.smallIconUrl)

    override fun toString(): String = "AmazonStoreProduct ${toJSONObject()}"

    companion object {
        /**
         * Starts at a digit and takes the digits, dots and commas after it: "1,99 €" gives "1,99".
         */
        private val amount = Regex("""\d[\d.,]*""")

        /** The amount of a display price; a comma is the decimal mark when it is the only mark or the last one. */
        internal fun amountOf(price: String): Double {
            // A price with no digits gives 0.0, as does one that does not parse.
            val digits = amount.find(price)?.value ?: return 0.0
            val lastComma = digits.lastIndexOf(',')
            val lastDot = digits.lastIndexOf('.')
            // "1.234,56" has its last comma after its last dot, giving 1234.56. "1,234.56" gives
            // 1234.56. A lone comma is always the decimal mark: "1,234" gives 1.234.
            val normal = if (lastComma > lastDot) digits.replace(".", "").replace(',', '.') else digits.replace(",", "")
            return normal.toDoubleOrNull() ?: 0.0
        }

        /** The ISO code of a display price's currency: a code as written, or the currency whose symbol it shows. */
        internal fun currencyOf(price: String): String {
            // Every number is removed and the rest trimmed: "$1.99" leaves "$" and "1,99 €" leaves
            // "€".
            val mark = price.replace(amount, "").trim()
            if (mark.matches(Regex("[A-Z]{3}"))) return mark
            // Symbols are compared as Locale.US shows them. When several currencies share a
            // symbol, the first one the set yields wins. An unmatched mark is returned as it
            // stands.
            return Currency.getAvailableCurrencies().firstOrNull { it.getSymbol(Locale.US) == mark }?.currencyCode ?: mark
        }
    }
}
