/*
 * Stand-ins for org.bukkit's World, Chunk, Location, Material, OfflinePlayer, NamespacedKey and
 * ChatColor: worlds that keep blocks, chunks and entities in memory.
 */
package org.bukkit

import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.event.world.ChunkUnloadEvent
import org.bukkit.plugin.Plugin
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor

/**
 * Blocks and chunks are made on first request and then kept, but getChunkAt leaves a new chunk
 * unloaded until load is called, where Bukkit's getChunkAt loads it.
 */
class World(val name: String) {
    val uid: UUID = UUID.randomUUID()
    val entities = mutableListOf<Entity>()
    private val blocks = HashMap<Triple<Int, Int, Int>, Block>()
    private val chunks = HashMap<Pair<Int, Int>, Chunk>()

    val loadedChunks get() = chunks.values.filter { it.isLoaded }

    fun getBlockAt(x: Int, y: Int, z: Int) = blocks.getOrPut(Triple(x, y, z)) { Block(this, x, y, z) }
    fun getChunkAt(x: Int, z: Int) = chunks.getOrPut(x to z) { Chunk(this, x, z) }

    fun <T : Entity> spawn(location: Location, clazz: Class<T>, function: (T) -> Unit): T =
        clazz.getConstructor(Location::class.java).newInstance(location.clone()).also { function(it); entities += it }

    fun getEntity(id: UUID) = entities.firstOrNull { it.uniqueId == id }

    /**
     * Measures from entity locations only, not from their bounding boxes as Bukkit does.
     */
    fun getNearbyEntities(l: Location, x: Double, y: Double, z: Double) = entities.filter {
        abs(it.location.x - l.x) <= x && abs(it.location.y - l.y) <= y && abs(it.location.z - l.z) <= z
    }
}

class Chunk(val world: World, val x: Int, val z: Int) {
    var isLoaded = false
        private set

    fun load(): Boolean {
        if (!isLoaded) { isLoaded = true; Bukkit.getPluginManager().callEvent(ChunkLoadEvent(this)) }
        return true
    }

    fun unload(): Boolean {
        if (isLoaded) { Bukkit.getPluginManager().callEvent(ChunkUnloadEvent(this)); isLoaded = false }
        return true
    }
}

/**
 * Has no yaw or pitch, which Bukkit's Location also carries.
 */
data class Location(var world: World?, var x: Double, var y: Double, var z: Double) {
    val blockX get() = floor(x).toInt()
    val blockY get() = floor(y).toInt()
    val blockZ get() = floor(z).toInt()
    val block get() = world!!.getBlockAt(blockX, blockY, blockZ)

    fun clone() = copy()
    fun add(x: Double, y: Double, z: Double) = apply { this.x += x; this.y += y; this.z += z }
}

enum class Material { AIR, CHEST, BARREL, HOPPER, OAK_WALL_SIGN, ITEM_FRAME, DIAMOND }

open class OfflinePlayer(val uniqueId: UUID, open val name: String?)

data class NamespacedKey(val namespace: String, val key: String) {
    constructor(plugin: Plugin, key: String) : this(plugin.name.lowercase(), key)
}

object ChatColor {
    private const val CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx"

    fun translateAlternateColorCodes(altColorChar: Char, text: String) =
        Regex("${Regex.escape(altColorChar.toString())}([$CODES])").replace(text) { "§" + it.groupValues[1].lowercase() }

    fun stripColor(input: String?) = input?.replace(Regex("(?i)§[0-9a-fk-orx]"), "")

    /** The last colour code with the formats that follow it, ready to start the next line. */
    fun getLastColors(input: String): String {
        var result = ""
        for (i in input.length - 2 downTo 0) {
            if (input[i] != '§') continue
            val code = input[i + 1].lowercaseChar()
            if (code !in "0123456789abcdefklmnor") continue
            result = "§$code$result"
            if (code !in "klmno") break
        }
        return result
    }
}
