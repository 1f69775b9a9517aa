/* Stand-ins for org.bukkit.configuration.file: configurations read from and written to YAML files by SnakeYAML. */
package org.bukkit.configuration.file

import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

open class FileConfiguration : ConfigurationSection()

class YamlConfiguration : FileConfiguration() {
    fun loadFromString(contents: String) {
        map.clear()
        (Yaml().load<Any?>(contents) as? Map<*, *>)?.let { absorb("", it) }
    }

    fun saveToString(): String = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(map)

    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(saveToString())
    }

    companion object {
        /** A missing file gives an empty configuration. */
        fun loadConfiguration(file: File) = YamlConfiguration().apply { if (file.exists()) loadFromString(file.readText()) }
    }
}
