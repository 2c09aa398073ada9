/*
 * Groups one contact with its optional mode and point and its message list.
 */
package es.selvolin.flotas

data class ContactView(
    val contact: MobileContact,
    val mode: Mode?,
    val point: Point?,
    val messages: List<Message>,
)
