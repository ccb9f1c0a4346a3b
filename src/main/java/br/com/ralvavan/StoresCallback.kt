/*
 * Loads the store list into Compose state and sets the current store id. The loading flag is
 * cleared on every outcome, and failures fill the error state.
 */
package br.com.ralvavan

import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StoresCallback(
    private val sessionManager: SessionManager,
    private val loadingStores: MutableState<Boolean>,
    private val availableStores: MutableState<List<StoreOption>>,
    private val currentLojaId: MutableState<String?>,
    private val lojaError: MutableState<String?>
) : Callback<DriverStoresResponse> {
    override fun onResponse(call: Call<DriverStoresResponse>, response: Response<DriverStoresResponse>) {
        loadingStores.value = false
        if (response.isSuccessful && response.body() != null) {
            availableStores.value = response.body()!!.stores
            // The server's current store id wins, and when it is null the id saved in the session
            // is used.
            currentLojaId.value = response.body()!!.current_loja_id ?: sessionManager.getLojaId()
        } else {
            // Covers both error status codes and a successful response without a body.
            lojaError.value = "Não foi possível carregar as unidades"
        }
    }

    override fun onFailure(call: Call<DriverStoresResponse>, t: Throwable) {
        loadingStores.value = false
        lojaError.value = "Falha de rede: ${t.message}"
    }
}
