/*
 * Asks the user to confirm stopping a running session. "Parar" calls stop(), which sends
 * stopSession for sessionId through Background.run. On success the screen pops back to the screen
 * that pushed it; on failure it shows the error in a toast and stays open so the user can try
 * again.
 */
package br.com.ralrirel.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

/**
 * Stop-confirmation prompt for a running session. The final cost appears in the phone app.
 */
class StopChargeScreen(
    carContext: CarContext,
    private val sessionId: String,
) : Screen(carContext) {

    /**
     * Set while a stop request is in flight, so repeated taps send only one request.
     */
    private var stopping = false

    override fun onGetTemplate(): Template =
        MessageTemplate.Builder("Parar a recarga agora? O valor final aparece no app do celular.")
            .header(carContext, "Parar recarga", Action.BACK)
            .addAction(
                Action.Builder().setTitle("Parar").primary(carContext)
                    .setBackgroundColor(CarColor.RED)
                    .setOnClickListener { stop() }
                    .build()
            )
            .addAction(
                Action.Builder().setTitle("Continuar")
                    .setOnClickListener { screenManager.pop() }
                    .build()
            )
            .build()

    private fun stop() {
        if (stopping) return
        // Without stored credentials the tap does nothing and the flag stays false.
        val c = CarCredentials.load(carContext) ?: return
        stopping = true
        CarToast.makeText(carContext, "Parando a recarga…", CarToast.LENGTH_SHORT).show()
        Background.run(this, { NoaApi(carContext, c).stopSession(sessionId) }) { result ->
            stopping = false
            result.onSuccess {
                screenManager.pop()
            }
            result.onFailure {
                CarToast.makeText(
                    carContext,
                    Format.errorMessage(it),
                    CarToast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
