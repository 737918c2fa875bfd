/*
 * Drives the start and stop of a charge through the car screens against the backend that AppTest
 * starts, checking templates, toasts and the screen stack. Tests that need a charge already
 * running start it through the API first, so the app opens on the charging screen. The others go
 * from the station list through the site and its connector picker, as the default driver or the
 * low-balance account.
 */
package br.com.ralrirel.car

import android.os.Looper
import androidx.car.app.model.Action
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ChargeTest : AppTest() {
    /**
     * Non-breaking spaces in the rendered text become plain spaces so the expected strings can use
     * ordinary ones.
     */
    private fun screen() = CarHost.describe(host.loaded()).replace('\u00a0', ' ')

    /** From the station list to the confirmation of a start at the Paulista site's CCS2 connector. */
    private fun openStart(email: String = DRIVER) {
        openSite("Eletroposto Paulista", email)
        host.click("Recarregar aqui")
        host.clickRow("CCS2 · 150 kW DC")
    }

    @Test
    fun connectorsOfASiteOpenTheStartOnlyForStartableOnes() {
        openSite("Eletroposto Paulista")
        host.click("Recarregar aqui")
        val rows = CarHost.rows(host.template())
        // The third connector is disabled and has no click handler, while the enabled ones open
        // the start screen.
        assertEquals(listOf(true, true, false), rows.map { it.isEnabled })
        assertNull(rows[2].onClickDelegate)
        host.clickRow("CHAdeMO · 50 kW DC")
        assertTrue(host.top is StartChargeScreen)
    }

    @Test
    fun anOlderHostGetsNoPrimaryFlagAndNoDisabledRows() {
        signIn()
        host.start(CarAppApiLevels.LEVEL_2).loaded()
        host.clickRow("Eletroposto Paulista")
        host.loaded()
        // At Car App API level 2 the action carries no flags, and the busy row stays enabled but
        // still has no click handler.
        assertEquals(0, host.action("Recarregar aqui").flags)
        host.click("Recarregar aqui")
        val busy = CarHost.rows(host.template())[2]
        assertTrue(busy.isEnabled)
        assertNull(busy.onClickDelegate)
    }

    @Test
    fun aSiteWithOneStartableConnectorSkipsThePicker() {
        openSite("Parque Ibirapuera")
        host.click("Recarregar aqui")
        assertTrue(host.top is StartChargeScreen)
    }

    @Test
    fun startingFromTheWalletLandsOnTheChargingScreen() {
        openStart()
        val confirm = screen()
        assertTrue(confirm, confirm.contains("Preço | R$ 2,49/kWh + R$ 2,00 de taxa de início"))
        assertTrue(confirm, confirm.contains("Pagamento | Saldo da carteira · R$ 120,00 disponível"))
        assertEquals(Action.FLAG_PRIMARY, host.action("Iniciar recarga").flags)
        host.click("Iniciar recarga")
        host.waitFor { host.top as? ChargingScreen }
        // Only two screens remain, with the charging screen on top, so the site and start screens
        // were taken off the stack.
        assertEquals(2, host.top.screenManager.stackSize)
        assertTrue(api().activeSession()!!.isActive)
    }

    @Test
    fun aBalanceBelowTheMinimumWithholdsTheStart() {
        openStart(LOW_BALANCE)
        val confirm = screen()
        assertTrue(confirm, confirm.contains("Saldo insuficiente (R$ 3,50). Recarregue a carteira no app do celular."))
        assertEquals(listOf("Voltar"), CarHost.actions(host.template()).map { it.title.toString() })
    }

    @Test
    fun aRefusedStartIsToastedAndCanBeRetried() {
        openStart()
        host.loaded()
        // A session opened through the API first makes the app's start be refused; stopping it
        // lets the same button succeed.
        val other = api().startSession("c-101", null)
        host.click("Iniciar recarga")
        host.waitFor { host.toasts.lastOrNull()?.takeIf { it == "Este conector não está disponível." } }
        assertTrue(host.top is StartChargeScreen)
        api().stopSession(other.id)
        host.click("Iniciar recarga")
        host.waitFor { host.top as? ChargingScreen }
    }

    @Test
    fun theChargingScreenPollsTheSessionUntilItHasEnded() {
        val session = startCharging()
        assertTrue(screen().contains("[Parar recarga]"))
        api().stopSession(session.id)
        // Advances the main looper's clock four seconds so that delayed work posted on it comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        host.waitFor { CarHost.describe(host.template()).takeIf { it.contains("Concluída. O comprovante está no app do celular.") } }
        host.click("OK")
        assertTrue(host.top is HomeScreen)
    }

    @Test
    fun stoppingConfirmsStopsAndClosesAndAFailedStopIsToasted() {
        val session = startCharging()
        host.click("Parar recarga")
        val prompt = host.top
        host.click("Parar")
        // Waits until the stop prompt is destroyed and the charging screen is back on top.
        host.waitFor { (host.top as? ChargingScreen).takeIf { prompt.lifecycle.currentState == Lifecycle.State.DESTROYED } }
        assertFalse(api().session(session.id).isActive)
        // Pushes a stop screen for the ended session to check that the refused second stop is
        // toasted and the screen stays.
        host.top.screenManager.push(StopChargeScreen(host.carContext, session.id))
        host.click("Parar")
        host.waitFor { host.toasts.lastOrNull()?.takeIf { it == "Esta recarga já terminou." } }
        assertTrue(host.top is StopChargeScreen)
    }
}
