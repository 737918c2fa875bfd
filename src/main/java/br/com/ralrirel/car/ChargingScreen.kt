/*
 * Shows one charging session on a car pane and refreshes it by polling the API. Each start bumps a
 * generation counter and loads; each stop bumps it again and drops queued polls, so a load chain
 * from an earlier start stops rescheduling. Each load result sets either the cached session or the
 * error text and invalidates the screen, and onGetTemplate rebuilds the pane from whichever is
 * set.
 */
package br.com.ralrirel.car

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Status of a charging session: energy, power, cost and duration, plus the stop
 * action. Polls the session while it is active and the screen is started.
 */
class ChargingScreen(carContext: CarContext, private val sessionId: String) : Screen(carContext) {

    private var session: ChargeSession? = null
    private var error: String? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Example: start makes it 1 and load(1) polls; stop makes it 2; restart makes it 3, so a late
     * load(1) callback sees 1 != 3 and posts nothing.
     */
    private var generation = 0

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                generation++
                load(generation)
            }

            override fun onStop(owner: LifecycleOwner) {
                // Removing callbacks only drops queued polls; the bump also stops a request still
                // in flight from posting another poll when it returns.
                generation++
                handler.removeCallbacksAndMessages(null)
            }
        })
    }

    override fun onGetTemplate(): Template {
        val pane = Pane.Builder()
        val s = session
        val err = error

        // Session is checked first, so once any load has succeeded, later failures never replace
        // the data with the error view.
        when {
            s != null -> {
                pane.addRow(Row.Builder().setTitle("Situação").addText(statusText(s)).build())

                // Power shows only while active and above zero, and charge level only when
                // present; for example, 62.5 rounds to 63.
                val energy = listOfNotNull(
                    Format.kwh(s.energyKwh),
                    s.powerKw.takeIf { s.isActive && it > 0 }?.let { Format.kw(it) },
                    s.socPct?.let { "bateria ${Math.round(it)}%" },
                ).joinToString(" · ")
                pane.addRow(Row.Builder().setTitle("Energia").addText(energy).build())
                pane.addRow(Row.Builder().setTitle("Custo").addText(Format.money(s.total)).build())
                pane.addRow(
                    Row.Builder().setTitle("Tempo").addText(Format.duration(s.durationSec)).build()
                )

                if (s.isActive && s.status != "FINISHING") {
                    pane.addAction(
                        Action.Builder()
                            .setTitle("Parar recarga")
                            .primary(carContext)
                            .setBackgroundColor(CarColor.RED)
                            .setOnClickListener {
                                screenManager.push(StopChargeScreen(carContext, sessionId))
                            }
                            .build(),
                    )
                } else if (!s.isActive) {
                    pane.addAction(
                        Action.Builder().setTitle("OK").setOnClickListener { screenManager.pop() }.build()
                    )
                }
            }
            err != null -> {
                pane.addRow(Row.Builder().setTitle("Situação").addText(err).build())
                pane.addAction(
                    Action.Builder().setTitle("Tentar de novo")
                        .setOnClickListener { load(generation) }.build()
                )
            }
            else -> pane.setLoading(true)
        }

        return PaneTemplate.Builder(pane.build())
            .header(carContext, "Recarga", Action.BACK)
            .build()
    }

    private fun statusText(s: ChargeSession): String = when (s.status) {
        "COMPLETED" -> "Concluída. O comprovante está no app do celular."
        "CANCELED" -> "Cancelada"
        "FAILED" -> "Falhou: ${s.failureReason ?: "o carregador não iniciou a recarga."}"
        else -> listOfNotNull(Format.sessionStatus(s.status), Format.connectorType(s.connectorType), s.siteName)
            .joinToString(" · ")
    }

    private fun load(gen: Int) {
        val creds = CarCredentials.load(carContext) ?: return
        // Clears a poll queued by an earlier failed load, so the retry button does not leave two
        // poll chains running.
        handler.removeCallbacksAndMessages(null)
        Background.run(
            this,
            { NoaApi(carContext, creds).session(sessionId) },
            { result ->
                result.onSuccess {
                    session = it
                    error = null
                }.onFailure {
                    // A failed refresh keeps the last good session on screen; the error shows only
                    // if nothing has loaded yet.
                    if (session == null) error = Format.errorMessage(it)
                }
                invalidate()
                // Only the latest load keeps polling, and only while the session is active.
                if (gen == generation && (session == null || session!!.isActive)) {
                    handler.postDelayed({ load(gen) }, POLL_MS)
                }
            },
        )
    }

    companion object {
        /**
         * The delay is posted after each response, so requests are four seconds plus response time
         * apart.
         */
        private const val POLL_MS = 4_000L
    }
}
