/*
 * Checks the station list and the site detail against the backend. It covers the order by distance
 * from a set GPS fix, the markers and the availability and price lines. It also covers recovery
 * after the server was down, the running-charge shortcut, an account switch mid-load and the
 * navigation intent.
 */
package br.com.ralrirel.car

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.text.Spanned
import androidx.car.app.CarContext
import androidx.car.app.model.CarColor
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StationsTest : AppTest() {
    private fun Row.marker() = metadata!!.place!!.marker!!

    @Test
    fun listsNearbySitesByDistanceWithMarkersAvailabilityAndPrice() {
        // Grants fine location and sets a current GPS fix, so the sites come back ordered by their
        // distance from it.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(host.app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5660
            longitude = -46.6520
            time = System.currentTimeMillis()
        })
        signIn()
        val rows = CarHost.rows(host.start().loaded())
        assertEquals(
            listOf("Eletroposto Paulista", "Parque Ibirapuera", "Posto Pinheiros", "Shopping Eldorado"),
            rows.map { it.title.toString() },
        )
        val paulista = rows[0]
        assertEquals("1", paulista.marker().label.toString())
        assertEquals(CarColor.GREEN, paulista.marker().color)
        val text = paulista.texts[0].toCharSequence() as Spanned
        // The distance is a DistanceSpan over the leading spaces, so the plain text shows only
        // blanks before the availability.
        assertEquals("   · 2 de 3 livres", text.toString())
        val distance = text.getSpans(0, text.length, DistanceSpan::class.java).single().distance
        // About 648 m from the fix to the first site, shown in meters because it is under a
        // kilometer.
        assertEquals(648.0, distance.displayDistance, 0.5)
        assertEquals(Distance.UNIT_METERS, distance.displayUnit)
        assertEquals("até 150 kW · a partir de R\$ 1,79/kWh", paulista.texts[1].toString().replace('\u00a0', ' '))
        // Marker colors follow availability: green with free connectors, the default color for an
        // out-of-service site, and yellow when all connectors are in use.
        assertEquals(CarColor.DEFAULT, rows[2].marker().color)
        assertTrue(rows[2].texts[0].toString().endsWith("Fora de operação"))
        assertEquals(CarColor.YELLOW, rows[3].marker().color)
        assertTrue(rows[3].texts[0].toString().endsWith("Todos em uso"))
    }

    @Test
    fun anUnreachableServerShowsTheErrorUntilARefreshLoadsTheSites() {
        signIn()
        stopBackend()
        // With the backend down, the list shows the error as its empty-list message; a content
        // refresh after the restart loads all four sites.
        val failed = host.start().loaded() as PlaceListMapTemplate
        assertEquals("Resposta inválida do servidor. Tente de novo.", failed.itemList!!.noItemsMessage.toString())
        startBackend()
        failed.onContentRefreshDelegate!!.sendContentRefreshRequested(host.done)
        host.waitFor { CarHost.rows(host.template()).takeIf { it.size == 4 } }
    }

    @Test
    fun anActiveChargeOpensOnTheFirstLoadOnlyAndStaysAsAShortcut() {
        startCharging()
        // Popping the charging screen that opened by itself returns to home, which does not open
        // it again but offers the shortcut action.
        host.top.screenManager.pop()
        host.loaded()
        assertTrue(host.top is HomeScreen)
        host.click("Recarga em andamento")
        assertTrue(host.top is ChargingScreen)
    }

    @Test
    fun anAccountChangeWhileTheListLoadsShowsTheNewAccountOnly() {
        signIn()
        api().startSession("c-201", null)
        val other = NoaApi(host.app, null).signIn(LOW_BALANCE, PASSWORD)
        host.start()
        // Switching to the account without a charge while the first load runs leaves no action
        // strip, so the first account's charge is not shown.
        CarCredentials.save(host.app, other)
        host.loaded()
        assertTrue(host.top is HomeScreen)
        assertNull((host.template() as PlaceListMapTemplate).actionStrip)
    }

    @Test
    fun siteDetailShowsAvailabilityPriceAndAddressAndRetriesAfterAnError() {
        signIn()
        host.start().loaded()
        stopBackend()
        // Opened while the backend is down, the detail shows its load error and a retry action
        // that loads it once the server is back.
        host.clickRow("Eletroposto Paulista")
        assertTrue(CarHost.describe(host.loaded()).contains("Não foi possível carregar o posto"))
        startBackend()
        host.click("Tentar de novo")
        val detail = CarHost.describe(host.loaded()).replace('\u00a0', ' ')
        listOf(
            "Disponibilidade | 2 de 3 livres | CCS2, CHAdeMO, Tipo 2 · até 150 kW",
            "Preço | A partir de R$ 1,79/kWh | Aberto 24 horas",
            "Endereço | Av. Paulista, 1578 | São Paulo – SP",
            "[Recarregar aqui]",
        ).forEach { assertTrue(detail, detail.contains(it)) }
    }

    @Test
    fun navigateHandsTheSiteToTheCarsNavigationApp() {
        openSite("Parque Ibirapuera")
        host.click("Navegar")
        val intent = host.carContext.startCarAppIntents.single()
        assertEquals(CarContext.ACTION_NAVIGATE, intent.action)
        // The geo URI carries the site's latitude and longitude.
        assertEquals("geo:-23.5874,-46.6576", intent.data.toString())
    }
}
