package br.com.ralrirel.car

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The bearer token of the signed-in account, stored on the device.
 */
class CarCredentials(val token: String) {
    companion object {
        private const val PREFS = "car_credentials"
        private const val TOKEN = "token"
        private val listeners = CopyOnWriteArrayList<() -> Unit>()

        /** Null when signed out. */
        fun load(context: Context): CarCredentials? =
            prefs(context).getString(TOKEN, null)?.let(::CarCredentials)

        /**
         * Stores the credentials, or clears them with null, and then calls every listener on the
         * main thread; a clear can come from a background thread.
         */
        fun save(context: Context, credentials: CarCredentials?) {
            prefs(context).edit().putString(TOKEN, credentials?.token).apply()
            Handler(Looper.getMainLooper()).post { listeners.forEach { it() } }
        }

        fun addListener(listener: () -> Unit) {
            listeners += listener
        }

        fun removeListener(listener: () -> Unit) {
            listeners -= listener
        }

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
