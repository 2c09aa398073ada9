/*
 * Holds a shift mode and a revision stamp.
 */
package es.selvolin.flotas

data class Shift(val mode: Mode = Mode.OFF, val revision: Long = 0) {
    /**
     * Asking for the current mode returns this unchanged. Otherwise revision becomes max(now,
     * revision + 1), so revision 500 with now 400 gives 501.
     */
    fun change(next: Mode, now: Long) = if (next == mode) this else copy(mode = next, revision = maxOf(now, revision + 1))
}
