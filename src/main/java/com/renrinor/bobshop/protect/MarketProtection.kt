/*
 * Protects the blocks at registered market sign locations from being broken, changed by physics,
 * moved by pistons or destroyed by explosions. Every handler asks isMarketSign, which checks the
 * block against each market's sign location in MarketOlusturma.markets. Break, physics and piston
 * events are cancelled outright. Explosions instead only drop sign blocks from their block list,
 * so the rest of the blast still happens. Handlers run at HIGHEST priority and skip events that
 * are already cancelled.
 */
package com.renrinor.bobshop.protect

import com.renrinor.bobshop.market.MarketOlusturma
import org.bukkit.block.Block
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.block.BlockPhysicsEvent
import org.bukkit.event.block.BlockPistonExtendEvent
import org.bukkit.event.block.BlockPistonRetractEvent
import org.bukkit.event.entity.EntityExplodeEvent

class MarketProtection : Listener {

    /**
     * Compares the world and integer block coordinates rather than whole Locations, so a stored
     * sign location with fractional coordinates or a yaw or pitch still matches. The scan is
     * linear in the number of markets.
     */
    private fun isMarketSign(b: Block): Boolean {
        val l = b.location
        return MarketOlusturma.markets.any { m ->
            m.signLocation.world == l.world &&
            m.signLocation.blockX == l.blockX &&
            m.signLocation.blockY == l.blockY &&
            m.signLocation.blockZ == l.blockZ
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBreak(e: BlockBreakEvent) {
        if (isMarketSign(e.block)) {
            e.isCancelled = true

        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPhysics(e: BlockPhysicsEvent) {
        if (isMarketSign(e.block)) e.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPistonExtend(e: BlockPistonExtendEvent) {
        // One market sign anywhere among the moved blocks cancels the whole push, so the sign is
        // never shifted.
        if (e.blocks.any { isMarketSign(it) }) e.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPistonRetract(e: BlockPistonRetractEvent) {
        if (e.blocks.any { isMarketSign(it) }) e.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onEntityExplode(e: EntityExplodeEvent) {
        // The explosion itself goes ahead. For example, if a blast lists ten blocks and one is a
        // market sign, the other nine are still destroyed.
        e.blockList().removeIf { isMarketSign(it) }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBlockExplode(e: BlockExplodeEvent) {
        e.blockList().removeIf { isMarketSign(it) }
    }
}
