/*
 * Immutable screen state, defaulting to no role, OFF, and empty values.
 */
package es.selvolin.flotas

data class FleetScreen(val role: Role? = null, val name: String = "", val mode: Mode = Mode.OFF,
    val connections: Int = 0, val contacts: List<ContactView> = listOf(), val note: String = "")
