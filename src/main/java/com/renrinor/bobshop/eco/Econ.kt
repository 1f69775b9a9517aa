/*
 * Holds the Vault economy provider chosen at startup. attachFromConfig picks a service
 * registration, either by the configured name or the server default, and stores its provider. It
 * returns whether one was found; other code then reads provider.
 */
package com.renrinor.bobshop.eco

import net.milkbowl.vault.economy.Economy
import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin

object Econ {
    /**
     * Volatile so the value assigned during attach is visible to other threads. It can only be set
     * from inside this object.
     */
    @Volatile var provider: Economy? = null
        private set

    /**
     * config.yml içinden:
     *   economy:
     *     eco-plugin: plugin adı veya provider adı
     *     required: false               # yoksa plugin kapansın mı?
     */
    fun attachFromConfig(plugin: JavaPlugin): Boolean {
        val desired = plugin.config.getString("economy.eco-plugin")?.trim().orEmpty()
        val required = plugin.config.getBoolean("economy.required", false)

        val regs = Bukkit.getServicesManager().getRegistrations(Economy::class.java)
        val picked = if (desired.isNotEmpty()) {
            // The name is matched case-insensitively against either the registering plugin's name
            // or the provider's name, and the first match in registration order wins. An unmatched
            // name does not fall back to the default.
            regs.firstOrNull { it.plugin.name.equals(desired, true) || it.provider.name.equals(desired, true) }
        } else {
            // With no name configured, the services manager chooses the registration itself.
            Bukkit.getServicesManager().getRegistration(Economy::class.java)
        }

        provider = picked?.provider
        if (provider != null) {
            // picked cannot be null here, because provider came from it.
            plugin.logger.info("Economy provider: ${provider!!.name} (via ${picked!!.plugin.name})")
            return true
        }

        if (desired.isEmpty()) {
            plugin.logger.warning("Hiçbir ekonomi sağlayıcısı bulunamadı. Vault var mı, ekonomi plugin’i yüklü mü?")
        } else {
            val names = if (regs.isEmpty()) "yok"
            else regs.joinToString { "${it.provider.name}(${it.plugin.name})" }
            plugin.logger.warning("İstenen ekonomi bulunamadı: '$desired'. Mevcut: $names")
        }
        // The plugin is disabled only after the warnings are logged, and the method still returns
        // false to the caller.
        if (required) {
            plugin.logger.severe("Required=true, BOBShop kapanıyor.")
            plugin.server.pluginManager.disablePlugin(plugin)
        }
        return false
    }
}
