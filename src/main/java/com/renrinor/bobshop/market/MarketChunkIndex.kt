/*
 * Groups markets by world UID, then by packed chunk key, so get returns one chunk's markets
 * without scanning them all. rebuild clears and re-adds. add and remove find the chunk from the
 * chest's block coordinates shifted right by 4, and skip chests whose location has no world.
 */
package com.renrinor.bobshop.market

import org.bukkit.Chunk
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Marketleri dünya ve chunk bazlı indeksler.
 */
object MarketChunkIndex {
    private val byWorld: ConcurrentHashMap<UUID, MutableMap<Long, MutableList<Market>>> = ConcurrentHashMap()

    /**
     * Chunk x fills the high 32 bits and z the low 32. Masking z keeps a negative value from
     * flipping the high half: cz=-1 sets only the low bits.
     */
    private fun chunkKey(cx: Int, cz: Int): Long =
        (cx.toLong() shl 32) xor (cz.toLong() and 0xffffffffL)

    fun rebuild(markets: Collection<Market>) {
        byWorld.clear()
        for (m in markets) add(m)
    }

    fun add(m: Market) {
        val w = m.chestLocation.world ?: return
        val cx = m.chestLocation.blockX shr 4
        val cz = m.chestLocation.blockZ shr 4
        val map = byWorld.computeIfAbsent(w.uid) { mutableMapOf() }
        val list = map.computeIfAbsent(chunkKey(cx, cz)) { mutableListOf() }
        list.add(m)
    }

    fun remove(m: Market) {
        val w = m.chestLocation.world ?: return
        val cx = m.chestLocation.blockX shr 4
        val cz = m.chestLocation.blockZ shr 4
        val map = byWorld[w.uid] ?: return
        val list = map[chunkKey(cx, cz)] ?: return
        list.removeIf { it.chestLocation == m.chestLocation }
    }

    fun get(chunk: Chunk): List<Market> {
        val map = byWorld[chunk.world.uid] ?: return emptyList()
        return map[chunkKey(chunk.x, chunk.z)] ?: emptyList()
    }
}
