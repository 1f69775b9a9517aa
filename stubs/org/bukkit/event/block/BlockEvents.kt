/* Stand-ins for the org.bukkit.event.block events that BOBShop handles, and the click Action. */
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class BlockBreakEvent(val block: Block, val player: Player) : Event(), Cancellable {
    override var isCancelled = false
}

class BlockPlaceEvent(val blockPlaced: Block, val player: Player) : Event(), Cancellable {
    override var isCancelled = false
}

class BlockPhysicsEvent(val block: Block) : Event(), Cancellable {
    override var isCancelled = false
}

class BlockPistonExtendEvent(val block: Block, val blocks: List<Block>) : Event(), Cancellable {
    override var isCancelled = false
}

class BlockPistonRetractEvent(val block: Block, val blocks: List<Block>) : Event(), Cancellable {
    override var isCancelled = false
}

class BlockExplodeEvent(val block: Block, private val blocks: MutableList<Block>) : Event(), Cancellable {
    override var isCancelled = false
    fun blockList() = blocks
}

/** Fired when a player has written a sign; the lines that stand after the event go on the sign. */
class SignChangeEvent(val block: Block, val player: Player, private val lines: Array<String?>) : Event(), Cancellable {
    override var isCancelled = false
    fun getLine(index: Int) = lines[index]
    fun setLine(index: Int, line: String?) { lines[index] = line }
}

enum class Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }
