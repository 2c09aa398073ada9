/*
 * Maps service-state codes to Spanish labels; from returns null for unknown codes.
 */
package es.selvolin.flotas

enum class Mode(val code: String, val label: String) {
    OFF("off", "Fuera de servicio"),
    ACTIVE("active", "En servicio"),
    REST("rest", "En descanso");

    companion object {
        fun from(value: String) = entries.firstOrNull { it.code == value }
    }
}
