package br.com.ralrirel.car

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

// Reads the device's own location.
internal object DeviceLocation {

    // A last known fix younger than this is used as is.
    private const val FRESH_MS = 120_000L

    // If a fresh fix doesn't arrive by now, fall back to the last known
    // value instead of leaving the caller hanging.
    private const val TIMEOUT_MS = 8_000L

    /**
     * Either fine or coarse permission counts as granted.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Best-effort: calls done exactly once, with null only when no location
    // could be found at all.
    fun current(context: Context, done: (Location?) -> Unit) {
        // Every early return still calls done, which keeps the exactly-once contract.
        if (!hasPermission(context)) return done(null)
        val lm = context.getSystemService(LocationManager::class.java) ?: return done(null)

        // getLastKnownLocation can throw for a single provider, so each one
        // is guarded separately.
        val providers = lm.getProviders(true)
        // This is the newest fix across all enabled providers, compared by fix time.
        val last = providers
            .mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: Throwable) { null } }
            .maxByOrNull { it.time }
        // For example, a fix taken 90 s ago is under 120 s, so it is returned without a new
        // request.
        if (last != null && System.currentTimeMillis() - last.time < FRESH_MS) return done(last)

        // Fused is preferred, then GPS, then network, among enabled providers only. If none of
        // them is enabled, the last fix is returned, which may be stale or null.
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER).firstOrNull(providers::contains)
            ?: return done(last)

        // Whether the fix arrives, the timeout fires or the request throws,
        // the callback fires only once.
        var settled = false
        // This is assigned before the timeout is posted or any request is made, because settle
        // reads it on older versions.
        lateinit var listener: LocationListener
        val mainHandler = Handler(Looper.getMainLooper())
        fun settle(value: Location?) {
            if (settled) return
            settled = true
            // Whichever of the normal-result and timeout paths lost the race
            // must not later fire.
            mainHandler.removeCallbacksAndMessages(null)
            // The listener is registered only below R; from R on, the request goes through
            // getCurrentLocation instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                lm.removeUpdates(listener)
            }
            // A timeout, a null result or a thrown request all fall back to the last known fix.
            done(value ?: last)
        }
        listener = LocationListener { settle(it) }

        mainHandler.postDelayed({ settle(null) }, TIMEOUT_MS)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val executor = ContextCompat.getMainExecutor(context)
                lm.getCurrentLocation(provider, null, executor, ::settle)
            } else {
                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
        } catch (_: Exception) { settle(null) }
    }
}
