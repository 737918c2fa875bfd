package br.com.ralrirel.car

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android Auto would and prints the screen on top, against the charging
 * backend that is already running (the stand-in from stubs/, see the README). Not part of the
 * test run: `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun start() {
        val host = CarHost().start()
        val template = host.loaded()
        println("${host.top.javaClass.simpleName}\n${CarHost.describe(template)}")
        host.stop()
    }
}
