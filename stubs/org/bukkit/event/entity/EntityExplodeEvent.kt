/* Stand-in for org.bukkit.event.entity.EntityExplodeEvent: the blocks an explosion destroys. */
package org.bukkit.event.entity

import org.bukkit.block.Block
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class EntityExplodeEvent(private val blocks: MutableList<Block>) : Event(), Cancellable {
    override var isCancelled = false
    fun blockList() = blocks
}
