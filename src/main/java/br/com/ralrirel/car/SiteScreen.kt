/*
 * Shows one charging station's details in a car pane and keeps them current by reloading on every
 * start of the screen's lifecycle. load() fetches the station detail and its connectors through
 * NoaApi inside Background.run, then stores them in site, connectors and error and calls
 * invalidate() so onGetTemplate rebuilds. The template has three states: loaded data, a first-load
 * failure with a retry action, or a loading spinner. From the loaded state, "Recarregar aqui"
 * leads either straight to StartChargeScreen or to ConnectorsScreen for choosing a connector.
 */
package br.com.ralrirel.car

import android.content.Intent
import android.net.Uri

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Row
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Station detail with live availability: connectors, price and distance, refreshed on every
 * return to the foreground. Active stations with at least one connector that can start get
 * the primary "Recarregar aqui" action.
 */
class SiteScreen(carContext: CarContext, private var site: Site) : Screen(carContext) {

    /**
     * Stays null until the first successful load and is never set back to null, so data already
     * shown survives later failed refreshes.
     */
    private var connectors: List<Connector>? = null
    /**
     * Only set while connectors is still null, so an error message appears only if nothing has
     * loaded yet.
     */
    private var error: String? = null

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // onStart fires each time the screen becomes started, not only once, so returning to
            // this screen refetches availability.
            override fun onStart(owner: LifecycleOwner) = load()
        })
    }

    override fun onGetTemplate(): Template {
        val pane = Pane.Builder()
        // The mutable properties are copied into locals so the null checks below can smart-cast
        // them.
        val loaded = connectors
        val failure = error
        // Loaded data takes precedence over an error; the spinner shows only when neither exists.
        when {
            loaded != null -> {
                // Each connector type is listed once, so three connectors of two types produce two
                // names.
                val types = loaded.map { Format.connectorType(it.type) }.distinct().joinToString(", ")
                // Empty parts are dropped before joining, so with no connector types the line
                // starts directly with "até" and has no leading separator.
                pane.addRow(
                    Row.Builder().setTitle("Disponibilidade")
                        .addText(HomeScreen.availabilityText(site))
                        .addText(
                            listOf(types, "até " + Format.kw(site.maxPowerKw))
                                .filter { it.isNotEmpty() }
                                .joinToString(" · "),
                        )
                        .build()
                )
                // A null minimum price shows a pointer to the phone app instead of a price.
                val priceText = site.minPricePerKwh?.let { "A partir de ${Format.pricePerKwh(it)}" }
                    ?: "Consulte no app do celular"
                pane.addRow(
                    Row.Builder().setTitle("Preço").addText(priceText).apply {
                        if (site.is24h) addText("Aberto 24 horas")
                    }.build()
                )
                // listOfNotNull drops the distance part when distanceKm is null, leaving only city
                // and state.
                pane.addRow(
                    Row.Builder().setTitle("Endereço")
                        .addText(site.address)
                        .addText(
                            listOfNotNull(
                                "${site.city} – ${site.state}",
                                site.distanceKm?.let { "a ${Format.km(it)}" },
                            ).joinToString(" · ")
                        )
                        .build()
                )
                pane.addAction(
                    Action.Builder().setTitle("Navegar")
                        .setOnClickListener { navigate() }
                        .build()
                )
                // Only connectors reporting canStart count toward offering a charge; inactive
                // stations never get the action.
                val free = loaded.filter { it.canStart }
                if (site.active && free.isNotEmpty()) {
                    pane.addAction(
                        Action.Builder().setTitle("Recarregar aqui").primary(carContext)
                            .setOnClickListener {
                                // singleOrNull returns a connector only when exactly one can
                                // start; with two or more, ConnectorsScreen receives the full
                                // loaded list, not just the free ones.
                                val one = free.singleOrNull()
                                val next = if (one != null) StartChargeScreen(carContext, site, one)
                                else ConnectorsScreen(carContext, site, loaded)
                                screenManager.push(next)
                            }
                            .build()
                    )
                }
            }
            // Reached only when no data has ever loaded; navigation stays available because
            // coordinates come from the site passed in.
            failure != null -> {
                pane.addRow(
                    Row.Builder().setTitle("Não foi possível carregar o posto")
                        .addText(failure)
                        .build()
                )
                pane.addAction(
                    Action.Builder().setTitle("Tentar de novo")
                        .setOnClickListener { load() }
                        .build()
                )
                pane.addAction(
                    Action.Builder().setTitle("Navegar")
                        .setOnClickListener { navigate() }
                        .build()
                )
            }
            else -> pane.setLoading(true)
        }
        return PaneTemplate.Builder(pane.build())
            .header(carContext, site.name, Action.BACK)
            .build()
    }

    private fun load() {
        // Without stored credentials nothing is fetched and the screen keeps its current state.
        val c = CarCredentials.load(carContext) ?: return
        // Clearing a first-load error before retrying lets the template fall through to the
        // loading spinner while the request runs.
        if (connectors == null && error != null) {
            error = null
            invalidate()
        }
        Background.run(this, { NoaApi(carContext, c).site(site.id) }) { result ->
            result.onSuccess { (detail, loaded) ->
                // Keep the known distance when the detail response has none.
                site = detail.copy(distanceKm = detail.distanceKm ?: site.distanceKm)
                // The new list replaces the old one and clears any error.
                connectors = loaded
                error = null
            }
            // A failed refresh after an earlier success leaves the old data on screen and shows no
            // message.
            result.onFailure { if (connectors == null) error = Format.errorMessage(it) }
            invalidate()
        }
    }

    /** Opens navigation to the site in whichever navigation app the car has. */
    private fun navigate() {
        try {
            // The destination is a geo URI built from the site's coordinates; any exception thrown
            // while starting the navigation app is reported as a long toast instead.
            carContext.startCarApp(
                Intent(
                    CarContext.ACTION_NAVIGATE,
                    Uri.parse("geo:${site.lat},${site.lng}"),
                )
            )
        } catch (e: Exception) {
            CarToast.makeText(
                carContext,
                "Nenhum app de navegação disponível no carro.",
                CarToast.LENGTH_LONG,
            ).show()
        }
    }
}
