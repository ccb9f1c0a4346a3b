/*
 * A one-field data class holding the loja_id of a check-in request.
 */
package br.com.ralvavan

data class DriverCheckinRequest(val loja_id: String)
