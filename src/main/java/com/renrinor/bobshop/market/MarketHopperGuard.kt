/*
 * Stops hoppers from moving items into or out of market chests, and stops hoppers from being
 * placed next to them. onInventoryMove acts only when a hopper block or hopper minecart starts the
 * move, then checks whether the source or destination belongs to a market chest location.
 * onHopperPlace checks the six face-adjacent blocks. Both compare world and block coordinates
 * against every market in MarketOlusturma.markets, so the cost grows with the market count.
 */
package com.renrinor.bobshop.market

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Barrel
import org.bukkit.block.Chest
import org.bukkit.block.DoubleChest
import org.bukkit.block.Hopper
import org.bukkit.entity.minecart.HopperMinecart
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.inventory.Inventory

/**
 * Marketlerin bağlı olduğu sandığa hopper ile eşya taşınmasını engeller.
 * - Hopper / HopperMinecart tetiklediyse ve kaynak veya hedef market sandığıysa transfer iptal.
 * - Market sandığının yanına hopper yerleştirmeyi engeller.
 */
class MarketHopperGuard : Listener {

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onInventoryMove(e: InventoryMoveItemEvent) {
        val holder = e.initiator?.holder
        // Sadece Hopper / HopperMinecart tetikledi mi?
        val isHopper = holder is Hopper || holder is HopperMinecart
        if (!isHopper) return

        val src = e.source
        val dst = e.destination

        if (invTouchesAnyMarket(src) || invTouchesAnyMarket(dst)) {
            e.isCancelled = true
        }
    }

    private fun invTouchesAnyMarket(inv: Inventory): Boolean {
        // Hızlı holder kontrolü
        val holder = inv.holder
        // A double chest gives both halves, so a market on either half matches; holders not listed
        // return false and the move goes on.
        val locs: List<Location> = when (holder) {
            is Chest -> listOf(holder.location)
            is DoubleChest -> listOfNotNull((holder.leftSide as? Chest)?.location, (holder.rightSide as? Chest)?.location)
            is Barrel -> listOf(holder.location)
            is Hopper -> listOf(holder.location)
            is HopperMinecart -> listOf(holder.location)
            else -> return false
        }
        // Compares block coordinates rather than Location equality, so a fractional position, such
        // as a minecart's, still matches the block it is in.
        return MarketOlusturma.markets.any { m ->
            locs.any { it.world == m.chestLocation.world && it.blockX == m.chestLocation.blockX && it.blockY == m.chestLocation.blockY && it.blockZ == m.chestLocation.blockZ }
        }
    }

    // Market sandığının yanına hopper koymayı da engelle
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onHopperPlace(e: BlockPlaceEvent) {
        if (e.blockPlaced.type != Material.HOPPER) return
        val loc = e.blockPlaced.location
        val world = loc.world ?: return
        // Only the six face neighbours are checked, not diagonals.
        val neigh = listOf(
            loc.clone().add(0.0, 1.0, 0.0),
            loc.clone().add(0.0, -1.0, 0.0),
            loc.clone().add(1.0, 0.0, 0.0),
            loc.clone().add(-1.0, 0.0, 0.0),
            loc.clone().add(0.0, 0.0, 1.0),
            loc.clone().add(0.0, 0.0, -1.0),
        )
        val touchesMarket = neigh.any { n ->
            MarketOlusturma.markets.any { m ->
                m.chestLocation.world == world && m.chestLocation.blockX == n.blockX && m.chestLocation.blockY == n.blockY && m.chestLocation.blockZ == n.blockZ
            }
        }
        if (touchesMarket) {
            e.isCancelled = true
        }
    }
}
