/*
 * Runs a foreground location service for a driver. Fused location fixes arrive on a dedicated
 * handler thread. Each fix updates LocationRepository, moves the status automatically by distance
 * to the store, and is posted with throttling to a legacy GPS endpoint and, while an order is
 * active, to the ERP tracking endpoint. A start intent either carries an action (set order, clear
 * order, send status) or runs the full start path. That path restores the saved order and status
 * from SessionManager, enters the foreground, requests updates, schedules a 30 s remote poll and
 * syncs the ERP driver status. The poll can stop the service, activate a dispatched order, clear
 * it or mark arrival. SessionManager and LocationRepository hold the shared state, and most writes
 * go to both so a restarted service sees the same order, status and arrival flag.
 */
package br.com.ralvavan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LocationService : Service() {

    private lateinit var sessionManager: SessionManager
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Created in onCreate, acquired on each full start and released in onDestroy; it stays null
     * only if onCreate never ran.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Last fix handed to the legacy API; the next fix is measured against it for the 20 m rule,
     * and a successful response writes it again.
     */
    @Volatile private var lastLocationForAutoSend: Location? = null
    /**
     * Most recent fix from any callback; status sends and shutdown reuse it, so nothing goes to
     * the legacy API from those paths before the first fix arrives.
     */
    @Volatile private var lastKnownLocation: Location? = null
    /**
     * Makes the CHEGANDO_LOJA ERP call fire once per return trip; it is cleared on reaching Livre,
     * on a network failure of that call, and when a new order is auto-activated.
     */
    @Volatile private var chegandoLojaReported: Boolean = false

    // Throttle do tracking ERP: envia após 30s ou 20m de deslocamento
    @Volatile private var lastErpSentTimeMs: Long = 0
    /**
     * Both ERP throttle fields are reset when an order is cleared, so the first fix of the next
     * order has no previous location and is sent at once.
     */
    @Volatile private var lastErpTrackingLocation: Location? = null

    // Thread dedicada para os callbacks de localização
    private lateinit var locationHandlerThread: HandlerThread

    // Checa status remoto a cada 30s; backend pode sinalizar INDISPONIVEL
    private val statusPollHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each check, so polling repeats every 30 s until removeCallbacks
     * runs in onDestroy or markIndisponivelAndStop; onStartCommand removes any pending copy before
     * posting, so repeated starts don't stack loops.
     */
    private val statusPollRunnable = object : Runnable {
        override fun run() {
            checkRemoteStatus()
            statusPollHandler.postDelayed(this, 30_000L)
        }
    }

    /**
     * Built on first use; the ralvavan.gps.url system property overrides the base URL, and the
     * interceptor logs full request and response bodies at debug level.
     */
    private val legacyApi: GpsApi by lazy {
        val logging =
            HttpLoggingInterceptor { message -> Log.d("SoffioGPS", message) }
                .apply { level = HttpLoggingInterceptor.Level.BODY }

        Retrofit.Builder()
            .baseUrl(System.getProperty("ralvavan.gps.url", "https://gps-api.example/prod/"))
            .client(OkHttpClient.Builder().addInterceptor(logging).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GpsApi::class.java)
    }

    /**
     * The interceptor reads the driver token from the session on every request rather than once,
     * so a token saved later is used by later calls; a null or blank token falls back to
     * ERP_API_TOKEN_FALLBACK.
     */
    private val erpApi: ErpApi by lazy {
        Retrofit.Builder()
            .baseUrl(ERP_BASE_URL)
            .client(
                OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        val token = sessionManager.getDriverToken()?.takeIf { it.isNotBlank() }
                            ?: ERP_API_TOKEN_FALLBACK
                        chain.proceed(
                            chain.request().newBuilder()
                                .addHeader("Authorization", "Token $token")
                                .build()
                        )
                    }
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ErpApi::class.java)
    }

    private val notificationChannelId = "location_channel"
    /**
     * Lazy, so it is first resolved from the service context when a notification is posted or a
     * channel is created.
     */
    private val notificationManager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    // Coordenadas da loja; fallback para as da pizzaria e, por fim, coordenadas fixas
    private fun getRefLocation(): Location = Location("").apply {
        // Latitude and longitude fall back independently: store value, then pizzeria value, then
        // the fixed constant. A new Location is built on each call, so session changes apply from
        // the next fix.
        latitude  = sessionManager.getLojaLat()  ?: sessionManager.getPizzeriaLat() ?: -23.6240966
        longitude = sessionManager.getLojaLng()  ?: sessionManager.getPizzeriaLng() ?: -46.6723134
    }

    /**
     * Sets up shared objects only. No tracking starts here; that happens on onStartCommand's full
     * start path.
     */
    override fun onCreate() {
        super.onCreate()
        sessionManager = SessionManager(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off; it is acquired later with
        // a timeout.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "RalvaVan:LocationWakeLock"
        )

        // Location callbacks run on this thread's looper instead of the main one; onDestroy
        // removes the updates before quitting it.
        locationHandlerThread = HandlerThread("SoffioLocationThread").also { it.start() }

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // One result may batch several fixes; each is processed in order, so the throttle
                // and status state advance fix by fix.
                for (location in locationResult.locations) {
                    LocationRepository.updateCurrentLocation(location.latitude, location.longitude)
                    lastKnownLocation = location
                    checkAndSendLocation(location)
                }
            }
        }
    }

    /**
     * Action intents return early without entering the foreground or requesting updates, so a
     * service first started by an action has no tracking yet. Any other intent, including the null
     * one from a sticky restart, takes the full start path below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SET_ORDER -> {
                val orderId = intent.getStringExtra(EXTRA_ORDER_ID)
                // A missing or blank order id is ignored and nothing changes.
                if (!orderId.isNullOrBlank()) {
                    LocationRepository.setActiveOrder(orderId)
                    sessionManager.saveActiveOrderId(orderId)
                    updateNotification()
                }
                return START_STICKY
            }
            ACTION_CLEAR_ORDER -> {
                // Clearing also resets the ERP throttle, so the next order's first fix is sent
                // immediately.
                LocationRepository.clearActiveOrder()
                sessionManager.clearActiveOrder()
                lastErpTrackingLocation = null
                lastErpSentTimeMs = 0
                updateNotification()
                return START_STICKY
            }
            ACTION_SEND_STATUS -> {
                // Without a status extra nothing is sent. Otherwise the status goes to the legacy
                // API with the last fix, or is skipped if no fix has arrived yet.
                val status = intent.getStringExtra(EXTRA_STATUS) ?: return START_STICKY
                lastKnownLocation?.let { loc -> sendToLegacyApi(loc, status) }
                // INDISPONIVEL também é enviado ao backend ERP
                if (status == "INDISPONIVEL") {
                    // Only INDISPONIVEL is forwarded to the ERP, and only with a non-blank driver
                    // id; the response and any failure are ignored.
                    val driverId = sessionManager.getDriverId()
                    if (!driverId.isNullOrBlank()) {
                        erpApi.updateDriverStatus(driverId, DriverStatusRequest("INDISPONIVEL"))
                            .enqueue(object : Callback<ErpSimpleResponse> {
                                override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
                                override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {}
                            })
                    }
                }
                return START_STICKY
            }
        }

        // The older entry starts the service for its user; the id goes with each GPS post.
        if (intent?.hasExtra("userId") == true) sessionManager.saveUserId(intent.getIntExtra("userId", -1))

        // Restaura o pedido salvo na sessão
        val savedOrderId = sessionManager.getActiveOrderId()
        // Puts the saved order back into the repository so tracking, arrival checks and the
        // notification resume after a restart; the arrival flag is restored only when it is set.
        if (!savedOrderId.isNullOrBlank()) {
            LocationRepository.setActiveOrder(savedOrderId)
            if (sessionManager.getChegouNotificado()) {
                LocationRepository.updateChegouNotificado(true)
            }
        }
        // Restaura o último status salvo
        sessionManager.getLastStatus().takeIf { it.isNotBlank() }?.let {
            // A blank saved status leaves the repository's current status untouched.
            LocationRepository.updateStatus(it)
        }
        // Runs on every full start; reusing id 1 replaces the existing ongoing notification.
        startForegroundServiceWithNotification()
        requestLocationUpdates()

        // Inicia poll de status remoto (backend pode forçar INDISPONIVEL)
        statusPollHandler.removeCallbacks(statusPollRunnable)
        // The first remote check runs 30 s after start, not immediately.
        statusPollHandler.postDelayed(statusPollRunnable, 30_000L)

        wakeLock?.let {
            // Timeout is 12 × 60 × 60 × 1000 = 43,200,000 ms (12 h). The isHeld check keeps
            // repeated starts from acquiring it again.
            if (!it.isHeld) it.acquire(12 * 60 * 60 * 1000L)
        }

        // Sincroniza status ERP com estado atual
        syncErpStatusOnStart()

        // START_STICKY lets the system recreate the service with a null intent, which takes the
        // full start path and restores state from the session.
        return START_STICKY
    }

    /**
     * Processa cada nova localização: automação de status e envios ao backend.
     */
    private fun checkAndSendLocation(currentLocation: Location) {
        // Read once; later checks compare against this pre-transition value, so the 2 km warning
        // below still sees Voltando on the fix that switches to Chegando.
        val currentStatus = LocationRepository.currentStatus.value

        // Auto-transição Voltando → Chegando → Livre conforme distância à loja
        val dist = currentLocation.distanceTo(getRefLocation())
        // Example: Voltando at 300 m becomes Chegando; Voltando or Chegando at 80 m becomes Livre;
        // Voltando at 800 m is unchanged. The 100 m cases come first, so Voltando inside 100 m
        // goes straight to Livre. Entregando and every other status are never changed here.
        val newStatus = when {
            currentStatus == "Voltando" && dist <= 100f -> "Livre"
            currentStatus == "Chegando" && dist <= 100f -> "Livre"
            currentStatus == "Voltando" && dist <= 500f -> "Chegando"
            else -> currentStatus
        }
        val statusChanged = newStatus != currentStatus
        // newStatus is null only when currentStatus is null, and then statusChanged is already
        // false.
        if (statusChanged && newStatus != null) {
            LocationRepository.updateStatus(newStatus)
            // Persiste transição automática em sessão
            sessionManager.saveLastStatus(newStatus)
            // Reaching Livre ends the return trip: the approach flag is reset and the ERP is told
            // DISPONIVEL when a driver id exists.
            if (newStatus == "Livre") {
                chegandoLojaReported = false // reset para próxima retornada
                // Sincroniza DISPONIVEL com o ERP
                val driverId = sessionManager.getDriverId()
                if (!driverId.isNullOrBlank()) {
                    erpApi.updateDriverStatus(driverId, DriverStatusRequest("DISPONIVEL"))
                        .enqueue(object : Callback<ErpSimpleResponse> {
                            override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
                            override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {}
                        })
                }
            }
        }

        // Aviso de aproximação: motorista voltando em 2km da loja → avisa ERP que está chegando
        if (currentStatus == "Voltando" && dist <= 2000f && !chegandoLojaReported) {
            // Set before the call so fixes arriving while it is in flight don't repeat it. It is
            // also set when no driver id exists, so nothing is sent later in the trip. Only a
            // network failure clears it; an HTTP error response leaves it set.
            chegandoLojaReported = true
            val driverId = sessionManager.getDriverId()
            if (!driverId.isNullOrBlank()) {
                erpApi.updateDriverStatus(driverId, DriverStatusRequest("CHEGANDO_LOJA"))
                    .enqueue(object : Callback<ErpSimpleResponse> {
                        override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
                        override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {
                            chegandoLojaReported = false // permite nova tentativa no próximo ciclo
                            android.util.Log.w("SoffioERP", "Falha ao set CHEGANDO_LOJA: ${t.message}")
                        }
                    })
            }
        }

        // Telemetria GPS legada
        val lastLoc = lastLocationForAutoSend
        // lastSentTimeMs starts at 0, so the first fix after creation always passes the 30 s test.
        // Example: moving 12 m, 10 s after the last send, is skipped; moving 25 m or waiting 30 s
        // is sent.
        val timeSinceLegacy = System.currentTimeMillis() - lastSentTimeMs
        if (statusChanged || lastLoc == null || currentLocation.distanceTo(lastLoc) >= 20 || timeSinceLegacy >= 30_000L) {
            // Updated before the request, so a failed send still throttles the next fixes; a
            // successful response writes both again.
            lastLocationForAutoSend = currentLocation
            lastSentTimeMs = System.currentTimeMillis()
            // Sends newStatus, so an automatic transition reaches the legacy API on the same fix.
            sendToLegacyApi(currentLocation, newStatus)
        }

        // The notification text depends on status, so it is rebuilt only when the status moved.
        if (statusChanged) updateNotification()

        // GPS tracking para o ERP — throttled: statusChanged OU ≥20m OU ≥30s desde último envio
        val activeOrderId = LocationRepository.activeOrderId.value
        // ERP tracking and arrival detection run only while the repository holds an active order.
        if (!activeOrderId.isNullOrBlank()) {
            val lastLoc = lastErpTrackingLocation
            val timeSinceLast = System.currentTimeMillis() - lastErpSentTimeMs
            // Same rules as the legacy throttle but with separate state, so each endpoint is paced
            // on its own sends.
            val shouldSend = statusChanged ||
                    lastLoc == null ||
                    currentLocation.distanceTo(lastLoc) >= 20f ||
                    timeSinceLast >= 30_000L
            if (shouldSend) {
                lastErpTrackingLocation = currentLocation
                lastErpSentTimeMs = System.currentTimeMillis()
                sendTrackingToErp(currentLocation, activeOrderId)
            }

            // Detecção de chegada via GPS durante a entrega
            // Dispara quando o motorista está a ≤50m do destino e ainda não notificou
            if (LocationRepository.currentStatus.value == "Entregando" && !sessionManager.getChegouNotificado()) {
                // Destination coordinates come from the session; without both, arrival is never
                // detected from GPS.
                val destLat = sessionManager.getOrderLat()
                val destLng = sessionManager.getOrderLng()
                if (destLat != null && destLng != null) {
                    val destLoc = Location("").apply { latitude = destLat; longitude = destLng }
                    // Within 50 m the flag is set in both stores before the call, so later fixes
                    // don't resend; sendChegouNoLocal clears it again if the call fails.
                    if (currentLocation.distanceTo(destLoc) <= 50f) {
                        sessionManager.setChegouNotificado(true)
                        LocationRepository.updateChegouNotificado(true)
                        sendChegouNoLocal(activeOrderId)
                    }
                }
            }
        }
    }

    /**
     * Time of the last legacy send, written both by the throttle and by the success callback.
     */
    @Volatile private var lastSentTimeMs = 0L

    /**
     * statusOverride replaces the repository status. A stored user id of -1 means none and is sent
     * as null. Each response, successful or not, updates the repository's API message with the
     * body message or "Erro <code>".
     */
    private fun sendToLegacyApi(location: Location, statusOverride: String? = null) {
        val data = GpsData(
            latitude = location.latitude,
            longitude = location.longitude,
            userId = sessionManager.getUserId().takeIf { it != -1 },
            status = statusOverride ?: LocationRepository.currentStatus.value,
            driver_name = sessionManager.getDriverNome(),
            driver_phone = sessionManager.getDriverTelefone()
        )
        legacyApi.sendGpsData(data).enqueue(object : Callback<GpsResponse> {
            override fun onResponse(call: Call<GpsResponse>, response: Response<GpsResponse>) {
                LocationRepository.updateApiResponse(response.body()?.message ?: "Erro ${response.code()}")
                // Only a successful post records the location as the last one sent in the
                // repository.
                if (response.isSuccessful) {
                    lastLocationForAutoSend = location
                    lastSentTimeMs = System.currentTimeMillis()
                    LocationRepository.updateLastSentLocation(location.latitude, location.longitude)
                }
            }
            override fun onFailure(call: Call<GpsResponse>, t: Throwable) {
                LocationRepository.updateApiResponse("Falha de rede: ${t.message}")
            }
        })
    }

    /**
     * Sends only coordinates and a driver name, defaulting to "Motorista"; the response and
     * failures are ignored.
     */
    private fun sendTrackingToErp(location: Location, orderId: String) {
        val data = ErpTrackingData(
            lat = location.latitude,
            lng = location.longitude,
            driver_name = sessionManager.getDriverNome() ?: "Motorista"
        )
        erpApi.updateTracking(orderId, data).enqueue(object : Callback<ErpSimpleResponse> {
            override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
            override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) { }
        })
    }

    /**
     * Posts arrival for the order. The caller has already set the arrival flag, and both failure
     * paths clear it so the next GPS fix within 50 m tries again.
     */
    private fun sendChegouNoLocal(orderId: String) {
        erpApi.chegouNoLocal(orderId).enqueue(object : Callback<ErpSimpleResponse> {
            override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {
                // An HTTP error counts as a failure, the same as a network error.
                if (!r.isSuccessful) {
                    // Reverte flag para permitir nova tentativa em caso de falha HTTP
                    sessionManager.setChegouNotificado(false)
                    LocationRepository.updateChegouNotificado(false)
                } else {
                    android.util.Log.d("SoffioERP", "chegouNoLocal OK — pedido $orderId")
                }
            }
            override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {
                // Falha de rede: reverte para retry no próximo ciclo GPS
                sessionManager.setChegouNotificado(false)
                LocationRepository.updateChegouNotificado(false)
                android.util.Log.w("SoffioERP", "chegouNoLocal falhou: ${t.message}")
            }
        })
    }

    /**
     * Requests high-accuracy fixes about every 5 s, accepting them as often as every 2 s,
     * delivered on the handler thread's looper. Without location permission the request throws
     * SecurityException and the service stops itself.
     */
    private fun requestLocationUpdates() {
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
            .setMinUpdateIntervalMillis(2_000L)
            .build()

        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                locationHandlerThread.looper
            )
        } catch (e: SecurityException) {
            stopSelf()
        }
    }

    /**
     * Ongoing and low priority; the builder shared by the start notification and every update to
     * id 1.
     */
    private fun buildNotification(title: String, content: String): Notification {
        return NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Runs on every full start; recreating an existing channel with the same id is allowed. On
     * Android 10 and later the location foreground-service type is passed with the notification.
     */
    private fun startForegroundServiceWithNotification() {
        val channel = NotificationChannel(
            notificationChannelId,
            "Soffio GPS",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(channel)

        val notification = buildNotification("Soffio — GPS Ativo", "Rastreamento em execução")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Id 1 is the same id updateNotification posts to, so updates replace this
            // notification.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }
    }

    /**
     * Binding is not supported; the service is controlled only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Stops the poll first so no check runs during teardown. INDISPONIVEL goes to the legacy API
     * with the last fix, and to the ERP only when no order is saved, so an interrupted delivery
     * keeps its ERP status. Then updates are removed, the wake lock is released and the thread
     * quits.
     */
    override fun onDestroy() {
        statusPollHandler.removeCallbacks(statusPollRunnable)
        // Serviço encerrado — sinaliza INDISPONIVEL
        lastKnownLocation?.let { loc -> sendToLegacyApi(loc, "INDISPONIVEL") }
        // Sincroniza INDISPONIVEL com ERP — ignora se há pedido ativo
        val driverId = sessionManager.getDriverId()
        if (!driverId.isNullOrBlank() && sessionManager.getActiveOrderId().isNullOrBlank()) {
            erpApi.updateDriverStatus(driverId, DriverStatusRequest("INDISPONIVEL"))
                .enqueue(object : Callback<ErpSimpleResponse> {
                    override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
                    override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {}
                })
        }
        fusedLocationClient.removeLocationUpdates(locationCallback)
        if (wakeLock?.isHeld == true) wakeLock?.release()
        locationHandlerThread.quitSafely()
        super.onDestroy()
    }

    /**
     * An active order with Entregando shows the customer and the address, or a placeholder when
     * there is no address. Voltando and Chegando show the return text. Any other status is shown
     * as its text.
     */
    private fun updateNotification() {
        val orderId = LocationRepository.activeOrderId.value
        val status = LocationRepository.currentStatus.value
        val (title, content) = when {
            !orderId.isNullOrBlank() && status == "Entregando" -> {
                val address = sessionManager.getOrderAddress()
                val customer = sessionManager.getOrderCustomer()
                "🛵 Em entrega${if (!customer.isNullOrBlank()) " — $customer" else ""}" to
                        (address ?: "Navegando ao destino")
            }
            status == "Voltando" || status == "Chegando" -> "↩️ Retornando à loja" to "GPS ativo"
            else -> "Soffio — GPS Ativo" to "Status: $status"
        }
        notificationManager.notify(1, buildNotification(title, content))
    }

    /**
     * Only the legacy API gets INDISPONIVEL here. stopSelf leads to onDestroy, which sends it to
     * the legacy API again and to the ERP when no order is saved.
     */
    private fun markIndisponivelAndStop() {
        statusPollHandler.removeCallbacks(statusPollRunnable)
        lastKnownLocation?.let { loc -> sendToLegacyApi(loc, "INDISPONIVEL") }
        stopSelf()
    }

    /**
     * Ao iniciar o serviço, garante que o ERP reflita o estado real do app.
     */
    private fun syncErpStatusOnStart() {
        // Maps session state, not repository state, to ERP values: order plus Entregando →
        // EM_ROTA, Voltando or Chegando → RETORNANDO, anything else, including a blank status →
        // DISPONIVEL. A null driver id skips the sync.
        val driverId = sessionManager.getDriverId() ?: return
        val orderId = sessionManager.getActiveOrderId()
        val status = sessionManager.getLastStatus()
        val erpStatus = when {
            !orderId.isNullOrBlank() && status == "Entregando" -> "EM_ROTA"
            status == "Voltando" || status == "Chegando" -> "RETORNANDO"
            else -> "DISPONIVEL"
        }
        erpApi.updateDriverStatus(driverId, DriverStatusRequest(erpStatus))
            .enqueue(object : Callback<ErpSimpleResponse> {
                override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {
                    android.util.Log.d("SoffioERP", "Status ERP sincronizado: $erpStatus")
                }
                override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {
                    android.util.Log.w("SoffioERP", "syncErpStatusOnStart falhou: ${t.message}")
                }
            })
    }

    /**
     * Non-successful or empty responses are ignored until the next poll. On Android, Retrofit runs
     * these callbacks on the main thread, the same thread as the poll.
     */
    private fun checkRemoteStatus() {
        erpApi.getMe().enqueue(object : Callback<DriverMeResponse> {
            override fun onResponse(c: Call<DriverMeResponse>, r: Response<DriverMeResponse>) {
                if (!r.isSuccessful) return
                val me = r.body() ?: return

                // 1) Status INDISPONIVEL — só para se não houver pedido ativo
                if (me.status == "INDISPONIVEL") {
                    // A remote INDISPONIVEL stops the service only with no saved order; either way
                    // the return skips the order sync below.
                    val activeOrderId = sessionManager.getActiveOrderId()
                    if (activeOrderId.isNullOrBlank()) {
                        android.util.Log.i("SoffioGPS", "Status INDISPONIVEL detectado remotamente — parando GPS")
                        markIndisponivelAndStop()
                    } else {
                        android.util.Log.i("SoffioGPS", "INDISPONIVEL remoto ignorado — pedido ativo em curso")
                    }
                    return
                }

                // 2) Sincronização de pedido ativo via polling
                val remoteOrderId = me.active_order_id
                val localOrderId  = sessionManager.getActiveOrderId()

                // Remote order with none local → activate; none remote with one local → clear;
                // same id → check its status. Two different non-blank ids, such as local A and
                // remote B, match no branch and nothing changes.
                when {
                    // Novo pedido atribuído pelo ERP → ativa localmente
                    !remoteOrderId.isNullOrBlank() && localOrderId.isNullOrBlank() ->
                        autoActivateOrder(remoteOrderId)

                    // Servidor limpou o pedido → limpa localmente
                    remoteOrderId.isNullOrBlank() && !localOrderId.isNullOrBlank() ->
                        autoClearOrder("pedido removido remotamente")

                    // Mesmo pedido ativo → verifica cancelamento ou chegada
                    !remoteOrderId.isNullOrBlank() && remoteOrderId == localOrderId ->
                        checkOrderStatus(remoteOrderId)
                }
            }
            override fun onFailure(c: Call<DriverMeResponse>, t: Throwable) {
                android.util.Log.w("SoffioGPS", "Falha ao checar status remoto: ${t.message}")
            }
        })
    }

    /**
     * Clears the order in both stores, forces Livre, resets the ERP throttle and the notification,
     * then returns the driver to DISPONIVEL in the ERP when a driver id exists.
     */
    private fun autoClearOrder(reason: String = "limpeza remota") {
        android.util.Log.i("SoffioERP", "autoClearOrder — $reason")
        LocationRepository.clearActiveOrder()
        sessionManager.clearActiveOrder()
        LocationRepository.updateStatus("Livre")
        sessionManager.saveLastStatus("Livre")
        lastErpTrackingLocation = null
        lastErpSentTimeMs = 0
        updateNotification()
        // Devolve motorista para DISPONIVEL no ERP
        val driverId = sessionManager.getDriverId() ?: return
        erpApi.updateDriverStatus(driverId, DriverStatusRequest("DISPONIVEL"))
            .enqueue(object : Callback<ErpSimpleResponse> {
                override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
                override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {}
            })
    }

    /**
     * The status is uppercased before matching, so "cancelled" matches CANCELLED and clears the
     * order. Arrival statuses set the flag only if it isn't already set; any other status, or
     * none, does nothing.
     */
    private fun checkOrderStatus(orderId: String) {
        erpApi.getOrder(orderId).enqueue(object : Callback<ErpOrderDetails> {
            override fun onResponse(c: Call<ErpOrderDetails>, r: Response<ErpOrderDetails>) {
                if (!r.isSuccessful) return
                val order = r.body() ?: return

                when (val status = order.status?.uppercase()) {
                    // Pedido cancelado enquanto motorista está em rota → libera imediatamente
                    "CANCELADO", "CANCELLED", "CANCELED" ->
                        autoClearOrder("pedido cancelado (status=$status)")
                    // Chegada já marcada no ERP sem detecção local — marca a flag via polling
                    "AGUARDANDO_CLIENTE", "ARRIVED" -> {
                        if (!sessionManager.getChegouNotificado()) {
                            android.util.Log.i("SoffioERP", "Chegada marcada remotamente — pedido $orderId")
                            sessionManager.setChegouNotificado(true)
                            LocationRepository.updateChegouNotificado(true)
                        }
                    }
                }
            }
            override fun onFailure(c: Call<ErpOrderDetails>, t: Throwable) {
                android.util.Log.w("SoffioERP", "checkOrderStatus falhou: ${t.message}")
            }
        })
    }

    /**
     * The order is fetched before anything changes locally, so a failed or empty fetch leaves the
     * driver without an order and the next poll tries again.
     */
    private fun autoActivateOrder(orderId: String) {
        erpApi.getOrder(orderId).enqueue(object : Callback<ErpOrderDetails> {
            override fun onResponse(c: Call<ErpOrderDetails>, r: Response<ErpOrderDetails>) {
                if (!r.isSuccessful) return
                val o = r.body() ?: return

                val address = buildAddressFromOrder(o)
                // The amount the customer still has to pay takes precedence over the order total
                // when present.
                val total = o.customer_need_paying_money ?: o.total
                sessionManager.saveOrderPayment(o.payment_method)
                sessionManager.saveActiveOrderId(orderId)
                // Order details go to the session before the repository and notification change,
                // because updateNotification reads the customer and address from the session.
                sessionManager.saveOrderDetails(
                    customer = o.customer_name,
                    address = address,
                    lat = o.address_lat,
                    lng = o.address_lng,
                    notes = o.notes,
                    seq = o.order_index,
                    total = total,
                    volumes = o.volumes,
                    complement = o.address_complement?.takeIf { it.isNotBlank() }
                )
                // A new delivery starts a new trip, so the next return can report CHEGANDO_LOJA
                // again.
                chegandoLojaReported = false
                sessionManager.saveLastStatus("Entregando")

                LocationRepository.setActiveOrder(orderId)
                LocationRepository.updateStatus("Entregando")
                updateNotification()

                val driverId = sessionManager.getDriverId()
                if (driverId != null) {
                    erpApi.updateDriverStatus(driverId, DriverStatusRequest("EM_ROTA"))
                        .enqueue(object : Callback<ErpSimpleResponse> {
                            override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {}
                            override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {}
                        })
                }

                // Posted separately from the ongoing notification so the driver is alerted to the
                // new order.
                showDispatchNotification(o.customer_name, address)
                android.util.Log.i("SoffioERP", "Pedido $orderId ativado automaticamente via despacho remoto")
            }
            override fun onFailure(c: Call<ErpOrderDetails>, t: Throwable) {
                android.util.Log.w("SoffioERP", "autoActivateOrder — falha ao buscar pedido: ${t.message}")
            }
        })
    }

    /**
     * Uses its own high-importance channel and id 2, so it doesn't replace the ongoing id-1
     * notification, and it cancels on tap. The preview joins the customer with the first address
     * line, as in "Customer — Street, 10"; with both null it is "Verifique o app".
     */
    private fun showDispatchNotification(customerName: String?, address: String?) {
        val channelId = "dispatch_channel"
        val channel = android.app.NotificationChannel(
            channelId,
            "Despacho de Pedido",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Pedido atribuído pelo WAPD" }
        notificationManager.createNotificationChannel(channel)

        val preview = listOfNotNull(
            customerName,
            address?.lines()?.firstOrNull()
        ).joinToString(" — ").ifBlank { "Verifique o app" }

        val notif = androidx.core.app.NotificationCompat.Builder(this, channelId)
            .setContentTitle("Novo pedido despachado!")
            .setContentText(preview)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(2, notif)
    }

    /**
     * Action and extra keys that callers put in start intents to drive onStartCommand's
     * early-return branches.
     */
    companion object {
        const val ACTION_SEND_STATUS = "br.com.ralvavan.ACTION_SEND_STATUS"
        const val ACTION_SET_ORDER   = "br.com.ralvavan.ACTION_SET_ORDER"
        const val ACTION_CLEAR_ORDER = "br.com.ralvavan.ACTION_CLEAR_ORDER"
        const val EXTRA_STATUS       = "br.com.ralvavan.EXTRA_STATUS"
        const val EXTRA_ORDER_ID     = "br.com.ralvavan.EXTRA_ORDER_ID"

        /**
         * A getter, so the system property is read on each access; erpApi reads it only once, when
         * it is first built.
         */
        val ERP_BASE_URL: String get() = System.getProperty("ralvavan.erp.url", "https://erp.example/api/")
        const val ERP_API_TOKEN_FALLBACK = "YOUR_ERP_API_TOKEN"

        /**
         * With a street: street and number joined by ", ", then a non-blank neighborhood, then
         * city and state joined by " - ", one per line. For example "Street, 12\nDistrict\nCity -
         * ST". Without a street it uses the formatted address, else the neighborhood, which may be
         * null.
         */
        fun buildAddressFromOrder(o: ErpOrderDetails): String? = when {
            !o.address_street.isNullOrBlank() -> buildList {
                add(listOfNotNull(o.address_street, o.address_number).joinToString(", "))
                o.address_neighborhood?.takeIf { it.isNotBlank() }?.let { add(it) }
                listOfNotNull(o.address_city, o.address_state)
                    .joinToString(" - ")
                    .takeIf { it.isNotBlank() }?.let { add(it) }
            }.joinToString("\n")
            !o.address_formatted.isNullOrBlank() -> o.address_formatted
            else -> o.address_neighborhood
        }
    }
}
