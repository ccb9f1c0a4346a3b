/*
 * Builds the profile tab: the driver's name and phone, the checked-in store, today's numbers, a
 * store switch and logout. Store name, id and list start from SessionManager and are handed to
 * callbacks that may replace them. StatsTodayCallback fills the stats and StoresCallback receives
 * the list holder. Choosing a store runs checkout first, and CheckinRequestCallback takes over the
 * check-in. The dialog shows while showLojaDialog is true, and its spinner while either loading
 * flag is set.
 */
package br.com.ralvavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ─── Perfil: o motorista, a loja do check-in, as corridas de hoje e a saída ────────

@Composable
fun PerfilTab(sessionManager: SessionManager, onLogout: () -> Unit) {
    // Built once per composition of the tab, so it carries the token saved at that moment.
    val erpApi = remember { driverErpApi(sessionManager) }
    val statsToday = remember { mutableStateOf<DriverStatsToday?>(null) }
    val lojaNome = remember { mutableStateOf(sessionManager.getLojaNome()) }
    val currentLojaId = remember { mutableStateOf(sessionManager.getLojaId()) }
    val showLojaDialog = remember { mutableStateOf(false) }
    val loadingLoja = remember { mutableStateOf(false) }
    val loadingStores = remember { mutableStateOf(false) }
    // The saved list shows at once and is what the dialog lists until StoresCallback, which
    // receives this holder, changes it.
    val availableStores = remember { mutableStateOf(sessionManager.getStores()) }
    val lojaError = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the request runs once each time the tab enters composition. Until the
    // answer arrives, statsToday is null and both counters show a dash.
    LaunchedEffect(Unit) { erpApi.getStatsToday().enqueue(StatsTodayCallback(statsToday)) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(sessionManager.getDriverNome() ?: "", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(sessionManager.getDriverTelefone() ?: "", color = Color.Gray)
                Text("Unidade: ${lojaNome.value ?: "—"}")
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("Hoje", fontWeight = FontWeight.Bold)
                Text("Entregas: ${statsToday.value?.deliveries_count ?: "—"}")
                // One decimal in the default locale; for example, 12.345 km shows as 12.3 where
                // the point is used.
                Text("Km rodados: ${statsToday.value?.km_today?.let { "%.1f".format(it) } ?: "—"}")
                // A count kept on this device and read from the session on each recomposition,
                // separate from the ERP's deliveries_count.
                Text("Confirmadas neste aparelho: ${sessionManager.getDeliveriesToday()}", color = Color.Gray)
            }
        }
        // lojaError is reset to an empty string rather than null; the error line hides both.
        OutlinedButton(onClick = {
            lojaError.value = ""
            showLojaDialog.value = true
            loadingStores.value = true
            erpApi.getStores().enqueue(StoresCallback(sessionManager, loadingStores, availableStores, currentLojaId, lojaError))
        }, modifier = Modifier.fillMaxWidth()) { Text("Trocar unidade") }
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Sair") }
    }

    if (showLojaDialog.value) {
        AlertDialog(
            onDismissRequest = { showLojaDialog.value = false },
            title = { Text("Trocar unidade") },
            text = {
                Column {
                    if (loadingStores.value || loadingLoja.value) CircularProgressIndicator()
                    availableStores.value.forEach { store ->
                        TextButton(enabled = !loadingLoja.value, onClick = {
                            // Checkout of the current store first; CheckinRequestCallback then checks in.
                            loadingLoja.value = true
                            lojaError.value = ""
                            erpApi.checkout().enqueue(CheckinRequestCallback(erpApi, store, sessionManager,
                                loadingLoja, lojaNome, currentLojaId, showLojaDialog, lojaError))
                        }) { Text(if (store.loja_id == currentLojaId.value) "${store.name} ✓" else store.name) }
                    }
                    lojaError.value?.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = { showLojaDialog.value = false }) { Text("Fechar") } }
        )
    }
}
