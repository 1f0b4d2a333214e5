/*
 * Holds one package on sale with its line items, and formats both of its prices for display.
 */
package com.zy.callrecord.model.vo

/**
 * An account package on sale, with its prices in yuan and what it holds.
 */
data class AccountPackageVo(
    var id: String? = null,
    var title: String? = null,
    var nowPrice: Double = 0.0,
    var oldPrice: Double = 0.0,
    var packageDetails: List<AccountPackageDetailVo> = listOf()
) {
    /**
     * Uses the same format as the line prices, so 128.0 gives "¥128.00".
     */
    fun getNowPriceStr() = "¥%.2f".format(nowPrice)

    fun getOldPriceStr() = "¥%.2f".format(oldPrice)
}
