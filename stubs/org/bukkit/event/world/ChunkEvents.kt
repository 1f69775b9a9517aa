/* Stand-ins for org.bukkit.event.world's chunk events, fired by Chunk.load and Chunk.unload. */
package org.bukkit.event.world

import org.bukkit.Chunk
import org.bukkit.event.Event

class ChunkLoadEvent(val chunk: Chunk) : Event()

class ChunkUnloadEvent(val chunk: Chunk) : Event()
