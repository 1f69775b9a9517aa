/*
 * Runs the plugin's start and stop sequence on the server. onEnable sets the shared instance,
 * writes the default config and English language file, loads texts and attaches an economy, then
 * loads markets, registers the listeners and shows holograms for chunks already loaded. onDisable
 * saves markets and removes every hologram.
 */
package com.renrinor.bobshop

import com.renrinor.bobshop.eco.Econ
import com.renrinor.bobshop.eco.EconomyHook
import com.renrinor.bobshop.market.MarketHopperGuard
import com.renrinor.bobshop.market.MarketOlusturma
import com.renrinor.bobshop.protect.MarketProtection
import com.renrinor.bobshop.shopholo.HologramCleanup
import com.renrinor.bobshop.shopholo.HologramRespawn
import com.renrinor.bobshop.shopholo.ShopItemHolo
import java.io.File
import net.milkbowl.vault.economy.Economy
import org.bukkit.plugin.java.JavaPlugin

class BOBShop : JavaPlugin() {

    companion object {
        /**
         * Set first in onEnable, because the market code reads it to schedule tasks and spawn
         * holograms.
         */
        lateinit var instance: BOBShop
            private set
    }

    /**
     * Econ'un config'e göre seçtiği ekonomi; seçilmediyse okumak hata verir.
     */
    val economy: Economy
        get() = checkNotNull(Econ.provider) { "No economy provider is attached" }

    override fun onEnable() {
        instance = this
        saveDefaultConfig()
        // The file is copied only when absent, so an edited or pre-written language file is kept;
        // StartTest writes its own before start.
        if (!File(dataFolder, "lang/en.yml").exists()) saveResource("lang/en.yml", false)
        Lang.load(this)

        // With economy.required and no provider, Econ has already disabled the plugin.
        Econ.attachFromConfig(this)
        // Returning here leaves markets unloaded and listeners unregistered, so
        // MarketOlusturma.save on disable finds no file and writes nothing.
        if (!isEnabled) return
        EconomyHook.init(this)

        // Markets are loaded before any listener is registered.
        MarketOlusturma.load(this)

        val pm = server.pluginManager
        pm.registerEvents(MarketOlusturma, this)
        pm.registerEvents(MarketProtection(), this)
        pm.registerEvents(MarketHopperGuard(), this)
        pm.registerEvents(HologramCleanup, this)
        pm.registerEvents(HologramRespawn, this)

        // Chunks loaded before the plugin fire no ChunkLoadEvent, so their holograms are shown here.
        for (world in server.worlds) {
            for (chunk in world.loadedChunks) ShopItemHolo.respawnForChunk(chunk)
        }
    }

    override fun onDisable() {
        // The market list is written before the holograms are cleared; a restart then loads the
        // list and respawns the holograms.
        MarketOlusturma.save()
        ShopItemHolo.removeAll()
    }
}
