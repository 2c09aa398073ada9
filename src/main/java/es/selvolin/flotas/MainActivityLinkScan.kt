/*
 * Exposes MainActivity.scan as a no-argument function object for () -> Unit callers.
 */
package es.selvolin.flotas

internal class MainActivityLinkScan(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.scan()
}
