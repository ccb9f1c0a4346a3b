/*
 * Payload for sendGpsData: coordinates are required, and user, status and driver fields default to
 * null.
 */
package br.com.ralvavan

data class GpsData(
    val latitude: Double,
    val longitude: Double,
    val userId: Int? = null,
    val status: String? = null,
    val driver_name: String? = null,
    val driver_phone: String? = null
)
