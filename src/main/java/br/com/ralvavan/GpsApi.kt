/*
 * Retrofit service where each method returns an unexecuted Call, posting GpsData or fetching
 * VersionResponse.
 */
package br.com.ralvavan

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface GpsApi {
    @POST("gps")
    fun sendGpsData(@Body data: GpsData): Call<GpsResponse>

    @GET("app/version")
    fun checkVersion(): Call<VersionResponse>
}
