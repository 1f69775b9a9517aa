/*
 * Settles shop trades through the Vault economy, reading the plugin config on every call. The
 * private cfg builds a fresh Cfg snapshot each time, so the object keeps no state between calls.
 * Each settle method follows the same path. It clamps and rounds the price, returns true without
 * moving money when economy is disabled, checks the payer's balance, computes the tax, withdraws,
 * then deposits. If the deposit fails, it pays the buyer back. format and clampAndRoundPrice share
 * the same roundDigits, so shown amounts match settled amounts.
 */
package com.renrinor.bobshop.econ

import com.renrinor.bobshop.BOBShop
import net.milkbowl.vault.economy.Economy
import org.bukkit.ChatColor
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow
import kotlin.math.round

object EconomyBridge {

    /**
     * Getters, not stored fields, so each access goes back to BOBShop.instance and its economy.
     */
    private val plugin: BOBShop get() = BOBShop.instance
    private val eco: Economy get() = plugin.economy

    // ======= Config helpers =======

    private data class Cfg(
        val enabled: Boolean,
        val creationprice: Double,
        val removeRefund: Double,
        val minPrice: Double,
        val maxPrice: Double,
        val roundDigits: Int,
        val buyTax: Double,
        val sellTax: Double,
        val sinkToServer: Boolean,
        val currencySymbol: String,
        val locale: Locale,
        val permTaxFactors: Map<String, Double>,
        val prefix: Boolean, // symbol prefix (true) or suffix (false)
        val adminBuyTax: Double,
        val adminSellTax: Double
    )

    /**
     * Called once per public operation; config edits are picked up on the next call without
     * caching.
     */
    private fun cfg(): Cfg {
        val c = plugin.config

        // e.g. "en_US", "ko_KR", "de_DE"
        val tag = c.getString("economy.format.locale", "en_US") ?: "en_US"
        /**
         * A tag like "ko_KR" becomes Locale("ko", "KR"); a tag without an underscore, such as
         * "de", gets country "US".
         */
        val parts = tag.split("_")
        val lang = parts.getOrNull(0) ?: "en"
        val country = parts.getOrNull(1) ?: "US"
        val locale = Locale(lang, country)

        // read optional tax_by_permission: { "perm.node": 0.8, ... }
        val permMap = mutableMapOf<String, Double>()
        /**
         * With the default '.' path separator, a key like "bobshop.tax.reduced" is stored as
         * nested sections. getKeys(true) returns full relative paths, so the leaf
         * "bobshop.tax.reduced" is rebuilt as one permission name and read back through the root
         * path.
         */
        c.getConfigurationSection("economy.multipliers.tax_by_permission")?.let { sec ->
            // Dotted permission names load as nested sections, so the leaves are the keys.
            for (key in sec.getKeys(true).filterNot { sec.isConfigurationSection(it) }) {
                permMap[key] = c.getDouble("economy.multipliers.tax_by_permission.$key")
            }
        }

        val buy = c.getDouble("economy.tax.buy_percent", 0.0)
        val sell = c.getDouble("economy.tax.sell_percent", 0.0)
        /**
         * The admin taxes fall back to the regular buy/sell percents when the admin keys are
         * absent.
         */
        val adminBuy = c.getDouble("economy.admin_tax.buy_percent", buy)
        val adminSell = c.getDouble("economy.admin_tax.sell_percent", sell)

        return Cfg(
            enabled = c.getBoolean("economy.enabled", true),
            creationprice = c.getDouble("economy.creation_price", 10.0),
            removeRefund = c.getDouble("economy.remove_refund", 0.0),
            minPrice = c.getDouble("economy.price.min", 0.01),
            maxPrice = c.getDouble("economy.price.max", 1_000_000.0),
            roundDigits = c.getInt("economy.price.round", 2),
            buyTax = buy,
            sellTax = sell,
            sinkToServer = c.getBoolean("economy.tax.sink_to_server", true),
            currencySymbol = c.getString("economy.format.currency_symbol", "$") ?: "$",
            locale = locale,
            permTaxFactors = permMap,
            prefix = c.getBoolean("economy.format.prefix", true),
            adminBuyTax = adminBuy,
            adminSellTax = adminSell
        )
    }

    /**
     * Rounds to a fixed number of decimals; with digits 2, 3.14159 gives round(314.159) = 314,
     * then 3.14.
     */
    private fun roundTo(v: Double, digits: Int): Double {
        val p = 10.0.pow(digits.toDouble())
        return round(v * p) / p
    }

    // ======= Public API =======

    fun clampAndRoundPrice(raw: Double): Double {
        val cf = cfg()
        // Clamps first and then rounds, so with the defaults 0.001 becomes 0.01 and 2,000,000
        // becomes 1,000,000.00.
        return roundTo(raw.coerceIn(cf.minPrice, cf.maxPrice), cf.roundDigits)
    }

    /**
     * Minimum and maximum fraction digits both equal roundDigits, so in en_US with 2 digits,
     * 1234.5 gives "1,234.50", then "$1,234.50" with a prefix symbol. '&' colour codes in the
     * symbol are turned into chat colours.
     */
    fun format(amount: Double): String {
        val cf = cfg()
        val nf = NumberFormat.getNumberInstance(cf.locale).apply {
            maximumFractionDigits = cf.roundDigits
            minimumFractionDigits = cf.roundDigits
        }
        val body = nf.format(amount)
        return if (cf.prefix) ChatColor.translateAlternateColorCodes('&', cf.currencySymbol + body)
        else ChatColor.translateAlternateColorCodes('&', body + cf.currencySymbol)
    }

    /** Charge the configurable creation price */
    fun chargeCreationPrice(p: Player): Boolean {
        // Returns true when economy is off or the price is zero or negative. It returns false on
        // an insufficient balance or a failed withdrawal.
        val cf = cfg()
        if (!cf.enabled) return true
        if (cf.creationprice <= 0.0) return true
        if (!eco.has(p, cf.creationprice)) return false
        val r = eco.withdrawPlayer(p, cf.creationprice)
        return r.transactionSuccess()
    }

    /** Optional refund when shop is removed */
    fun refundOnRemove(p: Player) {
        // Returns nothing; nothing is deposited unless economy is enabled and the refund is
        // positive.
        val cf = cfg()
        if (!cf.enabled) return
        if (cf.removeRefund > 0.0) eco.depositPlayer(p, cf.removeRefund)
    }

    /**
     * Per-permission tax factor (multiplies buy/sell % taxes); the lowest matching factor wins.
     * Example config:
     * economy:
     *   multipliers:
     *     tax_by_permission:
     *       bobshop.tax.reduced: 0.8
     *       bobshop.tax.exempt: 0.0
     */
    private fun permissionTaxFactor(p: Player): Double {
        val map = cfg().permTaxFactors
        // Starts at 1.0 and only ever takes a minimum, so configured factors above 1.0 never raise
        // the tax. A player with both reduced (0.8) and exempt (0.0) gets 0.0.
        if (map.isEmpty()) return 1.0
        var best = 1.0
        for ((perm, factor) in map) {
            if (p.hasPermission(perm)) best = minOf(best, factor)
        }
        return best
    }

    /**
     * Settle BUY: buyer pays price; seller receives (price - buyTax).
     * If sink_to_server=false, the seller keeps the full price.
     */
    fun settleBuy(buyer: Player, seller: Player, priceRaw: Double): Boolean {
        val cf = cfg()
        // The price is clamped before the enabled check, but nothing else happens when economy is
        // disabled.
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!eco.has(buyer, price)) return false

        // The factor comes from the seller's permissions, not the buyer's.
        val permFactor = permissionTaxFactor(seller)
        // For price 100.00, buyTax 5 and factor 0.8, tax = round(100 × 0.05 × 0.8) = 4.00.
        val tax = roundTo(price * (cf.buyTax / 100.0) * permFactor, cf.roundDigits)
        val w = eco.withdrawPlayer(buyer, price)
        if (!w.transactionSuccess()) return false

        // With sinkToServer the seller gets 96.00 in the example above and the tax simply leaves
        // circulation. Without it the seller gets the full 100.00. A tax above the price cannot
        // make the deposit negative.
        val sellerGain = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        // rollback buyer if deposit fails
        if (!eco.depositPlayer(seller, sellerGain).transactionSuccess()) {
            // Refunds the full withdrawn price to the buyer before reporting failure.
            eco.depositPlayer(buyer, price)
            return false
        }
        return true
    }

    /**
     * Settle SELL (shop buys from player):
     * buyer (the shop owner) pays the seller 'price', with sell tax deducted from the seller's gain
     */
    fun settleSell(buyer: Player, seller: Player, priceRaw: Double): Boolean {
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!eco.has(buyer, price)) return false

        val permFactor = permissionTaxFactor(seller)
        // Same flow as settleBuy, but it uses the sell tax percent, still scaled by the seller's
        // permission factor.
        val tax = roundTo(price * (cf.sellTax / 100.0) * permFactor, cf.roundDigits)
        val w = eco.withdrawPlayer(buyer, price)
        if (!w.transactionSuccess()) return false

        val sellerGain = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        // rollback buyer if deposit fails
        if (!eco.depositPlayer(seller, sellerGain).transactionSuccess()) {
            eco.depositPlayer(buyer, price)
            return false
        }
        return true
    }

    fun settleBuyOffline(buyer: Player, seller: OfflinePlayer, priceRaw: Double): Boolean {
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!eco.has(buyer, price)) return false

        // The offline variants apply no permission factor, because permissions are checked on
        // Player only.
        val tax = roundTo(price * (cf.buyTax / 100.0), cf.roundDigits)
        val w = eco.withdrawPlayer(buyer, price)
        if (!w.transactionSuccess()) return false

        val sellerGain = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        val d = eco.depositPlayer(seller, sellerGain)
        if (!d.transactionSuccess()) {
            // rollback buyer if deposit fails
            eco.depositPlayer(buyer, price)
            return false
        }
        return true
    }

    fun settleSellOffline(buyer: Player, seller: OfflinePlayer, priceRaw: Double): Boolean {
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!eco.has(buyer, price)) return false

        val tax = roundTo(price * (cf.sellTax / 100.0), cf.roundDigits)
        val w = eco.withdrawPlayer(buyer, price)
        if (!w.transactionSuccess()) return false

        val sellerGain = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        val d = eco.depositPlayer(seller, sellerGain)
        if (!d.transactionSuccess()) {
            eco.depositPlayer(buyer, price)
            return false
        }
        return true
    }

    fun settleAdminBuy(buyer: Player, priceRaw: Double): Boolean {
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!eco.has(buyer, price)) return false

        // Builds the admin buy tax, but the result is discarded. The buyer pays exactly the
        // clamped price, and no one receives it.
        roundTo(price * (cf.adminBuyTax / 100.0), cf.roundDigits)
        val w = eco.withdrawPlayer(buyer, price)
        if (!w.transactionSuccess()) return false

        return true
    }

    fun settleAdminSell(seller: Player, priceRaw: Double): Boolean {
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        // There is no balance check, because only a deposit happens. Money enters from no payer.
        if (!cf.enabled) return true

        // The admin sell tax is always subtracted, whatever sinkToServer says. For 50.00 at 10%,
        // the seller receives 45.00.
        val tax = roundTo(price * (cf.adminSellTax / 100.0), cf.roundDigits)
        val gain = (price - tax).coerceAtLeast(0.0)
        val d = eco.depositPlayer(seller, gain)
        return d.transactionSuccess()
    }
}
