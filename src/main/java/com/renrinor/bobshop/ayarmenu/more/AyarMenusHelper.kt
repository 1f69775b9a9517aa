/*
 * Builds the item-frame icon for the settings menu that shows the current billboard mode. It takes
 * the mode from config and the name and lore from the language system.
 */
package com.renrinor.bobshop.ayarmenu.more

import com.renrinor.bobshop.BOBShop
import com.renrinor.bobshop.Lang
import java.io.File
import org.bukkit.ChatColor
import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.inventory.ItemStack

object AyarMenusHelper {
    /**
     * Holographic Billboard modunu gösteren eşya; lore içindeki {style} mevcut modla değiştirilir.
     */
    fun buildBillboardStyleItem(plugin: BOBShop): ItemStack {
        // The value is uppercased, so "center" in config shows as CENTER. A missing key shows
        // FIXED.
        val key = (plugin.config.getString("billboard", "FIXED") ?: "FIXED").uppercase()
        val name = Lang.get("hologram-style.name", "&bHologram Style")
        val lang = plugin.config.getString("language", "en") ?: "en"
        val langFile = File(plugin.dataFolder, "lang/$lang.yml")
        // The built-in lore is used only when the language file is missing. If the file exists but
        // has no hologram-style.lore, the list is empty and the item gets no lore.
        val loreRaw = if (langFile.exists()) {
            YamlConfiguration.loadConfiguration(langFile).getStringList("hologram-style.lore")
        } else listOf("&7Current: &b{style}", "&7Click to change!")
        val lore = loreRaw.map {
            ChatColor.translateAlternateColorCodes('&', it.replace("{style}", key))
        }

        return ItemStack(Material.ITEM_FRAME).apply {
            // Bukkit's itemMeta getter returns a copy, so the edits only take effect once it is
            // assigned back through let.
            itemMeta?.apply {
                setDisplayName(name)
                this.lore = lore
            }?.let { itemMeta = it }
        }
    }

}
