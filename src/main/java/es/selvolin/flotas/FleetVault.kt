/*
 * Abstract storage for one string value; read may return null.
 */
package es.selvolin.flotas

interface FleetVault { fun read(): String?; fun write(value: String) }
