/*
 * Handles the reply to dispatching an order. On success it marks the order active in
 * LocationRepository and the session, hands the id to LocationService, sends Entregando and
 * EM_ROTA, closes the dialog, and copies the details into Compose state and the session. The
 * details come from findResp, an already completed find response. On error or network failure it
 * reopens the dialog with a message.
 */
package br.com.ralvavan

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DispatchOrderCallback(private val hubOrderId: String, private val sessionManager: SessionManager,
    private val context: Context, 
    private val findResp: Response<ErpOrderDetails>, 
    private val query: String,
    private val loadingOrder: MutableState<Boolean>, private val erpApi: ErpApi,
private val showOrderDialog: MutableState<Boolean>,
    private val orderCodeInput: MutableState<String>,
    private val orderCustomer: MutableState<String>,
    private val orderAddress: MutableState<String>,
    private val orderLat: MutableState<Double>,
    private val orderLng: MutableState<Double>, private val orderNotes: MutableState<String>, private val orderSeq: MutableState<Int>,
    private val orderTotal: MutableState<Int>,
    private val orderPayment: MutableState<String>,
    private val orderVolumes: MutableState<Int>,
    private val orderComplement: MutableState<String?>, private val orderDialogError: MutableState<String>) : Callback<ErpSimpleResponse> {
    override fun onResponse(call: Call<ErpSimpleResponse>, resp: Response<ErpSimpleResponse>) {
        // This is reset before branching, so both outcomes stop the loading indicator.
        loadingOrder.value = false
        // A 2xx reply whose body carries an error counts as a failure.
        if (resp.isSuccessful && resp.body()?.error == null) {
            LocationRepository.setActiveOrder(hubOrderId)

            sessionManager.saveActiveOrderId(hubOrderId)
            // The intent carries ACTION_SET_ORDER and the order id. startService delivers it to a
            // running service or creates one.
            val svc = Intent(context, LocationService::class.java).apply {
                action = LocationService.ACTION_SET_ORDER
                putExtra(LocationService.EXTRA_ORDER_ID, hubOrderId)
            }
            context.startService(svc)
            entregaTabSendStatus(sessionManager, context, "Entregando")

            val driverId = sessionManager.getDriverId()
            if (driverId != null) {
                erpApi.updateDriverStatus(driverId, DriverStatusRequest(status = "EM_ROTA"))
                    .enqueue(DispatchStatusNoopCallback())
            }

            showOrderDialog.value = false
            orderCodeInput.value = ""

            // If the find response had no body, the order fields keep their previous values and
            // saveOrderDetails is not called.
            findResp.body()?.let { d ->
                orderCustomer.value = d.customer_name ?: ""
                orderAddress.value = LocationService.buildAddressFromOrder(d) ?: ""
                orderLat.value = d.address_lat ?: 0.0
                orderLng.value = d.address_lng ?: 0.0
                orderNotes.value = d.notes ?: ""
                // A missing order index is stored as -1.
                orderSeq.value = d.order_index ?: -1
                // The amount still owed by the customer wins over the order total. For example,
                // null and 5000 gives 5000, and both null gives 0.
                orderTotal.value = d.customer_need_paying_money ?: d.total ?: 0
                orderPayment.value = d.payment_method ?: ""
                sessionManager.saveOrderPayment(d.payment_method)
                orderVolumes.value = d.volumes ?: 0
                // A blank or missing complement becomes null rather than an empty string.
                orderComplement.value = d.address_complement?.takeIf { it.isNotBlank() }
                // The values are read back from the state just set, so the session stores the same
                // defaults, such as an empty string or 0.0, as the screen.
                sessionManager.saveOrderDetails(
                    customer = orderCustomer.value,
                    address = orderAddress.value,
                    lat = orderLat.value,
                    lng = orderLng.value,
                    notes = orderNotes.value,
                    seq = orderSeq.value,
                    total = orderTotal.value,
                    volumes = orderVolumes.value,
                    complement = orderComplement.value
                )
            }

            Toast.makeText(context, "Pedido #$query — Boa entrega!", Toast.LENGTH_SHORT).show()
        } else {
            // The dialog is set visible so the driver can see the error and retry.
            showOrderDialog.value = true
            orderDialogError.value = "Erro ${resp.code()}: ${resp.errorBody()?.string() ?: resp.body()?.error ?: ""}"
        }
    }
    override fun onFailure(call: Call<ErpSimpleResponse>, t: Throwable) {
        loadingOrder.value = false
        showOrderDialog.value = true
        orderDialogError.value = "Falha de rede: ${t.message}"
    }
}
