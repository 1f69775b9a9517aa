/*
 * Tests plugin start and stop: the files written on enable, which registered economy is used and
 * how eco-plugin changes it, disabling when a required economy is missing, EconomyHook following
 * providers registered after start, and the language-driven billboard style item. Several tests
 * pass more than one MemoryEconomy, or none, to TestHost.
 */
package com.renrinor.bobshop

import com.renrinor.bobshop.ayarmenu.more.AyarMenusHelper
import com.renrinor.bobshop.eco.EconomyHook
import java.io.File
import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.MemoryEconomy
import org.bukkit.plugin.ServicePriority
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StartTest {
    /**
     * A fresh directory per test, so config.yml always starts from the plugin's default here.
     */
    @TempDir lateinit var dir: File

    @Test
    fun `start writes config and language files, takes the economy that eco-plugin names, stop saves markets`() {
        val alpha = MemoryEconomy("Alpha")
        val beta = MemoryEconomy("Beta")
        val host = TestHost(dir, "", alpha, beta)
        val config = File(dir, "BOBShop/config.yml")
        assertTrue(host.plugin.isEnabled)
        assertTrue(File(dir, "BOBShop/lang/en.yml").exists())
        // With eco-plugin left empty, the first registered economy, Alpha, is taken.
        assertSame(alpha, host.plugin.economy)

        host.stop()
        assertFalse(host.plugin.isEnabled)
        // save writes markets.yml on stop even with no markets.
        assertTrue(File(dir, "BOBShop/markets.yml").exists())

        // The edit relies on the default config holding the exact text "eco-plugin: ''"; the name
        // is matched without case, since "beta" picks Beta.
        config.writeText(config.readText().replace("eco-plugin: ''", "eco-plugin: beta"))
        host.start()
        assertSame(beta, host.plugin.economy)
    }

    @Test
    fun `required economy missing leaves the plugin disabled`() {
        // The spread empty array registers no economy, so Econ disables the plugin during
        // onEnable.
        val host = TestHost(dir, "economy:\n  required: true\n", *emptyArray())
        assertFalse(host.plugin.isEnabled)
    }

    @Test
    fun `EconomyHook follows providers registered and unregistered after start`() {
        val host = TestHost(dir, "", *emptyArray())
        assertFalse(EconomyHook.isReady())
        val late = MemoryEconomy("Late")
        host.server.servicesManager.register(Economy::class.java, late, late, ServicePriority.Normal)
        val p = host.server.join("Ann")
        // The provider registered after start is seen without a restart. The withdrawal of 8 from
        // a balance of 7 fails.
        assertTrue(EconomyHook.isReady())
        assertEquals("Late", EconomyHook.name())
        assertTrue(EconomyHook.deposit(p, 7.0))
        assertFalse(EconomyHook.withdraw(p, 8.0))
        assertEquals(7.0, EconomyHook.balance(p))

        host.server.servicesManager.unregister(late)
        // After unregistering, EconomyHook reports that no provider is ready.
        assertFalse(EconomyHook.isReady())
    }

    @Test
    fun `both EconomyBridges and EconomyHook go through the economy that Econ picked`() {
        val alpha = MemoryEconomy("Alpha")
        val beta = MemoryEconomy("Beta")
        val host = TestHost(dir, """
            economy:
              eco-plugin: Beta
              tax:
                buy_percent: 50
              multipliers:
                tax_by_permission:
                  bobshop.tax.vip: 0.0
        """.trimIndent(), alpha, beta)
        val buyer = host.server.join("Buyer")
        val seller = host.player("Seller", 0.0, "bobshop.tax.vip")
        beta.depositPlayer(buyer, 30.0)

        assertTrue(com.renrinor.bobshop.econ.EconomyBridge.settleBuy(buyer, seller, 12.0))
        assertTrue(com.renrinor.bobshop.eco.EconomyBridge.settleBuy(buyer, seller, 12.0))
        assertEquals(6.0, beta.getBalance(buyer))
        // Two buys of 12 each: the buyer goes from 30 to 6 and the seller reaches 24, all in Beta,
        // while Alpha stays at 0.
        assertEquals(24.0, beta.getBalance(seller))
        assertEquals(0.0, alpha.getBalance(seller))
        // The buyer's 6 cannot cover 12, so the econ bridge refuses.
        assertFalse(com.renrinor.bobshop.econ.EconomyBridge.settleBuy(buyer, seller, 12.0))
        assertEquals("Beta", EconomyHook.name())
    }

    @Test
    fun `billboard style item takes the style from the config and name and lore from the language file`() {
        // Written before start, so onEnable keeps this file rather than copying the default one.
        File(dir, "BOBShop/lang/en.yml").apply {
            parentFile.mkdirs()
            writeText("hologram-style:\n  name: '&eStyle'\n  lore:\n    - '&7Now {style}'\n")
        }
        val host = TestHost(dir, "billboard: center\n")
        val meta = AyarMenusHelper.buildBillboardStyleItem(host.plugin).itemMeta!!
        assertEquals("§eStyle", meta.getDisplayName())
        // The lore's {style} placeholder is filled with the configured billboard style in upper
        // case.
        assertEquals(listOf("§7Now CENTER"), meta.lore)
    }
}
