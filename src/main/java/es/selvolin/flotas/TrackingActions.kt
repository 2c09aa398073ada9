/*
 * Turns the broadcast's action into a Mode and hands it to the process-wide FleetRuntime's stop;
 * an unknown action maps to null and is ignored.
 */
package es.selvolin.flotas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the tracking notification's actions: "rest" pauses the shift, "off" ends it.
 */
class TrackingActions : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) { "rest" -> Mode.REST; "off" -> Mode.OFF; else -> null }?.let(FleetRuntime.get(context)::stop)
    }
}
