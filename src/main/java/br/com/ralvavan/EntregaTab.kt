/*
 * Builds the delivery tab: an availability switch, a GPS readout, the active order's card, and the
 * dialogs for taking and delivering an order. Live values come from LocationRepository's flows,
 * while the order's fields are read from SessionManager and read again whenever activeOrderId
 * changes. Taking an order runs findOrder and then despacharPedido, whose answer goes to
 * DispatchOrderCallback. Delivering runs entregarPedido into DeliverConfirmCallback, and both
 * callbacks receive the tab's state holders. The two top-level helpers keep repository, session
 * and LocationService in step, one for a new status and one for dropping the active order.
 */
package br.com.ralvavan

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The stage goes to the repository and the session, and LocationService sends it with the next GPS post.
 */
fun entregaTabSendStatus(sessionManager: SessionManager, context: Context, status: String) {
    // The repository goes first so collectors such as the tab's status line recompose at once, and
    // the session copy outlasts the process. startService then delivers the intent to a running
    // service or creates the service first.
    LocationRepository.updateStatus(status)
    sessionManager.saveLastStatus(status)
    context.startService(Intent(context, LocationService::class.java).apply {
        action = LocationService.ACTION_SEND_STATUS
        putExtra(LocationService.EXTRA_STATUS, status)
    })
}

/**
 * Resets each of the ten order holders to the empties the tab uses when the session has nothing.
 * It then clears the order in session, repository and service, in that order.
 */
fun entregaTabClearOrderState(
    sessionManager: SessionManager, context: Context,
    orderCustomer: MutableState<String>, orderAddress: MutableState<String>,
    orderLat: MutableState<Double>, orderLng: MutableState<Double>, orderNotes: MutableState<String>,
    orderSeq: MutableState<Int>, orderTotal: MutableState<Int>, orderVolumes: MutableState<Int>,
    orderComplement: MutableState<String?>, orderPayment: MutableState<String>
) {
    orderCustomer.value = ""
    orderAddress.value = ""
    orderLat.value = 0.0
    orderLng.value = 0.0
    orderNotes.value = ""
    // -1 means no sequence number; the order card shows "Pedido" without a number for any negative
    // value.
    orderSeq.value = -1
    orderTotal.value = 0
    orderVolumes.value = 0
    orderComplement.value = null
    orderPayment.value = ""
    sessionManager.clearActiveOrder()
    LocationRepository.clearActiveOrder()
    context.startService(Intent(context, LocationService::class.java).apply {
        action = LocationService.ACTION_CLEAR_ORDER
    })
}

/** Amounts come from the ERP in cents. */
fun formatReais(cents: Int): String = "R$ %.2f".format(cents / 100.0)

/**
 * Uses five decimals in the default locale, so the separator follows it. For example, (-23.5569,
 * -46.6619) gives "-23.55690, -46.66190" where the point is used, and null gives a dash.
 */
private fun Pair<Double, Double>?.coords(): String =
    this?.let { "%.5f, %.5f".format(it.first, it.second) } ?: "—"

// ─── Entrega tab: status, GPS, the active order, arrival and delivery ───────────────

@Composable
fun EntregaTab(
    version: String,
    sessionManager: SessionManager,
    isTrackingEnabled: Boolean,
    onToggleTracking: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // Built once while the tab stays composed. Because driverErpApi reads the token when it builds
    // the client, a token saved later is only used after the tab is composed anew.
    val erpApi = remember { driverErpApi(sessionManager) }
    val status by LocationRepository.currentStatus.collectAsState()
    val currentLocation by LocationRepository.currentLocation.collectAsState()
    val lastSentLocation by LocationRepository.lastSentLocation.collectAsState()
    val lastApiResponse by LocationRepository.lastApiResponse.collectAsState()
    val activeOrderId by LocationRepository.activeOrderId.collectAsState()
    // True once arrival was reported for the current order; together with status it decides
    // whether the arrival button is shown.
    val chegouNotificado by LocationRepository.chegouNotificado.collectAsState()

    // Read again from the session whenever the active order changes (also when the service
    // activates one the operator assigned).
    val orderCustomer = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderCustomer() ?: "") }
    val orderAddress = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderAddress() ?: "") }
    val orderLat = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderLat() ?: 0.0) }
    val orderLng = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderLng() ?: 0.0) }
    val orderNotes = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderNotes() ?: "") }
    val orderSeq = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderSeq()) }
    val orderTotal = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderTotal()) }
    val orderPayment = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderPayment() ?: "") }
    val orderVolumes = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderVolumes()) }
    // Kept nullable so the Complemento line is left out entirely when the session has none.
    val orderComplement = remember(activeOrderId) { mutableStateOf(sessionManager.getOrderComplement()) }

    // Dialog state has no key, so it survives order changes. While a request runs, each loading
    // flag disables both the button that opens its dialog and that dialog's Confirmar.
    val showOrderDialog = remember { mutableStateOf(false) }
    val orderCodeInput = remember { mutableStateOf("") }
    val orderDialogError = remember { mutableStateOf("") }
    val loadingOrder = remember { mutableStateOf(false) }
    val showDeliverDialog = remember { mutableStateOf(false) }
    val deliverCodeInput = remember { mutableStateOf("") }
    val deliverDialogError = remember { mutableStateOf("") }
    val loadingDeliver = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Status: ${status ?: "—"}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(if (isTrackingEnabled) "Disponível" else "Indisponível", color = Color.Gray)
                }
                // The switch shows isTrackingEnabled, so it only moves when the caller updates
                // that value. The ERP call is made only when the session has a driver id; without
                // one, only the local toggle happens.
                Switch(checked = isTrackingEnabled, onCheckedChange = { on ->
                    onToggleTracking(on)
                    // Fire-and-forget: the driver's availability for the ERP.
                    sessionManager.getDriverId()?.let { id ->
                        erpApi.updateDriverStatus(id, DriverStatusRequest(if (on) "DISPONIVEL" else "INDISPONIVEL"))
                            .enqueue(EntregaStatusNoopCallback())
                    }
                })
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("GPS atual: ${currentLocation.coords()}")
                Text("Último envio: ${lastSentLocation.coords()}")
                Text("Resposta da API: ${lastApiResponse ?: "—"}", color = Color.Gray)
            }
        }

        // A local copy, because activeOrderId is a delegated property and cannot be smart-cast.
        // This val becomes a non-null String in the else branch, as chegouNoLocal needs.
        val orderId = activeOrderId
        if (orderId.isNullOrBlank()) {
            Button(onClick = {
                orderDialogError.value = ""
                showOrderDialog.value = true
            }, modifier = Modifier.fillMaxWidth(), enabled = !loadingOrder.value) { Text("Pegar pedido") }
        } else {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(if (orderSeq.value >= 0) "Pedido #${orderSeq.value}" else "Pedido", fontWeight = FontWeight.Bold)
                    Text(orderCustomer.value)
                    Text(orderAddress.value)
                    orderComplement.value?.let { Text("Complemento: $it") }
                    if (orderNotes.value.isNotBlank()) Text("Obs: ${orderNotes.value}")
                    // formatReais divides cents by 100, so a total of 8990 shows as "R$ 89.90"
                    // with a point-decimal locale.
                    Text("Valor: ${formatReais(orderTotal.value)} — ${orderPayment.value}")
                    Text("Volumes: ${orderVolumes.value}")
                }
            }
            // The flag is set in session and repository before the request goes out, so the button
            // vanishes on the next recomposition and a second tap cannot send again. The tests
            // expect the button back when the request fails.
            if (status == "Entregando" && !chegouNotificado) {
                Button(onClick = {
                    sessionManager.setChegouNotificado(true)
                    LocationRepository.updateChegouNotificado(true)
                    erpApi.chegouNoLocal(orderId).enqueue(ChegouNotificadoCallback(sessionManager))
                }, modifier = Modifier.fillMaxWidth()) { Text("Cheguei no local") }
            }
            Button(onClick = {
                deliverDialogError.value = ""
                showDeliverDialog.value = true
            }, modifier = Modifier.fillMaxWidth(), enabled = !loadingDeliver.value) { Text("Confirmar entrega") }
        }
        Text("Versão $version", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }

    if (showOrderDialog.value) {
        CodeDialog("Pegar pedido", "Código do pedido", orderCodeInput, orderDialogError, loadingOrder,
            onDismiss = { showOrderDialog.value = false }) { query ->
            loadingOrder.value = true
            erpApi.findOrder(query).enqueue(object : Callback<ErpOrderDetails> {
                override fun onResponse(call: Call<ErpOrderDetails>, r: Response<ErpOrderDetails>) {
                    // A non-2xx answer and a body without an id both count as not found. The
                    // dialog stays open with loadingOrder cleared so the driver can retry.
                    val id = r.body()?.id
                    if (!r.isSuccessful || id == null) {
                        loadingOrder.value = false
                        orderDialogError.value = "Pedido não encontrado"
                        return
                    }
                    // The dialog closes before dispatch while loadingOrder stays true, keeping the
                    // take-order button disabled. DispatchOrderCallback receives that flag, the
                    // first response and the query along with every order holder.
                    showOrderDialog.value = false
                    erpApi.despacharPedido(id, ErpDispatchData(sessionManager.getDriverNome() ?: "", sessionManager.getDriverTelefone() ?: ""))
                        .enqueue(DispatchOrderCallback(id, sessionManager, context, r, query, loadingOrder, erpApi,
                            showOrderDialog, orderCodeInput, orderCustomer, orderAddress, orderLat, orderLng, orderNotes,
                            orderSeq, orderTotal, orderPayment, orderVolumes, orderComplement, orderDialogError))
                }
                // Only transport failures reach here. The message embeds t.message, which may
                // itself be null and then shows as "null".
                override fun onFailure(call: Call<ErpOrderDetails>, t: Throwable) {
                    loadingOrder.value = false
                    orderDialogError.value = "Falha de rede: ${t.message}"
                }
            })
        }
    }

    // Shown only while an order is active, which also makes the !! below hold for this
    // composition.
    if (showDeliverDialog.value && !activeOrderId.isNullOrBlank()) {
        val orderId = activeOrderId!!
        CodeDialog("Confirmar entrega", "Código do cliente", deliverCodeInput, deliverDialogError, loadingDeliver,
            onDismiss = { showDeliverDialog.value = false }) { code ->
            loadingDeliver.value = true
            // The code the driver typed is sent as the customer's code. The answer goes to
            // DeliverConfirmCallback, which gets the same holders entregaTabClearOrderState takes,
            // plus erpApi and the error state.
            erpApi.entregarPedido(orderId, ErpDeliverData(code)).enqueue(
                DeliverConfirmCallback(sessionManager, context, loadingDeliver, showDeliverDialog, deliverCodeInput,
                    orderCustomer, orderAddress, orderLat, orderLng, orderNotes, orderSeq, orderTotal, orderVolumes,
                    orderComplement, orderPayment, erpApi, deliverDialogError))
        }
    }
}

/** A dialog asking for one code: the order's to take it, the customer's to deliver it. */
@Composable
private fun CodeDialog(
    title: String, label: String,
    input: MutableState<String>, error: MutableState<String>, loading: MutableState<Boolean>,
    onDismiss: () -> Unit, onConfirm: (String) -> Unit
) {
    // The input and error holders belong to the caller and are not cleared here, so a rejected
    // code stays in the field for editing. Confirmar trims the input and does nothing when it is
    // empty, so onConfirm never gets a blank value.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = input.value, onValueChange = { input.value = it; error.value = "" },
                    label = { Text(label) }, singleLine = true)
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(onClick = { input.value.trim().takeIf { it.isNotEmpty() }?.let(onConfirm) }, enabled = !loading.value) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
