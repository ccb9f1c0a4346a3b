package br.com.ralvavan

// Dados para Despachar Rota
data class ErpDispatchData(
    val driver_name: String,
    val driver_phone: String,
    val estimated_minutes: Int = 30
)
