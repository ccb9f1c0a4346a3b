/*
 * One store entry with optional coordinates, cached as JSON by SessionManager.
 */
package br.com.ralvavan

data class StoreOption(
    val loja_id: String,
    val name: String,
    val is_default: Boolean,
    val lat: Double? = null,
    val lng: Double? = null
)
