/*
 * Stand-in for org.bukkit.configuration.ConfigurationSection: values under dotted paths in nested
 * maps, read with defaults. Item stacks and locations are kept as maps of their fields.
 */
package org.bukkit.configuration

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.ItemMeta

/**
 * Item stacks and locations are stored as maps, so get on them gives a map and
 * isConfigurationSection is true there, unlike Bukkit, which keeps the objects.
 */
open class ConfigurationSection(protected val map: MutableMap<String, Any?> = LinkedHashMap()) {

    operator fun get(path: String): Any? = path.split('.').fold<String, Any?>(map) { node, key -> (node as? Map<*, *>)?.get(key) }

    /** Each '.' in the path opens a section; null removes the value. */
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        var node = map
        for (key in keys.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[key] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(keys.last()) else node[keys.last()] = serialize(value)
    }

    fun getString(path: String, def: String? = null) = get(path)?.toString() ?: def
    fun getBoolean(path: String, def: Boolean = false) = get(path) as? Boolean ?: def
    fun getDouble(path: String, def: Double = 0.0) = (get(path) as? Number)?.toDouble() ?: def
    fun getInt(path: String, def: Int = 0) = (get(path) as? Number)?.toInt() ?: def
    fun getStringList(path: String) = (get(path) as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
    fun isConfigurationSection(path: String) = get(path) is Map<*, *>

    @Suppress("UNCHECKED_CAST")
    fun getConfigurationSection(path: String) = (get(path) as? MutableMap<String, Any?>)?.let { ConfigurationSection(it) }

    /** The keys of this section; deep adds the paths inside its sections. */
    fun getKeys(deep: Boolean): Set<String> = keysOf(map, "", deep)

    /**
     * Throws on a section with no type, where Bukkit's getItemStack gives null.
     */
    fun getItemStack(path: String) = getConfigurationSection(path)?.let { s ->
        @Suppress("UNCHECKED_CAST")
        ItemStack(Material.valueOf(s.getString("type")!!), s.getInt("amount", 1))
            .apply { itemMeta = ItemMeta(s.getString("name"), s["lore"] as List<String>?) }
    }

    fun getLocation(path: String) = getConfigurationSection(path)?.let { s ->
        Location(Bukkit.getWorld(s.getString("world", "")!!), s.getDouble("x"), s.getDouble("y"), s.getDouble("z"))
    }

    /** Takes nested maps in as sections, splitting dotted keys as set does. */
    protected fun absorb(prefix: String, values: Map<*, *>) {
        for ((k, v) in values) if (v is Map<*, *>) absorb("$prefix$k.", v) else set("$prefix$k", v)
    }

    private fun keysOf(m: Map<*, *>, prefix: String, deep: Boolean): Set<String> = m.entries.flatMapTo(LinkedHashSet()) { (k, v) ->
        listOf("$prefix$k") + if (deep && v is Map<*, *>) keysOf(v, "$prefix$k.", true) else emptySet()
    }

    private fun serialize(value: Any): Any = when (value) {
        is ItemStack -> linkedMapOf("type" to value.type.name, "amount" to value.amount,
            "name" to value.itemMeta?.getDisplayName(), "lore" to value.itemMeta?.lore)
        is Location -> linkedMapOf("world" to value.world?.name, "x" to value.x, "y" to value.y, "z" to value.z)
        else -> value
    }
}
