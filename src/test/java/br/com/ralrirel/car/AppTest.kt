package br.com.ralrirel.car

import android.net.Uri
import br.com.ralrirel.app.R
import br.com.ralrirel.stub.NoaBackend
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets the backend stand-in, on the port of the app's own setting, and a host around
 * the app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val host = CarHost()
    private val port = Uri.parse(host.app.getString(R.string.api_base_url)).port
    private var backend: HttpServer? = null

    @Before
    fun startBackend() {
        backend = NoaBackend.start(port)
    }

    @After
    fun stopAll() {
        host.stop()
        stopBackend()
    }

    fun stopBackend() {
        backend?.stop(0)
        backend = null
    }

    fun api() = NoaApi(host.app, CarCredentials.load(host.app))

    fun signIn(email: String = DRIVER) = CarCredentials.save(host.app, NoaApi(host.app, null).signIn(email, PASSWORD))

    /** Starts signed in and opens the site of that name from the station list. */
    fun openSite(name: String, email: String = DRIVER): SiteScreen {
        signIn(email)
        host.start().loaded()
        host.clickRow(name)
        host.loaded()
        return host.top as SiteScreen
    }

    /** Starts signed in with a charge running, which the app opens by itself. */
    fun startCharging(): ChargeSession {
        signIn()
        val session = api().startSession("c-201", null)
        host.start()
        host.waitFor { host.top as? ChargingScreen }
        host.loaded()
        return session
    }

    companion object {
        const val DRIVER = "motorista@exemplo.com.br"
        const val LOW_BALANCE = "saldo.baixo@exemplo.com.br"
        const val PASSWORD = "recarga123"
    }
}
