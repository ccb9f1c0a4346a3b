package br.com.ralvavan

/**
 * Request body for loginDriver: the phone and password the driver typed.
 */
data class DriverLoginRequest(val tel: String, val pw: String)
