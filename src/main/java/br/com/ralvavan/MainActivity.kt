/*
 * Chooses which of three screens a driver sees (login, store check-in or the main app), based on
 * login and check-in flags that start out from SessionManager and then live in Compose state.
 * After login it asks for location and notification permissions and a battery-optimization
 * exemption, and it checks the server for a newer app version. It starts and stops the foreground
 * LocationService. The login and check-in screens call the ERP through Retrofit, save what comes
 * back in SessionManager, and then fire callbacks that flip the activity's flags. The main screen
 * polls the ERP every 30 seconds and can switch tracking off when the panel marks the driver
 * unavailable.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import br.com.ralvavan.ui.theme.RalvaVanTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {
    /**
     * Assigned at the start of onCreate, before setContent, because every screen below reads it;
     * touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sessionManager: SessionManager

    /**
     * Reads versionName from the package manager the first time it is used, and falls back to "?"
     * when that is null or the lookup throws. The same value is shown in the UI and compared with
     * the remote version.
     */
    val appVersion by lazy { try { packageManager.getPackageInfo(packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionManager = SessionManager(this)
        // Both flags are read once here, so the first frame already shows the right screen; after
        // a rotation onCreate runs again and reads the saved values anew.
        val initialLoggedIn = sessionManager.isDriverLoggedIn()
        val initialCheckedIn = sessionManager.isCheckedIn()

        enableEdgeToEdge()
        setContent {
            RalvaVanTheme {
                var isLoggedIn by remember { mutableStateOf(initialLoggedIn) }
                var isCheckedIn by remember { mutableStateOf(initialCheckedIn) }
                // Login caches the store list, so a driver who still has to pick a store is asked
                // again after a rotation or restart.
                var pendingStores by remember { mutableStateOf(sessionManager.getStores()) }
                var showUpdateDialog by remember { mutableStateOf(false) }
                
                // Background location is asked for on its own, after fine location, never in the
                // batch below; its result is ignored, since nothing here depends on it.
                val backgroundLocationLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { }

                // Runs when the batch dialog closes: background location is requested only if fine
                // location was granted on Android Q+, while the battery exemption is requested
                // whatever the outcome.
                val permissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestMultiplePermissions()) { perms ->
                    val fine = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true
                    if (fine && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val bgOk = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (!bgOk) backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                    requestBatteryOptimizationExemption()
                }

                // Keyed on isLoggedIn, so it runs on start and again at each login or logout, and
                // does nothing while logged out. Without fine location it requests the batch (plus
                // POST_NOTIFICATIONS on Android 13+). With it, it goes straight to the background
                // and battery steps.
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

                // Runs once per composition; the Retrofit callback only raises the flag, so the
                // dialog appears on the next recomposition.
                LaunchedEffect(Unit) { checkAppVersion(appVersion) { if (it) showUpdateDialog = true } }
                if (showUpdateDialog) {
                    // Confirm opens the download link with ACTION_VIEW; confirm, dismiss and
                    // tapping outside all just hide the dialog, and nothing is stored, so it
                    // appears again on the next launch when the versions still differ.
                    AlertDialog(onDismissRequest = { showUpdateDialog = false }, confirmButton = { Button(onClick = {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app-debug.apk")))
                        showUpdateDialog = false
                    }) { Text("ATUALIZAR") } }, dismissButton = {
                        TextButton(onClick = { showUpdateDialog = false }) { Text("AGORA NÃO") }
                    }, title = { Text("Nova versão disponível") }, text = { Text("Há uma nova versão do aplicativo. Deseja atualizar agora?") })
                }

                // Re-runs whenever either flag changes. Tracking resumes only when logged in,
                // checked in and enabled, and the last stage and any saved active order are pushed
                // into LocationRepository before the service starts.
                LaunchedEffect(isLoggedIn, isCheckedIn) {
                    if (isLoggedIn && isCheckedIn && sessionManager.isTrackingEnabled()) {
                        LocationRepository.updateStatus(sessionManager.getLastStatus())
                        val savedOrderId = sessionManager.getActiveOrderId()
                        if (!savedOrderId.isNullOrBlank()) LocationRepository.setActiveOrder(savedOrderId)
                        startTrackingService()
                    }
                }

                // Logged out shows login. Logged in but not checked in, with a cached store list,
                // shows check-in. Every other case shows the main app, including not checked in
                // with no stores.
                if (!isLoggedIn) {
                    LoginScreen(appVersion, sessionManager) { stores, autoLojaId ->
                        isLoggedIn = true
                        // A single store is checked in automatically; several stores need a choice
                        when {
                            // A non-null id means LoginScreen has already saved the check-in for
                            // that store.
                            autoLojaId != null -> isCheckedIn = true
                            // With one store it is checked in at once; with zero stores nothing is
                            // saved, but the driver still counts as checked in. For example,
                            // stores = [A] saves A's id, name and coordinates.
                            stores.size <= 1 -> {
                                if (stores.isNotEmpty()) sessionManager.saveLojaCheckin(stores[0].loja_id, stores[0].name, stores[0].lat, stores[0].lng)
                                isCheckedIn = true
                            }
                            else -> { pendingStores = stores; isCheckedIn = false }
                        }
                    }
                } else if (!isCheckedIn && pendingStores.isNotEmpty()) {
                    // CheckInScreen saves the chosen store itself before calling back, so this
                    // only has to flip the flag.
                    CheckInScreen(pendingStores, sessionManager) { isCheckedIn = true }
                } else {
                    // Logout stops the service before clearing the session and active order, and
                    // then resets both flags so the login screen shows. Enabling tracking restores
                    // the last stage into the repository before the service starts.
                    MainAppScreen(appVersion, sessionManager, {
                        stopTrackingService(); sessionManager.clearSession(); LocationRepository.clearActiveOrder()
                        isLoggedIn = false; isCheckedIn = false
                    }, { enabled -> if (enabled) { LocationRepository.updateStatus(sessionManager.getLastStatus()); startTrackingService() } else stopTrackingService() })
                }
            }
        }
    }

    /**
     * Returns at once if the app is already exempt; otherwise it opens the system exemption
     * prompt. If no activity can handle that intent, the exception is logged and the flow goes on.
     */
    fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(PowerManager::class.java)
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { data = Uri.parse("package:$packageName") }
            startActivity(intent)
        } catch (e: Exception) { Log.w("SoffioPerms", "Isenção de bateria indisponível: ${e.message}") }
    }

    /**
     * The base URL comes from a system property, with a fixed default. The remote versionCode and
     * the local versionName are compared as strings by inequality only, so local "1.2" against
     * remote "1.3" or "1.1" gives true, and remote "1.2" gives false. A missing body (which
     * includes non-2xx replies) or a network failure gives false.
     */
    fun checkAppVersion(currentVersion: String, onResult: (Boolean) -> Unit) {
        Retrofit.Builder().baseUrl(System.getProperty("ralvavan.version.url", "https://api-gateway.example/prod/")).addConverterFactory(GsonConverterFactory.create()).build()
            .create(GpsApi::class.java).checkVersion().enqueue(object : Callback<VersionResponse> {
                override fun onResponse(call: Call<VersionResponse>, response: Response<VersionResponse>) {
                    val remote = response.body()?.versionCode
                    onResult(remote != null && remote != currentVersion)
                }
                override fun onFailure(call: Call<VersionResponse>, t: Throwable) { onResult(false) }
            })
    }

    /**
     * startForegroundService needs API 26 or higher, and the started service must then call
     * startForeground within the platform's time limit.
     */
    fun startTrackingService() { startForegroundService(Intent(this, LocationService::class.java)) }
    private fun stopTrackingService() = stopService(Intent(this, LocationService::class.java))
}

// MainAppScreen — TopAppBar com botão de ligar + versão + BottomNavigationBar
@Composable
fun MainAppScreen(
    version: String,
    sessionManager: SessionManager,
    onLogout: () -> Unit,
    onToggleTracking: (Boolean) -> Unit
) {
    // Tab index: 0 is delivery, 1 is the queue, 2 is the profile; it maps onto the `when` in the
    // Scaffold content.
    var selectedTab by remember { mutableStateOf(0) }
    // Filled in only by FilaTab through onBadgeChange, so it stays 0 until that tab has been
    // opened.
    var queueBadge by remember { mutableStateOf(0) }
    val context = LocalContext.current
    // Seeded from SessionManager; every place that changes it also writes it back with
    // setTrackingEnabled so the two stay in step.
    var isTrackingEnabled by remember { mutableStateOf(sessionManager.isTrackingEnabled()) }

    // API para enviar status ao ERP
    val erpApiForStatus = remember {
        // The token is read once when the client is built, so a token saved later is not seen by
        // this client until the screen leaves and re-enters composition.
        val token = sessionManager.getDriverToken() ?: "YOUR_API_TOKEN"
        // Every request gets the bearer and JSON Accept headers from the interceptor, with a
        // 15-second connect timeout.
        retrofit2.Retrofit.Builder()
            .baseUrl(LocationService.ERP_BASE_URL)
            .client(
                okhttp3.OkHttpClient.Builder()
                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .addInterceptor { chain ->
                        chain.proceed(
                            chain.request().newBuilder()
                                .addHeader("Authorization", "Bearer $token")
                                .addHeader("Accept", "application/json")
                                .build()
                        )
                    }
                    .build()
            )
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .build()
            .create(ErpApi::class.java)
    }

    // Sincroniza status ao abrir a tela, se o rastreamento estiver ligado
    LaunchedEffect(Unit) {
        // Sends the derived ERP status once on entry, only while tracking is on.
        if (isTrackingEnabled) {
            syncErpStatus(sessionManager, erpApiForStatus)
        }
    }

    // Heartbeat: verifica se o driver foi manualmente desativado no ERP pelo operador
    // Se o status no ERP for INDISPONIVEL e não houver pedido ativo, desconecta localmente.
    LaunchedEffect(Unit) {
        // Runs until MainAppScreen leaves composition, which cancels the coroutine during delay or
        // while suspended on the call.
        while (true) {
            delay(30_000L) // Aguarda 30 segundos antes do primeiro ping e a partir do segundo loop
            // Reads the live state each pass, so toggling tracking off pauses the ping without
            // ending the loop.
            if (isTrackingEnabled) {
                // Suspends until RemoteStatusCallback resumes the continuation with the remote
                // status string or null.
                val remoteStatus = suspendCancellableCoroutine<String?> { cont ->
                    erpApiForStatus.getMe().enqueue(RemoteStatusCallback(cont))
                }
                
                // Only the exact string "INDISPONIVEL" acts here; null and every other status
                // leave tracking alone.
                if (remoteStatus == "INDISPONIVEL") {
                    // Se não tem pedido ativo, ele foi expulso do plantão
                    if (sessionManager.getActiveOrderId().isNullOrBlank()) {
                        // Local state, the stored flag and the repository status are updated
                        // first, then onToggleTracking(false) has the activity stop the service.
                        isTrackingEnabled = false
                        sessionManager.setTrackingEnabled(false)
                        LocationRepository.updateStatus("INDISPONIVEL")
                        onToggleTracking(false)
                        // Safe to call here because LaunchedEffect runs on the composition's
                        // main-thread dispatcher.
                        android.widget.Toast.makeText(context, "Você foi desconectado pelo painel.", android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Soffio v$version",
                        modifier = Modifier.padding(start = 8.dp),
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = { },
                actions = {
                    // Botão de Ligar/Desligar
                    IconButton(
                        onClick = {
                            isTrackingEnabled = !isTrackingEnabled
                            sessionManager.setTrackingEnabled(isTrackingEnabled)
                            
                            if (!isTrackingEnabled) {
                                // Se está desligando, manda o status INDISPONIVEL direto pro serviço
                                android.content.Intent(context, LocationService::class.java).also {
                                    // When switching off, the running service is told to send
                                    // INDISPONIVEL; this intent goes out before
                                    // onToggleTracking(false) below stops the service.
                                    it.action = LocationService.ACTION_SEND_STATUS
                                    it.putExtra(LocationService.EXTRA_STATUS, "INDISPONIVEL")
                                    context.startService(it)
                                }
                                // Keeps the repository's status in step with what was just sent,
                                // so a later restart of tracking starts from it.
                                LocationRepository.updateStatus("INDISPONIVEL")
                            } else {
                                // Se está ligando, atualiza o status remoto
                                syncErpStatus(sessionManager, erpApiForStatus)
                            }
                            onToggleTracking(isTrackingEnabled)
                        }
                    ) {
                        // Green while tracking is on and grey while it is off, the only on-screen
                        // sign of the toggle state.
                        Icon(
                            imageVector = Icons.Default.PowerSettingsNew,
                            contentDescription = "Rastreamento",
                            modifier = Modifier.size(28.dp),
                            tint = if (isTrackingEnabled) Color(0xFF4CAF50) else Color(0xFFAAAAAA)
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            )
        },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = { Icon(Icons.Default.Home, contentDescription = "Entrega") },
                    label = { Text("Entrega") }
                )
                // The badge is drawn only for a positive count, so 0 shows a bare icon.
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    icon = {
                        BadgedBox(badge = {
                            if (queueBadge > 0) Badge { Text("$queueBadge") }
                        }) {
                            Icon(Icons.Default.ViewList, contentDescription = "Fila")
                        }
                    },
                    label = { Text("Fila") }
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = { Icon(Icons.Default.Person, contentDescription = "Perfil") },
                    label = { Text("Perfil") }
                )
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Only the selected tab is in composition; switching away discards that tab's
            // remembered state.
            when (selectedTab) {
                // The toggle coming from the delivery tab updates local state, the stored flag and
                // the activity. Unlike the top-bar button, it sends no INDISPONIVEL intent and no
                // ERP sync itself.
                0 -> EntregaTab(
                    version = version,
                    sessionManager = sessionManager,
                    isTrackingEnabled = isTrackingEnabled,
                    onToggleTracking = { 
                        isTrackingEnabled = it
                        sessionManager.setTrackingEnabled(it)
                        onToggleTracking(it)
                    }
                )
                1 -> FilaTab(
                    sessionManager = sessionManager,
                    onBadgeChange = { queueBadge = it }
                )
                2 -> PerfilTab(
                    sessionManager = sessionManager,
                    onLogout = onLogout
                )
            }
        }
    }
}

/**
 * Returns without a request when there is no driver id. The status is derived from the active
 * order and the last stored stage, and the call is fire-and-forget: both the reply and any failure
 * are dropped.
 */
private fun syncErpStatus(sessionManager: SessionManager, erpApiForStatus: ErpApi) {
    val driverId = sessionManager.getDriverId() ?: return
    val hasOrder = !sessionManager.getActiveOrderId().isNullOrBlank()
    val stage = sessionManager.getLastStatus()
    
    // For example, order "123" with stage "Entregando" gives EM_ROTA; "Voltando" or "Chegando"
    // gives RETORNANDO, with or without an order; "Entregando" with no order falls through to
    // DISPONIVEL.
    val statusErp = if (hasOrder && stage == "Entregando") "EM_ROTA" 
                    else if (stage == "Voltando" || stage == "Chegando") "RETORNANDO" 
                    else "DISPONIVEL"
                    
    erpApiForStatus.updateDriverStatus(driverId, DriverStatusRequest(statusErp)).enqueue(object : Callback<ErpSimpleResponse> {
        override fun onResponse(call: Call<ErpSimpleResponse>, r: retrofit2.Response<ErpSimpleResponse>) {}
        override fun onFailure(call: Call<ErpSimpleResponse>, t: Throwable) {}
    })
}

// ──────────────────────────────────────────────────────────
// LoginScreen — tela de login
// ──────────────────────────────────────────────────────────
@Composable
fun LoginScreen(
    version: String,
    sessionManager: SessionManager,
    onLoginSuccess: (stores: List<StoreOption>, currentLojaId: String?) -> Unit
) {
    // Kept as MutableState objects and read through .value, so the Retrofit callbacks can write
    // them directly.
    val telefone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }

    // Built once per composition with a fixed bearer header, since no driver token exists before
    // login; it uses OkHttp's default timeouts.
    val loginApi = remember {
        retrofit2.Retrofit.Builder()
            .baseUrl(LocationService.ERP_BASE_URL)
            .client(
                okhttp3.OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        chain.proceed(
                            chain.request().newBuilder()
                                .addHeader("Authorization", "Bearer YOUR_API_TOKEN")
                                .addHeader("Accept", "application/json")
                                .build()
                        )
                    }
                    .build()
            )
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .build()
            .create(ErpApi::class.java)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .imePadding()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(60.dp))
        Image(painter = painterResource(id = R.drawable.logo_soffio), contentDescription = "Logo Soffio", modifier = Modifier.size(120.dp).padding(bottom = 16.dp), contentScale = ContentScale.Fit)
        Text("Soffio Entregador", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("Versão $version", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(48.dp))

        OutlinedTextField(
            value = telefone.value,
            onValueChange = { telefone.value = it; errorMsg.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Telefone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it; errorMsg.value = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation()
        )
        if (errorMsg.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMsg.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(32.dp))
        // Both fields are trimmed; if either is then empty, a message is shown and no request is
        // made.
        Button(
            onClick = {
                val tel = telefone.value.trim()
                val pw = password.value.trim()
                if (tel.isEmpty() || pw.isEmpty()) { errorMsg.value = "Preencha todos os campos"; return@Button }
                loading.value = true; errorMsg.value = ""
                loginApi.loginDriver(DriverLoginRequest(tel, pw)).enqueue(object : Callback<DriverLoginResponse> {
                    override fun onResponse(call: Call<DriverLoginResponse>, r: retrofit2.Response<DriverLoginResponse>) {
                        // Counts as a success only with a 2xx code and a non-null token. A null id
                        // is saved as "", and a missing name or phone falls back to the typed
                        // phone.
                        if (r.isSuccessful && r.body()?.token != null) {
                            val b = r.body()!!
                            sessionManager.saveDriverAuth(b.id ?: "", b.token!!, b.nome ?: tel, b.telefone ?: tel)
                            
                            // The store list is saved only when it is non-empty; MainActivity
                            // reads it back as pendingStores after a restart.
                            if (!b.stores.isNullOrEmpty()) {
                                sessionManager.saveStores(b.stores)
                            }
                            // The location is saved only when both coordinates are present.
                            if (b.pizzeria_lat != null && b.pizzeria_lng != null) {
                                sessionManager.savePizzeriaLocation(b.pizzeria_lat, b.pizzeria_lng)
                            }
                            // The matching store supplies the name and coordinates; if the id is
                            // not in the list, the id is used as the name and the coordinates are
                            // null.
                            if (b.current_loja_id != null) {
                                val storeInfo = b.stores?.find { it.loja_id == b.current_loja_id }
                                sessionManager.saveLojaCheckin(b.current_loja_id, storeInfo?.name ?: b.current_loja_id, storeInfo?.lat, storeInfo?.lng)
                            }
                            loading.value = false
                            // Loading is cleared before the callback, because the callback can
                            // replace this screen right away.
                            onLoginSuccess(b.stores ?: emptyList(), b.current_loja_id)
                        } else {
                            loading.value = false
                            // The message is the body's error field, then the raw error body, then
                            // a default. The raw error body can be read only once.
                            errorMsg.value = r.body()?.error ?: r.errorBody()?.string() ?: "Credenciais inválidas"
                        }
                    }
                    override fun onFailure(call: Call<DriverLoginResponse>, t: Throwable) {
                        // Network failures show the exception message and re-enable the button.
                        loading.value = false; errorMsg.value = "Falha de rede: ${t.message}"
                    }
                })
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading.value
        ) {
            // While loading, the button is disabled and shows a spinner in place of its label.
            if (loading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Entrar", fontSize = 18.sp)
        }
        Spacer(Modifier.height(24.dp))
    }
}

// ──────────────────────────────────────────────────────────
// CheckInScreen — seleção de unidade pós-login
// ──────────────────────────────────────────────────────────
@Composable
fun CheckInScreen(
    stores: List<StoreOption>,
    sessionManager: SessionManager,
    onCheckedIn: () -> Unit
) {
    val loading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val api = remember {
        // The token saved at login is read once; if it is missing, the header carries an empty
        // bearer value.
        val token = sessionManager.getDriverToken() ?: ""
        retrofit2.Retrofit.Builder()
            .baseUrl(LocationService.ERP_BASE_URL)
            .client(
                okhttp3.OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        chain.proceed(
                            chain.request().newBuilder()
                                .addHeader("Authorization", "Bearer $token")
                                .addHeader("Accept", "application/json")
                                .build()
                        )
                    }
                    .build()
            )
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .build()
            .create(ErpApi::class.java)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(id = R.drawable.logo_soffio), contentDescription = "Logo", modifier = Modifier.size(100.dp), contentScale = ContentScale.Fit)
        Spacer(Modifier.height(32.dp))
        Text("Em qual unidade você está hoje?", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text("Selecione para iniciar o turno", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(32.dp))

        // All store buttons share one loading flag, so while any request runs every button is
        // disabled and shows a spinner.
        stores.forEach { store ->
            Button(
                onClick = {
                    if (loading.value) return@Button
                    loading.value = true; errorMsg.value = ""
                    api.checkin(DriverCheckinRequest(store.loja_id)).enqueue(object : Callback<DriverCheckinResponse> {
                        override fun onResponse(call: Call<DriverCheckinResponse>, r: retrofit2.Response<DriverCheckinResponse>) {
                            loading.value = false
                            // The store is saved locally only after the server replies with a 2xx
                            // code and ok == true; only then does onCheckedIn let the activity
                            // leave this screen.
                            if (r.isSuccessful && r.body()?.ok == true) {
                                sessionManager.saveLojaCheckin(store.loja_id, store.name, store.lat, store.lng)
                                onCheckedIn()
                            } else {
                                // The server's error text is shown when present; otherwise a fixed
                                // message, with the buttons enabled again for another try.
                                errorMsg.value = r.body()?.error ?: "Erro ao fazer check-in"
                            }
                        }
                        override fun onFailure(call: Call<DriverCheckinResponse>, t: Throwable) {
                            loading.value = false; errorMsg.value = "Falha de rede: ${t.message}"
                        }
                    })
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !loading.value
            ) {
                if (loading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                else Text(store.name, fontSize = 16.sp)
            }
            Spacer(Modifier.height(12.dp))
        }

        // isNotBlank here, unlike LoginScreen's isNotEmpty, so an error made only of whitespace is
        // not shown.
        if (errorMsg.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMsg.value, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
    }
}
