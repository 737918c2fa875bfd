/*
 * Plain immutable data for one charge-point connector: type, power, status, startability and
 * pricing.
 */
package br.com.ralrirel.car

data class Connector(
    val id: String,
    val chargePointName: String,
    val type: String,
    val powerType: String,
    val maxPowerKw: Double,
    val status: String,
    val canStart: Boolean,
    val pricePerKwh: Double?,
    val startFee: Double,
)
