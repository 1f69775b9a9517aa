/*
 * Recreates item holograms for markets in newly loaded chunks, spreading the work over several
 * ticks. Each chunk load appends that chunk's markets to a shared queue and starts one repeating
 * task if none is running. Each tick, the task drains up to PER_TICK markets, removing and then
 * respawning each hologram. It cancels itself once the queue is empty.
 */
package com.renrinor.bobshop.shopholo

import com.renrinor.bobshop.BOBShop
import com.renrinor.bobshop.market.Market
import com.renrinor.bobshop.market.MarketChunkIndex
import kotlin.collections.ArrayDeque
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.world.ChunkLoadEvent

object HologramRespawn : Listener {

    private val queue = ArrayDeque<Market>()

    /**
     * Null means no drain task is scheduled. The task clears this field when it cancels itself, so
     * a later chunk load starts a new one.
     */
    private var taskId: Int? = null

    // Maximum number of holograms respawned per tick
    private const val PER_TICK = 8

    @EventHandler
    fun onChunkLoad(e: ChunkLoadEvent) {
        val targets = MarketChunkIndex.get(e.chunk)
        if (targets.isEmpty()) return

    // Markets are not de-duplicated, so a chunk that loads twice before the queue drains has its
    // markets processed twice.
    queue.addAll(targets)

        if (taskId == null) {
            // The task first runs after 2 ticks, then every tick. For example, 20 queued markets
            // are handled as 8, 8 and 4 over three runs.
            taskId = BOBShop.instance.server.scheduler.runTaskTimer(BOBShop.instance, Runnable {
                var processed = 0
                while (queue.isNotEmpty() && processed < PER_TICK) {
                    val m = queue.removeFirst()
                    try {
                        ShopItemHolo.removeHologram(m.chestLocation)
                        ShopItemHolo.spawnOrUpdateHologram(BOBShop.instance, m.chestLocation, m.itemStack, m.description)
                    } catch (ignored: Exception) {
                        // A failing market is skipped so the rest of the queue still gets processed
                    }
                    processed++
                }
                // Cancelling and nulling taskId together lets the next chunk load schedule a fresh
                // task.
                if (queue.isEmpty()) {
                    taskId?.let { BOBShop.instance.server.scheduler.cancelTask(it) }
                    taskId = null
                }
            }, 2L, 1L).taskId
        }
    }
}
