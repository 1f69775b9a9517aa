/*
 * Removes a market's item hologram when its chest or sign block is broken, or when the chunk
 * holding it unloads. Both handlers run at MONITOR, after other listeners have decided. Because
 * the break handler ignores cancelled events, a sign break cancelled by MarketProtection leaves
 * the hologram in place.
 */
package com.renrinor.bobshop.shopholo

import com.renrinor.bobshop.market.MarketChunkIndex
import com.renrinor.bobshop.market.MarketOlusturma
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.world.ChunkUnloadEvent

object HologramCleanup : Listener {
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onBlockBreak(e: BlockBreakEvent) {
        val brokenBlock = e.block
        val market = MarketOlusturma.markets.firstOrNull {
            // Only the first matching market is handled.
            it.chestLocation.block == brokenBlock || it.signLocation.block == brokenBlock
        } ?: return

        ShopItemHolo.removeHologram(market.chestLocation)
    }


    @EventHandler(priority = EventPriority.MONITOR)
    fun onChunkUnload(e: ChunkUnloadEvent) {
        // Markets come from the chunk index. HologramRespawn queues the same markets again when
        // the chunk loads.
        val targets = MarketChunkIndex.get(e.chunk)
        if (targets.isEmpty()) return
        for (m in targets) {
            ShopItemHolo.removeHologram(m.chestLocation)
        }
    }
}
