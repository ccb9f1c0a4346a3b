package br.com.ralvavan

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The ERP client of the tabs, signed with the driver's token as MainAppScreen's is. The token is
 * read once, when the client is built.
 */
fun driverErpApi(sessionManager: SessionManager): ErpApi {
    val token = sessionManager.getDriverToken() ?: ""
    return Retrofit.Builder()
        .baseUrl(LocationService.ERP_BASE_URL)
        .client(
            OkHttpClient.Builder()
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
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ErpApi::class.java)
}
