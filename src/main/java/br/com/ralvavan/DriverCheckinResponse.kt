package br.com.ralvavan

/**
 * A check-in counts only with ok == true; error carries the server's reason otherwise.
 */
data class DriverCheckinResponse(
    val ok: Boolean?,
    val error: String?
)
