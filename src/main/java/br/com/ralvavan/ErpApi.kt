/*
 * Declares the Retrofit endpoints for driver login, check-in and check-out, queue, stores, daily
 * stats and profile. It also covers looking up, dispatching, tracking, marking arrival at and
 * delivering orders. Each method returns an unstarted Call, which runs only once it is enqueued or
 * executed. Paths are relative to the Retrofit instance's base URL.
 */
package br.com.ralvavan

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ErpApi {

    @POST("drivers/login")
    fun loginDriver(@Body data: DriverLoginRequest): Call<DriverLoginResponse>

    @POST("drivers/checkin")
    fun checkin(@Body data: DriverCheckinRequest): Call<DriverCheckinResponse>

    /**
     * Check-out sends no body, so the server must tell drivers apart by something other than the
     * payload.
     */
    @POST("drivers/checkout")
    fun checkout(): Call<ErpSimpleResponse>

    @GET("drivers/queue")
    fun getQueue(): Call<QueueResponse>

    @GET("drivers/stores")
    fun getStores(): Call<DriverStoresResponse>

    @GET("drivers/stats/today")
    fun getStatsToday(): Call<DriverStatsToday>

    @GET("drivers/me")
    fun getMe(): Call<DriverMeResponse>

    /**
     * This is the only path under wapd. The callbacks pass the driver id read from the session.
     */
    @PATCH("wapd/drivers/{id}/status")
    fun updateDriverStatus(@Path("id") id: String, @Body data: DriverStatusRequest): Call<ErpSimpleResponse>

    @GET("orders/{id}")
    fun getOrder(@Path("id") hubOrderId: String): Call<ErpOrderDetails>

    /**
     * The search text is sent as the q query parameter.
     */
    @GET("orders/find")
    fun findOrder(@Query("q") query: String): Call<ErpOrderDetails>

    @POST("orders/{id}/dispatch")
    fun despacharPedido(
        @Path("id") hubOrderId: String,
        @Body data: ErpDispatchData
    ): Call<ErpSimpleResponse>

    @POST("orders/{id}/tracking")
    fun updateTracking(
        @Path("id") hubOrderId: String,
        @Body data: ErpTrackingData
    ): Call<ErpSimpleResponse>

    @POST("orders/{id}/arrived")
    fun chegouNoLocal(@Path("id") hubOrderId: String): Call<ErpSimpleResponse>

    @POST("orders/{id}/delivered")
    fun entregarPedido(
        @Path("id") hubOrderId: String,
        @Body data: ErpDeliverData
    ): Call<ErpSimpleResponse>
}
