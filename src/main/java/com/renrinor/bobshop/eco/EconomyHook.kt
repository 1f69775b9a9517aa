/*
 * Keeps one Vault Economy provider and forwards balance, deposit and withdraw calls to it, giving
 * 0.0 or false while none is attached. init must run first: it stores the plugin, registers the
 * service listeners, then calls attach now and again one tick later. attach prefers the provider
 * Econ.provider holds if it is still registered, otherwise the services manager's registration,
 * and logs only when the choice changes.
 */
package com.renrinor.bobshop.eco

import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.EconomyResponse
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.server.ServiceRegisterEvent
import org.bukkit.event.server.ServiceUnregisterEvent
import org.bukkit.plugin.java.JavaPlugin

object EconomyHook : Listener {

    private lateinit var plugin: JavaPlugin

    /**
     * Volatile so a provider swapped by attach is seen by callers on other threads; null means no
     * economy is attached.
     */
    @Volatile private var eco: Economy? = null

    fun init(plugin: JavaPlugin) {
        this.plugin = plugin
        Bukkit.getPluginManager().registerEvents(this, plugin)

        // Servis şimdiden kayıtlıysa hemen bağlan
        attach()

        // Bir tick sonra yine dene
        Bukkit.getScheduler().runTask(plugin) { attach() }
    }

    fun isReady(): Boolean = eco != null
    fun name(): String = eco?.name ?: "none"

    private fun attach() {
        val reg = Bukkit.getServicesManager().getRegistration(Economy::class.java)
        // The provider that Econ picked comes first while it is still registered.
        val newEco = Bukkit.getServicesManager().getRegistrations(Economy::class.java)
            .firstOrNull { it.provider === Econ.provider }?.provider ?: reg?.provider

        // Logging only on change keeps the repeated calls from init and the service events from
        // printing the same provider twice.
        if (newEco != eco) {
            eco = newEco
            if (newEco != null) {
                plugin.logger.info("Economy provider: ${newEco.name}")
            } else {
                plugin.logger.warning("Economy provider yok (Vault var ama ekonomi plugini yok).")
            }
        }
    }

    @EventHandler
    fun onReg(e: ServiceRegisterEvent) {
        if (e.provider.service == Economy::class.java) attach()
    }

    @EventHandler
    fun onUnreg(e: ServiceUnregisterEvent) {
        if (e.provider.service == Economy::class.java) attach()
    }

    fun balance(p: Player): Double = eco?.getBalance(p) ?: 0.0

    /**
     * A money call counts as success only on a SUCCESS response; with no provider, null is
     * compared to SUCCESS and the result is false.
     */
    fun deposit(p: Player, amount: Double): Boolean =
        eco?.depositPlayer(p, amount)?.type == EconomyResponse.ResponseType.SUCCESS

    fun withdraw(p: Player, amount: Double): Boolean =
        eco?.withdrawPlayer(p, amount)?.type == EconomyResponse.ResponseType.SUCCESS
}
