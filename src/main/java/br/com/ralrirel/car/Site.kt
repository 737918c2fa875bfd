package br.com.ralrirel.car

/**
 * A charging site. A null distanceKm means the server had no coordinates to measure from, and a
 * null minPricePerKwh leaves the price out.
 */
data class Site(
    val id: String,
    val name: String,
    val address: String,
    val city: String,
    val state: String,
    val lat: Double,
    val lng: Double,
    val distanceKm: Double?,
    val active: Boolean,
    val is24h: Boolean,
    val available: Int,
    val busy: Int,
    val total: Int,
    val maxPowerKw: Double,
    val minPricePerKwh: Double?,
)
