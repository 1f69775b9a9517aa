/*
 * Shows a shop chest's item, and an optional description, as display entities floating above the
 * chest. Each entity is tagged in its persistent data with a "world:x:y:z" key for the chest
 * block. The same key indexes an in-memory map of the UUIDs spawned in this process. Removal uses
 * both the map and a nearby scan for that tag, so tagged entities that are not in the map are
 * removed as well. spawnOrUpdateHologram, removeHologram and removeAll re-queue themselves on the
 * main thread when called from another thread, and each spawn clears the old hologram first.
 */
package com.renrinor.bobshop.shopholo

import com.renrinor.bobshop.BOBShop
import com.renrinor.bobshop.market.MarketChunkIndex
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Chunk
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.block.BlockFace
import org.bukkit.block.Sign
import org.bukkit.block.data.Directional
import org.bukkit.block.data.type.WallSign
import org.bukkit.entity.Display
import org.bukkit.entity.ItemDisplay
import org.bukkit.entity.TextDisplay
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f

object ShopItemHolo {

    /**
     * Maps a chest key to the UUIDs of every display spawned for it. It lives only in memory, so
     * after a restart only the persistent-data tag links the saved entities to their chest.
     */
    private val displays: MutableMap<String, MutableList<UUID>> = mutableMapOf()
    /**
     * Lazy, so the plugin instance is read on first use rather than when this object is
     * initialised.
     */
    private val pdcKey by lazy { NamespacedKey(BOBShop.instance, "market_key") }

    private val isPrimary get() = Bukkit.isPrimaryThread()
    /**
     * Reduces the location to whole block coordinates, so 10.7, 64.0, -3.2 becomes 10, 64, -4 and
     * every point inside one block gives the same key.
     */
    private fun normalizeChestLocation(src: Location): Location {
        return src.block.location
    }
    private fun baseNameOf(loc: Location): String {
        // A location without a world gets the literal name "world" in its key.
        val w = loc.world?.name ?: "world"
        return "$w:${loc.blockX}:${loc.blockY}:${loc.blockZ}"
    }
    private fun keyFor(loc: Location): String = baseNameOf(normalizeChestLocation(loc))
    /**
     * Adds half a block on x and z and 1.1 on y, so block 10, 64, -4 gives 10.5, 65.1, -3.5. The
     * input is not normalised here.
     */
    private fun chestCenterAbove(loc: Location): Location = loc.clone().add(0.5, 1.1, 0.5)

    private data class DescCfg(
        val enabled: Boolean,
        val maxLineChars: Int,
        val maxLines: Int,
        val maxChars: Int,
        val lineSpacing: Double
    )
    /**
     * A missing section or key falls back to its default: enabled, 12 visible characters per line,
     * 3 lines, 30 characters in total and 0.22 blocks between lines.
     */
    private fun readDescCfg(): DescCfg {
        val sec = BOBShop.instance.config.getConfigurationSection("holo-description")
        return DescCfg(
            enabled      = sec?.getBoolean("enabled", true) ?: true,
            maxLineChars = sec?.getInt("maxlinechars", 12) ?: 12,
            maxLines     = sec?.getInt("maxlines", 3) ?: 3,
            maxChars     = sec?.getInt("maxchars", 30) ?: 30,
            lineSpacing  = sec?.getDouble("linespacing", 0.22) ?: 0.22
        )
    }

    private fun readBillboard(): Display.Billboard {
        // The match ignores case. A missing or unknown value such as "HORIZONTAL" gives FIXED.
        val raw = BOBShop.instance.config.getString("billboard", "FIXED")?.uppercase()
        return when (raw) {
            "CENTER"   -> Display.Billboard.CENTER
            "VERTICAL" -> Display.Billboard.VERTICAL
            else       -> Display.Billboard.FIXED
        }
    }

    /**
     * Checks the four sides in the order north, south, east, west, and the first wall sign found
     * sets the facing. It does not check that the sign is attached to this chest. Without a sign,
     * the block's own horizontal facing is used, and otherwise SOUTH.
     */
    private fun resolveFacingForHolo(base: Location): BlockFace {
        for (f in arrayOf(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            val rel = base.block.getRelative(f)
            val ws = rel.blockData as? WallSign
            if (ws != null && rel.state is Sign) return ws.facing
        }
        val d = base.block.blockData
        if (d is Directional) {
            val face = d.facing
            if (face == BlockFace.NORTH || face == BlockFace.SOUTH || face == BlockFace.EAST || face == BlockFace.WEST) {
                return face
            }
        }
        return BlockFace.SOUTH
    }

    /**
     * Gives degrees for a rotation about the Y axis. Any face that is not horizontal counts as 0.
     */
    private fun yawFromFace(face: BlockFace): Double = when (face) {
        BlockFace.SOUTH -> 0.0
        BlockFace.WEST  -> -90.0
        BlockFace.NORTH -> 180.0
        BlockFace.EAST  -> 90.0
        else            -> 0.0
    }

    private fun plainLen(legacyText: String): Int {
        // The length ignores § colour codes. The regex strip is used only if stripColor returns
        // null.
        val plain = ChatColor.stripColor(legacyText) ?: legacyText.replace(Regex("§."), "")
        return plain.length
    }

    /**
     * Copies each § code pair without counting it and stops after maxPlain visible characters, so
     * "§aHello" with a limit of 3 becomes "§aHel". A § at the very end of the string counts as
     * visible.
     */
    private fun truncateByPlain(legacyText: String, maxPlain: Int): String {
        if (plainLen(legacyText) <= maxPlain) return legacyText
        val sb = StringBuilder()
        var i = 0
        var count = 0
        while (i < legacyText.length && count < maxPlain) {
            val ch = legacyText[i]
            if (ch == '§' && i + 1 < legacyText.length) {
                sb.append(ch).append(legacyText[i + 1])
                i += 2
                continue
            }
            sb.append(ch)
            i += 1
            count += 1
        }
        return sb.toString()
    }

    // Word-wraps by visible characters, carrying the active color codes onto the next line.
    private fun wrapLegacyByChars(
        legacyDesc: String,
        maxLineChars: Int,
        maxLines: Int
    ): List<String> {
        // Splitting on whitespace merges runs of spaces and newlines into single spaces in the
        // output.
        val tokens = legacyDesc.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lines = mutableListOf<String>()
        var current = ""

        for (tok in tokens) {
            val candidate = if (current.isEmpty()) tok else "$current $tok"
            if (plainLen(candidate) <= maxLineChars) {
                current = candidate
            } else if (current.isEmpty()) {
                var rest = tok
                while (plainLen(rest) > maxLineChars && lines.size < maxLines - 1) {
                    val cut = rest.let {
                        var seg = it
                        while (plainLen(seg) > maxLineChars) {
                            seg = truncateByPlain(seg, maxLineChars)
                        }
                        seg
                    }
                    lines.add(cut)
                    // Works because cut is always a prefix of rest.
                    rest = rest.substring(cut.length)
                    // Puts the active colour of the cut piece in front of the remainder, so the
                    // next line keeps that colour.
                    val carry = ChatColor.getLastColors(cut)
                    if (rest.isNotEmpty() && carry.isNotEmpty()) rest = carry + rest
                }
                current = rest
            } else {
                // Closes the current line. Once maxLines lines are full, the loop stops and the
                // remaining words are dropped.
                lines.add(current)
                if (lines.size >= maxLines) break
                val carry = ChatColor.getLastColors(current)
                current = if (carry.isNotEmpty()) carry + tok else tok
            }
            // This also catches the line limit being reached inside the long-word branch.
            if (lines.size >= maxLines) break
        }

        // Any leftover text is kept only if a line is still free.
        if (current.isNotEmpty() && lines.size < maxLines) {
            lines.add(current)
        }
        return lines
    }



    fun spawnOrUpdateHologram(
        plugin: JavaPlugin,
        chestLocation: Location,
        itemStack: ItemStack,
        description: String? = null
    ) {
        // Bukkit entity spawning belongs on the main thread. The call is queued as a task there
        // and this call returns before anything is spawned.
        if (!isPrimary) {
            Bukkit.getScheduler().runTask(plugin) { spawnOrUpdateHologram(plugin, chestLocation, itemStack, description) }
            return
        }

        // Clears the displays for this chest first, so repeated calls replace the hologram instead
        // of stacking new ones.
        removeHologram(chestLocation)

        val center = chestCenterAbove(chestLocation)
        val world = center.world ?: return
        val chestKey = keyFor(chestLocation)
        val billboard = readBillboard()

        val face = resolveFacingForHolo(chestLocation)
        val yawDeg = yawFromFace(face)
        // Only FIXED turns the displays toward the sign or chest facing. Other billboard modes
        // turn toward the viewer, so they use no rotation.
        val rot = if (billboard == Display.Billboard.FIXED)
            Quaternionf().rotationY(Math.toRadians(yawDeg).toFloat())
        else
            Quaternionf().identity()

        val holoDisplay = world.spawn(center, ItemDisplay::class.java) { d ->
            val itemClone = itemStack.clone().apply { amount = 1 }
            d.itemStack = itemClone
            d.isPersistent = true
            d.isInvulnerable = true
            d.isGlowing = false
            d.interpolationDelay = 0
            d.interpolationDuration = 0
            d.viewRange = 32f
            d.billboard = billboard

            d.transformation = Transformation(
                Vector3f(0f, 0.20f, 0f),
                rot,
                Vector3f(0.5f, 0.5f, 0.5f),
                Quaternionf().identity()
            )
            // This tag lets the nearby scans in removeHologram and updateDescription find the
            // entity after a restart.
            d.persistentDataContainer.set(pdcKey, PersistentDataType.STRING, chestKey)
        }
        displays.computeIfAbsent(chestKey) { mutableListOf() }.add(holoDisplay.uniqueId)

        val descCfg = readDescCfg()
        if (descCfg.enabled && !description.isNullOrBlank()) {
            val legacy = ChatColor.translateAlternateColorCodes('&', description)
            val limited = truncateByPlain(legacy, descCfg.maxChars)
            val lines = wrapLegacyByChars(limited, descCfg.maxLineChars, descCfg.maxLines)

            val itemYOffset = 0.20
            // Puts the lowest line one spacing above the item offset and stacks the others upward.
            // With 3 lines and 0.22 spacing, topY is 0.86 and the lines sit at 0.86, 0.64 and 0.42
            // above center.
            val topY = itemYOffset + descCfg.lineSpacing + (lines.size - 1) * descCfg.lineSpacing

            lines.forEachIndexed { i, line ->
                val y = topY - i * descCfg.lineSpacing
                val textLoc = center.clone().add(0.0, y, 0.0)

                val textDisplay = world.spawn(textLoc, TextDisplay::class.java) { t ->
                    t.text = line
                    t.alignment = TextDisplay.TextAlignment.CENTER
                    t.billboard = billboard
                    t.isPersistent = true
                    t.isInvulnerable = true
                    if (billboard == Display.Billboard.FIXED) {
                        t.transformation = Transformation(
                            Vector3f(0f, 0f, 0f),
                            rot,
                            Vector3f(1f, 1f, 1f),
                            Quaternionf().identity()
                        )
                    }
                    t.persistentDataContainer.set(pdcKey, PersistentDataType.STRING, chestKey)
                }
                // The entry exists because it was created for this key earlier in this call.
                displays[chestKey]!!.add(textDisplay.uniqueId)
            }
        }
    }

    fun removeHologram(chestLocation: Location) {
        if (!isPrimary) {
            Bukkit.getScheduler().runTask(BOBShop.instance) { removeHologram(chestLocation) }
            return
        }

        // Both keys are built from the same floored block coordinates.
        val canonicalKey = keyFor(chestLocation)
        val rawKey       = baseNameOf(chestLocation)

        val removedAny = removeByKey(canonicalKey)
        // The raw key is tried only when the canonical key had no map entry.
        if (!removedAny) removeByKey(rawKey)

        val center = chestCenterAbove(chestLocation)
        val world = center.world ?: return

        // Only entities within 1.75 blocks of the center on each axis are checked for the tag.
        val r = 1.75
        for (ent in world.getNearbyEntities(center, r, r, r)) {
            val tag = ent.persistentDataContainer.get(pdcKey, PersistentDataType.STRING)
            if (tag == canonicalKey || tag == rawKey) ent.remove()
        }
    }

    fun removeAll() {
        if (!isPrimary) {
            Bukkit.getScheduler().runTask(BOBShop.instance) { removeAll() }
            return
        }
        // Each tracked UUID is looked up in every loaded world. Entities that are not in the map
        // are left alone.
        displays.values.flatten().forEach { id ->
            Bukkit.getWorlds().forEach { w -> w.getEntity(id)?.remove() }
        }
        displays.clear()
    }

    /**
     * Spawns the hologram of each market indexed to this chunk.
     */
    fun respawnForChunk(chunk: Chunk) {
        // Each market entry is passed to spawnOrUpdateHologram, which replaces any hologram
        // already there.
        for (m in MarketChunkIndex.get(chunk)) {
            spawnOrUpdateHologram(BOBShop.instance, m.chestLocation, m.itemStack, m.description)
        }
    }

    /**
     * Replaces only the text lines and leaves the item display in place. It runs on the calling
     * thread and is not re-queued.
     */
    fun updateDescription(chestLocation: Location, newDescription: String?) {
        val center = chestCenterAbove(chestLocation)
        val world = center.world ?: return
        val key = keyFor(chestLocation)

        val r = 1.75
        // Filters to text displays carrying this chest's tag, so the item display is never picked
        // up here.
        val texts = world.getNearbyEntities(center, r, r, r)
            .filterIsInstance<TextDisplay>()
            .filter { it.persistentDataContainer.get(pdcKey, PersistentDataType.STRING) == key }

        // A blank description, or descriptions turned off as on spawn, removes only the text lines;
        // the item display stays.
        val descCfg = readDescCfg()
        if (!descCfg.enabled || newDescription.isNullOrBlank()) {
            texts.forEach { it.remove() }
            return
        }

        val legacy = ChatColor.translateAlternateColorCodes('&', newDescription)
        val limited = truncateByPlain(legacy, descCfg.maxChars)
        val lines = wrapLegacyByChars(limited, descCfg.maxLineChars, descCfg.maxLines)

        // The old lines are removed only after the new lines have been computed.
        if (texts.isNotEmpty()) {
            texts.forEach { it.remove() }
        }

        val billboard = readBillboard()
        val face = resolveFacingForHolo(chestLocation)
        val yawDeg = yawFromFace(face)
        val rot = if (billboard == Display.Billboard.FIXED)
            Quaternionf().rotationY(Math.toRadians(yawDeg).toFloat())
        else
            Quaternionf().identity()

        val itemYOffset = 0.20
        val topY = itemYOffset + descCfg.lineSpacing + (lines.size - 1) * descCfg.lineSpacing
        lines.forEachIndexed { i, line ->
            val y = topY - i * descCfg.lineSpacing
            val textLoc = center.clone().add(0.0, y, 0.0)
            val t = world.spawn(textLoc, TextDisplay::class.java) { td ->
                td.text = line
                td.alignment = TextDisplay.TextAlignment.CENTER
                td.billboard = billboard
                td.isPersistent = true
                td.isInvulnerable = true
                if (billboard == Display.Billboard.FIXED) {
                    td.transformation = Transformation(
                        Vector3f(0f, 0f, 0f),
                        rot,
                        Vector3f(1f, 1f, 1f),
                        Quaternionf().identity()
                    )
                }
                td.persistentDataContainer.set(pdcKey, PersistentDataType.STRING, key)
            }
            // computeIfAbsent is needed because the map may have no entry for this chest, for
            // example after a restart.
            displays.computeIfAbsent(key) { mutableListOf() }.add(t.uniqueId)
        }
    }

    /**
     * Returns true whenever the key had a map entry, even if none of its entities still exist.
     * False makes removeHologram try the raw key.
     */
    private fun removeByKey(key: String): Boolean {
        val ids = displays.remove(key) ?: return false
        Bukkit.getWorlds().forEach { w -> ids.forEach { id -> w.getEntity(id)?.remove() } }
        return true
    }
}
