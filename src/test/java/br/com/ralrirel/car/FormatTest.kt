/*
 * Checks the pt-BR texts and car distance units that Format and HomeScreen.distance produce for
 * sample values.
 */
package br.com.ralrirel.car

import androidx.car.app.model.Distance
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun valuesReadAsTheDriverExpectsInPtBr() {
        assertEquals(listOf("350 m", "2,5 km"), listOf(0.35, 2.46).map(Format::km))
        assertEquals(listOf("150 kW", "7,4 kW"), listOf(150.0, 7.4).map(Format::kw))
        // Minutes are truncated: 59 s gives 0 min, 3599 s gives 59 min, and 3725 s gives 1 h 2
        // min.
        assertEquals(listOf("0 min", "59 min", "1 h 2 min"), listOf(59L, 3599L, 3725L).map(Format::duration))
        assertEquals("12,3 kWh", Format.kwh(12.34))
        assertEquals("Sem comunicação", Format.connectorStatus("???"))
        assertEquals("Resposta inválida do servidor. Tente de novo.", Format.errorMessage(IllegalStateException("x")))
        assertEquals(
            listOf(Distance.UNIT_METERS, Distance.UNIT_KILOMETERS_P1, Distance.UNIT_KILOMETERS),
            listOf(0.4, 3.25, 12.0).map { HomeScreen.distance(it).displayUnit },
        )
        // Below a kilometer the unit is meters, so 0.4 km displays as 400.
        assertEquals(400.0, HomeScreen.distance(0.4).displayDistance, 0.0)
    }
}
