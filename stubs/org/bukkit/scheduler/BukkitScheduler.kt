/* Stand-ins for org.bukkit.scheduler: tasks that run when the stand-in server ticks. */
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

class BukkitTask(val taskId: Int, val owner: Plugin, internal val task: Runnable, internal var next: Long, internal val period: Long)

class BukkitScheduler {
    private var ticks = 0L
    private var lastId = 0
    private val tasks = mutableListOf<BukkitTask>()

    /** Runs on the next tick. */
    fun runTask(plugin: Plugin, task: Runnable) = runTaskTimer(plugin, task, 0, 0)

    /** Runs after delay ticks (at least one), then every period ticks while period is above 0. */
    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long) =
        BukkitTask(++lastId, plugin, task, ticks + maxOf(delay, 1), period).also { tasks += it }

    fun cancelTask(taskId: Int) { tasks.removeIf { it.taskId == taskId } }

    internal fun tick() {
        ticks++
        for (t in tasks.filter { it.next <= ticks }) {
            if (t.period > 0) t.next = ticks + t.period else tasks -= t
            t.task.run()
        }
    }
}
