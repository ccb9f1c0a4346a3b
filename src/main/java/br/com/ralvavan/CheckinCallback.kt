/*
 * Handles the result of the driver check-in for one store, writing the outcome into Compose state
 * holders shared with the caller. A successful response whose body reports ok saves the store in
 * the session and updates the shown store. Any other response fills the error state instead.
 */
package br.com.ralvavan

import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckinCallback(
    private val sessionManager: SessionManager,
    private val store: StoreOption,
    private val loadingLoja: MutableState<Boolean>,
    private val lojaNome: MutableState<String?>,
    private val currentLojaId: MutableState<String?>,
    private val showLojaDialog: MutableState<Boolean>,
    private val lojaError: MutableState<String?>
) : Callback<DriverCheckinResponse> {
    override fun onResponse(call: Call<DriverCheckinResponse>, response: Response<DriverCheckinResponse>) {
        // Loading is cleared first so it stops on both the success and the error branch.
        loadingLoja.value = false
        if (response.isSuccessful && response.body()?.ok == true) {
            sessionManager.saveLojaCheckin(
                lojaId = store.loja_id,
                lojaNome = store.name,
                lat = store.lat,
                lng = store.lng
            )
            lojaNome.value = store.name
            currentLojaId.value = store.loja_id
            showLojaDialog.value = false
            // Overwrites any earlier error message with an empty string.
            lojaError.value = ""
        } else {
            // Prefers the server's error text and falls back to the fixed message when the body or
            // its error is null.
            lojaError.value = response.body()?.error ?: "Erro ao fazer check-in"
        }
    }

    override fun onFailure(call: Call<DriverCheckinResponse>, t: Throwable) {
        loadingLoja.value = false
        lojaError.value = "Falha de rede: ${t.message}"
    }
}
