/*
 * Holds one location record with ids, coordinates and creation timestamp text.
 */
package br.com.ralvavan

data class GpsResponseData(
    val id: Int,
    val userId: Int,
    val latitude: Double,
    val longitude: Double,
    val created_at: String
)
