/*
 * Stand-ins for org.bukkit.plugin: plug-ins, the PluginManager that enables them and dispatches
 * events to their listeners, and the ServicesManager that holds registered service providers.
 */
package org.bukkit.plugin

import org.bukkit.Bukkit
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.server.ServiceRegisterEvent
import org.bukkit.event.server.ServiceUnregisterEvent
import org.bukkit.plugin.java.JavaPlugin
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.logging.Level

/**
 * Handlers are found among a listener's public methods only, where Bukkit also finds a listener
 * class's own non-public handlers.
 */
interface Plugin {
    val name: String
}

class PluginManager {
    private class Handler(val plugin: Plugin, val listener: Listener, val method: Method, val info: EventHandler)

    private val handlers = mutableListOf<Handler>()

    fun registerEvents(listener: Listener, plugin: Plugin) {
        for (m in listener.javaClass.methods) {
            val info = m.getAnnotation(EventHandler::class.java) ?: continue
            handlers += Handler(plugin, listener, m, info)
        }
    }

    /** Handlers run by priority, in the order they were registered within one priority. */
    fun callEvent(event: Event) {
        for (h in handlers.filter { it.method.parameterTypes[0].isInstance(event) }.sortedBy { it.info.priority }) {
            if (h.info.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) continue
            try {
                h.method.invoke(h.listener, event)
            } catch (e: InvocationTargetException) {
                Bukkit.server.logger.log(Level.SEVERE, "Could not pass ${event.javaClass.simpleName} to ${h.plugin.name}", e.cause)
            }
        }
    }

    fun enablePlugin(plugin: Plugin) = (plugin as JavaPlugin).setEnabled(true)

    /**
     * Only the plug-in's event handlers are dropped; Bukkit also unregisters its services and
     * cancels its scheduled tasks.
     */
    fun disablePlugin(plugin: Plugin) {
        (plugin as JavaPlugin).setEnabled(false)
        handlers.removeIf { it.plugin === plugin }
    }
}

enum class ServicePriority { Lowest, Low, Normal, High, Highest }

class RegisteredServiceProvider<T : Any>(val service: Class<T>, val provider: T, val priority: ServicePriority, val plugin: Plugin)

class ServicesManager {
    private val registrations = mutableListOf<RegisteredServiceProvider<*>>()

    fun <T : Any> register(service: Class<T>, provider: T, plugin: Plugin, priority: ServicePriority) {
        val registration = RegisteredServiceProvider(service, provider, priority, plugin)
        registrations += registration
        Bukkit.getPluginManager().callEvent(ServiceRegisterEvent(registration))
    }

    fun unregister(provider: Any) {
        for (r in registrations.filter { it.provider === provider }) {
            registrations -= r
            Bukkit.getPluginManager().callEvent(ServiceUnregisterEvent(r))
        }
    }

    /** Highest priority first; equal priorities in the order they were registered. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getRegistrations(service: Class<T>) =
        registrations.filter { it.service == service }.sortedByDescending { it.priority } as List<RegisteredServiceProvider<T>>

    fun <T : Any> getRegistration(service: Class<T>) = getRegistrations(service).firstOrNull()
}
