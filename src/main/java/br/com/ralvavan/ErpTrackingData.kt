/*
 * Latitude and longitude position with an optional driver name, null by default.
 */
package br.com.ralvavan

data class ErpTrackingData(
    val lat: Double,
    val lng: Double,
    val driver_name: String? = null
)
