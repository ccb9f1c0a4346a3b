/*
 * Pairs a response message with its GpsResponseData payload.
 */
package br.com.ralvavan

data class GpsResponse(
    val message: String,
    val data: GpsResponseData
)
