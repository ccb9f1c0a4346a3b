package br.com.ralvavan

// Classe de Resposta (Espelho do JSON)
data class ErpOrderDetails(
    val id: String?,
    val platform_order_id: String?,
    val order_index: Int?,
    val customer_name: String?,
    val customer_phone: String?,
    val address_formatted: String?,
    val address_street: String?,
    val address_number: String?,
    val address_complement: String?,
    val address_neighborhood: String?,
    val address_city: String?,
    val address_state: String?,
    val address_lat: Double?,
    val address_lng: Double?,
    val handover_code: String?,
    val notes: String?,
    val status: String?,
    val delivery_type: String?,
    val total: Int?,
    val customer_need_paying_money: Int?,
    val payment_method: String?,
    val volumes: Int?
)
