/*
 * Lists a site's connectors as rows built only from the list passed in, with no loading of its
 * own. Each row's title combines type, maximum power and power type. Its text gives the status
 * and, when known, the price per kWh, plus the charge point name when that is not blank. Only
 * startable connectors get a click handler, which pushes the start screen with the site and
 * connector.
 */
package br.com.ralrirel.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.versioning.CarAppApiLevels

/**
 * Connectors of a site. Tapping one that can start opens [StartChargeScreen].
 */
class ConnectorsScreen(
    carContext: CarContext,
    private val site: Site,
    private val connectors: List<Connector>,
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        // An empty connector list shows this message instead of rows.
        val list = ItemList.Builder().setNoItemsMessage("Nenhum conector neste posto.")

        for (connector in connectors) {
            val row = Row.Builder()
                .setTitle("${Format.connectorType(connector.type)} · ${Format.kw(connector.maxPowerKw)} ${connector.powerType}")
                .addText(
                    listOfNotNull(
                        Format.connectorStatus(connector.status),
                        connector.pricePerKwh?.let { Format.pricePerKwh(it) },
                    ).joinToString(" · "),
                )

            if (connector.chargePointName.isNotBlank()) {
                row.addText(connector.chargePointName)
            }

            // On hosts below level 5, a row that cannot start stays enabled but has no listener,
            // so tapping it does nothing.
            if (connector.canStart) {
                row.setOnClickListener {
                    screenManager.push(StartChargeScreen(carContext, site, connector))
                }
            } else if (carContext.supports(CarAppApiLevels.LEVEL_5)) {
                // Row#setEnabled needs Car App API level 5.
                row.setEnabled(false)
            }
            list.addItem(row.build())
        }

        return ListTemplate.Builder()
            .setSingleList(list.build())
            .header(carContext, "Escolha o conector", Action.BACK)
            .build()
    }
}
