/*
 * Handles the reply to a delivery confirmation. On success it closes the dialog, passes the order
 * state to entregaTabClearOrderState, sends the Voltando status, counts the delivery and sends
 * RETORNANDO to the ERP. On any other outcome it writes a message into the dialog's error state.
 * The MutableState fields are Compose state shared with the screen that builds this callback.
 */
package br.com.ralvavan

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeliverConfirmCallback(private val sessionManager: SessionManager, private val context: Context,
    private val loadingDeliver: MutableState<Boolean>,
    private val showDeliverDialog: MutableState<Boolean>,
    private val deliverCodeInput: MutableState<String>,
    private val orderCustomer: MutableState<String>,
    private val orderAddress: MutableState<String>,
    private val orderLat: MutableState<Double>,
    private val orderLng: MutableState<Double>,
    private val orderNotes: MutableState<String>,
    private val orderSeq: MutableState<Int>,
    private val orderTotal: MutableState<Int>,
    private val orderVolumes: MutableState<Int>,
    private val orderComplement: MutableState<String?>,
    private val orderPayment: MutableState<String>,
    private val erpApi: ErpApi,
    private val deliverDialogError: MutableState<String>) : Callback<ErpSimpleResponse> {
    override fun onResponse(call: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {
        // This is reset before branching, so the loading indicator stops on success, error and
        // network failure alike.
        loadingDeliver.value = false
        // Success needs both a 2xx status and no error field in the body, so a 2xx reply that
        // carries an error takes the else branch.
        if (r.isSuccessful && r.body()?.error == null) {
            showDeliverDialog.value = false
            deliverCodeInput.value = ""
            entregaTabClearOrderState(sessionManager, context, orderCustomer, orderAddress, orderLat, orderLng,
                                      orderNotes, orderSeq, orderTotal, orderVolumes, orderComplement,
                                      orderPayment)
            entregaTabSendStatus(sessionManager, context, "Voltando")
            sessionManager.incrementDeliveriesToday()
            val driverId = sessionManager.getDriverId()
            // Without a stored driver id the ERP status update is skipped, and its result is
            // discarded by the no-op callback.
            if (driverId != null) {
                erpApi.updateDriverStatus(driverId, DriverStatusRequest(status = "RETORNANDO"))
                    .enqueue(DeliverStatusNoopCallback())
            }
            Toast.makeText(context, "Entrega confirmada! ✓", Toast.LENGTH_LONG).show()
        } else {
            // A 422 shows the fixed invalid-code message. Other codes show the raw error body,
            // else the body's error, else nothing. For example, a 500 with error body x gives
            // "Erro 500: x".
            deliverDialogError.value =
                when (r.code()) {
                    422  -> "Código inválido. Verifique com o cliente."
                    else -> "Erro ${r.code()}: ${r.errorBody()?.string() ?: r.body()?.error ?: ""}"
                }
        }
    }
    override fun onFailure(call: Call<ErpSimpleResponse>, t: Throwable) {
        loadingDeliver.value = false
        // If t.message is null, the string template renders it as the text null.
        deliverDialogError.value = "Falha de rede: ${t.message}"
    }
}
