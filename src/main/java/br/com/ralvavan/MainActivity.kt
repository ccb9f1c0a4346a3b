package br.com.ralvavan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import br.com.ralvavan.ui.theme.RalvaVanTheme
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {
    lateinit var sessionManager: SessionManager

    /**
     * Falls back to "?" when versionName is null or the lookup throws. checkAppVersion then sees a
     * mismatch with any remote value, so the update dialog appears.
     */
    val appVersion by lazy { try { packageManager.getPackageInfo(packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionManager = SessionManager(this)
        val initialLoggedIn = sessionManager.isDriverLoggedIn
        val initialCheckedIn = sessionManager.isCheckedIn

        enableEdgeToEdge()
        setContent {
            RalvaVanTheme {
                var isLoggedIn by remember { mutableStateOf(initialLoggedIn) }
                var isCheckedIn by remember { mutableStateOf(initialCheckedIn) }
                var pendingStores by remember { mutableStateOf<List<StoreOption>>(emptyList()) }
                var showUpdateDialog by remember { mutableStateOf(false) }
                
                val backgroundLocationLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { }

                // Android Q and later grants background location only in a separate request made
                // after fine location. So it is chained here, once fine is granted. The battery
                // exemption is asked for whatever the user chose.
                val permissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestMultiplePermissions()) { perms ->
                    val fine = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true
                    if (fine && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val bgOk = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (!bgOk) backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                    requestBatteryOptimizationExemption()
                }

                // Keyed on isLoggedIn, so the permission flow runs at startup for a saved session
                // and again right after login.
                LaunchedEffect(isLoggedIn) {
                    if (isLoggedIn) {
                        val fineOk = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (!fineOk) {
                            val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS)
                            permissionLauncher.launch(perms.toTypedArray())
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val bgOk = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                                if (!bgOk) backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            }
                            requestBatteryOptimizationExemption()
                        }
                    }
                }

                LaunchedEffect(Unit) { checkAppVersion(appVersion) { if (it) showUpdateDialog = true } }
                if (showUpdateDialog) {
                    AlertDialog(onDismissRequest = { showUpdateDialog = false }, confirmButton = { Button(onClick = {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app-debug.apk")))
                        showUpdateDialog = false
                    }) { Text("ATUALIZAR") } }, dismissButton = {
                        TextButton(onClick = { showUpdateDialog = false }) { Text("AGORA NÃO") }
                    }, title = { Text("Nova versão disponível") }, text = { Text("Há uma nova versão do aplicativo. Deseja atualizar agora?") })
                }

                // Before the service starts, this restores the saved status and active order, so
                // tracking resumes after a restart. It runs only when tracking was left enabled.
                LaunchedEffect(isLoggedIn, isCheckedIn) {
                    if (isLoggedIn && isCheckedIn && sessionManager.isTrackingEnabled) {
                        LocationRepository.updateStatus(sessionManager.lastStatus)
                        val savedOrderId = sessionManager.activeOrderId
                        if (!savedOrderId.isNullOrBlank()) LocationRepository.setActiveOrder(savedOrderId)
                        startTrackingService()
                    }
                }

                if (!isLoggedIn) {
                    LoginScreen(appVersion, sessionManager) { stores, autoLojaId ->
                        isLoggedIn = true
                        // A single store is checked in automatically; several stores need a choice
                        when {
                            autoLojaId != null -> isCheckedIn = true
                            // With zero stores the driver is marked checked in without any store
                            // being saved. With one store, that store is saved first.
                            stores.size <= 1 -> {
                                if (stores.isNotEmpty()) sessionManager.saveLojaCheckin(stores[0].loja_id, stores[0].name, stores[0].lat, stores[0].lng)
                                isCheckedIn = true
                            }
                            else -> { pendingStores = stores; isCheckedIn = false }
                        }
                    }
                } else if (!isCheckedIn && pendingStores.isNotEmpty()) {
                    CheckInScreen(pendingStores, sessionManager) { isCheckedIn = true }
                } else {
                    MainAppScreen(appVersion, sessionManager, {
                        // The service is stopped before the session is cleared, so it is not left
                        // running without a session.
                        stopTrackingService(); sessionManager.clearSession(); LocationRepository.clearActiveOrder()
                        isLoggedIn = false; isCheckedIn = false
                    }, { enabled -> if (enabled) { LocationRepository.updateStatus(sessionManager.lastStatus); startTrackingService() } else stopTrackingService() })
                }
            }
        }
    }

    fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(PowerManager::class.java)
        // Returns early so the system settings prompt is not reopened once the exemption is
        // granted.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // Some devices have no screen for this intent. Failure is only logged, and the permission
        // flow carries on.
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { data = Uri.parse("package:$packageName") }
            startActivity(intent)
        } catch (e: Exception) { Log.w("SoffioPerms", "Isenção de bateria indisponível: ${e.message}") }
    }

    fun checkAppVersion(currentVersion: String, onResult: (Boolean) -> Unit) {
        Retrofit.Builder().baseUrl("https://api-gateway.example/prod/").addConverterFactory(GsonConverterFactory.create()).build()
            .create(GpsApi::class.java).checkVersion().enqueue(object : Callback<VersionResponse> {
                override fun onResponse(call: Call<VersionResponse>, response: Response<VersionResponse>) {
                    val remote = response.body()?.versionCode
                    // Any difference from the remote value counts as an update, including an older
                    // remote value. A missing body, an HTTP error or a network failure never shows
                    // the dialog.
                    onResult(remote != null && remote != currentVersion)
                }
                override fun onFailure(call: Call<VersionResponse>, t: Throwable) { onResult(false) }
            })
    }

    /**
     * Android requires a service started this way to call startForeground shortly after it starts,
     * or the system stops the app.
     */
    fun startTrackingService() { startForegroundService(Intent(this, LocationService::class.java)) }
    private fun stopTrackingService() = stopService(Intent(this, LocationService::class.java))
}
