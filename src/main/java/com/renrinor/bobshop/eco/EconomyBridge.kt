/*
 * Moves money between players through a Vault Economy provider for shop creation, removal and
 * trades, and formats amounts for chat. Most public calls rebuild a Cfg snapshot from the plugin
 * config, so config edits apply on the next call. Each trade runs in a fixed order: clamp and
 * round the price, return early when economy is disabled, check the paying player's balance,
 * withdraw, then deposit to the seller and credit the buyer back if that deposit fails. Tax is a
 * percentage of the clamped price, scaled by the seller's permission factor only in settleBuy and
 * settleSell.
 */
package com.renrinor.bobshop.eco

import com.renrinor.bobshop.BOBShop
import net.milkbowl.vault.economy.Economy
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

/**
 * - All values read from config with defaults
 * - Rounds and clamps item prices (prevents 0 or insane values)
 * - Optional creation fee charge & refund on removal
 * - Per-permission tax multipliers (lowest wins)
 * - Optional "tax sink" (don't pay tax amount to seller)
 * - Localized currency formatting (prefix/suffix, locale)
 */
object EconomyBridge {

    private fun getPlugin(): BOBShop = BOBShop.instance

    // The provider that Econ picked from economy.eco-plugin, else the default one.
    private fun eco(): Economy? =
        Econ.provider ?: Bukkit.getServicesManager().getRegistration(Economy::class.java)?.provider

    // --- Config snapshot (read fresh each call) ---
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
        val prefix: Boolean,
        val adminBuyTax: Double,
        val adminSellTax: Double
    )

    /**
     * Every value is read with a default, so missing keys never fail, and admin tax percentages
     * fall back to the normal buy and sell percentages when their keys are absent.
     */
    private fun cfg(): Cfg {
        val c = getPlugin().config

        /**
         * A tag like "de_DE" splits into language "de" and country "DE"; a tag with no underscore,
         * such as "fr", keeps "US" as the country.
         */
        val localeTag = c.getString("economy.format.locale", "en_US") ?: "en_US"
        val (lang, country) = localeTag.split("_").getOrElse(0) { "en" } to
                (localeTag.split("_").getOrElse(1) { "US" })
        val loc = Locale(lang, country)

        /**
         * A missing section leaves the map empty, which makes permissionTaxFactor return 1.0.
         */
        val permMap = buildMap<String, Double> {
            val sec = c.getConfigurationSection("economy.multipliers.tax_by_permission")
            // Dotted permission names load as nested sections, so the leaves are the keys.
            sec?.getKeys(true)?.filterNot { sec.isConfigurationSection(it) }?.forEach { k ->
                this[k] = c.getDouble("economy.multipliers.tax_by_permission.$k")
            }
        }

        /**
         * The admin keys use these values as defaults, so they must be read first.
         */
        val normalBuy = c.getDouble("economy.tax.buy_percent", 0.0)
        val normalSell = c.getDouble("economy.tax.sell_percent", 0.0)
        val adminBuy = c.getDouble("economy.admin_tax.buy_percent", normalBuy)
        val adminSell = c.getDouble("economy.admin_tax.sell_percent", normalSell)

        return Cfg(
            enabled = c.getBoolean("economy.enabled", true),
            creationprice = c.getDouble("economy.creation_price", 10.0),
            removeRefund = c.getDouble("economy.remove_refund", 0.0),
            minPrice = c.getDouble("economy.price.min", 0.01),
            maxPrice = c.getDouble("economy.price.max", 1_000_000.0),
            roundDigits = c.getInt("economy.price.round", 2),
            buyTax = normalBuy,
            sellTax = normalSell,
            sinkToServer = c.getBoolean("economy.tax.sink_to_server", true),
            currencySymbol = c.getString("economy.format.currency_symbol", "$") ?: "$",
            locale = loc,
            permTaxFactors = permMap,
            prefix = c.getBoolean("economy.format.prefix", true),
            adminBuyTax = adminBuy,
            adminSellTax = adminSell
        )
    }

    // --- Utils ---
    private fun roundTo(v: Double, digits: Int): Double {
        // With 2 digits, 12.3456 becomes round(1234.56) / 100 = 12.35.
        val p = 10.0.pow(digits.toDouble())
        return round(v * p) / p
    }

    /**
     * Clamping happens before rounding, so a raw 0 becomes minPrice (0.01 by default) and
     * 5,000,000 becomes maxPrice (1,000,000 by default); minPrice must not exceed maxPrice, or
     * coerceIn throws.
     */
    fun clampAndRoundPrice(raw: Double): Double {
        val cf = cfg()
        val clamped = raw.coerceIn(cf.minPrice, cf.maxPrice)
        return roundTo(clamped, cf.roundDigits)
    }

    fun format(amount: Double): String {
        val cf = cfg()
        // Setting both fraction limits to roundDigits pads as well as trims: with 2 digits and
        // en_US, 1234.5 prints as 1,234.50.
        val nf = NumberFormat.getNumberInstance(cf.locale)
        nf.maximumFractionDigits = cf.roundDigits
        nf.minimumFractionDigits = cf.roundDigits
        val core = nf.format(amount)
        // With prefix on and symbol "$" the result is "$1,234.50"; & codes are translated
        // afterwards, so the symbol may carry color codes.
        val txt = if (cf.prefix) cf.currencySymbol + core else core + cf.currencySymbol
        return ChatColor.translateAlternateColorCodes('&', txt)
    }

    // --- APIs ---
    fun chargeCreationPrice(p: Player): Boolean {
        val cf = cfg()
        // A disabled economy or a non-positive fee counts as paid, so shop creation goes ahead
        // without touching balances.
        if (!cf.enabled) return true
        if (cf.creationprice <= 0.0) return true
        // A missing provider refuses creation, unlike the disabled case.
        val e = eco() ?: return false
        if (!e.has(p, cf.creationprice)) return false
        return e.withdrawPlayer(p, cf.creationprice).transactionSuccess()
    }

    /**
     * Pays only the configured refund amount, independent of what creation cost.
     */
    fun refundOnRemove(p: Player) {
        val cf = cfg()
        if (!cf.enabled) return
        if (cf.removeRefund > 0.0) {
            eco()?.depositPlayer(p, cf.removeRefund)
        }
    }

    /**
     * Optional: permission-based tax. Provide multipliers in config:
     * economy.multipliers.tax_by_permission:
     *   bobshop.tax.vip_gold: 0.50
     *   bobshop.tax.vip: 0.75
     * The lowest applicable multiplier is chosen.
     */
    private fun permissionTaxFactor(p: Player): Double {
        // Starts from 1.0 and keeps the smallest factor among held permissions, so a factor above
        // 1.0 never raises tax; holding both vip_gold 0.50 and vip 0.75 gives 0.50.
        val map = cfg().permTaxFactors
        if (map.isEmpty()) return 1.0
        var best = 1.0
        for ((perm, factor) in map) {
            if (p.hasPermission(perm)) best = min(best, factor)
        }
        return best
    }

    /**
     * Settle for BUY: buyer pays 'price', seller receives price - tax when sink_to_server is set,
     * otherwise the full price.
     * Note: actual "server" account is emulated by not crediting the seller.
     */

    fun settleBuy(buyer: Player, seller: Player, priceRaw: Double): Boolean {
        // The provider lookup runs before the enabled check, so a missing provider fails the trade
        // even when economy is disabled.
        val e = eco() ?: return false
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!e.has(buyer, price)) return false

        val taxPct = cf.buyTax
        val factor = permissionTaxFactor(seller)
        // Price 100, buy tax 5 and seller factor 0.5 give tax 100 × 0.05 × 0.5 = 2.50; with
        // sinkToServer the seller receives 97.50 and the 2.50 is credited to nobody.
        val tax = roundTo(price * (taxPct / 100.0) * factor, cf.roundDigits)
        val withdrawResponse = e.withdrawPlayer(buyer, price)
        if (!withdrawResponse.transactionSuccess()) return false

        // coerceAtLeast keeps a tax above 100% from producing a negative deposit.
        val toSeller = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        if (!e.depositPlayer(seller, toSeller).transactionSuccess()) {
            // Credits the whole withdrawn price back to the buyer before reporting failure.
            e.depositPlayer(buyer, price)
            return false
        }
        return true
    }
    /**
     * Same steps as settleBuy but with sellTax; the buyer is still the paying side, and the factor
     * comes from the seller's permissions.
     */
    fun settleSell(buyer: Player, seller: Player, priceRaw: Double): Boolean {
        val e = eco() ?: return false
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!e.has(buyer, price)) return false

        val taxPct = cf.sellTax
        val factor = permissionTaxFactor(seller)
        val tax = roundTo(price * (taxPct / 100.0) * factor, cf.roundDigits)
        val withdrawResponse = e.withdrawPlayer(buyer, price)
        if (!withdrawResponse.transactionSuccess()) return false

        val toSeller = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        if (!e.depositPlayer(seller, toSeller).transactionSuccess()) {
            e.depositPlayer(buyer, price)
            return false
        }
        return true
    }

    /**
     * Applies the plain buy percentage with no permission factor, since permissionTaxFactor takes
     * a Player.
     */
    fun settleBuyOffline(buyer: Player, seller: OfflinePlayer, priceRaw: Double): Boolean {
        val e = eco() ?: return false
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!e.has(buyer, price)) return false

        val taxPct = cf.buyTax
        val tax = roundTo(price * (taxPct / 100.0), cf.roundDigits)
        val wr = e.withdrawPlayer(buyer, price)
        if (!wr.transactionSuccess()) return false

        val toSeller = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        val dr = e.depositPlayer(seller, toSeller)
        if (!dr.transactionSuccess()) {
            // rollback
            e.depositPlayer(buyer, price)
            return false
        }
        return true
    }

    /**
     * Offline counterpart of settleSell, likewise without a permission factor.
     */
    fun settleSellOffline(buyer: Player, seller: OfflinePlayer, priceRaw: Double): Boolean {
        val e = eco() ?: return false
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!e.has(buyer, price)) return false

        val taxPct = cf.sellTax
        val tax = roundTo(price * (taxPct / 100.0), cf.roundDigits)
        val wr = e.withdrawPlayer(buyer, price)
        if (!wr.transactionSuccess()) return false

        val toSeller = (price - (if (cf.sinkToServer) tax else 0.0)).coerceAtLeast(0.0)
        val dr = e.depositPlayer(seller, toSeller)
        if (!dr.transactionSuccess()) {
            e.depositPlayer(buyer, price)
            return false
        }
        return true
    }

    /**
     * Admin buy: the buyer pays the full price; the admin buy tax is computed but not applied.
     */
    fun settleAdminBuy(buyer: Player, priceRaw: Double): Boolean {
        // Only the buyer's balance changes; no seller is credited.
        val e = eco() ?: return false
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        if (!cf.enabled) return true
        if (!e.has(buyer, price)) return false

        val taxPct = cf.adminBuyTax
        val tax = roundTo(price * (taxPct / 100.0), cf.roundDigits)
        val withdrawResponse = e.withdrawPlayer(buyer, price)
        if (!withdrawResponse.transactionSuccess()) return false

        return true
    }

    /**
     * Admin sell: receive price minus admin sell tax. Negative tax adds bonus.
     * 100% tax -> 0 payout
     */
    fun settleAdminSell(seller: Player, priceRaw: Double): Boolean {
        val e = eco() ?: return false
        val cf = cfg()
        val price = clampAndRoundPrice(priceRaw)
        // Nothing is withdrawn, so there is no balance check.
        if (!cf.enabled) return true

        val taxPct = cf.adminSellTax
        // Price 50 with admin sell tax 10 gives tax 5.00 and a gain of 45.00; a tax of -10 gives
        // 55.00.
        val tax = roundTo(price * (taxPct / 100.0), cf.roundDigits)
        val gain = (price - tax).coerceAtLeast(0.0)
        // No customer withdrawal for admin shops
        val dr = e.depositPlayer(seller, gain)
        return dr.transactionSuccess()
    }

    /**
     * These return false when no provider is found and pass the amount through without clamping or
     * rounding.
     */
    fun deposit(p: Player, amount: Double): Boolean = eco()?.depositPlayer(p, amount)?.transactionSuccess() ?: false
    fun withdraw(p: Player, amount: Double): Boolean = eco()?.withdrawPlayer(p, amount)?.transactionSuccess() ?: false
    /**
     * Aliases under the Vault method names, delegating to deposit and withdraw.
     */
    fun depositPlayer(p: Player, amount: Double): Boolean = deposit(p, amount)
    fun withdrawPlayer(p: Player, amount: Double): Boolean = withdraw(p, amount)
    /**
     * Unlike deposit and withdraw, the amount is clamped and rounded like a price first, so
     * checking for 0 tests against minPrice.
     */
    fun has(p: OfflinePlayer, amount: Double): Boolean {
        val e = eco() ?: return false
        return e.has(p, clampAndRoundPrice(amount))
    }
}
