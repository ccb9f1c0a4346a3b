/*
 * Shows the store's order queue to the driver. A Compose tab fetches the queue once when it opens
 * and then every 30 seconds, and keeps the latest reply in remembered state. It then draws one of
 * three things: a "route not integrated" card, nothing, or the counts with the ready orders. Each
 * reply that has a body also pushes the ready count to the caller's badge callback and to
 * LocationRepository. The loop runs inside a LaunchedEffect keyed on Unit, so it starts once when
 * the tab enters composition and is cancelled when the tab leaves it.
 */
package br.com.ralvavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ─── Estado de integração ─────────────────────────────────────────────────────

// Rótulo monoespaçado com o endpoint esperado da fila
private val queueEndpointLabel: @Composable (() -> Unit) = @Composable {
    Text(
        "GET /api/drivers/queue",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
    )
}

// Conteúdo do card exibido enquanto a rota da fila não existe no servidor
private val rotaNaoIntegradaContent: @Composable (ColumnScope.() -> Unit) = @Composable  {
    Column(
        modifier = Modifier.padding(24.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("📋", fontSize = 48.sp)
        Spacer(Modifier.height(12.dp))
        Text("Rota não integrada", fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            "Crie o endpoint GET /api/drivers/queue no DelivGate para ver a fila de pedidos em tempo real.",
            fontSize = 13.sp, color = Color.Gray, textAlign = TextAlign.Center, lineHeight = 19.sp
        )
        Spacer(Modifier.height(16.dp))
        // The Surface gives the endpoint label a small-shaped background in surfaceVariant, set
        // apart from the card's text.
        Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceVariant) {
            queueEndpointLabel()
        }
    }
}

// Conteúdo do card quando a fila está vazia
private val filaVaziaContent: @Composable (ColumnScope.() -> Unit) = @Composable {
    Text(
        "Nenhum pedido pronto para retirada",
        modifier = Modifier.padding(20.dp).fillMaxWidth(),
        fontSize = 14.sp, color = Color.Gray, textAlign = TextAlign.Center
    )
}

// ─── Fila: pedidos da loja, atualizada enquanto a aba está aberta ──────────────

@Composable
fun FilaTab(sessionManager: SessionManager, onBadgeChange: (Int) -> Unit) {
    // remember makes driverErpApi run once while the tab stays in composition, not on every
    // recomposition, so each request reuses the same client.
    val erpApi = remember { driverErpApi(sessionManager) }
    var queue by remember { mutableStateOf<QueueResponse?>(null) }
    var routeMissing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Asked when the tab opens, then every 30 s (the heartbeat's rhythm) while it stays open.
    LaunchedEffect(Unit) {
        while (true) {
            // enqueue returns at once, so the 30 s delay below counts from when a request is sent,
            // not from when its reply arrives.
            erpApi.getQueue().enqueue(object : Callback<QueueResponse> {
                override fun onResponse(call: Call<QueueResponse>, r: Response<QueueResponse>) {
                    // A 404 sets routeMissing and clears error, so the integration card takes the
                    // place of an error line. Any other non-2xx code gives text such as "Erro 500"
                    // and resets routeMissing to false.
                    routeMissing = r.code() == 404
                    error = if (r.isSuccessful || routeMissing) "" else "Erro ${r.code()}"
                    // When there is no body, as with a 404, queue keeps its last value and the
                    // badge is left as it was.
                    val q = r.body() ?: return
                    queue = q
                    onBadgeChange(q.ready)
                    LocationRepository.updateQueueReadyCount(q.ready)
                }
                override fun onFailure(call: Call<QueueResponse>, t: Throwable) {
                    // A network failure only sets error. routeMissing and queue keep their
                    // previous values, so the last known orders stay visible under the message.
                    error = "Falha de rede: ${t.message}"
                }
            })
            delay(30_000L)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Fila de pedidos", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        val q = queue
        // routeMissing is checked first, so after a 404 the integration card shows even if an
        // older queue is still held.
        when {
            routeMissing -> Card(Modifier.fillMaxWidth(), content = rotaNaoIntegradaContent)
            // Until the first body arrives, nothing is drawn below the title and the possible
            // error line.
            q == null -> {}
            else -> {
                Text("Em preparo: ${q.pending}   Prontos: ${q.ready}")
                // forEach draws nothing for an empty list, so either this card or the order cards
                // appear, never both.
                if (q.orders_ready.isEmpty()) Card(Modifier.fillMaxWidth(), content = filaVaziaContent)
                q.orders_ready.forEach { o ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            // A missing index shows as "—" and a missing name as nothing, so an
                            // order with neither reads "#— ".
                            Text("#${o.order_index ?: "—"} ${o.customer_name ?: ""}", fontWeight = FontWeight.Bold)
                            o.address_neighborhood?.let { Text(it, color = Color.Gray) }
                            // The total line appears only when total is not null, and formatReais
                            // formats it.
                            o.total?.let { Text(formatReais(it)) }
                        }
                    }
                }
            }
        }
    }
}
