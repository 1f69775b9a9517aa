/*
 * Stand-in for org.bukkit.plugin.java.JavaPlugin: a plug-in's name, data folder, config.yml,
 * bundled resources, logger and enabled state.
 */
package org.bukkit.plugin.java

import org.bukkit.Server
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin
import java.io.File
import java.util.logging.Logger

/**
 * config reads only the data folder's config.yml, without the bundled config.yml that Bukkit's
 * getConfig adds as defaults, so a key missing from the file gives the caller's default.
 */
abstract class JavaPlugin : Plugin {
    private lateinit var pluginName: String
    override val name get() = pluginName
    lateinit var server: Server
        private set
    lateinit var dataFolder: File
        private set
    val logger: Logger by lazy { Logger.getLogger(name) }
    private var enabled = false
    val isEnabled get() = enabled
    private var loadedConfig: FileConfiguration? = null

    /** config.yml of the data folder, read once. */
    val config: FileConfiguration
        get() = loadedConfig ?: YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")).also { loadedConfig = it }

    open fun onEnable() {}
    open fun onDisable() {}

    fun saveDefaultConfig() = saveResource("config.yml", false)

    /** Copies a resource of the plug-in into the data folder. */
    fun saveResource(resourcePath: String, replace: Boolean) {
        val out = File(dataFolder, resourcePath)
        if (out.exists() && !replace) return
        out.parentFile.mkdirs()
        javaClass.classLoader.getResourceAsStream(resourcePath)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
    }

    internal fun init(server: Server, name: String, dataFolder: File) {
        this.server = server
        pluginName = name
        this.dataFolder = dataFolder
    }

    internal fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) return
        this.enabled = enabled
        logger.info((if (enabled) "Enabling " else "Disabling ") + name)
        if (enabled) onEnable() else onDisable()
    }
}
