package br.com.ralrirel.car

import android.text.SpannableString
import android.text.Spanned
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarLocation
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * This is the root screen: nearby sites on a map list, with a shortcut into an active charging
 * session.
 */
class HomeScreen(carContext: CarContext) : Screen(carContext) {
    /**
     * Null means nothing is loaded yet, which shows the loading state; an empty list shows the
     * no-items message instead.
     */
    private var sites: List<Site>? = null
    private var active: ChargeSession? = null
    private var error: String? = null
    private var loading = false
    /**
     * This limits the automatic jump into an active session to the first successful load after
     * start or an account change.
     */
    private var firstLoadDone = false

    // Fired when the stored credentials change. Resets everything to a clean
    // state and either fetches sites under the new account or offers to
    // sign in.
    private val onCredentialsChanged = {
        screenManager.popToRoot()
        sites = null
        active = null
        error = null
        firstLoadDone = false
        // A fetch still in flight belongs to the previous account; its result is dropped.
        loading = false
        if (CarCredentials.load(carContext) == null) {
            screenManager.push(SignInScreen(carContext))
        } else {
            load()
        }
        invalidate()
    }

    init {
        // Adding the listener on create and removing it on destroy keeps the credentials listener
        // from outliving this screen.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                CarCredentials.addListener(onCredentialsChanged)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                CarCredentials.removeListener(onCredentialsChanged)
            }

            // Signed in: load sites. Otherwise push the sign-in screen if
            // this screen is on top.
            override fun onStart(owner: LifecycleOwner) {
                // This runs on every start, so coming back from another screen refreshes the list.
                // Sign-in is pushed only when this screen is on top, so it never covers another
                // screen.
                if (CarCredentials.load(carContext) != null) {
                    load()
                } else if (screenManager.top == this@HomeScreen) {
                    screenManager.push(SignInScreen(carContext))
                }
            }
        })
    }

    override fun onGetTemplate(): Template {
        val builder = PlaceListMapTemplate.Builder()
            .setTitle("Eletropostos")
            .setHeaderAction(Action.APP_ICON)
            .setCurrentLocationEnabled(DeviceLocation.hasPermission(carContext))
        if (carContext.supports(CarAppApiLevels.LEVEL_5)) {
            builder.setOnContentRefreshListener { load() }
        }
        val current = sites
        // With an error and no sites, the list is built empty, so the error appears as its
        // no-items message.
        if (current == null && error == null) return builder.setLoading(true).build()

        val item = ItemList.Builder()
            .setNoItemsMessage(error ?: "Nenhum eletroposto encontrado.")
        // Rows are capped to the host's limit. The same index labels the map marker, so marker
        // numbers match row order.
        current.orEmpty().take(placeListLimit()).forEachIndexed { index, site ->
            item.addItem(siteRow(index, site))
        }
        builder.setItemList(item.build())

        active?.let { session ->
            builder.setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle("Recarga em andamento")
                            .setOnClickListener {
                                screenManager.push(ChargingScreen(carContext, session.id))
                            }
                            .build(),
                    )
                    .build(),
            )
        }

        return builder.build()
    }

    private fun load() {
        val credentials = CarCredentials.load(carContext) ?: return
        // Skip while a fetch is already in flight.
        if (loading) return
        // This flag is cleared in the result callback, so it holds until that fetch completes, or
        // when the account changes.
        loading = true
        DeviceLocation.current(carContext) { location ->
        Background.run(
            this,
            {
                val api = NoaApi(carContext, credentials)
                // Without a location, null coordinates are passed through.
                val result = api.sites(location?.latitude, location?.longitude)
                // A failure to read the active session shouldn't block
                // showing the sites.
                result to runCatching { api.activeSession() }.getOrNull()
            },
        ) { result ->
            if (CarCredentials.load(carContext)?.token != credentials.token) return@run
            loading = false
            result.onSuccess { (loadedSites, loadedActive) ->
                sites = loadedSites
                active = loadedActive
                error = null
                // On the first load only, open an active session directly.
                if (!firstLoadDone && loadedActive != null && screenManager.top == this) {
                    screenManager.push(ChargingScreen(carContext, loadedActive.id))
                }
                firstLoadDone = true
            }
            result.onFailure { failure ->
                // Only replace the list view with an error when there's
                // nothing to show; otherwise keep the sites and report the
                // failure as a toast.
                if (sites == null) {
                    error = Format.errorMessage(failure)
                } else {
                    CarToast.makeText(carContext, Format.errorMessage(failure), CarToast.LENGTH_LONG).show()
                }
            }
            invalidate()
        }
        }
    }

    // How many places the host shows; 6 on hosts too old to ask, or when
    // asking fails.
    private fun placeListLimit(): Int =
        if (!carContext.supports(CarAppApiLevels.LEVEL_2)) 6
        else runCatching {
            carContext.getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PLACE_LIST)
        }.getOrDefault(6)

    private fun siteRow(index: Int, site: Site): Row {
        // A site is green if any connector is free, yellow if none is free but some are busy, and
        // red otherwise. Inactive sites keep the default color.
        val color = when {
            !site.active -> CarColor.DEFAULT
            site.available > 0 -> CarColor.GREEN
            site.busy > 0 -> CarColor.YELLOW
            else -> CarColor.RED
        }
        val place = Place.Builder(CarLocation.create(site.lat, site.lng))
            .setMarker(
                PlaceMarker.Builder()
                    .setLabel("${index + 1}")
                    .setColor(color)
                    .build(),
            )
            .build()

        val row = Row.Builder()
            .setTitle(site.name)
            .setMetadata(Metadata.Builder().setPlace(place).build())
            .setOnClickListener { screenManager.push(SiteScreen(carContext, site)) }

        val availability = availabilityText(site)
        val distanceKm = site.distanceKm
        if (distanceKm != null) {
            // The host draws its formatted distance in place of the span at
            // the start of the text.
            val text = SpannableString("   · $availability")
            // The span covers only the first character, the leading space.
            text.setSpan(DistanceSpan.create(distance(distanceKm)), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            row.addText(text)
        } else {
            row.addText(availability).setBrowsable(true)
        }

        // Without a minimum price, the line holds only the power, for example "até 150 kW".
        val priceText = site.minPricePerKwh?.let { "a partir de ${Format.pricePerKwh(it)}" }
        val specs = listOfNotNull("até ${Format.kw(site.maxPowerKw)}", priceText)
        row.addText(specs.joinToString(" · "))

        return row.build()
    }

    companion object {
        fun availabilityText(site: Site): String = when {
            !site.active -> "Fora de operação"
            // For example, 3 free out of 8 gives "3 de 8 livres".
            site.available > 0 -> "${site.available} de ${site.total} livres"
            site.total > 0 -> "Todos em uso"
            else -> "Sem conectores"
        }

        /**
         * 0.4 km shows as 400 m, 3.25 km in kilometres with one decimal, and 12 km in whole
         * kilometres.
         */
        fun distance(km: Double): Distance = when {
            km < 1.0 -> Distance.create(Math.round(km * 1000).toDouble(), Distance.UNIT_METERS)
            km < 10.0 -> Distance.create(km, Distance.UNIT_KILOMETERS_P1)
            else -> Distance.create(km, Distance.UNIT_KILOMETERS)
        }
    }
}
