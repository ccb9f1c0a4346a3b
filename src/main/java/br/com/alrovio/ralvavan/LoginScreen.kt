/*
 * Shows a numeric user-id field and a masked password field and checks them against the validUsers
 * map passed in, with no network call. The three remembered strings survive recomposition. Typing
 * in either field clears the error, so its line disappears at once. A press of the button either
 * writes one of two error texts or hands the id, parsed to Int, to onLoginSuccess.
 */
package br.com.alrovio.ralvavan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ──────────────────────────────────────────────────────────
// LoginScreen — login por id de usuário contra a tabela local
// ──────────────────────────────────────────────────────────
@Composable
fun LoginScreen(onLoginSuccess: (Int) -> Unit, validUsers: Map<String, String>) {
    val userId = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("RalvaVan", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(48.dp))
        // The Number keyboard only suggests digits and the value is not filtered, so the click
        // handler still sees whatever was typed.
        OutlinedTextField(
            value = userId.value,
            onValueChange = { userId.value = it; errorMsg.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Usuário") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it; errorMsg.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation()
        )
        // The 8dp gap sits inside the if, so the layout closes up when there is no message.
        if (errorMsg.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMsg.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = {
                val id = userId.value.trim()
                val pw = password.value.trim()
                when {
                    // Both values are trimmed first, so a field holding only spaces counts as
                    // empty here.
                    id.isEmpty() || pw.isEmpty() -> errorMsg.value = "Preencha todos os campos"
                    // An id missing from the map gives null, which never equals the non-empty pw,
                    // so unknown users land here too. For example, id " 7 " and pw "abc" with
                    // validUsers["7"] == "abc" pass and call onLoginSuccess(7).
                    validUsers[id] != pw -> errorMsg.value = "Usuário ou senha inválidos"
                    else -> onLoginSuccess(id.toInt())
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) { Text("Entrar", fontSize = 18.sp) }
    }
}
