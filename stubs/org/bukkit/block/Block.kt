/*
 * Stand-ins for org.bukkit.block: blocks with a type, block data and a state; chests, barrels and
 * hoppers hold a live inventory.
 */
package org.bukkit.block

import org.bukkit.Material
import org.bukkit.World
import org.bukkit.Location
import org.bukkit.block.data.BlockData
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Each block keeps one state object, replaced only on a type change, while Bukkit's getState makes
 * a new snapshot on each call.
 */
enum class BlockFace(val modX: Int, val modY: Int, val modZ: Int) {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    val oppositeFace get() = entries.first { it.modX == -modX && it.modY == -modY && it.modZ == -modZ }
}

class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var blockData = BlockData()
    var state = BlockState(this)
        private set

    /** A new type resets the block data and makes the state that the type has. */
    var type = Material.AIR
        set(value) {
            field = value
            blockData = BlockData()
            state = when (value) {
                Material.CHEST -> Chest(this)
                Material.BARREL -> Barrel(this)
                Material.HOPPER -> Hopper(this)
                Material.OAK_WALL_SIGN -> Sign(this)
                else -> BlockState(this)
            }
        }

    val location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())

    fun getRelative(face: BlockFace) = world.getBlockAt(x + face.modX, y + face.modY, z + face.modZ)
}

open class BlockState(val block: Block) {
    val location get() = block.location
}

open class Container(block: Block, size: Int) : BlockState(block), InventoryHolder {
    override val inventory = Inventory(size, this)
}

class Chest(block: Block) : Container(block, 27)
class Barrel(block: Block) : Container(block, 27)
class Hopper(block: Block) : Container(block, 5)
class Sign(block: Block) : BlockState(block)

class DoubleChest(val leftSide: InventoryHolder?, val rightSide: InventoryHolder?) : InventoryHolder {
    /**
     * It has its own empty inventory, not the two sides' inventories joined as in Bukkit.
     */
    override val inventory = Inventory(54, this)
}
