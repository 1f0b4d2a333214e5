/*
 * Holds one line of an account package and formats its price for display.
 */
package com.zy.callrecord.model.vo

/**
 * A line of an account package: the product, its amount and unit, and its price in yuan.
 */
data class AccountPackageDetailVo(
    var proCode: String? = null,
    var proName: String? = null,
    var num: Int = 0,
    var proUnit: String? = null,
    var oldPrice: Double = 0.0
) {
    /**
     * Rounds half up to two decimals, so 9.999 gives "¥10.00" and 0.0 gives "¥0.00". The default
     * locale picks the decimal mark.
     */
    fun getOldPriceStr() = "¥%.2f".format(oldPrice)

    /** The price for every account of the package, e.g. record days priced per account. */
    fun getOldPriceWithAccountStr(accountNum: Int) = "¥%.2f".format(oldPrice * accountNum)
}
