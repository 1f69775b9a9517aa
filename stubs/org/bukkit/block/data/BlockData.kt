/* Stand-ins for org.bukkit.block.data: plain block data, and data that faces a side. */
package org.bukkit.block.data

import org.bukkit.block.BlockFace

open class BlockData

interface Directional {
    val facing: BlockFace
}
