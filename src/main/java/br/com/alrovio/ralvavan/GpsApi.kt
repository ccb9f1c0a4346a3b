/*
 * Retrofit endpoint that posts one GpsData to the relative path gps, ignoring any response body.
 */
package br.com.alrovio.ralvavan

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface GpsApi {
    @POST("gps")
    fun sendGpsData(@Body data: GpsData): Call<Void>
}
