/*
 * Shows a themed Compose login screen and, when it reports a successful login, starts a foreground
 * location service for that user. The id-to-password map and a success callback are both handed to
 * LoginScreen. This class only reacts to that callback: it sends the Int id to LocationService as
 * an intent extra and shows a short confirmation toast.
 */
package br.com.alrovio.ralvavan

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import br.com.ralvavan.LocationService
import br.com.ralvavan.ui.theme.RalvaVanTheme

class MainActivity : ComponentActivity() {
    // User id -> password accepted by the login screen
    private val validUsers = mapOf(
        "192" to "PASSWORD_PLACEHOLDER_192",
        "101" to "PASSWORD_PLACEHOLDER_101",
        "212" to "PASSWORD_PLACEHOLDER_212",
        "285" to "PASSWORD_PLACEHOLDER_285",
        "372" to "PASSWORD_PLACEHOLDER_372",
        "426" to "PASSWORD_PLACEHOLDER_426",
        "552" to "PASSWORD_PLACEHOLDER_552",
        "587" to "PASSWORD_PLACEHOLDER_587",
        "672" to "PASSWORD_PLACEHOLDER_672",
        "728" to "PASSWORD_PLACEHOLDER_728",
        "818" to "PASSWORD_PLACEHOLDER_818",
        "922" to "PASSWORD_PLACEHOLDER_922"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RalvaVanTheme {
                LoginScreen(
                    onLoginSuccess = { userId -> startTrackingService(userId) },
                    validUsers = validUsers
                )
            }
        }
    }

    private fun startTrackingService(userId: Int) {
        val intent = Intent(this, LocationService::class.java).apply {
            // LocationService has to read the id under this exact key, userId, to receive it.
            putExtra("userId", userId)
        }
        // A service started this way must call startForeground soon after starting, or Android
        // stops it.
        startForegroundService(intent)
        Toast.makeText(this, "Rastreamento iniciado para o usuário $userId", Toast.LENGTH_SHORT).show()
    }
}
