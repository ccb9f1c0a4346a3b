/*
 * Resets the arrived-notified flag to false in the session and in LocationRepository when the
 * request gets a non-2xx status or fails to complete.
 */
package br.com.ralvavan

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChegouNotificadoCallback(private val sessionManager: SessionManager) : Callback<ErpSimpleResponse> {
    override fun onResponse(c: Call<ErpSimpleResponse>, r: Response<ErpSimpleResponse>) {
        // A 2xx reply leaves the flag untouched, and the body's error field is not checked.
        if (!r.isSuccessful) {

            sessionManager.setChegouNotificado(false)
            LocationRepository.updateChegouNotificado(false)
        }
    }
    override fun onFailure(c: Call<ErpSimpleResponse>, t: Throwable) {

        sessionManager.setChegouNotificado(false)
        LocationRepository.updateChegouNotificado(false)
    }
}
