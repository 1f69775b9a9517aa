/*
 * Stand-in for the Bukkit server (org.bukkit.Bukkit and org.bukkit.Server): an in-memory host that
 * loads a plug-in from its plugin.yml, ticks a scheduler and keeps worlds and players. Only the
 * members that BOBShop, its tests and the example call.
 */
package org.bukkit

import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.ServicesManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import java.io.File
import java.util.UUID
import java.util.logging.Logger

object Bukkit {
    lateinit var server: Server

    fun getServicesManager() = server.servicesManager
    fun getPluginManager() = server.pluginManager
    fun getScheduler() = server.scheduler
    fun getWorlds(): List<World> = server.worlds
    fun getWorld(name: String) = server.worlds.firstOrNull { it.name == name }
    fun getPlayer(id: UUID): Player? = server.players[id]
    fun getOfflinePlayer(id: UUID): OfflinePlayer = server.players[id] ?: OfflinePlayer(id, null)
    fun isPrimaryThread() = Thread.currentThread() == server.thread
}

class Server {
    init {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4\$s] [%3\$s] %5\$s%6\$s%n")
        Bukkit.server = this
    }

    val logger: Logger = Logger.getLogger("Server")
    /** The thread that makes the server is its main thread. */
    val thread: Thread = Thread.currentThread()
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    val servicesManager = ServicesManager()
    val worlds = mutableListOf<World>()
    val players = linkedMapOf<UUID, Player>()

    fun createWorld(name: String) = World(name).also { worlds += it }

    fun join(name: String) =
        Player(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name).also { players[it.uniqueId] = it }

    fun quit(player: Player) { players.remove(player.uniqueId) }

    fun tick(times: Int = 1) = repeat(times) { scheduler.tick() }

    /** Loads a plug-in as a server does: plugin.yml names the main class; its data folder is pluginsDir/<name>. */
    fun loadPlugin(pluginsDir: File): JavaPlugin {
        val description = YamlConfiguration().apply {
            loadFromString(javaClass.classLoader.getResource("plugin.yml")!!.readText())
        }
        val name = description.getString("name")!!
        val plugin = Class.forName(description.getString("main")).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, name, File(pluginsDir, name))
        logger.info("Loading $name ${description.getString("version")}")
        return plugin
    }
}
