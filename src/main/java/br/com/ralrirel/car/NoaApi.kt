/*
 * Maps each backend endpoint to a typed method that builds a path and an optional JSON body,
 * passes them to call, and parses the reply with the private site, connector and session readers.
 * Every request goes through call, which adds the bearer token when credentials exist and turns
 * statuses of 400 and up into an ApiException. No state is kept between calls.
 */
package br.com.ralrirel.car

import android.content.Context
import br.com.ralrirel.app.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the charging backend, HTTP with JSON. Blocking: call it through [Background].
 * Without credentials only [signIn] is accepted by the server.
 */
class NoaApi(private val context: Context, private val credentials: CarCredentials?) {

    // The base URL is a setting of the app: the api_base_url string resource.
    private val baseUrl = context.getString(R.string.api_base_url)

    /**
     * With null credentials a refused sign-in throws ApiException but clears nothing, since call
     * clears only when credentials exist.
     */
    fun signIn(email: String, password: String): CarCredentials {
        val body = JSONObject().put("email", email).put("password", password)
        return CarCredentials(JSONObject(call("POST", "auth/login", body)).getString("token"))
    }

    /** Sites ordered by distance when both coordinates are given. */
    fun sites(lat: Double?, lng: Double?): List<Site> {
        // Both coordinates or neither; with only one, no location is sent. The values go in as
        // Kotlin prints them, e.g. ?lat=-23.566&lng=-46.652.
        val query = if (lat != null && lng != null) "?lat=$lat&lng=$lng" else ""
        val array = JSONArray(call("GET", "sites$query"))
        return (0 until array.length()).map { site(array.getJSONObject(it)) }
    }

    /** Null when the account has no session running. */
    fun activeSession(): ChargeSession? =
        call("GET", "sessions/active").takeIf { it.isNotBlank() }?.let { session(JSONObject(it)) }

    /**
     * The connectors sit inside the site object, so one reply is read twice: once as the site and
     * once for its connectors array.
     */
    fun site(id: String): Pair<Site, List<Connector>> {
        val json = JSONObject(call("GET", "sites/$id"))
        val array = json.getJSONArray("connectors")
        return site(json) to (0 until array.length()).map { connector(array.getJSONObject(it)) }
    }

    fun walletAvailable(): Double = JSONObject(call("GET", "wallet")).getDouble("available")

    fun defaultVehicleId(): String = JSONObject(call("GET", "vehicles/default")).getString("id")

    fun startSession(connectorId: String, vehicleId: String?): ChargeSession {
        // JSONObject.NULL keeps the vehicleId key with a JSON null, where put with Kotlin null
        // would drop the key.
        val body = JSONObject().put("connectorId", connectorId).put("vehicleId", vehicleId ?: JSONObject.NULL)
        return session(JSONObject(call("POST", "sessions", body)))
    }

    fun session(id: String): ChargeSession = session(JSONObject(call("GET", "sessions/$id")))

    fun stopSession(id: String): ChargeSession = session(JSONObject(call("POST", "sessions/$id/stop")))

    /**
     * Sends one request and returns the body of a success. A refusal throws an [ApiException]
     * with the server's message; a 401 also clears the stored credentials, which sends the driver
     * back to sign-in.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): String {
        // Paths carry no leading slash and are appended as is, so baseUrl must end with one.
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Each limit applies separately; a timeout or a refused connection leaves call as an
            // IOException, not an ApiException.
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            credentials?.let { conn.setRequestProperty("Authorization", "Bearer ${it.token}") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // errorStream can be null; orEmpty turns that, or an empty body, into an empty string,
            // which activeSession reads as no session.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Runs before the throw below, so a 401 clears the token and still fails the call;
            // save posts the listener calls to the main thread.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && credentials != null) {
                CarCredentials.save(context, null)
            }
            // An error body that is not a JSON object with a message field throws JSONException
            // here instead.
            if (code >= 400) throw ApiException(JSONObject(text).getString("message"))
            return text
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any missing required field throws JSONException, which fails a whole sites list; distanceKm
     * and minPricePerKwh may be absent.
     */
    private fun site(json: JSONObject) = Site(
        id = json.getString("id"),
        name = json.getString("name"),
        address = json.getString("address"),
        city = json.getString("city"),
        state = json.getString("state"),
        lat = json.getDouble("lat"),
        lng = json.getDouble("lng"),
        distanceKm = json.doubleOrNull("distanceKm"),
        active = json.getBoolean("active"),
        is24h = json.getBoolean("is24h"),
        available = json.getInt("available"),
        busy = json.getInt("busy"),
        total = json.getInt("total"),
        maxPowerKw = json.getDouble("maxPowerKw"),
        minPricePerKwh = json.doubleOrNull("minPricePerKwh"),
    )

    private fun connector(json: JSONObject) = Connector(
        id = json.getString("id"),
        chargePointName = json.getString("chargePointName"),
        type = json.getString("type"),
        powerType = json.getString("powerType"),
        maxPowerKw = json.getDouble("maxPowerKw"),
        status = json.getString("status"),
        canStart = json.getBoolean("canStart"),
        pricePerKwh = json.doubleOrNull("pricePerKwh"),
        startFee = json.getDouble("startFee"),
    )

    private fun session(json: JSONObject) = ChargeSession(
        id = json.getString("id"),
        status = json.getString("status"),
        energyKwh = json.getDouble("energyKwh"),
        powerKw = json.getDouble("powerKw"),
        socPct = json.doubleOrNull("socPct"),
        total = json.getDouble("total"),
        durationSec = json.getLong("durationSec"),
        connectorType = json.getString("connectorType"),
        siteName = json.stringOrNull("siteName"),
        failureReason = json.stringOrNull("failureReason"),
    )

    /**
     * isNull is true for a missing key and for JSON null alike, so both give Kotlin null.
     */
    private fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else getDouble(key)

    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

    companion object {
        private const val TIMEOUT_MS = 15_000
    }
}
