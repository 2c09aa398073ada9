/*
 * Exposes MainActivity.service as a no-argument function object for () -> Unit callers.
 */
package es.selvolin.flotas

internal class MainActivityRouteService(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.service()
}
