/*
 * Foreground service that shares the phone's location while a shift is active. onStartCommand
 * accepts a start only if the runtime's shift is ACTIVE and its revision equals the one carried by
 * the intent. It then registers the network provider and, with fine-location permission, also GPS.
 * onLocationChanged filters the fixes and forwards them to runtime.position tagged with that
 * revision. onDestroy ends the shift only if it still matches. The notification's rest and finish
 * actions are broadcast to TrackingActions.
 */
package es.selvolin.flotas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

class TrackingService : Service(), LocationListener {
    private lateinit var runtime: FleetRuntime
    private var manager: LocationManager? = null
    /**
     * Shift revision this instance tracks; it stays 0 until a start passes the shift check.
     */
    private var revision = 0L
    /**
     * elapsedRealtimeNanos at the accepted start; earlier fixes are ignored.
     */
    private var started = 0L
    /**
     * elapsedRealtime millis of the last forwarded fix; 0 means none has been forwarded yet.
     */
    private var last = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runtime = FleetRuntime.get(this)
        val requested = intent?.getLongExtra("revision", 0L) ?: 0L
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // The service enters the foreground before the shift check, so this happens even
                // when the start is rejected and the service stops at once.
                startForeground(
                    142,
                    notification(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            } else {
                startForeground(142, notification())
            }
            // A start whose revision differs from the current ACTIVE shift is stale and stops
            // without changing any state.
            if (runtime.shift.mode != Mode.ACTIVE || runtime.shift.revision != requested) {
                stopSelf()
                return START_NOT_STICKY
            }
            revision = requested
            started = SystemClock.elapsedRealtimeNanos()
            last = 0
            val locationManager = checkNotNull(getSystemService(LocationManager::class.java))
            manager = locationManager
            // Clears listeners from an earlier start so repeated starts do not stack
            // registrations.
            locationManager.removeUpdates(this)
            val precise = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val providers = locationManager.getProviders(true).filter {
                it == LocationManager.NETWORK_PROVIDER || (precise && it == LocationManager.GPS_PROVIDER)
            }
            // With no usable provider this throws, and the catch below ends the shift and reports
            // the error.
            check(providers.isNotEmpty())
            providers.forEach {
                locationManager.requestLocationUpdates(
                    it,
                    8_000,
                    0f,
                    this,
                    Looper.getMainLooper(),
                )
            }
        } catch (_: Exception) {
            // Only the shift revision that requested this start is turned off; a newer revision is
            // left running.
            if (runtime.shift.revision == requested) runtime.stop(Mode.OFF)
            runtime.error("No se pudo iniciar el GPS. Revisa la ubicación y los permisos del teléfono.")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        if (location.elapsedRealtimeNanos < started || !location.hasAccuracy()) return
        val now = SystemClock.elapsedRealtime()
        // The fix time is converted from nanos to millis on the same elapsed clock, so an age of
        // 3000 means the fix is 3 s old.
        val age = now - location.elapsedRealtimeNanos / 1_000_000
        // Fixes older than 20 s or from the future are skipped, and forwarded fixes are at least 5
        // s apart. With last at 10000, a fix arriving at 13000 is ignored.
        if (age !in 0..20_000 || (last > 0 && now - last < 5_000)) return
        last = now
        // The point's timestamp is wall-clock now minus age, which gives the moment the fix was
        // taken.
        runtime.position(
            revision,
            Point(location.latitude, location.longitude, location.accuracy.toDouble(), System.currentTimeMillis() - age),
        )
    }

    override fun onProviderDisabled(provider: String) {
        // Unavailability is reported only when location is off overall, not when just one of
        // several providers is disabled.
        if (manager?.isLocationEnabledCompat() == false) runtime.gpsUnavailable()
    }

    /**
     * Below API 28, location counts as enabled if either the GPS or the network provider is on.
     */
    private fun LocationManager.isLocationEnabledCompat(): Boolean = if (Build.VERSION.SDK_INT >= 28) isLocationEnabled
    else isProviderEnabled(LocationManager.GPS_PROVIDER) || isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("tracking", "Ubicación de servicio", NotificationManager.IMPORTANCE_LOW),
        )
        // Request codes 1, 2 and 3 keep the three pending intents distinct.
        val open = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val rest = notificationAction(this, "rest", 2, "Descanso")
        val off = notificationAction(this, "off", 3, "Finalizar")
        return Notification.Builder(this, "tracking")
            .setSmallIcon(R.drawable.ic_flotas)
            .setContentTitle("SELVOLIN FLOTAS · En servicio")
            .setContentText("Compartiendo ubicación con Tráfico")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(rest)
            .addAction(off)
            .build()
    }

    private fun notificationAction(service: TrackingService, signal: String, code: Int, label: String): Notification.Action {
        val pending = PendingIntent.getBroadcast(
            service,
            code,
            Intent(service, TrackingActions::class.java).setAction(signal),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(null, label, pending).build()
    }

    override fun onDestroy() {
        manager?.run { runCatching { removeUpdates(this@TrackingService) } }
        // The shift is ended only if this instance accepted a start and that revision is still the
        // ACTIVE one. A rejected or superseded service therefore leaves a newer shift untouched.
        if (this::runtime.isInitialized && revision != 0L && runtime.shift.mode == Mode.ACTIVE && runtime.shift.revision == revision) {
            runtime.stop(Mode.OFF)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
