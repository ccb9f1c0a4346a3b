/*
 * Chains two requests. Once the first ERP call returns, it starts the check-in for the same store
 * and passes the same state holders to CheckinCallback. Loading stays on across both calls and is
 * cleared only by CheckinCallback or by a network failure here.
 */
package br.com.ralvavan

import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckinRequestCallback(
    private val erpApi: ErpApi,
    private val store: StoreOption,
    private val sessionManager: SessionManager,
    private val loadingLoja: MutableState<Boolean>,
    private val lojaNome: MutableState<String?>,
    private val currentLojaId: MutableState<String?>,
    private val showLojaDialog: MutableState<Boolean>,
    private val lojaError: MutableState<String?>
) : Callback<ErpSimpleResponse> {
    override fun onResponse(call: Call<ErpSimpleResponse>, response: Response<ErpSimpleResponse>) {
        // The check-in is sent whatever the first response was, since its status and body are not
        // read.
        erpApi.checkin(DriverCheckinRequest(store.loja_id)).enqueue(
            CheckinCallback(
                sessionManager = sessionManager,
                store = store,
                loadingLoja = loadingLoja,
                lojaNome = lojaNome,
                currentLojaId = currentLojaId,
                showLojaDialog = showLojaDialog,
                lojaError = lojaError
            )
        )
    }

    override fun onFailure(call: Call<ErpSimpleResponse>, t: Throwable) {
        // A network failure on the first call ends the chain, so the check-in is never sent.
        loadingLoja.value = false
        lojaError.value = "Falha de rede: ${t.message}"
    }
}
