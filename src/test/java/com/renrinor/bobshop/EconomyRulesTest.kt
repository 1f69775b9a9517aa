/*
 * Tests the money rules of EconomyBridge through a TestHost with an in-memory economy: price
 * clamping, rounding and formatting, the buy tax with permission multipliers, the admin taxes, and
 * the refund of the buyer when a deposit fails. Config values are changed on the live plugin
 * between calls, and the next call follows them. The refusal test checks both bridge classes, the
 * one in eco and the one in econ.
 */
package com.renrinor.bobshop

import com.renrinor.bobshop.eco.EconomyBridge
import java.io.File
import net.milkbowl.vault.economy.EconomyResponse
import net.milkbowl.vault.economy.MemoryEconomy
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The money rules of eco/EconomyBridge.kt, the bridge that the market code calls. */
class EconomyRulesTest {
    /**
     * JUnit gives each test a fresh directory, so each TestHost starts with no config, language or
     * markets file.
     */
    @TempDir lateinit var dir: File

    @Test
    fun `prices are clamped then rounded and formatted by the locale settings`() {
        val host = TestHost(dir)
        // 0.0 rises to the floor of 0.01, 3.14159 rounds to two places, and 5e9 is cut to the cap
        // of 1,000,000.
        assertEquals(0.01, EconomyBridge.clampAndRoundPrice(0.0))
        assertEquals(3.14, EconomyBridge.clampAndRoundPrice(3.14159))
        assertEquals(1_000_000.0, EconomyBridge.clampAndRoundPrice(5e9))
        assertEquals("$1,234.50", EconomyBridge.format(1234.5))

        host.plugin.config.set("economy.format.locale", "de_DE")
        host.plugin.config.set("economy.format.prefix", false)
        host.plugin.config.set("economy.format.currency_symbol", " &6€")
        // With locale de_DE the separators swap, prefix false puts the symbol after the number,
        // and "&6" becomes the colour code "§6".
        assertEquals("1.234,50 §6€", EconomyBridge.format(1234.5))
    }

    @Test
    fun `buy tax uses the seller's lowest permission multiplier and goes to the sink`() {
        val host = TestHost(dir, """
            economy:
              tax:
                buy_percent: 10
              multipliers:
                tax_by_permission:
                  bobshop.tax.vip: 0.5
                  bobshop.tax.gold: 0.8
        """.trimIndent())
        val buyer = host.player("Buyer", 300.0)
        val vip = host.player("Vip", 0.0, "bobshop.tax.vip", "bobshop.tax.gold")
        val plain = host.player("Plain")

        // The Vip seller has both multipliers, 0.5 and 0.8; the lower one applies, so the 10% tax
        // becomes 5% and 100 pays 95.
        assertTrue(EconomyBridge.settleBuy(buyer, vip, 100.0))
        assertEquals(95.0, host.eco!!.getBalance(vip))
        assertTrue(EconomyBridge.settleBuy(buyer, plain, 100.0))
        // The seller without a multiplier pays the full 10%, keeping 90. The buyer has now spent
        // 200 of 300.
        assertEquals(90.0, host.eco.getBalance(plain))

        host.plugin.config.set("economy.tax.sink_to_server", false)
        assertTrue(EconomyBridge.settleBuy(buyer, plain, 100.0))
        // With the sink turned off, the seller receives the whole 100: 90 + 100 = 190. The buyer
        // is left with 0.
        assertEquals(190.0, host.eco.getBalance(plain))
        assertEquals(0.0, host.eco.getBalance(buyer))
        // A buyer with 0 cannot pay even 1.0, so the settlement reports failure.
        assertFalse(EconomyBridge.settleBuy(buyer, plain, 1.0))
    }

    @Test
    fun `a refused deposit to the seller gives the buyer the price back, online and offline, in both bridges`() {
        // This economy refuses deposits to every account except Buyer's, so only the return of
        // Buyer's money can succeed.
        val refusing = object : MemoryEconomy("Refusing") {
            override fun depositPlayer(player: OfflinePlayer, amount: Double) =
                if (player.name != "Buyer") EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.FAILURE, "no account")
                else super.depositPlayer(player, amount)
        }
        val host = TestHost(dir, "", refusing)
        val buyer = host.player("Buyer", 50.0)
        val owner = host.server.join("Owner")

        assertFalse(EconomyBridge.settleBuy(buyer, owner, 20.0))
        // settleSell takes the payer first, so here Buyer pays Owner and the refused deposit must
        // be reversed.
        assertFalse(EconomyBridge.settleSell(buyer, owner, 20.0))
        assertFalse(com.renrinor.bobshop.econ.EconomyBridge.settleBuy(buyer, owner, 20.0))
        assertFalse(com.renrinor.bobshop.econ.EconomyBridge.settleSell(buyer, owner, 20.0))
        host.server.quit(owner)
        assertFalse(EconomyBridge.settleBuyOffline(buyer, Bukkit.getOfflinePlayer(owner.uniqueId), 20.0))
        // All five failed settlements returned the 20 to the buyer, so the starting 50 is
        // untouched.
        assertEquals(50.0, refusing.getBalance(buyer))
    }

    @Test
    fun `admin tax - buyers pay the full price, sellers get the price less the admin sell tax`() {
        // The plain buy tax is 50%, but admin buys ignore it. An admin sell tax of -10% adds 10%
        // instead of taking it.
        val host = TestHost(dir, "economy:\n  tax:\n    buy_percent: 50\n  admin_tax:\n    sell_percent: -10\n")
        val p = host.player("Player", 100.0)

        assertTrue(EconomyBridge.settleAdminBuy(p, 40.0))
        // 100 - 40 = 60: the full price, with no tax added.
        assertEquals(60.0, host.eco!!.getBalance(p))
        assertTrue(EconomyBridge.settleAdminSell(p, 100.0))
        // Selling for 100 at -10% pays 110, so 60 + 110 = 170.
        assertEquals(170.0, host.eco.getBalance(p))
    }
}
