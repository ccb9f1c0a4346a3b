package br.com.ralvavan

/**
 * The driver's status in the ERP and the order it has assigned to the driver, if any.
 */
data class DriverMeResponse(
    val status: String?,
    val active_order_id: String?
)
