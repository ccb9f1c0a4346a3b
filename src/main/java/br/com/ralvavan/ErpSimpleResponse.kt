package br.com.ralvavan

// Resposta Simples
data class ErpSimpleResponse(
    val status: String?,
    val error: String?,
    val novo_status: String?
)
