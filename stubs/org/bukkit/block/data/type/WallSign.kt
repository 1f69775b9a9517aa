/* Stand-in for org.bukkit.block.data.type.WallSign: a wall sign faces away from the block it hangs on. */
package org.bukkit.block.data.type

import org.bukkit.block.BlockFace
import org.bukkit.block.data.BlockData
import org.bukkit.block.data.Directional

class WallSign(override val facing: BlockFace) : BlockData(), Directional
