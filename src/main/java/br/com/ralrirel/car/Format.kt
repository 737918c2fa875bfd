/*
 * Turns raw numbers, durations and server status codes into pt-BR display text, with every numeric
 * formatter sharing one locale.
 */
package br.com.ralrirel.car

import java.text.NumberFormat
import java.util.Locale

// Formats values for display in pt-BR.
internal object Format {
    /**
     * Shared by every formatter here, so decimals print with a comma, e.g. 7.4 becomes "7,4".
     */
    private val ptBR = Locale.forLanguageTag("pt-BR")

    fun money(value: Double): String = NumberFormat.getCurrencyInstance(ptBR).format(value)

    fun pricePerKwh(value: Double): String = "${money(value)}/kWh"

    fun kwh(value: Double): String = String.format(ptBR, "%.1f kWh", value)

    /**
     * Whole values drop the decimal: 22.0 gives "22 kW", while 7.4 gives "7,4 kW".
     */
    fun kw(value: Double): String =
        if (value % 1.0 == 0.0) String.format(ptBR, "%.0f kW", value)
        else String.format(ptBR, "%.1f kW", value)

    /**
     * Below 1 km the value is rounded to metres: 0.4567 gives "457 m", and 0.9996 gives "1000 m".
     */
    fun km(value: Double): String =
        if (value < 1) "${Math.round(value * 1000)} m"
        else String.format(ptBR, "%.1f km", value)

    /**
     * Integer division truncates: 3725 seconds is 62 minutes, shown as "1 h 2 min"; anything under
     * 60 seconds shows "0 min".
     */
    fun duration(seconds: Long): String {
        val minutes = seconds / 60
        return if (minutes < 60) "$minutes min" else "${minutes / 60} h ${minutes % 60} min"
    }

    fun connectorType(type: String): String = when (type) {
        "CCS1" -> "CCS1"
        "CCS2" -> "CCS2"
        "CHADEMO" -> "CHAdeMO"
        "TYPE2" -> "Tipo 2"
        "TYPE1" -> "Tipo 1"
        "NACS" -> "NACS"
        "GBT_AC" -> "GB/T AC"
        "GBT_DC" -> "GB/T DC"
        else -> type
    }

    /**
     * Any unlisted code gets "Sem comunicação", unlike connectorType and sessionStatus, which echo
     * the raw code.
     */
    fun connectorStatus(status: String): String = when (status) {
        "AVAILABLE" -> "Disponível"
        "PREPARING" -> "Conectado ao carro"
        "CHARGING" -> "Carregando"
        "SUSPENDED_EVSE" -> "Pausado (carregador)"
        "SUSPENDED_EV" -> "Pausado (veículo)"
        "FINISHING" -> "Finalizando"
        "RESERVED" -> "Reservado"
        "UNAVAILABLE" -> "Indisponível"
        "FAULTED" -> "Com falha"
        "OCCUPIED" -> "Ocupado"
        else -> "Sem comunicação"
    }

    fun sessionStatus(status: String): String = when (status) {
        "PENDING" -> "Aguardando o carregador"
        "STARTING" -> "Iniciando"
        "CHARGING" -> "Carregando"
        "SUSPENDED" -> "Pausada"
        "FINISHING" -> "Finalizando"
        "COMPLETED" -> "Concluída"
        "FAILED" -> "Falhou"
        "CANCELED" -> "Cancelada"
        else -> status
    }

    // An ApiException's own message is shown as is; anything else gets a
    // generic message.
    fun errorMessage(e: Throwable): String =
        (e as? ApiException)?.message ?: "Resposta inválida do servidor. Tente de novo."
}
