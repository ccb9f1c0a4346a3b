/*
 * Keeps process-wide observable state in a singleton: current and last-sent coordinates, the last
 * response text, status text, the active order id, a ready count and the chegouNotificado flag.
 * Each value sits in a private MutableStateFlow exposed read-only as a StateFlow, so collectors
 * see only the latest value and writes go through the update methods. Coordinates are stored as
 * latitude, longitude pairs.
 */
package br.com.ralvavan

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LocationRepository {
    /**
     * Null until the first update, so collectors must handle a missing location.
     */
    private val _currentLocation = MutableStateFlow<Pair<Double, Double>?>(null)
    val currentLocation: StateFlow<Pair<Double, Double>?> = _currentLocation.asStateFlow()
    
    private val _lastSentLocation = MutableStateFlow<Pair<Double, Double>?>(null)
    val lastSentLocation: StateFlow<Pair<Double, Double>?> = _lastSentLocation.asStateFlow()
    
    /**
     * Starts with a placeholder text rather than null.
     */
    private val _lastApiResponse = MutableStateFlow<String?>("Nenhuma resposta ainda")
    val lastApiResponse: StateFlow<String?> = _lastApiResponse.asStateFlow()
    
    /**
     * Starts with the "Livre" text, not null.
     */
    private val _currentStatus = MutableStateFlow<String?>("Livre")
    val currentStatus: StateFlow<String?> = _currentStatus.asStateFlow()
    
    private val _activeOrderId = MutableStateFlow<String?>(null)
    val activeOrderId: StateFlow<String?> = _activeOrderId.asStateFlow()
    
    private val _queueReadyCount = MutableStateFlow(0)
    val queueReadyCount: StateFlow<Int> = _queueReadyCount.asStateFlow()
    
    private val _chegouNotificado = MutableStateFlow(false)
    val chegouNotificado: StateFlow<Boolean> = _chegouNotificado.asStateFlow()

    fun updateCurrentLocation(lat: Double, lon: Double) {
        _currentLocation.value = Pair(lat, lon)
    }
    
    fun updateLastSentLocation(lat: Double, lon: Double) {
        _lastSentLocation.value = Pair(lat, lon)
    }
    
    fun updateApiResponse(response: String) {
        _lastApiResponse.value = response
    }

    fun updateStatus(status: String) {
        _currentStatus.value = status
    }
    
    fun setActiveOrder(orderId: String) {
        _activeOrderId.value = orderId
    }
    
    /**
     * Clearing the order also resets chegouNotificado, so the next order starts with the flag
     * false.
     */
    fun clearActiveOrder() {
        _activeOrderId.value = null
        _chegouNotificado.value = false
    }
    
    fun updateQueueReadyCount(count: Int) {
        _queueReadyCount.value = count
    }
    
    fun updateChegouNotificado(value: Boolean) {
        _chegouNotificado.value = value
    }
}
