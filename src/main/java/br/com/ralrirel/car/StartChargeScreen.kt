/*
 * Confirms the start of a charge on one connector and checks that the wallet balance can pay for
 * it. When the screen is created, load() fetches the wallet balance and the default vehicle id in
 * a single Background.run task, then invalidate() rebuilds the pane. The pane shows a spinner
 * until either a balance or an error exists, then rows for the connector, the price and the
 * payment. The start action appears only when the balance reaches MIN_WALLET_TO_START. A
 * successful start pops back to the root screen and pushes ChargingScreen for the new session.
 */
package br.com.ralrirel.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Final confirmation before a charge starts. The charge is paid from the wallet balance,
 * which must cover at least [MIN_WALLET_TO_START].
 */
class StartChargeScreen(
    carContext: CarContext,
    private val site: Site,
    private val connector: Connector,
) : Screen(carContext) {

    /**
     * Null until the balance loads; null together with a non-null error means the load failed.
     */
    private var available: Double? = null
    /**
     * May remain null even after a successful load, because a failed vehicle lookup is swallowed;
     * startSession then receives null.
     */
    private var vehicleId: String? = null
    private var error: String? = null
    /**
     * Blocks a second start request while one is still pending.
     */
    private var starting = false

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // onCreate runs once per screen instance, so the balance is not refetched when the
            // screen returns to the foreground.
            override fun onCreate(owner: LifecycleOwner) = load()
        })
    }

    override fun onGetTemplate(): Template {
        val pane = Pane.Builder()
        val avail = available
        val failure = error
        if (avail == null && failure == null) {
            pane.setLoading(true)
        } else {
            pane.addRow(
                Row.Builder().setTitle("Conector")
                    .addText(
                        "${Format.connectorType(connector.type)} · " +
                            "${Format.kw(connector.maxPowerKw)} ${connector.powerType}",
                    )
                    .addText(site.name)
                    .build()
            )
            // Examples: with a per-kWh price and a startFee of 2.0 the text is the price plus the
            // formatted fee and "de taxa de início"; with a startFee of 0 it is the price alone;
            // with no per-kWh price it reads "Preço do posto".
            val price = connector.pricePerKwh?.let {
                Format.pricePerKwh(it) + if (connector.startFee > 0) {
                    " + ${Format.money(connector.startFee)} de taxa de início"
                } else {
                    ""
                }
            } ?: "Preço do posto"
            pane.addRow(Row.Builder().setTitle("Preço").addText(price).build())
            // A null balance means the load failed, so the error text is shown; a balance of 4.99
            // gives the insufficient-funds text; 5.0 or more shows the available amount.
            val paymentText = when {
                avail == null -> failure ?: ""
                avail < MIN_WALLET_TO_START -> "Saldo insuficiente (${Format.money(avail)}). " +
                    "Recarregue a carteira no app do celular."
                else -> "Saldo da carteira · ${Format.money(avail)} disponível"
            }
            pane.addRow(Row.Builder().setTitle("Pagamento").addText(paymentText).build())
            // Uses the same threshold as the payment text, so the start action appears exactly
            // when the available balance is shown.
            if (avail != null && avail >= MIN_WALLET_TO_START) {
                pane.addAction(
                    Action.Builder().setTitle("Iniciar recarga").primary(carContext)
                        .setOnClickListener(ParkedOnlyOnClickListener.create(::start))
                        .build()
                )
                pane.addAction(
                    Action.Builder().setTitle("Cancelar")
                        .setOnClickListener { screenManager.pop() }
                        .build()
                )
            } else {
                pane.addAction(
                    Action.Builder().setTitle("Voltar")
                        .setOnClickListener { screenManager.pop() }
                        .build()
                )
            }
        }
        return PaneTemplate.Builder(pane.build())
            .header(carContext, "Confirmar recarga", Action.BACK)
            .build()
    }

    private fun load() {
        val c = CarCredentials.load(carContext) ?: return
        Background.run(this, {
            val api = NoaApi(carContext, c)
            // Only the vehicle lookup is wrapped in runCatching; a failed balance request fails
            // the whole result, and the screen shows the error.
            api.walletAvailable() to runCatching { api.defaultVehicleId() }.getOrNull()
        }) { result ->
            result.onSuccess { (balance, vehicle) ->
                available = balance
                vehicleId = vehicle
            }
            result.onFailure { error = Format.errorMessage(it) }
            invalidate()
        }
    }

    private fun start() {
        if (starting) return
        // Without credentials the tap does nothing and starting stays false.
        val c = CarCredentials.load(carContext) ?: return
        starting = true
        CarToast.makeText(carContext, "Iniciando a recarga…", CarToast.LENGTH_SHORT).show()
        Background.run(this, { NoaApi(carContext, c).startSession(connector.id, vehicleId) }) { result ->
            starting = false
            result.onSuccess { session ->
                // Land on the live monitor with only the root screen behind it.
                screenManager.popToRoot()
                screenManager.push(ChargingScreen(carContext, session.id))
            }
            // On failure the screen stays in place and the error is shown as a long toast.
            result.onFailure {
                CarToast.makeText(
                    carContext,
                    Format.errorMessage(it),
                    CarToast.LENGTH_LONG,
                ).show()
            }
        }
    }

    companion object {
        /** Minimum wallet balance required to start a charge. */
        const val MIN_WALLET_TO_START = 5.0
    }
}
