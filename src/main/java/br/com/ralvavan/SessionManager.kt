/*
 * Keeps driver login, tracking, current order, store check-in and a daily counter in one private
 * SharedPreferences file so they survive app restarts. Each save method writes or removes its keys
 * in one editor and commits them with a single apply, and each getter reads one key with a fixed
 * default. Optional coordinates are stored as floats, with 0 meaning absent. The store list is
 * cached as Gson JSON. clearActiveOrder drops only the current order's keys, while clearSession
 * wipes every key in the file.
 */
package br.com.ralvavan

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SessionManager(context: Context) {

    /**
     * Every method reads and writes through this one file, so all instances built with any Context
     * see the same values.
     */
    private var prefs: SharedPreferences =
        context.getSharedPreferences("SoffioAppPrefs", Context.MODE_PRIVATE)

    fun saveUserId(userId: Int)   { prefs.edit().putInt(USER_ID, userId).apply() }
    /**
     * Returns -1 when no user id was ever saved, so callers must treat -1 as absent.
     */
    fun getUserId(): Int        = prefs.getInt(USER_ID, -1)

    // ── Autenticação do motoboy ─────────────────────────────────

    fun saveDriverAuth(id: String, token: String, nome: String, telefone: String) {
        // The four driver fields are written in one editor and one apply, so they are updated
        // together.
        prefs.edit()
            .putString(DRIVER_ID,       id)
            .putString(DRIVER_TOKEN,    token)
            .putString(DRIVER_NOME,     nome)
            .putString(DRIVER_TELEFONE, telefone)
            .apply()
    }

    fun getDriverId(): String?       = prefs.getString(DRIVER_ID,       null)
    fun getDriverToken(): String?    = prefs.getString(DRIVER_TOKEN,    null)
    fun getDriverNome(): String?     = prefs.getString(DRIVER_NOME,     null)
    fun getDriverTelefone(): String? = prefs.getString(DRIVER_TELEFONE, null)

    /**
     * Only the token decides login: a token that is missing, empty or only spaces counts as logged
     * out, even when the id and name are stored.
     */
    fun isDriverLoggedIn(): Boolean  = !getDriverToken().isNullOrBlank()

    // ── Rastreamento ────────────────────────────────────────────

    fun setTrackingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(TRACKING_ENABLED, enabled).apply()
    }
    /**
     * Tracking defaults to true, so a fresh install or a cleared session reports tracking as
     * enabled until setTrackingEnabled(false) is called.
     */
    fun isTrackingEnabled(): Boolean = prefs.getBoolean(TRACKING_ENABLED, true)

    fun saveLastStatus(status: String)  { prefs.edit().putString(LAST_STATUS, status).apply() }
    /**
     * The ?: is needed because getString returns a nullable type; together with the default, this
     * yields "Livre" whenever nothing was saved.
     */
    fun getLastStatus(): String    = prefs.getString(LAST_STATUS, "Livre") ?: "Livre"

    // ── Localização do cliente (destino da corrida) ─────────────

    fun saveActiveOrderId(orderId: String) { prefs.edit().putString(ACTIVE_ORDER_ID, orderId).apply() }
    fun getActiveOrderId(): String?    = prefs.getString(ACTIVE_ORDER_ID, null)

    /**
     * Payment is saved apart from saveOrderDetails, so calling that method keeps an earlier
     * payment; passing null removes the key, and clearActiveOrder also removes it.
     */
    fun saveOrderPayment(payment: String?) { prefs.edit().putString(ORDER_PAYMENT, payment).apply() }

    fun saveOrderDetails(
        customer: String?,
        address:  String?,
        lat:      Double?,
        lng:      Double?,
        notes:    String?,
        seq:      Int?,
        total:    Int? = null,
        volumes:  Int? = null,
        complement: String? = null
    ) {
        // Null inputs become sentinels: null strings remove their keys, coordinates become 0f, seq
        // becomes -1, and total and volumes become 0. The getters below read these back.
        prefs.edit()
            .putString(ORDER_CUSTOMER, customer)
            .putString(ORDER_ADDRESS,  address)
            .putString(ORDER_NOTES,    notes)
            .putFloat(ORDER_LAT,       lat?.toFloat() ?: 0f)
            .putFloat(ORDER_LNG,       lng?.toFloat() ?: 0f)
            .putInt(ORDER_SEQ,         seq ?: -1)
            .putInt(ORDER_TOTAL,       total ?: 0)
            .putInt(ORDER_VOLUMES,     volumes ?: 0)
            .putString(ORDER_COMPLEMENT, complement)
            .apply()
    }

    fun getOrderCustomer(): String? = prefs.getString(ORDER_CUSTOMER, null)
    fun getOrderAddress():  String? = prefs.getString(ORDER_ADDRESS,  null)
    fun getOrderNotes():    String? = prefs.getString(ORDER_NOTES,    null)
    /**
     * A stored 0f reads back as null, whether it came from a null input or from a real coordinate
     * of exactly 0; any other value is widened back to Double.
     */
    fun getOrderLat():      Double? = prefs.getFloat(ORDER_LAT, 0f).let { if (it == 0f) null else it.toDouble() }
    fun getOrderLng():      Double? = prefs.getFloat(ORDER_LNG, 0f).let { if (it == 0f) null else it.toDouble() }
    /**
     * -1 means either no sequence was given or no order details are stored.
     */
    fun getOrderSeq():      Int     = prefs.getInt(ORDER_SEQ, -1)
    fun getOrderTotal():    Int     = prefs.getInt(ORDER_TOTAL, 0)
    fun getOrderPayment():  String? = prefs.getString(ORDER_PAYMENT, null)
    fun getOrderVolumes():  Int     = prefs.getInt(ORDER_VOLUMES, 0)
    fun getOrderComplement():String? = prefs.getString(ORDER_COMPLEMENT, null)

    /**
     * Removes every order key plus CHEGOU_NOTIFICADO in one apply. Driver login, tracking, last
     * status, check-in, pizzeria location and the delivery counter stay as they are.
     */
    fun clearActiveOrder() {
        prefs.edit()
            .remove(ACTIVE_ORDER_ID)
            .remove(ORDER_CUSTOMER)
            .remove(ORDER_ADDRESS)
            .remove(ORDER_NOTES)
            .remove(ORDER_LAT)
            .remove(ORDER_LNG)
            .remove(ORDER_SEQ)
            .remove(ORDER_TOTAL)
            .remove(ORDER_PAYMENT)
            .remove(ORDER_VOLUMES)
            .remove(ORDER_COMPLEMENT)
            .remove(CHEGOU_NOTIFICADO)
            .apply()
    }

    /**
     * Defaults to false and is reset by clearActiveOrder, so each new order starts with the flag
     * unset.
     */
    fun getChegouNotificado(): Boolean  = prefs.getBoolean(CHEGOU_NOTIFICADO, false)
    fun setChegouNotificado(value: Boolean) { prefs.edit().putBoolean(CHEGOU_NOTIFICADO, value).apply() }

    // ── Localização da pizzaria ─────────────────────────────────

    fun savePizzeriaLocation(lat: Double, lng: Double) {
        // The inputs here cannot be null, yet the getters still turn a stored exact 0 into null.
        prefs.edit()
            .putFloat(PIZZERIA_LAT, lat.toFloat())
            .putFloat(PIZZERIA_LNG, lng.toFloat())
            .apply()
    }

    fun getPizzeriaLat(): Double? = prefs.getFloat(PIZZERIA_LAT, 0f).let { if (it == 0f) null else it.toDouble() }
    fun getPizzeriaLng(): Double? = prefs.getFloat(PIZZERIA_LNG, 0f).let { if (it == 0f) null else it.toDouble() }

    // ── Check-in em loja ────────────────────────────────────────

    /** Persiste a loja do check-in ativo. */
    fun saveLojaCheckin(lojaId: String, lojaNome: String, lat: Double? = null, lng: Double? = null) {
        // The id and name are always overwritten; the coordinates are saved only when both lat and
        // lng are given.
        prefs.edit()
            .putString(LOJA_ID, lojaId)
            .putString(LOJA_NOME, lojaNome)
            .also { editor ->
                if (lat != null && lng != null) {
                    editor.putFloat(LOJA_LAT, lat.toFloat())
                    editor.putFloat(LOJA_LNG, lng.toFloat())
                } else {
                    // If either coordinate is null, both keys are removed, so a previous store's
                    // location does not remain. For example, lat given with lng null clears both.
                    editor.remove(LOJA_LAT)
                    editor.remove(LOJA_LNG)
                }
            }
            .apply()
    }

    /** Retorna o lojaId do check-in ativo, ou null se não está em uma loja. */
    fun getLojaId(): String?   = prefs.getString(LOJA_ID, null)
    fun getLojaNome(): String? = prefs.getString(LOJA_NOME, null)
    fun getLojaLat(): Double?  = prefs.getFloat(LOJA_LAT, 0f).let { if (it == 0f) null else it.toDouble() }
    fun getLojaLng(): Double?  = prefs.getFloat(LOJA_LNG, 0f).let { if (it == 0f) null else it.toDouble() }

    /** True quando o motoboy está em check-in numa loja. */
    fun isCheckedIn(): Boolean = !prefs.getString(LOJA_ID, null).isNullOrBlank()

    // ── Lista de lojas disponíveis (cache) ────────────────────────

    fun saveStores(stores: List<StoreOption>) {
        // Gson uses the StoreOption property names, such as loja_id, as JSON keys, so the cached
        // text depends on those names.
        prefs.edit().putString("stores_list", Gson().toJson(stores)).apply()
    }

    fun getStores(): List<StoreOption> {
        // With nothing cached, this returns an empty list without calling Gson.
        val json = prefs.getString("stores_list", null) ?: return emptyList()
        // A parse failure on malformed JSON returns an empty list instead of throwing.
        return try {
            // The anonymous TypeToken subclass keeps the List<StoreOption> element type, so Gson
            // builds StoreOption objects rather than maps.
            val type = object : TypeToken<List<StoreOption>>() {}.type
            Gson().fromJson(json, type)
        } catch (_: Exception) { emptyList() }
    }

    // ── Corridas do dia ────────────────────────────────────────

    fun incrementDeliveriesToday() {
        // Reads the count and then writes count + 1. A stored 4 becomes 5, and a missing key
        // counts as 0, so the first call stores 1.
        val current = prefs.getInt("deliveries_today", 0)
        prefs.edit().putInt("deliveries_today", current + 1).apply()
    }
    fun getDeliveriesToday(): Int = prefs.getInt("deliveries_today", 0)
    /**
     * Writes 0 instead of removing the key; clearSession also brings the count back to 0, because
     * clear drops the key.
     */
    fun resetDeliveriesToday() { prefs.edit().putInt("deliveries_today", 0).apply() }

    // ── Sessão ──────────────────────────────────────────────────

    fun clearSession() { prefs.edit().clear().apply() }

    // ── Constantes de chave ─────────────────────────────────────

    companion object {
        /**
         * These strings are the key names on disk; renaming one leaves values saved under the old
         * name unreachable through these methods.
         */
        const val USER_ID           = "user_id"
        const val DRIVER_ID         = "driver_id"
        const val DRIVER_TOKEN      = "driver_token"
        const val DRIVER_NOME       = "driver_nome"
        const val DRIVER_TELEFONE   = "driver_telefone"
        const val TRACKING_ENABLED  = "tracking_enabled"
        const val LAST_STATUS       = "last_status"
        const val ACTIVE_ORDER_ID   = "active_order_id"
        const val ORDER_CUSTOMER    = "order_customer"
        const val ORDER_ADDRESS     = "order_address"
        const val ORDER_NOTES       = "order_notes"
        const val ORDER_LAT         = "order_lat"
        const val ORDER_LNG         = "order_lng"
        const val ORDER_SEQ         = "order_seq"
        const val ORDER_TOTAL       = "order_total"
        const val ORDER_PAYMENT     = "order_payment"
        const val ORDER_VOLUMES     = "order_volumes"
        const val ORDER_COMPLEMENT  = "order_complement"
        const val CHEGOU_NOTIFICADO = "chegou_notificado"
        const val PIZZERIA_LAT      = "pizzeria_lat"
        const val PIZZERIA_LNG      = "pizzeria_lng"
        const val LOJA_ID           = "loja_id"
        const val LOJA_NOME         = "loja_nome"
        const val LOJA_LAT          = "loja_lat"
        const val LOJA_LNG          = "loja_lng"
    }
}
