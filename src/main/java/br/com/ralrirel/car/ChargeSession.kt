package br.com.ralrirel.car

/**
 * A charging session as the server reports it; total is the cost so far.
 */
data class ChargeSession(
    val id: String,
    val status: String,
    val energyKwh: Double,
    val powerKw: Double,
    val socPct: Double?,
    val total: Double,
    val durationSec: Long,
    val connectorType: String,
    val siteName: String?,
    val failureReason: String?,
) {
    // COMPLETED, FAILED and CANCELED have ended; every other status is still running.
    val isActive: Boolean
        get() = status in ACTIVE

    companion object {
        private val ACTIVE = setOf("PENDING", "STARTING", "CHARGING", "SUSPENDED", "FINISHING")
    }
}
