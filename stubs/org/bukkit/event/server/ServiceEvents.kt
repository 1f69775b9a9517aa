/* Stand-ins for org.bukkit.event.server's service events, fired by the ServicesManager. */
package org.bukkit.event.server

import org.bukkit.event.Event
import org.bukkit.plugin.RegisteredServiceProvider

class ServiceRegisterEvent(val provider: RegisteredServiceProvider<*>) : Event()

class ServiceUnregisterEvent(val provider: RegisteredServiceProvider<*>) : Event()
