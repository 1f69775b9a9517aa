/* Stand-ins for org.bukkit.persistence: tagged values that an entity carries. */
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataType<T : Any> private constructor() {
    companion object {
        val STRING = PersistentDataType<String>()
    }
}

class PersistentDataContainer {
    private val values = HashMap<NamespacedKey, Any>()

    fun <T : Any> set(key: NamespacedKey, type: PersistentDataType<T>, value: T) { values[key] = value }

    /**
     * The type is ignored here, unlike Bukkit, which throws when the stored value has another
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: NamespacedKey, type: PersistentDataType<T>) = values[key] as T?
}
