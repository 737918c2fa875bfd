package br.com.ralrirel.car

import android.os.Handler
import android.os.Looper
import androidx.car.app.Screen
import androidx.lifecycle.Lifecycle
import java.util.concurrent.Executors

// Runs network work off the main thread.
internal object Background {
    private val executor = Executors.newCachedThreadPool()

    /**
     * Runs work on a background thread and hands done its result on the main thread, unless the
     * screen has been destroyed by then.
     */
    fun <T> run(screen: Screen, work: () -> T, done: (Result<T>) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        executor.execute {
            val result = runCatching(work)
            main.post {
                if (screen.lifecycle.currentState != Lifecycle.State.DESTROYED) done(result)
            }
        }
    }
}
