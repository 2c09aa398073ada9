/*
 * Maps stored role codes to roles; from returns null for unknown codes.
 */
package es.selvolin.flotas

enum class Role(val code: String, val label: String) {
    DRIVER("driver", "Conductor"),
    DISPATCH("dispatch", "Tráfico");

    companion object { fun from(value: String) = entries.firstOrNull { it.code == value } }
}
