package com.renrinor.bobshop

import java.io.File
import org.bukkit.ChatColor
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin

/**
 * Metinler data klasöründeki lang/<language>.yml dosyasından okunur; '&' renk kodları çevrilir.
 */
object Lang {
    private var messages = YamlConfiguration()

    fun load(plugin: JavaPlugin) {
        val lang = plugin.config.getString("language", "en") ?: "en"
        messages = YamlConfiguration.loadConfiguration(File(plugin.dataFolder, "lang/$lang.yml"))
    }

    /**
     * A key missing from the language file gives the default.
     */
    fun get(key: String, default: String): String =
        ChatColor.translateAlternateColorCodes('&', messages.getString(key, default) ?: default)
}
