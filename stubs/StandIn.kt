// Stand-in for the three servers the app calls and that can't be had here: the ERP (ErpApi, served
// under /api/), the GPS API and the version API (GpsApi, both under /prod/). One HTTP server on
// 127.0.0.1 at a free port, its state in memory, seeded from stubs/data.json. Point the app's
// settings ralvavan.erp.url, ralvavan.gps.url and ralvavan.version.url at erpUrl and gpsUrl.
// The operator's side that the app reacts to (the panel) is the plain calls at the bottom.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StandIn(dataFile: File = File("stubs/data.json")) : AutoCloseable {
    class Store(val loja_id: String, val name: String, val is_default: Boolean, val lat: Double, val lng: Double)
    class Driver(
        val id: String, val phone: String, val password: String, val name: String, val token: String,
        val stores: MutableList<String>, var current_loja_id: String?, var status: String?, var active_order_id: String?
    )
    class Order(
        val id: String, val platform_order_id: String?, val order_index: Int?, val loja_id: String, var status: String,
        val customer_name: String?, val customer_phone: String?, val address_street: String?, val address_number: String?,
        val address_complement: String?, val address_neighborhood: String?, val address_city: String?,
        val address_state: String?, val address_lat: Double?, val address_lng: Double?, val handover_code: String?,
        val notes: String?, val total: Int?, val customer_need_paying_money: Int?, val payment_method: String?,
        val volumes: Int?, var driver_id: String?, var delivered_at: Long?
    )
    class Point(val driverId: String?, val lat: Double, val lng: Double, val at: Long)
    private class Data(
        var version: String, val pizzeria_lat: Double, val pizzeria_lng: Double,
        val stores: List<Store>, val drivers: List<Driver>, val orders: List<Order>
    )

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val points = mutableListOf<Point>()
    private var gpsIds = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request the app made, as "METHOD /path body", oldest first. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val erpUrl = "http://127.0.0.1:${server.address.port}/api/"
    val gpsUrl = "http://127.0.0.1:${server.address.port}/prod/"
    var version by data::version
    /** False answers drivers/queue with 404, as an ERP without that route. */
    @Volatile var queueRoute = true

    init {
        server.createContext("/") { ex -> answer(ex) }
        server.start()
    }

    override fun close() = server.stop(0)

    private class Reply(val code: Int, val body: Any)

    private fun answer(ex: HttpExchange) {
        val text = ex.requestBody.reader().readText()
        log += "${ex.requestMethod} ${ex.requestURI.path} $text".trim()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val reply = try {
            synchronized(this) { route(ex, body) }
        } catch (e: Exception) {
            Reply(500, e.toString())
        }
        // Errors go out as plain text, which the app shows as the server's message.
        val bytes = (reply.body as? String ?: gson.toJson(reply.body)).toByteArray()
        ex.responseHeaders.add("Content-Type", if (reply.body is String) "text/plain; charset=utf-8" else "application/json")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(body: Any = mapOf("status" to "ok")) = Reply(200, body)
    private fun JsonObject.str(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.dbl(name: String) = get(name).asDouble

    private fun route(ex: HttpExchange, body: JsonObject): Reply {
        val p = ex.requestURI.path.trim('/').split('/')
        val call = ex.requestMethod + " " + p.drop(1).joinToString("/")
            .replace(Regex("^(orders|wapd/drivers)/(?!find$)[^/]+"), "$1/{id}")
        if (p[0] == "prod") return gps(call, body)
        if (call == "POST drivers/login") return login(body)
        val token = ex.requestHeaders.getFirst("Authorization")?.substringAfter(' ')
        val me = data.drivers.find { it.token == token } ?: return Reply(401, "Não autorizado")
        val order = p.getOrNull(2)?.let { id -> data.orders.find { it.id == id } }
        return when (call) {
            "POST drivers/checkin" -> {
                val id = body.str("loja_id")
                if (id in me.stores) { me.current_loja_id = id; ok(mapOf("ok" to true)) }
                else ok(mapOf("ok" to false, "error" to "Unidade não encontrada"))
            }
            "POST drivers/checkout" -> { me.current_loja_id = null; ok() }
            "GET drivers/queue" -> if (!queueRoute) Reply(404, "Not Found") else {
                // The store of the check-in, else the driver's only store (the app checks such a driver in alone).
                val loja = me.current_loja_id ?: me.stores.singleOrNull()
                val mine = data.orders.filter { it.loja_id == loja }
                val ready = mine.filter { it.status == "PRONTO" }
                ok(mapOf(
                    "pending" to mine.count { it.status == "PENDENTE" }, "ready" to ready.size,
                    "orders_ready" to ready.map { mapOf("id" to it.id, "order_index" to it.order_index,
                        "customer_name" to it.customer_name, "address_neighborhood" to it.address_neighborhood, "total" to it.total) }
                ))
            }
            "GET drivers/stores" -> ok(mapOf("current_loja_id" to me.current_loja_id, "stores" to storesOf(me)))
            "GET drivers/stats/today" -> {
                val today = points.filter { it.driverId == me.id && isToday(it.at) }
                ok(mapOf(
                    "deliveries_count" to data.orders.count { it.driver_id == me.id && it.status == "ENTREGUE" && isToday(it.delivered_at ?: 0) },
                    "km_today" to today.zipWithNext { a, b -> km(a, b) }.sum()
                ))
            }
            "GET drivers/me" -> ok(mapOf("status" to me.status, "active_order_id" to me.active_order_id))
            "PATCH wapd/drivers/{id}/status" -> {
                val driver = data.drivers.find { it.id == p[3] } ?: return Reply(404, "Motorista não encontrado")
                driver.status = body.str("status"); ok()
            }
            "GET orders/find" -> {
                val q = ex.requestURI.query?.substringAfter("q=")
                data.orders.find { q == it.id || q == it.platform_order_id || q == it.order_index?.toString() }
                    ?.let { ok(it) } ?: Reply(404, "Pedido não encontrado")
            }
            else -> order(call, order ?: return Reply(404, "Pedido não encontrado"), me, body)
        }
    }

    private fun order(call: String, order: Order, me: Driver, body: JsonObject): Reply = when (call) {
        "GET orders/{id}" -> ok(order)
        "POST orders/{id}/dispatch" ->
            if (order.status == "ENTREGUE" || order.status == "CANCELADO") Reply(409, "Pedido ${order.status.lowercase()}")
            else { assign(order.id, me.id); ok(mapOf("status" to "ok", "novo_status" to order.status)) }
        "POST orders/{id}/tracking" -> { points += Point(me.id, body.dbl("lat"), body.dbl("lng"), now()); ok() }
        "POST orders/{id}/arrived" -> { order.status = "AGUARDANDO_CLIENTE"; ok() }
        "POST orders/{id}/delivered" ->
            if (body.str("delivery_code") != order.handover_code) Reply(422, "Código de entrega inválido")
            else {
                order.status = "ENTREGUE"
                order.delivered_at = now()
                if (me.active_order_id == order.id) me.active_order_id = null
                ok()
            }
        else -> Reply(404, "Not Found")
    }

    private fun login(body: JsonObject): Reply {
        val d = data.drivers.find { it.phone == body.str("tel") && it.password == body.str("pw") }
            ?: return Reply(401, "Telefone ou senha inválidos")
        return ok(mapOf(
            "id" to d.id, "token" to d.token, "nome" to d.name, "telefone" to d.phone, "stores" to storesOf(d),
            "pizzeria_lat" to data.pizzeria_lat, "pizzeria_lng" to data.pizzeria_lng, "current_loja_id" to d.current_loja_id
        ))
    }

    private fun gps(call: String, body: JsonObject): Reply = when (call) {
        "POST gps" -> {
            val lat = body.dbl("latitude")
            val lng = body.dbl("longitude")
            val at = now()
            points += Point(data.drivers.find { it.phone == body.str("driver_phone") }?.id, lat, lng, at)
            val record = mapOf("id" to ++gpsIds, "userId" to (body.get("userId")?.takeIf { !it.isJsonNull }?.asInt ?: 0),
                "latitude" to lat, "longitude" to lng, "created_at" to Instant.ofEpochMilli(at).toString())
            ok(mapOf("message" to "Localização registrada", "data" to record))
        }
        "GET app/version" -> ok(mapOf("versionCode" to data.version))
        else -> Reply(404, "Not Found")
    }

    private fun storesOf(d: Driver) = data.stores.filter { it.loja_id in d.stores }
    private fun now() = System.currentTimeMillis()
    private fun isToday(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
    private fun km(a: Point, b: Point): Double {
        val r = Math::toRadians
        val h = sin((r(b.lat) - r(a.lat)) / 2).pow(2) + cos(r(a.lat)) * cos(r(b.lat)) * sin((r(b.lng) - r(a.lng)) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    // ─── The operator's panel ───────────────────────────────────────────────

    fun driver(id: String) = data.drivers.first { it.id == id }
    fun store(id: String) = data.stores.first { it.loja_id == id }
    fun order(id: String) = data.orders.first { it.id == id }
    @Synchronized fun setStatus(driverId: String, status: String) { driver(driverId).status = status }
    @Synchronized fun assign(orderId: String, driverId: String) {
        order(orderId).apply { driver_id = driverId; status = "EM_ROTA" }
        driver(driverId).active_order_id = orderId
    }
    /** Takes the order back from the driver; it waits in the store again. */
    @Synchronized fun unassign(driverId: String) {
        val d = driver(driverId)
        d.active_order_id?.let { order(it).apply { driver_id = null; status = "PRONTO" } }
        d.active_order_id = null
    }
    @Synchronized fun cancel(orderId: String) { order(orderId).status = "CANCELADO" }
    @Synchronized fun markArrived(orderId: String) { order(orderId).status = "AGUARDANDO_CLIENTE" }
}
