/*
 * Holds one latitude and longitude fix together with the Int user id.
 */
package br.com.alrovio.ralvavan

data class GpsData(val latitude: Double, val longitude: Double, val userId: Int)
