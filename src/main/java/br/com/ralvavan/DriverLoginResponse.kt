package br.com.ralvavan

/**
 * Every field may be missing; LoginScreen needs the token and falls back for the rest.
 */
data class DriverLoginResponse(
    val id: String?,
    val token: String?,
    val nome: String?,
    val telefone: String?,
    val stores: List<StoreOption>?,
    val pizzeria_lat: Double?,
    val pizzeria_lng: Double?,
    val current_loja_id: String?,
    val error: String?
)
